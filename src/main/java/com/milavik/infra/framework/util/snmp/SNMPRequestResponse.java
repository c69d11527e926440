/*
 * Represents an SNMP version 1 get, get-next, set or response PDU: it holds the request ID, error
 * status and error index, and shares the variable bindings and community held by the SNMP base
 * class. Its buildBuffer supplies the PDU bytes that SNMP.send wraps with the message header,
 * version and community before sending over UDP. SNMPMessage builds instances of this class when
 * decoding incoming datagrams whose PDU type lies from GET_REQUEST up to, but not including, TRAP.
 * toString gives a readable dump of the PDU and its variables.
 */
package com.milavik.infra.framework.util.snmp;

import java.util.Vector;

/** Implements a GET or SET request, or a response to a GET or SET request.
  *
  * Currently, only SNMP Version 1 is supported.
  */

public class SNMPRequestResponse extends SNMP
{
	private int _type;
	private int _requestID;
	private int _errorStatus;
	private int _errorIndex;
	
	/**
	 * The check is narrower than setPDUType, which also accepts TRAP (0xA4), so a TRAP type is
	 * rejected here before setPDUType runs.
	 */
	public SNMPRequestResponse( int type )
	throws Exception
	{
		if(	type != GET_REQUEST &&
			type != GETNEXT_REQUEST &&
			type != GET_RESPONSE &&
			type != SET_REQUEST )
		{
			Exception ex = new Exception( "Invalid Request/Response Type" );
			throw ex;
		}
		setPDUType( type );
	}//SNMPRequestResponse
	
	public void setRequestID( int requestID )
	{
		_requestID = requestID;
	}//setRequestID
	
	public int getRequestID()
	{
		return _requestID;
	}//getRequestID
	
	public void setErrorStatus( int errorStatus )
	{
		_errorStatus = errorStatus;
	}//setErrorStatus
	
	public int getErrorStatus()
	{
		return _errorStatus;
	}//getErrorStatus
	
	public void setErrorIndex( int errorIndex )
	{
		_errorIndex = errorIndex;
	}//setErrorIndex
	
	public int getErrorIndex()
	{
		return _errorIndex;
	}//getErrorIndex
	
	/**
	 * Lays out the PDU as the type byte, then the encoded length, then request ID, error status,
	 * error index and the varbind buffer, in that order.
	 */
	protected final byte[] buildBuffer()
	throws Exception
	{
		byte[] requestIDBuffer = SNMPUtil.createIntegerBuffer( _requestID );
		byte[] errorStatusBuffer = SNMPUtil.createIntegerBuffer( _errorStatus );
		byte[] errorIndexBuffer = SNMPUtil.createIntegerBuffer( _errorIndex );
		byte[] varbindsBuffer = _varbind.buildBuffer();
		// The length covers only the content after the length field, so the type byte and the
		// length buffer are added separately below. For example, 3-byte integer buffers and a
		// 2-byte varbind buffer give 11, and with a one-byte length buffer the array is 1 + 1 + 11
		// = 13 bytes.
		int length = requestIDBuffer.length + errorStatusBuffer.length + errorIndexBuffer.length + varbindsBuffer.length;
		byte[] lengthBuffer = SNMPUtil.createLengthBuffer( length );
		byte[] snmpBuffer = new byte[1+lengthBuffer.length+length];
		// Writing starts at 1 because index 0 holds the PDU type byte.
		int pos = 1;
		// Values 0xA0 to 0xA3 keep their bit pattern when cast, though they read as negative
		// signed bytes.
		snmpBuffer[0] = (byte)getPDUType();
		System.arraycopy( lengthBuffer, 0, snmpBuffer, pos, lengthBuffer.length );
		pos += lengthBuffer.length;
		System.arraycopy( requestIDBuffer, 0, snmpBuffer, pos, requestIDBuffer.length );
		pos += requestIDBuffer.length;
		System.arraycopy( errorStatusBuffer, 0, snmpBuffer, pos, errorStatusBuffer.length );
		pos += errorStatusBuffer.length;
		System.arraycopy( errorIndexBuffer, 0, snmpBuffer, pos, errorIndexBuffer.length );
		pos += errorIndexBuffer.length;
		System.arraycopy( varbindsBuffer, 0, snmpBuffer, pos, varbindsBuffer.length );
		return snmpBuffer;
	}//buildBuffer
	
	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
		String ls = System.getProperty("line.separator");
		
		sb.append( "SNMP type        :  " );
		switch( getPDUType() )
		{
		case GET_REQUEST:
			sb.append( "GET_REQUEST" );
			break;
		case GETNEXT_REQUEST:
			sb.append( "GETNEXT_REQUEST" );
			break;
		case GET_RESPONSE:
			sb.append( "GET_RESPONSE" );
			break;
		case SET_REQUEST:
			sb.append( "SET_REQUEST" );
			break;
		default:
			sb.append( "ERROR - UNKNOWN" );
			break;
		}//switch
		sb.append( ls );
		sb.append( "Error Status     :  " + getErrorStatus() + ls );
		sb.append( "Error Index      :  " + getErrorIndex() + ls );
		SNMPVariableBind vb = getVariableBind();
		Vector v = vb.getVariables();
		// Types with no case in the inner switch add no output, and NULL, COUNTER, GAUGE and
		// OPAQUE entries print without their OID.
		if( v != null )
		{
			for( int counter = 0; counter < v.size(); counter++ )
			{
				SNMPVariable var = (SNMPVariable)v.elementAt(counter);
				switch( var.getDataType() )
				{
				case SNMPVariable.INTEGER:
					sb.append( "OID              :  " + var.getOID() + ls );
					sb.append( "Integer          :  " + var.getValue() + ls );
					break;
				case SNMPVariable.NULL:
					sb.append( "NULL             :  Unsupported" + ls );
					break;
				case SNMPVariable.OBJECT_IDENTIFIER:
					sb.append( "OID              :  " + var.getOID() + ls );
					sb.append( "Object Identifier:  " + var.getValue() + ls );
					break;
				case SNMPVariable.OCTET_STRING:
					sb.append( "OID              :  " + var.getOID() + ls );
					sb.append( "Octet String     :  " + var.getValue() + ls );
					break;
				case SNMPVariable.IP_ADDRESS:
					sb.append( "OID              :  " + var.getOID() + ls );
					sb.append( "IP Address       :  " + var.getValue() + ls );
					break;
				case SNMPVariable.COUNTER:
					sb.append( "COUNTER          :  Unsupported" + ls );
					break;
				case SNMPVariable.GAUGE:
					sb.append( "GUAGE            :  Unsupported" + ls );
					break;
				case SNMPVariable.TIME_TICKS:
					sb.append( "OID              :  " + var.getOID() + ls );
					sb.append( "Time Ticks       :  " + var.getValue() + ls );
					break;
				case SNMPVariable.OPAQUE:
					sb.append( "OPAQUE           :  Unsupported" + ls );
					break;
				}//switch
			}//for
		}//if
		return sb.toString();
	}//toString
}//class

package com.milavik.infra.framework.util.snmp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Abstract base class from which all SNMP versions should be derived
  */

public abstract class SNMP
{
	/** SNMP Version 1 */
	public static final int VERSION_1		= 0;

	/** Get Request PDU */
	public static final int GET_REQUEST		= 0xA0;
	/** Get Next Request PDU */
	public static final int GETNEXT_REQUEST	= 0xA1;
	/** Get Response PDU */
	public static final int GET_RESPONSE	= 0xA2;
	/** Set Request PDU */
	public static final int SET_REQUEST	= 0xA3;
	/** Trap PDU */
	public static final int TRAP			= 0xA4;

	// Members used by send
	private int _version = VERSION_1;
	private String _community;
	protected SNMPVariableBind _varbind = new SNMPVariableBind(); 
	private int _PDUType;
	private String _hostIPAddress;
	private int _hostPort;
	
	/** Sets the version of this SNMP message
	  * @exception thrown if an invalid version is passed,
	  */
	public void setVersion(int version)
	throws Exception
	{
		// Only version 1 is accepted. Any other value throws and leaves the current version
		// unchanged.
		if( version != VERSION_1 )
		{
			Exception ex = new Exception("Invalid SNMP Version");
			throw ex;
		}
		_version = version;
	}//setVersion
	
	/**	Sets the PDU type of this SNMP message
	  * @exception thrown if the PDU type is invalid
	  */
	public void setPDUType(int PDUType)
	throws Exception
	{
		// This range check relies on the PDU constants running without gaps from 0xA0 to 0xA4, so
		// every value in between is accepted.
		if( PDUType < GET_REQUEST || PDUType > TRAP )
		{
			Exception ex = new Exception("Invalid PDU Type");
			throw ex;
		}
		_PDUType = PDUType;
	}//setPDUType
	
	/** Returns the protocol data unit type  
	  */
	public int getPDUType()
	{
		return _PDUType;
	}//getPDUType
	
	/**	Sets the community string for this SNMP message
	  */
	public void setCommunity(String community)
	{
		_community = community;
	}//setCommunity
	
	/**	Gets the community string from the SNMP message
	  */
	public String getCommunity()
	{
		return _community;
	}//getCommunity
	
	public void setHostIPAddress( String address )
	{
		_hostIPAddress = address;
	}//setHostIPAddress
	
	public void setHostPort( int port )
	{
		_hostPort = port;
	}//setHostPort
	
	/**	Adds an SNMPVariable to the SNMP message
	  */
	public void addSNMPVariable( SNMPVariable snmpvar )
	{
		_varbind.addVariable( snmpvar );
	}//addSNMPVariable
	
	/**	Gets the SNMPVariableBind object contained in this SNMP message
	  */
	public SNMPVariableBind getVariableBind()
	{
		return _varbind;
	}//getVariableBind
	
	/**	Implemented by the derived classes to return a buffer
	  *	containing the encoded PDU
	  */
	protected abstract byte[] buildBuffer()
	throws Exception;
	
	/**	Constructs the SNMP message and sends it using DatagramSocket
	  *
	  * @return the contents of the datagram
	  */
	public final byte[] send()
	throws Exception
	{
		// Build the entire SNMP Message
		byte[] version = new byte[2+1];
		// The version field is encoded as an INTEGER tag, a length of 1 and a single value byte.
		version[0] = SNMPVariable.INTEGER;
		version[1] = 0x01;
		// The cast keeps only the low byte, which is enough for version 0.
		version[2] = (byte)_version;
		
		byte[] communityString = SNMPUtil.createOctetStringBuffer( _community );
		
		byte[] pdu = buildBuffer();
		
		// The total covers the version, community and PDU buffers, but not the outer tag and
		// length bytes.
		int  length = version.length + communityString.length + pdu.length;
		byte[] lengthBuffer = SNMPUtil.createLengthBuffer( length );
		
		// Layout is the 0x30 sequence tag, the length bytes, then version, community and PDU in
		// that order. With one length byte, the message size is 2 + length.
		byte[] snmpMessage = new byte[1 + lengthBuffer.length + length];
		snmpMessage[0] = 0x30;
		int pos = 1;
		System.arraycopy( lengthBuffer, 0, snmpMessage, pos, lengthBuffer.length );
		pos += lengthBuffer.length;
		System.arraycopy( version, 0, snmpMessage, pos, version.length );
		pos += version.length;
		System.arraycopy( communityString, 0, snmpMessage, pos, communityString.length );
		pos += communityString.length;
		System.arraycopy( pdu, 0, snmpMessage, pos, pdu.length );
		
		// Use UDP to send the message
		try
		{	
			DatagramPacket dataPacket = new DatagramPacket( snmpMessage, 
															snmpMessage.length, 
															InetAddress.getByName(_hostIPAddress),
															_hostPort);
					
			// A new socket is opened on every call and closed in the finally block, even if send
			// throws.
			DatagramSocket socket = new DatagramSocket();
			try
			{
				socket.send( dataPacket );
			}
			finally
			{
				socket.close();
			}
		}//try
		catch( Exception ex )
		{
			throw ex;
		}//catch
		// The encoded bytes are returned so callers can see exactly what was sent.
		return snmpMessage;
	}//send
}//class

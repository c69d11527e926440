package com.milavik.infra.framework.util.snmp;

import java.net.DatagramPacket;
import java.net.InetAddress;

/** Encapsulates an SNMP message datagram.
  *
  * Currently, only SNMP Version 1 is supported.
  */

public class SNMPMessage
{
	// Members
	private DatagramPacket _packet;
	/**
	 * Holds only the received bytes, so checkLength measures against the datagram length rather
	 * than the receive buffer size.
	 */
	private byte[] _data;
	private SNMP _message;
		
	/**	Constructor taking a datagram packet containing an SNMP message
	  * @param packet Datagram packet containing an SNMP Message
	  * @exception Exception thrown if the datagram does not contain an SNMP Message
	  */
	public SNMPMessage( DatagramPacket packet )
	throws Exception
	{
		// Store the packet for future references
		_packet = packet;
		
		// Make a local copy of the packet contents for ease
		_data = new byte[packet.getLength()];
		byte[] packetData = _packet.getData();
		System.arraycopy( packetData, 0, _data, 0, packet.getLength() );
		
		// Decode the packet
		decodePacket();
	}//SNMPMessage
	
	/** Gets the DatagramPacket used to construct this SNMPMessage
	  */
	public DatagramPacket getDatagramPacket()
	{
		return _packet;
	}//getDatagramPacket
	
	/**	Gets the length of the DatagramPacket used to construct this SNMPMessage
	  */
	public int getDatagramPacketLength()
	{
		return _packet.getLength();
	}//getDatagramPacketLength
	
	/**	Gets the address of the sender.
	  */
	public InetAddress getSenderAddress()
	{
		return _packet.getAddress();
	}//getSenderAddress
	
	public SNMP getSNMPMessage()
	{
		return _message;
	}//getSNMPMessage
	
	/**
	 * Throws unless length bytes remain between position and the end of the data. Writing it as a
	 * subtraction avoids int overflow of position + length.
	 */
	private void checkLength( int position, int length )
	throws Exception
	{
		if( length < 0 || length > _data.length - position )
		{
			Exception ex = new Exception("Invalid SNMP Message");
			throw ex;
		}//if
	}//checkLength
	
	/**
	 * Walks the datagram as a flat BER stream, with position always at the next unread byte.
	 * Enclosing sequence and PDU lengths are skipped over, not checked. Each field length is
	 * checked against the end of the data before its value is read.
	 */
	private void decodePacket()
	throws Exception
	{
		int position = 0;
		
		// Valid SNMP Message
		if( _data[position] != 0x30 )
		{
			Exception ex = new Exception("Invalid SNMP Message");
			throw ex;
		}//if
		position++;
		int lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
		position += lengthOfLength;
		
		// Valid Version Field
		if( _data[position] != SNMPVariable.INTEGER )
		{
			Exception ex = new Exception("Invalid SNMP Message");
			throw ex;
		}
		position++;
		lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
		position += lengthOfLength;
		
		// Get the SNMP version and make sure it's version 1
		int version = _data[position];
		position++;
		if( version != SNMP.VERSION_1 )
		{
			Exception ex = new Exception("SNMP Message Must Be Version 1");
			throw ex;
		}//if
		
		// Valid Community String
		if( _data[position] != SNMPVariable.OCTET_STRING )
		{
			Exception ex = new Exception("Invalid SNMP Message");
			throw ex;
		}//if
		position++;
		// The length value and the count of its length bytes are both read at the same position,
		// before position moves past them.
		int communityStringLength = SNMPUtil.getLengthFromBuffer( _data, position );
		lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
		position += lengthOfLength;
		checkLength( position, communityStringLength );
		String communityString = SNMPUtil.getOctetStringFromBuffer( _data, position, communityStringLength );
		position += communityStringLength;
		
		// Get the PDU type and decode the remainder of the SNMP packet based on the PDU type
		byte pdutype = _data[position];
		position++;
		if( pdutype == (byte)SNMP.TRAP )
		{
			// The rest of the buffer accounts for all remaining lengths
			lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
			position += lengthOfLength;

			// Valid OID
			if( _data[position] != SNMPVariable.OBJECT_IDENTIFIER )
			{
				Exception ex = new Exception("Invalid SNMP Trap");
				throw ex;
			}//if
			position++;
			int enterpriseLength = SNMPUtil.getLengthFromBuffer( _data, position );
			lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
			position += lengthOfLength;
			checkLength( position, enterpriseLength );
			String enterprise = SNMPUtil.getOIDFromBuffer( _data, position, enterpriseLength );
			position += enterpriseLength;
			
			// Valid IP Address
			if( _data[position] != SNMPVariable.IP_ADDRESS )
			{
				Exception ex = new Exception("Invalid SNMP Trap");
				throw ex;
			}//if
			position++;
			int ipAddressLength = SNMPUtil.getLengthFromBuffer( _data, position );
			lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
			position += lengthOfLength;
			checkLength( position, ipAddressLength );
			String ipAddress = SNMPUtil.getIPAddressFromBuffer( _data, position, ipAddressLength );
			position += ipAddressLength;
			
			// Valid Generic Trap Field
			if( _data[position] != SNMPVariable.INTEGER )
			{
				Exception ex = new Exception("Invalid SNMP Trap");
				throw ex;
			}//if
			position++;
			int genericTrapLength = SNMPUtil.getLengthFromBuffer( _data, position );
			lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
			position += lengthOfLength;
			checkLength( position, genericTrapLength );
			int genericTrap = SNMPUtil.getIntegerFromBuffer( _data, position, genericTrapLength );
			position += genericTrapLength;
			
			// Valid Specific Trap Field
			if( _data[position] != SNMPVariable.INTEGER )
			{
				Exception ex = new Exception("Invalid SNMP Trap");
				throw ex;
			}//if
			position++;
			int specificTrapLength = SNMPUtil.getLengthFromBuffer( _data, position );
			lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
			position += lengthOfLength;
			checkLength( position, specificTrapLength );
			int specificTrap = SNMPUtil.getIntegerFromBuffer( _data, position, specificTrapLength );
			position += specificTrapLength;
			
			// Valid TimeStamp
			if( _data[position] != SNMPVariable.TIME_TICKS )
			{
				Exception ex = new Exception("Invalid SNMP Trap");
				throw ex;
			}//if
			position++;
			int timeStampLength = SNMPUtil.getLengthFromBuffer( _data, position );
			lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
			position += lengthOfLength;
			checkLength( position, timeStampLength );
			long timeStamp = SNMPUtil.getTimeStampFromBuffer( _data, position, timeStampLength );
			position += timeStampLength;
			
			// Create the SNMPTrap
			SNMPTrap message = new SNMPTrap();
			message.setPDUType( SNMP.TRAP );
			message.setCommunity( communityString );
			message.setEnterprise( enterprise );
			message.setAgentAddress( ipAddress );
			message.setGenericTrap( genericTrap );
			message.setSpecificTrap( specificTrap );
			message.setTimeStamp( timeStamp );
			
			// Assign the message
			_message = message;
		}//if
		else if( pdutype >= (byte)SNMP.GET_REQUEST && pdutype < (byte)SNMP.TRAP )
		{
			// The rest of the buffer accounts for all remaining lengths
			lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
			position += lengthOfLength;
			
			// Valid Request ID Field
			if( _data[position] != SNMPVariable.INTEGER )
			{
				Exception ex = new Exception("Invalid Request/Responee PDU");
				throw ex;
			}//if
			position++;
			int requestIdLength = SNMPUtil.getLengthFromBuffer( _data, position );
			lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
			position += lengthOfLength;
			checkLength( position, requestIdLength );
			int requestId = SNMPUtil.getIntegerFromBuffer( _data, position, requestIdLength );
			position += requestIdLength;
			
			// Valid Error Status Field
			if( _data[position] != SNMPVariable.INTEGER )
			{
				Exception ex = new Exception("Invalid Request/Response PDU");
				throw ex;
			}//if
			position++;
			int errorStatusLength = SNMPUtil.getLengthFromBuffer( _data, position );
			lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
			position += lengthOfLength;
			checkLength( position, errorStatusLength );
			int errorStatus = SNMPUtil.getIntegerFromBuffer( _data, position, errorStatusLength );
			position += errorStatusLength;
			
			// Valid Error Index Field
			if( _data[position] != SNMPVariable.INTEGER )
			{
				Exception ex = new Exception("Invalid Request/Response PDU");
				throw ex;
			}//if
			position++;
			int errorIndexLength = SNMPUtil.getLengthFromBuffer( _data, position );
			lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
			position += lengthOfLength;
			checkLength( position, errorIndexLength );
			int errorIndex = SNMPUtil.getIntegerFromBuffer( _data, position, errorIndexLength );
			position += errorIndexLength;
			
			// Create the SNMPRequestResponse
			SNMPRequestResponse message = new SNMPRequestResponse( pdutype & 0xFF );
			message.setRequestID( requestId );
			message.setErrorStatus( errorStatus );
			message.setErrorIndex( errorIndex );
			message.setCommunity( communityString );
			
			// Assign the message
			_message = message;
		}//else
		else
		{
			Exception ex = new Exception("Invalid PDU Type");
			throw ex;
		}//else
		
		// Now get the variable bindings
		if( _data[position] != 0x30 )
		{
			Exception ex = new Exception("Invalid SNMP Trap");
			throw ex;
		}//if
		position++;
		int varbindlength = SNMPUtil.getLengthFromBuffer( _data, position );
		lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
		position += lengthOfLength;
		checkLength( position, varbindlength );
		int startPos = position;
		// Loops until the declared binding-list length is consumed. A length of 0 adds no
		// variables.
		while( position < (startPos+varbindlength))
		{
			// Valid Varbind
			if( _data[position] != 0x30 )
			{
				Exception ex = new Exception("Invalid SNMP Trap");
				throw ex;
			}//if
			position++;
			lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
			position += lengthOfLength;
			
			// Valid OID Field
			if( _data[position] != SNMPVariable.OBJECT_IDENTIFIER )
			{
				Exception ex = new Exception("Invalid SNMP Trap");
				throw ex;
			}//if
			position++;
			int oidlen = SNMPUtil.getLengthFromBuffer( _data, position );
			lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
			position += lengthOfLength;
			checkLength( position, oidlen );
			String oid = SNMPUtil.getOIDFromBuffer( _data, position, oidlen );
			position += oidlen;
			
			// Variable Type Field
			byte type = _data[position];
			position++;
			int valuelen = SNMPUtil.getLengthFromBuffer( _data, position );
			lengthOfLength = SNMPUtil.getLengthOfLengthBuffer( _data, position );
			position += lengthOfLength;
			checkLength( position, valuelen );
		
			SNMPVariable snmpvar;
			String stringValue;
			long longValue;
			int integerValue;
			switch( type )
			{
			case SNMPVariable.INTEGER:
				integerValue = SNMPUtil.getIntegerFromBuffer( _data, position, valuelen );
				position += valuelen;
				snmpvar = new SNMPVariable( oid, SNMPVariable.INTEGER, String.valueOf( integerValue ) );
				_message.addSNMPVariable( snmpvar );
				break;
			// Position is not advanced here; a NULL value is expected to have length 0.
			case SNMPVariable.NULL:
				snmpvar = new SNMPVariable( oid, SNMPVariable.NULL, "" );
				_message.addSNMPVariable( snmpvar );
				break;
			case SNMPVariable.OBJECT_IDENTIFIER:
				stringValue = SNMPUtil.getOIDFromBuffer( _data, position, valuelen );
				position += valuelen;
				snmpvar = new SNMPVariable( oid, SNMPVariable.OBJECT_IDENTIFIER, stringValue );
				_message.addSNMPVariable( snmpvar );
				break;
			case SNMPVariable.OCTET_STRING:
				stringValue = SNMPUtil.getOctetStringFromBuffer( _data, position, valuelen );
				position += valuelen;
				snmpvar = new SNMPVariable( oid, SNMPVariable.OCTET_STRING, stringValue );
				_message.addSNMPVariable( snmpvar );
				break;
			case SNMPVariable.IP_ADDRESS:
				String ipAddress = SNMPUtil.getIPAddressFromBuffer( _data, position, valuelen );
				position += valuelen;
				snmpvar = new SNMPVariable( oid, SNMPVariable.IP_ADDRESS, ipAddress );
				_message.addSNMPVariable( snmpvar );
				break;
			case SNMPVariable.TIME_TICKS:
				longValue = SNMPUtil.getTimeStampFromBuffer( _data, position, valuelen );
				position += valuelen;
				snmpvar = new SNMPVariable( oid, SNMPVariable.TIME_TICKS, String.valueOf( longValue ) );
				_message.addSNMPVariable( snmpvar );
				break;
			// These variables are left out of the message. Their bytes are passed over so the
			// remaining bindings still decode.
			case SNMPVariable.COUNTER:
			case SNMPVariable.GAUGE:
			case SNMPVariable.OPAQUE:
				// Unsupported types are skipped
				position += valuelen;
				break;
			// Any other tag aborts decoding of the whole message.
			default:
				Exception ex = new Exception("Unknown SNMP Variable Type");
				throw ex;
			}//switch
		}//while
	}//decodePacket
}//class

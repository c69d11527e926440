/*
 * Round-trip tests for the SNMP v1 message codec: a message object is encoded with send(), the
 * bytes are parsed back through SNMPMessage, and the result is checked either field by field or
 * through its printed form. Datagrams are also edited byte by byte to check that decoding refuses
 * anything that is not a well-formed v1 message. The helpers here are reused by SNMPUtilTest.
 */
package com.milavik.infra.framework.util.snmp;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.util.Arrays;

import org.junit.Test;

public class SNMPMessageTest
{
	private static final String LS = System.getProperty( "line.separator" );

	/** The datagram that send() builds, sent to a free port on this machine */
	static byte[] datagram( SNMP message )
	throws Exception
	{
		message.setHostIPAddress( "127.0.0.1" );
		message.setHostPort( SNMPReceiverTest.freePort() );
		return message.send();
	}//datagram

	/**
	 * Parses raw bytes as if they had arrived in a datagram and returns the decoded message
	 * object.
	 */
	static SNMP decode( byte[] data )
	throws Exception
	{
		return new SNMPMessage( new DatagramPacket( data, data.length ) ).getSNMPMessage();
	}//decode

	/**
	 * Ends every line, the last included, with the platform line separator, which is how the
	 * expected toString output is laid out.
	 */
	static String lines( String... lines )
	{
		StringBuilder sb = new StringBuilder();
		for( String line : lines )
			sb.append( line ).append( LS );
		return sb.toString();
	}//lines

	@Test
	public void decodedTrapPrintsItsFieldsAndVariables()
	throws Exception
	{
		SNMPTrap trap = SNMPReceiverTest.trap( 7 );
		trap.setAgentAddress( "10.1.2.3" );
		trap.setTimeStamp( 1234 );
		trap.addSNMPVariable( new SNMPVariable( "1.3.6.1.2.1.1.5.0", SNMPVariable.OCTET_STRING, "host" ) );
		trap.addSNMPVariable( new SNMPVariable( "1.3.6.1.2.1.2.1.0", SNMPVariable.INTEGER, "5" ) );
		trap.addSNMPVariable( new SNMPVariable( "1.3.6.1.2.1.4.20.1.1.10.0.0.1", SNMPVariable.IP_ADDRESS, "10.0.0.1" ) );
		trap.addSNMPVariable( new SNMPVariable( "1.3.6.1.2.1.1.3.0", SNMPVariable.TIME_TICKS, "777" ) );
		trap.addSNMPVariable( new SNMPVariable( "1.3.6.1.2.1.1.2.0", SNMPVariable.OBJECT_IDENTIFIER, "1.3.6.1.4.1.2021.250" ) );

		// The printout omits the community, and each OID comes back with a leading dot although it
		// was set without one.
		assertEquals( lines(
			"SNMP type        :  TRAP",
			"Agent Address    :  10.1.2.3",
			"Enterprise       :  .1.3.6.1.4.1.2021",
			"Generic Trap     :  6",
			"Specific Trap    :  7",
			"Time Stamp       :  1234",
			"OID              :  .1.3.6.1.2.1.1.5.0",
			"Octet String     :  host",
			"OID              :  .1.3.6.1.2.1.2.1.0",
			"Integer          :  5",
			"OID              :  .1.3.6.1.2.1.4.20.1.1.10.0.0.1",
			"IP Address       :  10.0.0.1",
			"OID              :  .1.3.6.1.2.1.1.3.0",
			"Time Ticks       :  777",
			"OID              :  .1.3.6.1.2.1.1.2.0",
			"Object Identifier:  .1.3.6.1.4.1.2021.250" ), decode( datagram( trap ) ).toString() );
	}//decodedTrapPrintsItsFieldsAndVariables

	@Test
	public void decodedRequestPrintsItsFieldsAndVariables()
	throws Exception
	{
		SNMPRequestResponse request = new SNMPRequestResponse( SNMP.SET_REQUEST );
		request.setCommunity( "private" );
		request.setRequestID( 9 );
		request.addSNMPVariable( new SNMPVariable( "1.3.6.1.2.1.1.6.0", SNMPVariable.OCTET_STRING, "lab" ) );

		// For a request the printout shows no request ID or community, only the error fields and
		// the variables.
		assertEquals( lines(
			"SNMP type        :  SET_REQUEST",
			"Error Status     :  0",
			"Error Index      :  0",
			"OID              :  .1.3.6.1.2.1.1.6.0",
			"Octet String     :  lab" ), decode( datagram( request ) ).toString() );
	}//decodedRequestPrintsItsFieldsAndVariables

	/**
	 * Decoding accepts NULL values, while building a request with a NULL value is rejected in
	 * SNMPUtilTest, so only received GETs can carry them.
	 */
	@Test
	public void getRequestKeepsTheObjectIdentifiersOfItsNullValues()
	throws Exception
	{
		// GET sysName.0 from community "public", as an SNMP manager sends it
		byte[] data = SNMPUtilTest.bytes( 0x30, 0x26, 0x02, 0x01, 0x00, 0x04, 0x06, 'p', 'u', 'b', 'l', 'i', 'c',
			0xA0, 0x19, 0x02, 0x01, 0x01, 0x02, 0x01, 0x00, 0x02, 0x01, 0x00,
			0x30, 0x0E, 0x30, 0x0C, 0x06, 0x08, 0x2B, 0x06, 0x01, 0x02, 0x01, 0x01, 0x05, 0x00, 0x05, 0x00 );

		SNMP request = decode( data );

		assertEquals( SNMP.GET_REQUEST, request.getPDUType() );
		SNMPVariable variable = (SNMPVariable)request.getVariableBind().getVariables().get( 0 );
		assertEquals( ".1.3.6.1.2.1.1.5.0", variable.getOID() );
		assertEquals( SNMPVariable.NULL, variable.getDataType() );
	}//getRequestKeepsTheObjectIdentifiersOfItsNullValues

	/**
	 * fail() throws an AssertionError, which the catch of Exception does not take, so a datagram
	 * that decodes makes the test fail instead of matching the message.
	 */
	static void assertRejected( String message, byte[] data )
	{
		try
		{
			decode( data );
			fail( "decoded: " + message );
		}
		catch( Exception ex )
		{
			assertEquals( message, ex.getMessage() );
		}
	}//assertRejected

	@Test
	public void datagramsThatAreNotWellFormedV1MessagesAreRejected()
	throws Exception
	{
		SNMPRequestResponse request = new SNMPRequestResponse( SNMP.GET_REQUEST );
		request.setCommunity( "public" );
		request.addSNMPVariable( new SNMPVariable( "1.3.6.1.2.1.1.5.0", SNMPVariable.INTEGER, "1" ) );
		// The request is short enough that its lengths take one byte, which keeps the fixed
		// offsets used below valid; a longer request would shift them.
		byte[] valid = datagram( request );
		// 30 len | 02 01 version | 04 06 "public" | PDU type at 13
		assertEquals( SNMP.GET_REQUEST, decode( valid.clone() ).getPDUType() );

		byte[] data = valid.clone();
		// Replaces the leading byte so it no longer matches the one a valid message starts with.
		data[0] = 0x31;
		assertRejected( "Invalid SNMP Message", data );

		data = valid.clone();
		data[4] = 1; // SNMP v2c
		assertRejected( "SNMP Message Must Be Version 1", data );

		data = valid.clone();
		data[13] = (byte)0xA5; // GetBulkRequest
		assertRejected( "Invalid PDU Type", data );

		// cut off inside the variable bindings
		assertRejected( "Invalid SNMP Message", Arrays.copyOf( valid, valid.length - 4 ) );
	}//datagramsThatAreNotWellFormedV1MessagesAreRejected
}//class

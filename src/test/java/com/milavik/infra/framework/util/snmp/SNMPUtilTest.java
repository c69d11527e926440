/*
 * Unit tests of the SNMPUtil encoders and decoders for integers, lengths, OIDs and IP addresses,
 * of its hex dump, and of the validation done by setters and constructors of the message classes.
 * Each encoder is checked by decoding its output again or by comparing it with expected bytes.
 * Failures are checked by exact exception message, so these tests fix that text, including its
 * case.
 */
package com.milavik.infra.framework.util.snmp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class SNMPUtilTest
{
	/**
	 * Narrows each int to a byte, so expected buffers can be written with values such as 0xFF
	 * without a cast on each.
	 */
	static byte[] bytes( int... values )
	{
		byte[] result = new byte[values.length];
		for( int i = 0; i < values.length; i++ )
			result[i] = (byte)values[i];
		return result;
	}//bytes

	@Test
	public void integersRoundTripAcrossByteCountBoundariesAndForNegatives()
	{
		// The values sit on each side of the points where two's complement needs one more content
		// byte, such as 127 and 128 or 0x7FFF and 0x8000, in both signs.
		int[] values = { 0, 1, 126, 127, 128, 255, 256, 0x7FFE, 0x7FFF, 0x8000, 0xFFFF, 0x10000,
			0x7FFFFF, 0x800000, 0xFFFFFF, 0x1000000, Integer.MAX_VALUE - 1, Integer.MAX_VALUE,
			-1, -128, -129, -0x8000, -0x8001, -0x800000, -0x800001, Integer.MIN_VALUE };
		for( int value : values )
		{
			byte[] buffer = SNMPUtil.createIntegerBuffer( value );
			assertEquals( 0x02, buffer[0] );
			// The buffer is the INTEGER tag, a one-byte length and the content, so the length byte
			// must equal the size minus those two bytes.
			assertEquals( buffer.length - 2, buffer[1] );
			assertTrue( "too long for " + value, buffer[1] <= 5 );
			assertEquals( value, SNMPUtil.getIntegerFromBuffer( buffer, 2, buffer[1] ) );
		}
		assertArrayEquals( bytes( 0x02, 0x04, 0x7F, 0xFF, 0xFF, 0xFF ), SNMPUtil.createIntegerBuffer( Integer.MAX_VALUE ) );
		assertArrayEquals( bytes( 0x02, 0x01, 0xFF ), SNMPUtil.createIntegerBuffer( -1 ) );
	}//integersRoundTripAcrossByteCountBoundariesAndForNegatives

	@Test
	public void lengthsOver127TakeTheLongForm()
	throws Exception
	{
		// Each row is a length followed by its expected encoding; 127 is the largest that fits one
		// byte, and the rest need one, two or three further bytes.
		int[][] cases = {
			{ 127, 0x7F },
			{ 128, 0x81, 0x80 },
			{ 255, 0x81, 0xFF },
			{ 256, 0x82, 0x01, 0x00 },
			{ 70000, 0x83, 0x01, 0x11, 0x70 } };
		for( int[] c : cases )
		{
			byte[] expected = new byte[c.length - 1];
			for( int i = 1; i < c.length; i++ )
				expected[i-1] = (byte)c[i];
			assertArrayEquals( expected, SNMPUtil.createLengthBuffer( c[0] ) );
			assertEquals( c[0], SNMPUtil.getLengthFromBuffer( expected, 0 ) );
			// The reported size of the length field must include any leading byte, so callers can
			// step past it to the content.
			assertEquals( expected.length, SNMPUtil.getLengthOfLengthBuffer( expected, 0 ) );
		}
	}//lengthsOver127TakeTheLongForm

	@Test
	public void oidComponentsOver127TakeSeveralBytes()
	throws Exception
	{
		// A component of 128 or more is spread over several bytes, up to Integer.MAX_VALUE in the
		// second case; decoding adds a leading dot.
		byte[] buffer = SNMPUtil.createOIDBuffer( "1.3.6.1.4.1.2021.128" );
		assertArrayEquals( bytes( 0x06, 0x09, 0x2B, 0x06, 0x01, 0x04, 0x01, 0x8F, 0x65, 0x81, 0x00 ), buffer );
		assertEquals( ".1.3.6.1.4.1.2021.128", SNMPUtil.getOIDFromBuffer( buffer, 2, buffer[1] ) );

		buffer = SNMPUtil.createOIDBuffer( "1.3.6.1.4.1.50000.2147483647.1" );
		assertArrayEquals( bytes( 0x06, 0x0E, 0x2B, 0x06, 0x01, 0x04, 0x01, 0x83, 0x86, 0x50, 0x87, 0xFF, 0xFF, 0xFF, 0x7F, 0x01 ), buffer );
		assertEquals( ".1.3.6.1.4.1.50000.2147483647.1", SNMPUtil.getOIDFromBuffer( buffer, 2, buffer[1] ) );
	}//oidComponentsOver127TakeSeveralBytes

	@Test
	public void printByteBufferDumpsHexInGroupsOfFourSixteenToALine()
	{
		byte[] buffer = new byte[17];
		for( int i = 0; i < 16; i++ )
			buffer[i] = (byte)i;
		buffer[16] = (byte)0xAB;
		// System.out is swapped to capture the dump and put back in finally, so a failure does not
		// leave later tests printing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut( new PrintStream( captured, true ) );
		try
		{
			SNMPUtil.printByteBuffer( buffer );
		}
		finally
		{
			System.setOut( out );
		}
		String ls = System.getProperty( "line.separator" );
		String stars = "***********************************";
		// Sixteen bytes fill one line in four groups of four, each group followed by a space, and
		// the seventeenth starts a new line; star lines frame the dump.
		assertEquals( stars + ls + "00010203 04050607 08090A0B 0C0D0E0F " + ls + "AB" + ls + stars + ls, captured.toString() );
	}//printByteBufferDumpsHexInGroupsOfFourSixteenToALine

	static void assertRejected( String message, ThrowingRunnable call )
	{
		// assertThrows returns the exception, so its message can be compared exactly.
		assertEquals( message, assertThrows( Exception.class, call ).getMessage() );
	}//assertRejected

	@Test
	public void invalidValuesAreRejected()
	throws Exception
	{
		assertRejected( "Object Identifier can not be null or Empty", () -> SNMPUtil.createOIDBuffer( null ) );
		assertRejected( "Illegal value for 1st component of OID string", () -> SNMPUtil.createOIDBuffer( "3.1" ) );
		assertRejected( "Illegal value for 1st component of OID String", () -> SNMPUtil.createOIDBuffer( "iso.3" ) );
		assertRejected( "Illegal value for 2nd component of OID string", () -> SNMPUtil.createOIDBuffer( "1.40" ) );
		assertRejected( "Illegal value for 2nd component of OID string", () -> SNMPUtil.createOIDBuffer( "1.org" ) );
		assertRejected( "Illegal value for a component of OID String", () -> SNMPUtil.createOIDBuffer( "1.3.dod" ) );
		assertRejected( "Not a correct IP format:[10.0.0]", () -> SNMPUtil.createIPAddressBuffer( "10.0.0" ) );
		assertRejected( "Not a correct IP format:[10.0.0.256]", () -> SNMPUtil.createIPAddressBuffer( "10.0.0.256" ) );
		assertRejected( "Not a correct IP format:[10.0.0.x]", () -> SNMPUtil.createIPAddressBuffer( "10.0.0.x" ) );

		SNMPTrap trap = new SNMPTrap();
		// 7 and -1 lie outside the accepted generic trap range, which includes the 6 printed for
		// enterprise-specific traps.
		assertRejected( "Invalid Generic Trap Type", () -> trap.setGenericTrap( 7 ) );
		assertRejected( "Invalid Generic Trap Type", () -> trap.setGenericTrap( -1 ) );
		assertRejected( "Invalid Specific Trap Type", () -> trap.setSpecificTrap( -1 ) );
		assertRejected( "Invalid Time Stamp", () -> trap.setTimeStamp( -1 ) );
		// The accepted time stamp range is 0 up to 0xFFFFFFFF; 3000000000 is accepted in
		// SNMPReceiverTest.
		assertRejected( "Invalid Time Stamp", () -> trap.setTimeStamp( 0x100000000L ) );
		assertRejected( "Invalid PDU Type", () -> trap.setPDUType( 0xA5 ) );
		assertRejected( "Invalid PDU Type", () -> trap.setPDUType( 0x9F ) );
		// Only version 1 messages are supported, and decoding likewise rejects a version byte of
		// 1.
		assertRejected( "Invalid SNMP Version", () -> trap.setVersion( 1 ) );
		assertRejected( "Invalid Request/Response Type", () -> new SNMPRequestResponse( SNMP.TRAP ) );
		assertRejected( "Invalid Variable Type", () -> new SNMPVariable( "1.3.6.1", 0x45, "x" ) );
		// These two cases run the whole build and send through datagram(), so they pass wherever
		// on that path the exception is raised.
		assertRejected( "Illegal value for Integer", () -> {
			SNMPRequestResponse request = new SNMPRequestResponse( SNMP.SET_REQUEST );
			request.setCommunity( "private" );
			request.addSNMPVariable( new SNMPVariable( "1.3.6.1.2.1.1.7.0", SNMPVariable.INTEGER, "seven" ) );
			SNMPMessageTest.datagram( request );
		} );
		assertRejected( "Unsupported Variable Type", () -> {
			SNMPRequestResponse request = new SNMPRequestResponse( SNMP.GET_REQUEST );
			request.setCommunity( "public" );
			request.addSNMPVariable( new SNMPVariable( "1.3.6.1.2.1.1.5.0", SNMPVariable.NULL, "" ) );
			SNMPMessageTest.datagram( request );
		} );
	}//invalidValuesAreRejected
}//class

/*
 * End-to-end tests of SNMPReceiver over loopback UDP: each test picks an unbound port, starts a
 * receiver with a Collector listener, sends real datagrams with send() and checks what the
 * collector gets. Because the receiver opens its socket in its own thread, sendUntilReceived
 * resends until something arrives, which means late duplicate copies can reach a collector. Every
 * receiver started through listen is recorded so the @After method stops it whatever the test
 * outcome. Other test classes reuse freePort and trap.
 */
package com.milavik.infra.framework.util.snmp;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class SNMPReceiverTest
{
	/**
	 * Listener that records callbacks from the receiver's thread: messages go into a thread-safe
	 * queue the test polls, and the stop callback opens a one-shot latch the test can wait on.
	 */
	static class Collector implements SNMPListener
	{
		final BlockingQueue<SNMPMessage> messages = new LinkedBlockingQueue<SNMPMessage>();
		final CountDownLatch stopping = new CountDownLatch(1);

		public void SNMPMessageReceived( SNMPMessage message )
		{
			messages.add( message );
		}

		public void SNMPReceiverStopping()
		{
			stopping.countDown();
		}
	}//Collector

	/**
	 * Binds port 0 so the system chooses an unused loopback port, then closes the socket so a
	 * receiver can bind that port.
	 */
	static int freePort()
	throws Exception
	{
		DatagramSocket socket = new DatagramSocket( 0, InetAddress.getLoopbackAddress() );
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}//freePort

	/** Sends the message until the collector gets one: the receiver opens its port in its own thread */
	static SNMPMessage sendUntilReceived( SNMP message, int port, Collector collector )
	throws Exception
	{
		message.setHostIPAddress( "127.0.0.1" );
		message.setHostPort( port );
		// Up to 50 sends with a 100 ms wait each, so about five seconds before giving up; each
		// retry is a fresh datagram that may still arrive after a later one is polled.
		for( int tries = 0; tries < 50; tries++ )
		{
			message.send();
			SNMPMessage received = collector.messages.poll( 100, TimeUnit.MILLISECONDS );
			if( received != null )
				return received;
		}
		throw new AssertionError( "nothing received on port " + port );
	}//sendUntilReceived

	/**
	 * Builds a trap with only community, enterprise and trap types set; callers add host, port and
	 * any other fields.
	 */
	static SNMPTrap trap( int specificTrap )
	throws Exception
	{
		SNMPTrap trap = new SNMPTrap();
		trap.setCommunity( "public" );
		trap.setEnterprise( "1.3.6.1.4.1.2021" );
		trap.setGenericTrap( SNMPTrap.ENTERPRISE_SPECIFIC );
		trap.setSpecificTrap( specificTrap );
		return trap;
	}//trap

	private final List<SNMPReceiver> _receivers = new ArrayList<SNMPReceiver>();

	/**
	 * The receiver is recorded before it starts so stopReceivers still stops it if the test fails
	 * after this call.
	 */
	SNMPReceiver listen( int port, Collector collector )
	{
		SNMPReceiver receiver = new SNMPReceiver( port );
		_receivers.add( receiver );
		receiver.register( collector );
		receiver.startListening();
		return receiver;
	}//listen

	@After
	public void stopReceivers()
	{
		for( SNMPReceiver receiver : _receivers )
			receiver.stopListening();
	}//stopReceivers

	@Test
	public void trapReachesListenerWithAllItsFields()
	throws Exception
	{
		int port = freePort();
		Collector collector = new Collector();
		listen( port, collector );
		SNMPTrap trap = trap( 42 );
		trap.setAgentAddress( "192.168.1.1" );
		// The value does not fit a signed int, so this checks the time stamp survives as an
		// unsigned 32-bit number; SNMPUtilTest shows the accepted range ends below 0x100000000.
		trap.setTimeStamp( 3000000000L );
		// 200 characters make the lengths of the varbind and the message take the long form
		String longText = new String( new char[200] ).replace( '\0', 'x' );
		// OIDs are written with a leading dot because decoded OIDs carry one, so the list
		// comparison below can match; the INTEGER is negative to cover the two's complement
		// encoding.
		SNMPVariable[] variables = {
			new SNMPVariable( ".1.3.6.1.2.1.1.5.0", SNMPVariable.OCTET_STRING, longText ),
			new SNMPVariable( ".1.3.6.1.2.1.2.1.0", SNMPVariable.INTEGER, "-300" ),
			new SNMPVariable( ".1.3.6.1.2.1.4.20.1.1.10.0.0.1", SNMPVariable.IP_ADDRESS, "10.0.0.1" ),
			new SNMPVariable( ".1.3.6.1.2.1.1.3.0", SNMPVariable.TIME_TICKS, "777" ),
			new SNMPVariable( ".1.3.6.1.2.1.1.2.0", SNMPVariable.OBJECT_IDENTIFIER, ".1.3.6.1.4.1.2021.250" ) };
		for( SNMPVariable variable : variables )
			trap.addSNMPVariable( variable );

		SNMPTrap received = (SNMPTrap)sendUntilReceived( trap, port, collector ).getSNMPMessage();

		assertEquals( SNMP.TRAP, received.getPDUType() );
		assertEquals( "public", received.getCommunity() );
		assertEquals( ".1.3.6.1.4.1.2021", received.getEnterprise() );
		assertEquals( "192.168.1.1", received.getAgentAddress() );
		assertEquals( SNMPTrap.ENTERPRISE_SPECIFIC, received.getGenericTrap() );
		assertEquals( 42, received.getSpecificTrap() );
		assertEquals( 3000000000L, received.getTimeStamp() );
		assertEquals( Arrays.asList( variables ), received.getVariableBind().getVariables() );
	}//trapReachesListenerWithAllItsFields

	@Test
	public void requestReachesListenerWithAllItsFields()
	throws Exception
	{
		int port = freePort();
		Collector collector = new Collector();
		listen( port, collector );
		SNMPRequestResponse response = new SNMPRequestResponse( SNMP.GET_RESPONSE );
		response.setCommunity( "secret" );
		// 70000 needs more than two bytes, so the request ID exercises a multi-byte integer.
		response.setRequestID( 70000 );
		response.setErrorStatus( 2 );
		response.setErrorIndex( 1 );
		SNMPVariable variable = new SNMPVariable( ".1.3.6.1.2.1.1.1.0", SNMPVariable.OCTET_STRING, "router" );
		response.addSNMPVariable( variable );

		SNMPMessage message = sendUntilReceived( response, port, collector );
		SNMPRequestResponse received = (SNMPRequestResponse)message.getSNMPMessage();

		assertEquals( InetAddress.getLoopbackAddress(), message.getSenderAddress() );
		assertEquals( SNMP.GET_RESPONSE, received.getPDUType() );
		assertEquals( "secret", received.getCommunity() );
		assertEquals( 70000, received.getRequestID() );
		assertEquals( 2, received.getErrorStatus() );
		assertEquals( 1, received.getErrorIndex() );
		assertEquals( Arrays.asList( variable ), received.getVariableBind().getVariables() );
	}//requestReachesListenerWithAllItsFields

	@Test
	public void stopListeningTellsRegisteredListenersOnly()
	throws Exception
	{
		int port = freePort();
		Collector registered = new Collector();
		Collector unregistered = new Collector();
		// The collector that is later removed is registered first, and removal happens before any
		// datagram is sent, so it must see neither messages nor the stop callback.
		SNMPReceiver receiver = listen( port, unregistered );
		receiver.register( registered );
		receiver.unregister( unregistered );

		sendUntilReceived( trap( 1 ), port, registered );
		receiver.stopListening();

		assertTrue( registered.stopping.await( 5, TimeUnit.SECONDS ) );
		assertTrue( unregistered.messages.isEmpty() );
		// A count still at 1 means the latch was never counted down, so the removed listener got
		// no stop callback.
		assertEquals( 1, unregistered.stopping.getCount() );
	}//stopListeningTellsRegisteredListenersOnly

	@Test
	public void receiversListenSideBySideAndAfterAnotherStopped()
	throws Exception
	{
		int portA = freePort();
		int portB = freePort();
		Collector collectorA = new Collector();
		Collector collectorB = new Collector();
		SNMPReceiver receiverA = listen( portA, collectorA );
		listen( portB, collectorB );
		assertEquals( 1, ((SNMPTrap)sendUntilReceived( trap( 1 ), portA, collectorA ).getSNMPMessage()).getSpecificTrap() );
		assertEquals( 2, ((SNMPTrap)sendUntilReceived( trap( 2 ), portB, collectorB ).getSNMPMessage()).getSpecificTrap() );

		// Waiting for A's stop callback before starting C checks that a stopped receiver does not
		// keep a later one from starting and receiving.
		receiverA.stopListening();
		assertTrue( collectorA.stopping.await( 5, TimeUnit.SECONDS ) );
		int portC = freePort();
		Collector collectorC = new Collector();
		listen( portC, collectorC );
		assertEquals( 3, ((SNMPTrap)sendUntilReceived( trap( 3 ), portC, collectorC ).getSNMPMessage()).getSpecificTrap() );
	}//receiversListenSideBySideAndAfterAnotherStopped

	@Test
	public void receiverWhosePortWasTakenListensAfterARestart()
	throws Exception
	{
		// The socket holds the port while the receiver starts, so the receiver's own thread cannot
		// bind it.
		DatagramSocket taken = new DatagramSocket( 0, InetAddress.getLoopbackAddress() );
		int port = taken.getLocalPort();
		Collector collector = new Collector();
		SNMPReceiver receiver = listen( port, collector );
		// The port must stay taken until the receiver's thread has tried and failed; freeing it
		// sooner could let the first start succeed and skip the path under test.
		Thread.sleep( 300 ); // the receiver fails to open the port in its own thread, and the JVM goes on
		taken.close();

		// Stopping and starting again makes the receiver bind the now free port, which shows a
		// failed start does not leave it unable to restart.
		receiver.stopListening();
		receiver.startListening();
		assertEquals( 1, ((SNMPTrap)sendUntilReceived( trap( 1 ), port, collector ).getSNMPMessage()).getSpecificTrap() );
	}//receiverWhosePortWasTakenListensAfterARestart

	@Test
	public void datagramThatIsNotSNMPReachesNoListener()
	throws Exception
	{
		int port = freePort();
		Collector collector = new Collector();
		listen( port, collector );
		// A first trap must arrive so the receiver is known to be listening before the junk is
		// sent.
		sendUntilReceived( trap( 1 ), port, collector );

		// Its leading byte is the one SNMPMessageTest shows decoding rejects as an invalid
		// message.
		byte[] junk = { 0x31, 0x03, 0x02, 0x01, 0x00 };
		DatagramSocket socket = new DatagramSocket();
		socket.send( new DatagramPacket( junk, junk.length, InetAddress.getLoopbackAddress(), port ) );
		socket.close();

		// The junk is dropped and the receiver goes on: a late copy of the first trap may come before the second
		SNMP next;
		do
			next = sendUntilReceived( trap( 2 ), port, collector ).getSNMPMessage();
		while( ((SNMPTrap)next).getSpecificTrap() == 1 );
		assertEquals( 2, ((SNMPTrap)next).getSpecificTrap() );
	}//datagramThatIsNotSNMPReachesNoListener
}//class

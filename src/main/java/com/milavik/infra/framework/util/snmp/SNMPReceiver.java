package com.milavik.infra.framework.util.snmp;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Enumeration;
import java.util.Vector;

/** Asynchronously listens on a datagram port.
  * Any SNMPListeners registered will receive callbacks whenever
  * an SNMPMessage is received at the host.
  */

public class SNMPReceiver extends Thread
{
	// Receiver members
	private Vector _listeners = new Vector();
	private int _port;
	private Thread _thread;
	private DatagramSocket _socket;
	private int _bufferSize;
	private byte[] _buffer;
	private DatagramPacket _packet;
	/**
	 * Volatile so the receiver thread sees a stop request made from another thread.
	 */
	private volatile boolean _stopThread = false;
	private ThreadGroup _threadGroup;
	
	
	/**	Constructor specifying the port
	  * @param port Port on which to listen for SNMP messages
	  */
	public SNMPReceiver( int port )
	{
		_port = port;
		// Default buffer of 32767 bytes. A longer datagram is truncated by DatagramSocket and then
		// fails to decode.
		_bufferSize = 32767;
		_threadGroup = null;
	}//SNMPReceiver
	
	/** Constructor specifying the port and the buffer size to use
	  * when listening for SNMP messages
	  * @param port Port on which to listen for SNMP messages
	  * @param size Size of the buffer to use when listening for SNMP messages
	  */
	public SNMPReceiver( int port, int size )
	{
		_port = port;
		_bufferSize = size;
		_threadGroup = null;
	}//SNMPReceiver
	
	/** Constructor specifying the port, the buffer size to use
	  * when listening for SNMP messages, and a ThreadGroup within
	  * which the receiver thread should be created
	  * @param port Port on which to listen for SNMP messages
	  * @param size Size of the buffer to use when listening for SNMP messages
	  * @param threadGroup group in which the receiver thread should be created
	  */
	public SNMPReceiver( int port, int size, ThreadGroup threadGroup )
	{
		_port = port;
		_bufferSize = size;
		_threadGroup = threadGroup;
	}//SNMPReceiver
	
	/**	Starts the thread which listens on the datagram port
	  */
	public synchronized void startListening()
	{
		// A second call while a receiver thread exists is ignored.
		if( _thread != null )
			return;
		_stopThread = false;
			
		if( _threadGroup == null )
			_thread = new Thread(new ReceiverThread());
		else
			_thread  = new Thread( _threadGroup, new ReceiverThread());
			
		_thread.start();
	}//startListening
	
	/**	Stops the thread which listens on a datagram port.
	  */
	public synchronized void stopListening()
	{
		// The loop notices the flag within one receive timeout. Clearing _thread lets
		// startListening create a new thread.
		_stopThread = true;
		_thread = null;
	}//stopListening
	
	/** Registers an SNMPListener to be called on every SNMPMessage received
	  * @param listener Implementation of SNMPListener.
	  */
	public void register( SNMPListener listener )
	{
		// Vector methods are synchronized, so register and unregister can be called from threads
		// other than the receiver.
		_listeners.add( listener );
	}//register
	
	/** Unregisters an SNMPListener
	  * @param listener SNMPListener to unregister
	  */
	public void unregister( SNMPListener listener )
	{
		_listeners.remove( listener );
	}//unregister
	
	/**
	 * Each listener gets its own SNMPMessage, decoded separately from the same packet.
	 */
	private void sendToList( DatagramPacket packet )
	throws Exception
	{
		// Run through the list of listeners and send the message to each one
		Enumeration enumeration = _listeners.elements();
		while( enumeration.hasMoreElements() )
		{
			SNMPListener listener = (SNMPListener)enumeration.nextElement();
			SNMPMessage message;
			try
			{
				message = new  SNMPMessage( packet );
			}//try
			catch( Exception ex )
			{
				// Datagrams that do not hold a well-formed SNMP message are discarded
				return;
			}//catch
			listener.SNMPMessageReceived( message );
		}//while
	}//sendToList
	
	class ReceiverThread implements Runnable
	{
		public void run()
		{
			try
			{
				_socket = new DatagramSocket( _port );
				_buffer = new byte[_bufferSize];
				_packet = new DatagramPacket( _buffer, _bufferSize );
				// The 50 ms timeout bounds how long a receive blocks before the stop flag is
				// checked again. The timeout exception is an InterruptedIOException and is caught
				// below.
				_socket.setSoTimeout(50);
				while( ! _stopThread )
				{
					try
					{
						_socket.receive( _packet );
						sendToList( _packet );
						// A fresh buffer and packet after each dispatch keep the next receive from
						// overwriting a packet a listener still holds.
						_buffer = new byte[_bufferSize];
						_packet = new DatagramPacket( _buffer, _bufferSize );
					}//try
					catch( InterruptedIOException ex )
					{
						// Receive timed out; check the stop flag again
					}//catch
				}//while
				
				// Listeners are told of the stop only on an orderly exit. If the socket cannot be
				// opened or a listener throws, control jumps to the catch and no stop notification
				// is sent.
				Enumeration enumeration = _listeners.elements();
				while( enumeration.hasMoreElements() )
				{
					SNMPListener listener = (SNMPListener)enumeration.nextElement();
					listener.SNMPReceiverStopping();
				}//while
			}//try
			catch( Exception ex )
			{
				System.out.println( "Exception: " + ex.getMessage() );
				ex.printStackTrace();
			}//catch
			// The socket is closed on both the normal and the exceptional exit.
			if( _socket != null )
				_socket.close();
		}//run
	}//class
}//class

import com.milavik.infra.framework.util.snmp.*;

/** Example caller of the SNMP v1 library: listens on a port, sends itself a trap and a GET request,
  * prints what arrives and stops. Run after the build: java -cp target/classes examples/SNMPExample.java [port]
  */

public class SNMPExample
{
	public static void main( String[] args )
	throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt( args[0] ) : 1162;

		SNMPReceiver receiver = new SNMPReceiver( port );
		receiver.register( new SNMPListener()
		{
			public void SNMPMessageReceived( SNMPMessage message )
			{
				System.out.println( "Received from " + message.getSenderAddress() + ":" );
				System.out.println( message.getSNMPMessage() );
			}

			public void SNMPReceiverStopping()
			{
				System.out.println( "Receiver stopping" );
			}
		});
		receiver.startListening();
		Thread.sleep( 500 ); // the receiver opens its port in its own thread

		SNMPTrap trap = new SNMPTrap();
		trap.setCommunity( "public" );
		trap.setEnterprise( "1.3.6.1.4.1.2021" );
		trap.setAgentAddress( "127.0.0.1" );
		trap.setGenericTrap( SNMPTrap.ENTERPRISE_SPECIFIC );
		trap.setSpecificTrap( 1 );
		trap.setTimeStamp( 12345 );
		trap.addSNMPVariable( new SNMPVariable( "1.3.6.1.2.1.1.5.0", SNMPVariable.OCTET_STRING, "example-host" ) );
		trap.addSNMPVariable( new SNMPVariable( "1.3.6.1.2.1.2.1.0", SNMPVariable.INTEGER, "2" ) );
		trap.addSNMPVariable( new SNMPVariable( "1.3.6.1.2.1.4.20.1.1.127.0.0.1", SNMPVariable.IP_ADDRESS, "127.0.0.1" ) );
		trap.addSNMPVariable( new SNMPVariable( "1.3.6.1.2.1.1.3.0", SNMPVariable.TIME_TICKS, "12345" ) );
		trap.addSNMPVariable( new SNMPVariable( "1.3.6.1.2.1.1.2.0", SNMPVariable.OBJECT_IDENTIFIER, "1.3.6.1.4.1.2021.250" ) );
		trap.setHostIPAddress( "127.0.0.1" );
		trap.setHostPort( port );
		trap.send();

		// NULL values are unsupported, so this GET carries no variable
		SNMPRequestResponse get = new SNMPRequestResponse( SNMP.GET_REQUEST );
		get.setCommunity( "public" );
		get.setRequestID( 1 );
		get.setHostIPAddress( "127.0.0.1" );
		get.setHostPort( port );
		get.send();

		Thread.sleep( 1000 );
		receiver.stopListening();
	}//main
}//class

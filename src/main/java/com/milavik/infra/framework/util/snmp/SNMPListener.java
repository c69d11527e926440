package com.milavik.infra.framework.util.snmp;

/**
  * Defines an interface which will be called when an SNMPMessage is received by the
  * SNMPReceiver.  A class must implement SNMPListener and be registered with the
  * SNMPReceiver to receive notifications
  */

public interface SNMPListener
{
	/**	Called by an SNMPReceiver when an SNMPMessage is received
	  * @param message SNMPMessage received from the host
	  */
	public void SNMPMessageReceived( SNMPMessage message );
	
	/** Called by an SNMPReceiver when a request to stop listening was received
	  */
	public void  SNMPReceiverStopping();
}//SNMPListener

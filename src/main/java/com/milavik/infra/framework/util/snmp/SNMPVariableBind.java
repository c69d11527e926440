/*
 * Collects SNMP variables in insertion order and encodes them as an ASN.1 variable-binding list.
 * Each variable becomes a SEQUENCE holding its OID buffer followed by its typed value buffer, and
 * all of these are wrapped in one outer SEQUENCE whose length is their summed size. Tag, length
 * and value encoding is delegated to SNMPUtil.
 */
package com.milavik.infra.framework.util.snmp;

import java.util.Vector;

public class SNMPVariableBind
{
	private Vector _varbinds; //of SNMPVariable's to add to build into a variable bind list

	public SNMPVariableBind()
	{
		_varbinds = new Vector();
	}

	public void addVariable(SNMPVariable var)
	{
		_varbinds.addElement(var);
	}

	/**
	 * Returns the live vector, so elements added through it are also encoded by buildBuffer.
	 */
	public Vector getVariables()
	{
		return _varbinds;
	}

	/**
	 * Works in two passes: it first encodes each binding and sums their sizes, since the outer
	 * length header must be known before the outer buffer is allocated. Throws on an unparsable
	 * number or an unsupported type; an empty list yields only the outer tag and the length
	 * encoding of zero.
	 */
	protected final byte[] buildBuffer() throws Exception
	{
		byte returnbuffer[];
		byte databuffer[];
		byte variablebuffer[];
		byte lengthbuffer[];
		SNMPVariable var;
		int size;
		int pos;
		int datasize;
		int x;
		int intvalue;
		long longvalue;
		String datavalue;
		Vector bufvector;

		datasize = 0;
		size = _varbinds.size();
		bufvector = new Vector();

		for (x=0; x<size; x++)
		{
			var = (SNMPVariable) _varbinds.elementAt(x);
			databuffer = SNMPUtil.createOIDBuffer(var.getOID());

			variablebuffer = null;

			if (var.getDataType() == SNMPVariable.OCTET_STRING)
			{
				datavalue = var.getValue();
				variablebuffer = SNMPUtil.createOctetStringBuffer(datavalue);
			}
			else if (var.getDataType() == SNMPVariable.INTEGER)
			{
				try
				{
					intvalue = Integer.parseInt(var.getValue());
				}
				catch (Exception numberexception)
				{
					throw new Exception("Illegal value for Integer");
				}

				variablebuffer = SNMPUtil.createIntegerBuffer(intvalue);
			}
			else if (var.getDataType() == SNMPVariable.TIME_TICKS)
			{
				try
				{
					longvalue = Long.parseLong(var.getValue());
				}
				catch (Exception numberexception)
				{
					throw new Exception("Invalid TimeStamp");
				}

				variablebuffer = SNMPUtil.createTimeStampBuffer(longvalue);
			}
			else if (var.getDataType() == SNMPVariable.IP_ADDRESS)
			{
				datavalue = var.getValue();
				variablebuffer = SNMPUtil.createIPAddressBuffer(datavalue);
			}
			else if (var.getDataType() == SNMPVariable.OBJECT_IDENTIFIER)
			{
				datavalue = var.getValue();
				variablebuffer = SNMPUtil.createOIDBuffer(datavalue);
			}
			else // NULL, counter, gauge and opaque values are unsupported
			{
				throw new Exception("Unsupported Variable Type");
			}

			// The inner length covers only the OID and value bytes, not this binding's own tag and
			// length header.
			lengthbuffer = SNMPUtil.createLengthBuffer(databuffer.length + variablebuffer.length);

			pos = 0;
			// One extra byte holds the tag; with a 10-byte OID, a 4-byte value and a 1-byte
			// length, the buffer is 1+1+10+4 = 16 bytes.
			returnbuffer = new byte[databuffer.length + variablebuffer.length + lengthbuffer.length + 1];
			returnbuffer[pos] = 48; // ASN.1 SEQUENCE
			pos++;
			System.arraycopy(lengthbuffer, 0, returnbuffer, pos, lengthbuffer.length);
			pos += lengthbuffer.length;
			System.arraycopy(databuffer, 0, returnbuffer, pos, databuffer.length);
			pos += databuffer.length;
			System.arraycopy(variablebuffer, 0, returnbuffer, pos, variablebuffer.length);
			bufvector.addElement(returnbuffer);
			datasize += returnbuffer.length;
		}

		lengthbuffer = SNMPUtil.createLengthBuffer(datasize);
		pos = 0; 
		returnbuffer = new byte[datasize + lengthbuffer.length + 1];
		returnbuffer[pos] = 48; // ASN.1 SEQUENCE
		pos++;
		System.arraycopy(lengthbuffer, 0, returnbuffer, pos, lengthbuffer.length);
		pos += lengthbuffer.length;
		// Indexes in bufvector match _varbinds, so bindings keep their insertion order.
		for (x=0; x<size; x++)
		{
			variablebuffer = (byte[]) bufvector.elementAt(x);
			System.arraycopy(variablebuffer, 0, returnbuffer, pos, variablebuffer.length);
			pos += variablebuffer.length;
		}

		return returnbuffer;
	}
}

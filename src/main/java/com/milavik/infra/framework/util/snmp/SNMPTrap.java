/*
 * Represents an SNMP trap message. It holds the trap header fields and serialises them, together
 * with the variable bindings kept by the parent class, into one byte array that starts with the
 * TRAP tag. The numeric setters check their ranges at once. The enterprise OID and agent address
 * strings are checked only when buildBuffer encodes them through SNMPUtil. buildBuffer encodes
 * each field as a separate tag-length-value piece and joins the pieces in a fixed order. toString
 * renders the same state, and every binding, as labelled text.
 */
package com.milavik.infra.framework.util.snmp;

import java.util.Vector;

public class SNMPTrap extends SNMP {
	/**
	 * Generic trap codes 0 through 6. setGenericTrap accepts only this range, and
	 * ENTERPRISE_SPECIFIC leaves the meaning to the specific trap code.
	 */
	public static final int COLD_START = 0;
	public static final int WARM_START = 1;
	public static final int LINK_DOWN = 2;
	public static final int LINK_UP = 3;
	public static final int AUTHENTICATION_FAILURE = 4;
	public static final int EGP_NEIGHBOR_LOSS = 5;
	public static final int ENTERPRISE_SPECIFIC = 6;
	/**
	 * Has no default, so it must be set before buildBuffer runs; otherwise createOIDBuffer throws
	 * on the null value.
	 */
	private String _enterprise;
	/**
	 * Default agent address, used when none is set. Any replacement must be exactly four
	 * dot-separated numbers from 0 to 255, or buildBuffer throws.
	 */
	private String _agentAddress = "0.0.0.0";
	/**
	 * Stays 0, which is COLD_START, until it is set.
	 */
	private int _genericTrap;
	private int _specificTrap = 0;
	/**
	 * Kept between 0 and 0xFFFFFFFF, the same range createTimeStampBuffer accepts, so a stored
	 * value never fails at build time.
	 */
	private long _timeStamp;

	/**
	 * Fixes the PDU type to the TRAP tag, so the parent class treats this object as a trap.
	 */
	public SNMPTrap() throws Exception {
		setPDUType(TRAP);
	}

	/**
	 * Not validated here; a malformed OID only shows up as an exception from createOIDBuffer
	 * inside buildBuffer.
	 */
	public void setEnterprise(String enterprise) {
		_enterprise = enterprise;
	}

	public String getEnterprise() {
		return _enterprise;
	}

	public void setAgentAddress(String agentAddress) {
		_agentAddress = agentAddress;
	}

	public String getAgentAddress() {
		return _agentAddress;
	}

	/**
	 * Rejects codes such as -1 or 7 and keeps the previous value.
	 */
	public void setGenericTrap(int genericTrap) throws Exception {
		if (genericTrap < 0 || genericTrap > ENTERPRISE_SPECIFIC) {
                Exception ex = new Exception("Invalid Generic Trap Type");
                throw ex;
        }
        _genericTrap = genericTrap;
    }

    public int getGenericTrap() {
        return _genericTrap;
    }

    /**
     * Only negative values are rejected; there is no upper bound below the int maximum.
     */
    public void setSpecificTrap(int specificTrap) throws Exception {
        if (specificTrap < 0) {
                Exception ex = new Exception("Invalid Specific Trap Type");
                throw ex;
        }
        _specificTrap = specificTrap;
    }

    public int getSpecificTrap() {
        return _specificTrap;
    }

    public void setTimeStamp(long timeStamp) throws Exception {
        if (timeStamp < 0 || timeStamp > 0xFFFFFFFFL ) {
                Exception ex = new Exception("Invalid Time Stamp");
                throw ex;
        }
        _timeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return _timeStamp;
    }

    /**
     * Encodes every field first, so the total content length is known before the output array is
     * sized. The result is the TRAP tag, the length field, then enterprise, agent address, generic
     * trap, specific trap, time stamp and bindings. Example: 40 content bytes give a one-byte
     * length and a 42-byte array; 200 content bytes give the length field 81 C8 and a 203-byte
     * array.
     */
    protected final byte[] buildBuffer() throws Exception {
        byte[] enterpriseBuffer = SNMPUtil.createOIDBuffer(_enterprise);
        byte[] ipAddressBuffer = SNMPUtil.createIPAddressBuffer(_agentAddress);
        byte[] genericTrapBuffer = SNMPUtil.createGenericTrapBuffer(_genericTrap);
        byte[] specificTrapBuffer = SNMPUtil.createSpecificTrapBuffer(_specificTrap);
        byte[] timeStampBuffer = SNMPUtil.createTimeStampBuffer(_timeStamp);
        // _varbind is inherited from SNMP; its encoded bytes are appended last.
        byte[] varbindsBuffer = _varbind.buildBuffer();
        // Index 0 is reserved for the tag, so copying starts at 1.
        int pos = 1;
        int length = enterpriseBuffer.length +
                     ipAddressBuffer.length +
                     genericTrapBuffer.length +
                     specificTrapBuffer.length +
                     timeStampBuffer.length +
                     varbindsBuffer.length;
        byte[] lengthBuffer = SNMPUtil.createLengthBuffer(length);
        // The extra byte holds the tag in front of the length field.
        byte[] snmpBuffer = new byte[length + lengthBuffer.length + 1];


        snmpBuffer[0] = (byte)TRAP;

        //Copy the Length Buffer
        System.arraycopy(lengthBuffer, 0, snmpBuffer, pos, lengthBuffer.length);
        pos += lengthBuffer.length;

        //Copy the Enterprise
        System.arraycopy(enterpriseBuffer, 0, snmpBuffer, pos, enterpriseBuffer.length);
        pos += enterpriseBuffer.length;

        //Copy the Agent Address
        System.arraycopy(ipAddressBuffer, 0, snmpBuffer, pos, ipAddressBuffer.length);
        pos += ipAddressBuffer.length;

        //Copy the Generic Trap
        System.arraycopy(genericTrapBuffer, 0, snmpBuffer, pos, genericTrapBuffer.length);
        pos += genericTrapBuffer.length;

        //Copy the Specific Trap
        System.arraycopy(specificTrapBuffer, 0, snmpBuffer, pos, specificTrapBuffer.length);
        pos += specificTrapBuffer.length;

        //Copy the Time Stamp
        System.arraycopy(timeStampBuffer, 0, snmpBuffer, pos, timeStampBuffer.length);
        pos += timeStampBuffer.length;

        //Copy the Variable Bindings
        System.arraycopy(varbindsBuffer, 0, snmpBuffer, pos, varbindsBuffer.length);
        return snmpBuffer;
    }

    /**
     * Produces one labelled line per header field and per binding, ending each line with the
     * platform line separator.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        String ls = System.getProperty("line.separator");

        sb.append("SNMP type        :  TRAP" + ls);
        sb.append("Agent Address    :  " + getAgentAddress() + ls);
        sb.append("Enterprise       :  " + getEnterprise() + ls);
        sb.append("Generic Trap     :  " + getGenericTrap() + ls);
        sb.append("Specific Trap    :  " + getSpecificTrap() + ls);
        sb.append("Time Stamp       :  " + getTimeStamp() + ls);
        SNMPVariableBind vb = getVariableBind();
        Vector v = vb.getVariables();
        // A null binding list simply omits the binding lines.
        if (v != null) {
            for (int counter = 0; counter < v.size(); counter++) {
                SNMPVariable variable = (SNMPVariable)v.elementAt(counter);
                // SNMPVariable's constructor admits only these nine types, so every binding
                // matches a case. NULL, COUNTER, GAUGE and OPAQUE print an Unsupported marker with
                // no OID or value.
                switch (variable.getDataType()) {
                    case SNMPVariable.INTEGER:
                        sb.append("OID              :  " + variable.getOID() + ls);
                        sb.append("Integer          :  " + variable.getValue() + ls);
                        break;
                    case SNMPVariable.NULL:
                        sb.append("NULL             :  Unsupported" + ls);
                        break;
                    case SNMPVariable.OCTET_STRING:
                        sb.append("OID              :  " + variable.getOID() + ls);
                        sb.append("Octet String     :  " + variable.getValue() + ls);
                        break;
                    case SNMPVariable.OBJECT_IDENTIFIER:
                        sb.append("OID              :  " + variable.getOID() + ls);
                        sb.append("Object Identifier:  " + variable.getValue() + ls);
                        break;
                    case SNMPVariable.IP_ADDRESS:
                        sb.append("OID              :  " + variable.getOID() + ls);
                        sb.append("IP Address       :  " + variable.getValue() + ls);
                        break;
                    case SNMPVariable.COUNTER:
                        sb.append("COUNTER          :  Unsupported" + ls);
                        break;
                    case SNMPVariable.GAUGE:
                        sb.append("GUAGE            :  Unsupported" + ls);
                        break;
                    case SNMPVariable.TIME_TICKS:
                        sb.append("OID              :  " + variable.getOID() + ls);
                        sb.append("Time Ticks       :  " + variable.getValue() + ls);
                        break;
                    case SNMPVariable.OPAQUE:
                        sb.append("OPAQUE           :  Unsupported" + ls);
                        break;
                }
            }
        }
        return sb.toString();
    }
}

/*
 * Holds one variable binding: an OID string, a type taken from the tag constants below, and the
 * value kept as text. Only the type is validated. SNMPTrap.toString reads bindings through the
 * getters.
 */
package com.milavik.infra.framework.util.snmp;

public class SNMPVariable {
    /**
     * These match BER type tags, the universal INTEGER, OCTET STRING, NULL and OBJECT IDENTIFIER
     * plus SNMP application types 0x40 to 0x44, and SNMPUtil writes some of them as the first byte
     * of each element.
     */
    public static final int NULL              = 0x5;
    public static final int INTEGER           = 0x2;
    public static final int OCTET_STRING      = 0x4;
    public static final int OBJECT_IDENTIFIER = 0x6;
    public static final int IP_ADDRESS        = 0x40;
    public static final int COUNTER           = 0x41;
    public static final int GAUGE             = 0x42;
    public static final int TIME_TICKS        = 0x43;
    public static final int OPAQUE            = 0x44;
    private String _oid;
    private int _type;
    private String _value;

    /**
     * Any type outside the nine constants throws. The OID and value are stored as given.
     */
    public SNMPVariable(String oid, int dataType, String value) throws Exception {
        switch (dataType) {
            case INTEGER:
            case OBJECT_IDENTIFIER:
            case IP_ADDRESS:
            case OCTET_STRING:
            case NULL:
            case COUNTER:
            case GAUGE:
            case TIME_TICKS:
            case OPAQUE:
                    break;
            default:
                    throw new Exception("Invalid Variable Type");
        }
        _type = dataType;
        _oid = oid;
        _value = value;
    }

    public String getOID() {
        return _oid;
    }

    public int getDataType() {
        return _type;
    }

    public String getValue() {
        return _value;

    }

    /**
     * Requires the same OID, type and value. A null OID or value makes the result false, even when
     * an instance is compared with itself.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof SNMPVariable)) return false;

        SNMPVariable v = (SNMPVariable)obj;

        return _oid != null && _oid.equals(v.getOID()) &&
                _type == v.getDataType() &&
                _value != null &&_value.equals(v.getValue());
    }

}

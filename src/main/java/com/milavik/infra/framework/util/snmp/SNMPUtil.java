/*
 * Static helpers that encode SNMP values as BER-style tag-length-value byte arrays and decode them
 * again. Each create method returns a complete element: an SNMPVariable type tag in byte 0, a
 * length field from createLengthBuffer, then the content bytes. Callers such as
 * SNMPTrap.buildBuffer concatenate these elements. The get methods work on received buffers.
 * getLengthOfLengthBuffer and getLengthFromBuffer read a length field at an offset, and the typed
 * readers take the offset and length of the content bytes only. The class holds no state.
 */
package com.milavik.infra.framework.util.snmp;

import java.util.StringTokenizer;

public abstract class SNMPUtil {
    /**
     * Example: 1.3.6.1.4.1 packs its first two parts as 1*40+3 = 43 (0x2B), and 6, 1, 4, 1 follow
     * one byte each, giving 06 05 2B 06 01 04 01. StringTokenizer skips empty tokens, so a leading
     * dot is accepted.
     */
    public static byte[] createOIDBuffer(String oid) throws Exception {
        if (oid == null ||  oid.equals("") ) {
                Exception ex = new Exception("Object Identifier can not be " +
                                             "null or Empty");
                throw ex;
        }

        StringTokenizer tokenizer = new StringTokenizer(oid, ".");
        int count = 0;
        byte[] componentBytes = new byte[oid.length()]; //no component takes more bytes than digits
        int bcount = 0;

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            //Special processing if this is the 1st and 2nd component
            if (count == 0) {

                //1st Component
                int firstComponent;
                try {
                    firstComponent = Integer.parseInt(token);
                }
                catch (Exception e) {
                    Exception ex = new Exception("Illegal value for 1st " +
                                                 "component of OID String");
                    throw ex;
                }

                // Only 0, 1 and 2 are accepted as the first part; multiplying by 40 prepares the
                // combined first byte.
                if (firstComponent == 0 || firstComponent == 1 || firstComponent == 2) {
                    firstComponent *= 40;
                }
                else {
                    Exception ex = new Exception("Illegal value for 1st " +
                                                 "component of OID string");
                    throw ex;
                }
                count++;

                //2nd Component
                token = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
                int secondComponent;
                try {
                    secondComponent = Integer.parseInt(token);
                }
                catch (Exception e) {
                    Exception ex = new Exception("Illegal value for 2nd " +
                                                 "component of OID string");
                    throw ex;
                }

                // Keeping the second part under 40 lets getOIDFromBuffer split the combined byte
                // back with / 40 and % 40.
                if (secondComponent > 39) {
                    Exception ex = new Exception("Illegal value for 2nd " +
                                                 "component of OID string");
                    throw ex;
                }

                firstComponent = firstComponent + secondComponent;
                componentBytes[bcount] = (byte)firstComponent;
                bcount++;
            } else {
                int component;
                try {
                    component = Integer.parseInt(token);
                }
                catch (Exception e) {
                    Exception ex = new Exception("Illegal value for a " +
                                                 "component of OID String");
                    throw ex;
                }

                // Values above 127 are written in 7-bit groups, most significant first, with 0x80
                // set on every group except the last. Example: 300 is 0x12C. Shift 7 gives 2,
                // written as 0x82, and the higher shifts give 0 and are skipped. 300 & 0x7f = 0x2C
                // ends the run, so the bytes are 82 2C.
                if (component > 0x7f) {
                    for (int shift = 28; shift >= 7; shift -= 7) {
                        // Testing the whole shifted value skips only leading empty groups. A zero
                        // group in the middle is still written, so 16384 becomes 81 80 00.
                        if ((component >>> shift) != 0) {
                            componentBytes[bcount] = (byte)((component >>> shift) | 0x80);
                            bcount++;
                        }
                    }
                    int low = component & 0x7f;
                    componentBytes[bcount] = (byte)low;
                    bcount++;
                } else {
                    componentBytes[bcount] = (byte)component;
                    bcount++;
                }
            }
            count++;
        }

        if (bcount > 256) {
            Exception ex = new Exception("Unhandled Exception");
            throw ex;
        }

        byte[] lengthbuf = createLengthBuffer(bcount);
        byte[] result = new byte[bcount+1+lengthbuf.length];
        result[0] = SNMPVariable.OBJECT_IDENTIFIER;
        System.arraycopy(lengthbuf, 0, result, 1, lengthbuf.length);
        System.arraycopy(componentBytes, 0, result, 1+lengthbuf.length, bcount);
        return result;
    }

    /**
     * Keeps only the low 8 bits of each char. "abc" becomes 04 03 61 62 63, and an empty string
     * gives 04 00.
     */
    public static byte[] createOctetStringBuffer(String octet) throws Exception {
        if (octet == null) {
                Exception ex = new Exception("Octet needs a value");
                throw ex;
        }
        int length = octet.length();
        byte[] lengthbuf = createLengthBuffer(length);
        int lengthoflength = lengthbuf.length;

        byte[] buffer = new byte[length + lengthbuf.length + 1];
        buffer[0] = SNMPVariable.OCTET_STRING;

        //Copy the lengthbuffer
        System.arraycopy(lengthbuf, 0, buffer, 1, lengthoflength);

        //Copy the string characters
        int prelength = lengthoflength+1;
        for (int i=prelength;i<(length+prelength);i++) {
            buffer[i] = (byte)octet.charAt(i-prelength);
        }

        return buffer;
    }

    /**
     * Writes the value unsigned and big-endian in the fewest whole bytes. A zero byte is added in
     * front when the top bit of the leading byte is set, so the value does not read as negative.
     */
    public static byte[] createTimeStampBuffer(long timestamp) throws Exception {
        if (!(timestamp >= 0 && timestamp <= 0xFFFFFFFFL )) {
                Exception ex = new Exception("Invalid Timestamp");
                throw ex;
        }
        byte[] returnBuffer = null;
        int numberOfBytes = 1;
        boolean extraByte = false;
        // Example: 200 (0xC8) fits one byte but has 0x80 set, so the output is 43 02 00 C8. 0x1234
        // gives 43 02 12 34. The bounds use <, so 255 falls into the two-byte branch and gives 43
        // 02 00 FF.
        if (timestamp < 0xFF) { //one byte value
            numberOfBytes = 1;
            if ((timestamp & 0x80) != 0) {
                numberOfBytes++;
                extraByte = true;
            }
        } else if (timestamp < 0xFFFF) { //two byte value
            numberOfBytes = 2;
            if ((timestamp & 0x8000) != 0) {
                numberOfBytes++;
                extraByte = true;
            }
        } else if (timestamp < 0xFFFFFF) { //three byte value
            numberOfBytes = 3;
            if ((timestamp & 0x800000) != 0) {
                numberOfBytes++;
                extraByte = true;
            }
        } else if (timestamp <= 0xFFFFFFFFL) { //four byte value
            numberOfBytes = 4;
            if ((timestamp & 0x80000000L) != 0) {
                numberOfBytes++;
                extraByte = true;
            }
        } else if (timestamp < 0xFFFFFFFFFFL) { //five byte value
            numberOfBytes = 4;
            if ((timestamp & 0x8000000000L) != 0) {
                numberOfBytes++;
                extraByte = true;
            }
        } else if (timestamp < 0xFFFFFFFFFFFFL) { //six byte value
            numberOfBytes = 4;
            if ((timestamp & 0x800000000000L) != 0) {
                numberOfBytes++;
                extraByte = true;
            }
        } else if (timestamp < 0xFFFFFFFFFFFFFFL) { //seven byte value
            numberOfBytes = 4;
            if ((timestamp & 0x80000000000000L) != 0) {
                numberOfBytes++;
                extraByte = true;
            }
        } else if (timestamp < 0xFFFFFFFFFFFFFFFFL) { //eight byte value
            numberOfBytes = 4;
            if ((timestamp & 0x8000000000000000L) != 0) {
                numberOfBytes++;
                extraByte = true;
            }
        }

        // The length byte counts the pad byte too; a single short-form byte is enough, since the
        // count never exceeds 5.
        returnBuffer = new byte[numberOfBytes + 2];
        returnBuffer[0] = SNMPVariable.TIME_TICKS;
        returnBuffer[1] = (byte)numberOfBytes;
        int pos = 2;
        // Once the pad is written, numberOfBytes drops by one, so the loop emits only value bytes.
        if (extraByte) {
            returnBuffer[pos] = 0;
            pos++;
            numberOfBytes--;
        }

        int shiftAmount = numberOfBytes - 1;
        // The left shift by 8*count and the right shift by 8*shiftAmount put the byte at position
        // count, counted from the top, into the low 8 bits, which the cast keeps. For 0x1234,
        // count 1 gives 0x123400 >>> 8, whose low byte is 0x34.
        for (int count = 0; count < numberOfBytes; count++) {
            long newLong = timestamp;
            newLong = newLong << (8 * count);
            newLong = newLong >>> (shiftAmount*8);
            returnBuffer[pos] = (byte)newLong;
            pos++;
        }
        return returnBuffer;
    }

    /**
     * Produces tag 0x40, length 4 and the four octets. Anything other than four numeric parts,
     * each from 0 to 255, throws with the address in the message.
     */
    public static byte[] createIPAddressBuffer(String address) throws Exception {
        StringTokenizer tokenizer = new StringTokenizer(address, ".");
        // Sized well above four, so an address with too many parts still reaches the bcount check
        // and gets the format error.
        byte[] addressBytes = new byte[100];
        int bcount = 0;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            int octet;
            try {
                octet = Integer.parseInt(token);
            }
            catch (Exception e) {
                Exception ex = new Exception("Not a correct IP format:" +
                                             "[" + address + "]");
                throw ex;
            }

            if ((octet < 0) || (octet > 255)) {
                Exception ex = new Exception("Not a correct IP format:" +
                                             "[" + address + "]");
                throw ex;
            }

            addressBytes[bcount] = (byte)octet;
            bcount++;
        }
        if (bcount != 4) {
            Exception ex = new Exception("Not a correct IP format:" +
                                         "[" + address + "]");
            throw ex;
        }

        byte[] result = new byte[bcount+2];
        result[0] = SNMPVariable.IP_ADDRESS;
        result[1] = 0x04;
        System.arraycopy(addressBytes, 0, result, 2, bcount);

        return result;
    }

    /**
     * Both trap codes are sent as plain INTEGER elements.
     */
    public static byte[] createGenericTrapBuffer(int genericTrap) {
        return createIntegerBuffer(genericTrap);
    }

    public static byte[] createSpecificTrapBuffer(int specificTrap) {
        return createIntegerBuffer(specificTrap);
    }

    /**
     * Values up to 127 take one byte. Larger values take a byte of 0x80 plus the count of bytes
     * that follow, then the value big-endian, so 300 becomes 82 01 2C.
     */
    public static byte[] createLengthBuffer(long length) throws Exception {
        byte[] returnBuffer = null;
        if (length > 127) { //Long form: length-of-length byte followed by the length bytes
            int numberOfBytes = 1;
            long factor = 256;
            // For 300, 300/256 = 1 adds a second byte, and 300/65536 = 0 stops the count.
            while (length/factor >= 1) {
                factor *= 256;
                numberOfBytes++;
            }
            if (numberOfBytes > 127) {
                Exception ex = new Exception("Invalid Buffer Length");
                throw ex;
            }
            returnBuffer = new byte[numberOfBytes + 1];
            returnBuffer[0] = (byte)(numberOfBytes | 0x80);

            int pos = 1;
            long newLength = length;
            long oldLength = length;
            // Each pass divides by 256^(count-1) to take the next byte and keeps the remainder:
            // 300/256 = 1, remainder 44, then 44/1 = 44 (0x2C).
            for (int count = numberOfBytes; count > 0; count--) {
                int newFactor = 1;
                for (int loop = count-1; loop > 0; loop--) {
                    newFactor *= 256;
                }
                int valueToEncode = (int)(newLength/newFactor);
                returnBuffer[pos] = (byte)valueToEncode;
                pos++;
                newLength = oldLength - (newFactor*valueToEncode);
                oldLength = newLength;
            }
        } else { //This is one byte value
            returnBuffer = new byte[1];
            returnBuffer[0] = (byte)length;
        }

        return returnBuffer;
    }

    /**
     * Produces tag 0x02, a one-byte length and the value big-endian in two's complement. For
     * example, 5 gives 02 01 05, 0x1234 gives 02 02 12 34 and -2 gives 02 01 FE.
     */
    public static byte[] createIntegerBuffer(int integer) {
        byte[] returnBuffer = null;
        int numberOfBytes = 1;
        boolean extraByte = false;
        boolean negative = false;

        if (integer < 0) {
            negative = true;
        }

        if (!negative) {
            if (integer < 0x7F) { //one byte value
                numberOfBytes = 1;
            } else if (integer < 0x7FFF) { //two byte value
                numberOfBytes = 2;
                if (integer < 0x100) {
                    numberOfBytes++;
                    extraByte = true;
                }
            } else if (integer < 0x7FFFFF) { //three byte value
                numberOfBytes = 3;
                if (integer < 0x10000) {
                    numberOfBytes++;
                    extraByte = true;
                }
            } else if (integer <= 0x7FFFFFFF) { //four byte value
                numberOfBytes = 4;
                if (integer < 0x1000000) {
                    numberOfBytes++;
                    extraByte = true;
                }
           }
        } else {
            // Widths are tried from smallest up, so -0x80 fits one byte and -0x81 needs two (FF
            // 7F).
            if (integer >= -0x80) { //one byte value
                numberOfBytes = 1;
            } else if (integer >= -0x8000) { //two byte value
                numberOfBytes = 2;
            } else if (integer >= -0x800000) { //three byte value
                numberOfBytes = 3;
            } else if (integer >= -0x80000000) { //four byte value
                numberOfBytes = 4;
            }
        }

        returnBuffer = new byte[numberOfBytes + 2];
        returnBuffer[0] = SNMPVariable.INTEGER;
        returnBuffer[1] = (byte)numberOfBytes;
        int pos = 2;
        if (extraByte) {
            if (negative) {
                returnBuffer[pos] = (byte)0xFF;
                pos++;
                numberOfBytes--;
            } else {
                returnBuffer[pos] = 0;
                pos++;
                numberOfBytes--;
            }
        }

        int shiftAmount = numberOfBytes - 1;
        for (int count = 0; count < numberOfBytes; count++) {
            // Widening to long sign-extends negative values, so the byte cast after the unsigned
            // shift still yields the right two's-complement byte.
            long newInteger = integer;
            newInteger = newInteger << (8 * count);
            newInteger = newInteger >>> (shiftAmount*8);
            returnBuffer[pos] = (byte)newInteger;
            pos++;
        }

        return returnBuffer;
    }

    /**
     * If bit 0x80 is set, the low 7 bits give how many bytes follow, and those bytes are summed
     * big-endian; 82 01 2C gives 1*256 + 44 = 300. Otherwise the byte itself is the length.
     */
    public static int getLengthFromBuffer(byte[] buffer, int offset) {
        int numberOfBytes = 0;
        int length = 0;
        if ((buffer[offset] & 0x80) == 0x80) {
            numberOfBytes = (buffer[offset] & 0x7f);
            int factor = 0;
            int sum = 0;
            // The walk runs backwards from the last length byte, so the multiplier starts at 1 and
            // grows by 256 per byte.
            for (int counter = (offset + numberOfBytes); counter > offset; counter--) {
                int multfactor = 1;
                for (int i = 1; i <= factor; i++) {
                    multfactor = multfactor * 256;
                }
                sum += (buffer[counter] & 0xFF) * multfactor;
                factor++;
            }
            length = sum;
        } else {
            numberOfBytes = 0;
            length = buffer[offset] & 0x7f;
        }
        return length;
    }

    /**
     * Counts the prefix byte too in long form: 05 gives 1 and 82 01 2C gives 3. The content starts
     * at offset plus this value.
     */
    public static int getLengthOfLengthBuffer(byte[] buffer, int offset) {
        int numberOfBytes = 0;
        if ((buffer[offset] & 0x80) != 0x80) {
            numberOfBytes = 1;
        } else {
            numberOfBytes = (buffer[offset] & 0x7f) + 1;
        }

        return numberOfBytes;
    }

    /**
     * Right-aligns the length content bytes in a five-byte work array. If the first byte's high
     * bit is set, the free left slots become 0xFF; otherwise they stay zero from array creation.
     * length is expected to be from 1 to 5.
     */
    public static int getIntegerFromBuffer(byte[] buffer, int offset, int length) {
        int value = 0;
        int multfactor = 1;
        byte[] newbuffer = new byte[5];

        int counter;
        int offsetcounter;
        if ((buffer[offset] & 0x80) == 0x80) { //negative
            for (counter = 0;counter < (5-length);counter++) {
                newbuffer[counter] = (byte)0xFF;
            }
            offsetcounter = 0;
            for (counter = (5-length);counter < 5;counter++) {
                newbuffer[counter] = buffer[offset+offsetcounter];
                offsetcounter++;
            }
        } else {
            for (counter = 0;counter < (5-length);counter++) {
                offsetcounter = 0;
            }
            newbuffer[counter] = (byte)0x00;
            offsetcounter = 0;
            for (counter = (5-length);counter < 5;counter++) {
                newbuffer[counter] = buffer[offset+offsetcounter];
                offsetcounter++;
            }
        }
        // Multipliers run 1, 256, 65536, 2^24, and the fifth wraps to 0 in int arithmetic, so a
        // leading pad byte is dropped. Example: FE becomes FF FF FF FF FE and, with int overflow,
        // sums to -2.
        for (int count = 5; count > 0; count--) {
            value += ((newbuffer[count-1] & 0xFF) * multfactor);
            multfactor = multfactor * 256;
        }
        return value;
    }

    /**
     * Reads unsigned big-endian bytes into a long, so a leading zero pad adds nothing: 00 C8 gives
     * 200.
     */
    public static long getTimeStampFromBuffer(byte[] buffer, int offset, int length) {
        long value = 0;
        int factor = 0;
        for (int counter = (length - 1);counter >= 0;counter--) {
            long multfactor = 1;
            for (int i = 1; i <= factor; i++) {
                multfactor = multfactor * 256;
            }
            value += (buffer[offset + counter] & 0xFF) * multfactor;
            factor++;
        }
        return value;
    }

    /**
     * Masking with 0xFF prints bytes above 127 as 128 to 255; 0A 00 00 01 gives 10.0.0.1.
     */
    public static String getIPAddressFromBuffer(byte[] buffer, int offset, int length) {
        StringBuffer sb = new StringBuffer();
        for (int counter = 0; counter < length; counter++) {
            sb.append(String.valueOf(buffer[offset+counter] & 0xFF));
            if ((counter + 1) < length) {
                sb.append(".");
            }
        }
        return sb.toString();
    }

    /**
     * Each byte is cast directly to char; bytes 0x00 to 0x7F return as the same characters
     * createOctetStringBuffer wrote.
     */
    public static String getOctetStringFromBuffer(byte[] buffer, int offset, int length) {
        StringBuffer sb = new StringBuffer();
        for (int counter = 0; counter < length; counter++) {
            sb.append((char)buffer[(offset + counter)]);
        }

        return sb.toString();
    }

    /**
     * Splits the first byte with / 40 and % 40 and puts a dot before every part, so 2B 06 01 gives
     * .1.3.6.1, with a leading dot.
     */
    public static String getOIDFromBuffer(byte[] buffer, int offset, int length) {
        StringBuffer sb = new StringBuffer();
        int first = 0;
        int second = 0;
        int tmpbyte = buffer[offset] & 0x7F;
        first = (tmpbyte / 40);
        second = (tmpbyte % 40);
        sb.append("." + String.valueOf(first));
        sb.append("." + String.valueOf(second));
        for (int count = offset + 1; count < (offset + length);) {
            // Bytes with the high bit set are gathered 7 bits at a time, and the closing byte is
            // added after one more 7-bit shift. For 82 2C, first = 2, then 2 << 7 = 256, and 256 +
            // 44 = 300.
            if ((buffer[count] & 0x80) == 0x80) { //high bit set
                first = 0;
                while ((buffer[count] & 0x80) == 0x80) {
                    first = (first << 7) | (buffer[count++] & 0x7F);
                }
                second = buffer[count++] & 0x7F;
                first = first << 7;
                int comb = first + second;
                sb.append("." + String.valueOf(comb));
            } else {
                tmpbyte = buffer[count++] & 0x7F;
                sb.append("." + String.valueOf(tmpbyte));
            }
        }

        return sb.toString();
    }

    /**
     * Prints two uppercase hex digits per byte, a space after every 4 bytes and a line break after
     * every 16, between lines of asterisks.
     */
    public static void printByteBuffer(byte[] b) {
        System.out.println("***********************************");
        int count = 1;
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            // Only bytes 0x00 to 0x0F need the zero pad; negative bytes already give two hex
            // digits after masking.
            if (b[i] < 0x10 && b[i] >= 0) {
                System.out.print("0" +
                        Integer.toHexString(c).toUpperCase());
            } else {
                System.out.print(Integer.toHexString(c).toUpperCase());
            }
            if ((count % 4) == 0) {
                System.out.print(" ");
            }
            if ((count % 16) == 0) {
                System.out.println();
            }
            count++;
        }
        // count is one past the number of bytes printed, so the final line break is added only
        // when the last row was partial.
        if (((count - 1) % 16) != 0) {
            System.out.println();
        }
        System.out.println("***********************************");
    }
}

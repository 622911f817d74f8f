/*
 * Wraps a reply packet: a status value (CSB), a group ID and an int payload. It is built either
 * from a raw array or from separate parts. Accessors read the payload as ints, bytes or chars, and
 * the integer and short getters both return one element unchanged.
 */
package com.dralalia.jib;

public class JibReturnPacket {

    int csb;
    int groupID;
    int[] data;

    public static final int CSB_OK = 0;
    public static final int CMD_OK = 0;

    public JibReturnPacket(int[] rawData) {

        // The raw layout is CSB, then group ID, then one slot that is skipped, then the payload
        // from index 3; an array shorter than three throws.
        csb = rawData[0];
        groupID = rawData[1];

        data = new int[rawData.length - 3];

        System.arraycopy(rawData, 3, data, 0, rawData.length - 3);

    }

    public JibReturnPacket(int csb, int groupID, int[] inData) {

        this.csb = csb;
        this.groupID = groupID;

        // A null inData leaves data null.
        if (inData != null) {
            data = new int[inData.length];
            System.arraycopy(inData, 0, data, 0, inData.length);
        }
    }

    public int getCSB() {
        return csb;
    }

    public int getGroupID() {
        return groupID;
    }

    public String getReturnString() {
        return new String(getReturnChars());
    }

    public int getReturnInteger(int offset) {
        return (data[offset]);
    }

    public int getReturnInteger() {
        return getReturnInteger(0);
    }

    public int getReturnShort(int offset) {
        return (data[offset]);
    }

    public int getReturnShort() {
        return getReturnShort(0);
    }

    public byte[] getReturnBytes() {
        byte[] retval = new byte[data.length];
        for (int ix = 0; ix < data.length; ix++) {
            // Keeps only the low eight bits, so 0x1FF becomes (byte) 0xFF.
            retval[ix] = (byte) (data[ix] & 0xFF);
        }

        return retval;
    }

    public char[] getReturnChars() {

        char[] retval = new char[data.length];

        for (int ix = 0; ix < data.length; ix++) {
            retval[ix] = (char) data[ix];
        }

        return retval;
    }

    public char[] getReturnChars(int offset, int length) {

        char[] retval = new char[length];

        for (int ix = 0; ix < length; ix++) {
            // Reads data[offset] through data[offset + length - 1], and any index outside the
            // payload throws.
            retval[ix] = (char) data[ix + offset];
        }

        return retval;
    }
    
    public int[] getReturnInts(){
    	// Hands back the packet's own array, so caller changes show up in later reads.
    	return this.data;
    }

}

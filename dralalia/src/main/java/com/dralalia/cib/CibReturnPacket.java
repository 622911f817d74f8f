package com.dralalia.cib;

/** This class builds and contains a single return packet of information recieved from the Crypto iButton
  * command interpreter.
  */

public class CibReturnPacket {

    /** Command Status Bytes. These have specific meaning and are directly from the
        iButton specification. */
    public static final int CSB_OK = 0x00;

    /** Group Command Byte values returned from the Crypto iButton following communications */
    public static final int CMD_OK = CSB_OK, ERR_BAD_COMMON_PIN = 0x81, ERR_BAD_GROUP_PIN = 0x82, ERR_BAD_PIN_LENGTH = 0x83, ERR_BAD_NAME_LENGTH = 0x85, ERR_INSUFFICIENT_RAM = 0x86, ERR_CIB_LOCKED = 0x87, ERR_CIB_NOT_LOCKED = 0x88, ERR_GROUP_LOCKED = 0x89, ERR_BAD_OBJECT_TYPE = 0x8A, ERR_BAD_OBJECT_ATTR = 0x8B, ERR_BAD_SIZE = 0x8C, ERR_BAD_GROUP_ID = 0x8D, ERR_BAD_OBJECT_ID = 0x8E, ERR_OBJECT_LOCKED = 0x90, ERR_OBJECT_PRIVATE = 0x91, ERR_MAX_GROUPS = 0x92, ERR_MAX_OBJECTS = 0x93, ERR_NOT_SCRIPT_ID = 0x94, ERR_OPEN_GROUP = 0x95, ERR_BAD_GROUP_CRC = 0x96, ERR_BAD_PACKET_LEN = 0x97, ERR_GROUP_NOT_FOUND = 0x98, ERR_NO_KEY_GENERATION = 0x99, ERR_BAD_MODULUS_SIZE = 0x9A, ERR_KEY_GEN_DISABLED = 0x9B, ERR_EXP_NOT_REL_PRIME = 0x9C, ERR_EXP_SIZE = 0x9D, ERR_RNG_MONOBIT_TEST = 0x9E, ERR_RNG_POKER_TEST = 0x9F, ERR_RNG_RUNS_TEST = 0xA0, ERR_RNG_LONG_RUNS_TEST = 0xA1, ERR_RNG_ERR_STATE = 0xA2, ERR_KAT_FAILURE = 0xA3, ERR_ROM_CRC = 0xA4, ERR_KEY_CONSISTENCY = 0xA5;

    /**
     * The packet's status byte and group id, kept apart from the data.
     */
    int csb, groupID;
    int[] data;

    public CibReturnPacket(int csb, int groupID, int data[]) {
        this.csb = csb;
        this.groupID = groupID;
        if (data != null) {
            this.data = new int[data.length];
            System.arraycopy(data, 0, this.data, 0, data.length);
        }
    }

    /**
     * Layout is status at index 0, group id at 1 and data from index 3; index 2 is skipped. At
     * least three values are needed.
     */
    public CibReturnPacket(int[] allData) {
        this.csb = allData[0];
        this.groupID = allData[1];
        data = new int[allData.length - 3];
        System.arraycopy(allData, 3, data, 0, allData.length - 3);
    }

    public int getCSB() {
        return csb;
    }

    public int getGroupID() {
        return this.groupID;
    }

    /**
     * The cast keeps only the low eight bits of each value.
     */
    public byte[] getReturnBytes() {
        // return a byte array of the data
        byte[] dataBytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            dataBytes[i] = (byte) data[i];
        }
        return dataBytes;
    }

    public char[] getReturnChars() {
        // return a char array of all the return bytes
        char[] returnChars = new char[this.data.length];
        for (int i = 0; i < this.data.length; i++) {
            returnChars[i] = (char) data[i];
        }
        return returnChars;
    }

    public char[] getReturnChars(int startByte, int totalCharsNum) {
        // return a char array of totalCharsNum return bytes from startByte on
        char[] returnChars = new char[totalCharsNum];
        for (int i = 0; i < totalCharsNum; i++) {
            returnChars[i] = (char) data[i + startByte];
        }
        return returnChars;
    }

    public int getReturnInteger() {
        // return returned data as integer
        return this.getReturnInteger(0);
    }

    public int getReturnInteger(int byteToGet) {

        return data[byteToGet];
    }

    /**
     * Returns the internal array itself, so changes by the caller show up in later reads.
     */
    public int[] getReturnInts() {
        // Return return data as array of integers
        return data;
    }

    public int getReturnShort() {
        // return the first data value
        return this.getReturnShort(0);
    }

    /**
     * Returns one stored value at the given index with no combining of bytes.
     */
    public int getReturnShort(int byteToGet) {
        // return the data value at the given index
        return this.data[byteToGet];

    }

    public String getReturnString() {
        // return data as a string
        return new String(this.getReturnChars());
    }
}

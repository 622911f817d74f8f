/*
 * Builds an outgoing command packet as an int array: a three-slot header (length, command type,
 * group ID) followed by a payload. The payload grows through the appendData overloads. Each append
 * allocates a new array and copies the existing payload ahead of the new values, so the order of
 * calls is the order of the payload. getRawData adds the header when called, and the execution
 * time is kept beside the packet without being written into it.
 */
package com.dralalia.jib;

public class JibCommandPacket {

    private int commandType;
    /**
     * Stays zero when the one-argument constructor is used.
     */
    private int groupID = 0;
    /**
     * Null until the first append or getRawData call; every append replaces it with a larger
     * array.
     */
    private int[] data = null;
    public static final int SEND_APDU = 0x89;

    /**
     * Package-private and never part of the raw array.
     */
    int execTimeMS = 0;

    public JibCommandPacket(int commandType, int groupID) {
        this.commandType = commandType;
        this.groupID = groupID;
    }

    public JibCommandPacket(int commandType) {
        this.commandType = commandType;
    }

    public void setExecTime(int execTimeMS) {
        this.execTimeMS = execTimeMS;
    }

    public int getExecTime() {
        return execTimeMS;
    }

    public int[] getRawData() {

        // Makes a packet with no appended data produce a header-only array of three ints.
        if (data == null) {
            data = new int[0];
        }

        // Example: a 4-int payload gives a 7-int array with the payload copied into indexes 3 to
        // 6.
        int[] rawData = new int[data.length + 3];
        System.arraycopy(data, 0, rawData, 3, data.length);
        // Counts the payload plus the command and group slots but not this slot itself, so a 4-int
        // payload gives 6.
        rawData[0] = data.length + 2;
        rawData[1] = commandType;
        rawData[2] = groupID;
        return rawData;

    }

    public void appendData(String stringDataIn) {

        if (data != null) {
            int[] newData = new int[stringDataIn.length() + data.length];
            System.arraycopy(data, 0, newData, 0, data.length);

            for (int ix = 0; ix < stringDataIn.length(); ix++) {
                // Stores each char's full UTF-16 value; nothing narrows it to a byte here.
                newData[data.length + ix] = stringDataIn.charAt(ix);
            }
            data = newData;

        }
        else {

            data = new int[stringDataIn.length()];
            for (int ix = 0; ix < stringDataIn.length(); ix++) {
                data[ix] = stringDataIn.charAt(ix);
            }
        }

    }

    public void appendData(int[] dataIn) {

        if (data != null) {
            int[] newData = new int[dataIn.length + data.length];
            System.arraycopy(data, 0, newData, 0, data.length);

            System.arraycopy(dataIn, 0, newData, data.length, dataIn.length);

            data = newData;

        }
        else {

            data = new int[dataIn.length];
            System.arraycopy(dataIn, 0, data, 0, dataIn.length);
        }
    }

    public void appendData(char[] dataIn) {

        if (data != null) {
            int[] newData = new int[dataIn.length + data.length];
            System.arraycopy(data, 0, newData, 0, data.length);

            for (int ix = 0; ix < dataIn.length; ix++) {
                newData[data.length + ix] = dataIn[ix];
            }
            data = newData;

        }
        else {

            data = new int[dataIn.length];
            for (int ix = 0; ix < dataIn.length; ix++) {
                data[ix] = dataIn[ix];
            }
        }

    }

    public void appendData(int dataByte) {

        if (data != null) {
            int[] newData = new int[data.length + 1];
            System.arraycopy(data, 0, newData, 0, data.length);

            // The new value takes the single slot added after the copied payload.
            newData[newData.length - 1] = dataByte;
            data = newData;

        }
        else {

            data = new int[1];
            data[0] = dataByte;
        }

    }

    public void appendData(byte[] dataIn) {

        if (data != null) {
            int[] newData = new int[data.length + dataIn.length];
            System.arraycopy(data, 0, newData, 0, data.length);
            for (int ix = 0; ix < dataIn.length; ix++) {
                // Masking turns signed bytes into 0 to 255, so byte -1 is stored as 255.
                newData[data.length + ix] = dataIn[ix] & 0xFF;
            }
            data = newData;

        }
        else {

            data = new int[dataIn.length];
            for (int ix = 0; ix < dataIn.length; ix++) {
                data[ix] = dataIn[ix] & 0xFF;
            }
        }

    }

}

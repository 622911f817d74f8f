/*
 * Builds a command APDU as a flat byte array: four header bytes (class, instruction, two
 * parameters) followed by any data, which appendData can extend.
 */
package com.dralalia.jib;

public class CommandAPDU {
    byte[] capdu;

    public CommandAPDU(byte cla, byte ins, byte p1, byte p2) {
        capdu = new byte[4];

        capdu[0] = cla;
        capdu[1] = ins;
        capdu[2] = p1;
        capdu[3] = p2;
    }

    public CommandAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data) {
        capdu = new byte[4+data.length];

        capdu[0] = cla;
        capdu[1] = ins;
        capdu[2] = p1;
        capdu[3] = p2;
        System.arraycopy(data,0,capdu,4,data.length);
    }

    public void appendData(byte[] data) {
        byte[] tempBuf = new byte[capdu.length + data.length];

        System.arraycopy(capdu,0,tempBuf,0,capdu.length);
        System.arraycopy(data,0,tempBuf,capdu.length,data.length);
        capdu = tempBuf;
    }

    /**
     * Returns the internal array itself, not a copy, so a caller's edits change this command.
     */
    public byte[] getAPDUBytes() {
        return(capdu);
    }

}

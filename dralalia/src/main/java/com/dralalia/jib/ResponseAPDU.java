package com.dralalia.jib;

/**
 * Holds a response APDU as raw bytes: any data bytes, followed by the status words SW1 and SW2.
 */
public class ResponseAPDU {
    byte[] rapdu;

    public ResponseAPDU(byte[] rapdu) {
        // The caller's array is kept without copying.
        this.rapdu = rapdu;
    }

    public byte[] getAPDUBytes() {
        // Returns the internal array itself, as CommandAPDU does.
        return(rapdu);
    }
}

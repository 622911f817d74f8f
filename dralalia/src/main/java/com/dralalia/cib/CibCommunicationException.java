/*
 * Carries a low-level error from talking to the Crypto iButton as two codes: an error number
 * saying what went wrong and a group code saying which communication step failed. A static table
 * maps both kinds of code to text, and toString joins the number's text with the group's text. For
 * example, ER_CRC with ER_RECVDATA prints "Crypto iButton Comm Level Exception - ER_CRC
 * (ER_RECVDATA)". The group can be set after construction, so a caller can attach the failing step
 * once it is known.
 */
package com.dralalia.cib;

import java.util.Hashtable;

public class CibCommunicationException extends RuntimeException {

    /**
     * Error numbers run from 0x02 to 0x10, and each has its own message text in ErrorStrings.
     */
    public static final int ER_NOROOM = 0x02, ER_POR = 0x03, ER_ACCESS = 0x04, ER_COLLIDE = 0x05, ER_ACK = 0x06, ER_CRC = 0x07, ER_CHECKSUM = 0x08, ER_NOHEADER = 0x09, ER_BADHEADER = 0x0A, ER_HDRCRC = 0x0B, ER_SEQUENCE = 0x0C, ER_OVERRUN = 0x0D, ER_COPRUN = 0x0E, ER_RERUN = 0x0F, ER_ADAPTER = 0x10, ER_NOGROUP = 0x00;
    /**
     * Group codes step by 0x10, and their text is a bracketed suffix added after the error
     * number's text.
     */
    public static final int ER_SENDDATA = 0x10, ER_SENDHDR = 0x20, ER_GETSTATUS = 0x30, ER_SENDSTATUS = 0x40, ER_SENDRUN = 0x50, ER_SENDRESET = 0x60, ER_SENDINT = 0x70, ER_RECVHDR = 0x80, ER_RECVDATA = 0x90, ER_COMMERROR = 0xA0;

    /**
     * Shared by all instances and filled once by the static block; keys are boxed ints, and error
     * numbers and group codes are both looked up in this one table.
     */
    public static final Hashtable ErrorStrings = new Hashtable();

    /**
     * Both start at 0, which maps to empty text, so the no-argument and message constructors give
     * an empty string from toString.
     */
    int errorNumber = 0, errorGroup = 0;

    static {
        ErrorStrings.put(new Integer(ER_NOROOM), "Crypto iButton Comm Level Exception - ER_NOROOM");
        ErrorStrings.put(new Integer(ER_POR), "Crypto iButton Comm Level Exception - ER_POR");
        ErrorStrings.put(new Integer(ER_ACCESS), "Crypto iButton Comm Level Exception - ER_ACCESS");
        ErrorStrings.put(new Integer(ER_COLLIDE), "Crypto iButton Comm Level Exception - ER_COLLIDE");
        ErrorStrings.put(new Integer(ER_ACK), "Crypto iButton Comm Level Exception - ER_ACK");
        ErrorStrings.put(new Integer(ER_CRC), "Crypto iButton Comm Level Exception - ER_CRC");
        ErrorStrings.put(new Integer(ER_CHECKSUM), "Crypto iButton Comm Level Exception - ER_CHECKSUM");
        ErrorStrings.put(new Integer(ER_NOHEADER), "Crypto iButton Comm Level Exception - ER_NOHEADER");
        ErrorStrings.put(new Integer(ER_BADHEADER), "Crypto iButton Comm Level Exception - ER_BADHEADER");
        ErrorStrings.put(new Integer(ER_HDRCRC), "Crypto iButton Comm Level Exception - ER_HDRCRC");
        ErrorStrings.put(new Integer(ER_SEQUENCE), "Crypto iButton Comm Level Exception - ER_SEQUENCE");
        ErrorStrings.put(new Integer(ER_OVERRUN), "Crypto iButton Comm Level Exception - ER_OVERRUN");
        ErrorStrings.put(new Integer(ER_COPRUN), "Crypto iButton Comm Level Exception - ER_COPRUN");
        ErrorStrings.put(new Integer(ER_RERUN), "Crypto iButton Comm Level Exception - ER_RERUN");
        ErrorStrings.put(new Integer(ER_ADAPTER), "Crypto iButton Comm Level Exception - ER_ADAPTER");
        ErrorStrings.put(new Integer(ER_SENDDATA), " (ER_SENDDATA)");
        ErrorStrings.put(new Integer(ER_SENDHDR), " (ER_SENDHDR)");
        ErrorStrings.put(new Integer(ER_GETSTATUS), " (ER_GETSTATUS)");
        ErrorStrings.put(new Integer(ER_SENDSTATUS), " (ER_SENDSTATUS)");
        ErrorStrings.put(new Integer(ER_SENDRUN), " (ER_SENDRUN)");
        ErrorStrings.put(new Integer(ER_SENDRESET), " (ER_SENDRESET)");
        ErrorStrings.put(new Integer(ER_SENDINT), " (ER_SENDINT)");
        ErrorStrings.put(new Integer(ER_RECVHDR), " (ER_RECVHDR)");
        ErrorStrings.put(new Integer(ER_RECVDATA), " (ER_RECVDATA)");
        ErrorStrings.put(new Integer(ER_COMMERROR), " (ER_comMERROR)");
        // ER_NOGROUP, and number 0, add no text.
        ErrorStrings.put(new Integer(ER_NOGROUP), "");
    }

    public CibCommunicationException() {

    }

    public CibCommunicationException(int errorNumber, int errorGroup) {
        this.errorNumber = errorNumber;
        this.errorGroup = errorGroup;
    }

    /**
     * RuntimeException keeps the message, but toString here never reads it, so only getMessage
     * shows it.
     */
    public CibCommunicationException(String message) {
        super(message);
    }

    public int getErrorGroup() {
        return errorGroup;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public void setErrorGroup(int group) {
        errorGroup = group;
    }

    /**
     * A code missing from the table makes get return null, and string concatenation prints that as
     * the word null.
     */
    public String toString() {
        return ((String) ErrorStrings.get(new Integer(errorNumber))) + ((String) ErrorStrings.get(new Integer(errorGroup)));
    }

}

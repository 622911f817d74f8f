/*
 * Acts as the client-side handle for one object inside a CibGroup and keeps a local copy of its
 * type, attributes, lengths and data. Each command is built with the group's id and PIN prefix,
 * followed by this object's id, and is sent through the group's button. The reply goes to
 * lastReturn before its status is checked. The setData methods change only the local buffer, which
 * write then sends, while read replaces the local fields with what the button holds.
 */
package com.dralalia.cib;

public class CibObject {

    /**
     * Attribute values. setAttribute accepts only the single values LOCKED_OBJ, PRIVATIZE_OBJ and
     * DESTRUCTIBLE_OBJ, so a combination such as 0x03 is rejected before anything is sent.
     */
    public final static int OPEN_OBJ = 0x00, LOCKED_OBJ = 0x01, PRIVATIZE_OBJ = 0x02, DESTRUCTIBLE_OBJ = 0x04, CIB_CREATED_OBJ = 0x80;
	/**
	 * Object type codes. MIN_SCRIPT_ERR is instead a status threshold that invokeScript uses to
	 * choose which exception to throw.
	 */
	public final static int OUTPUT_OBJ = 0x00, WORKING_REG_OBJ = 0x01, ROM_DATA_OBJ = 0x02, RANDOM_FILL_OBJ = 0x03, MODULUS_OBJ = 0x20, EXPONENT_OBJ = 0x21, MONEY_REGISTER_OBJ = 0x22, COUNTER_OBJ = 0x23, SCRIPT_OBJ = 0x24, CLOCK_OFFSET_OBJ = 0x25, SALT_OBJ = 0x26, CONFIG_DATA_OBJ = 0x27, INPUT_OBJ = 0x28, DESTRUCTOR_OBJ = 0x29, MIN_SCRIPT_ERR = 0xC0;
    
    /**
     * Only read sets maxLength and length, so both are 0 until then.
     */
    int id, maxLength = 0, type = 0, length = 0;
    int attribute = 0;
    /**
     * Null until setData, read or a constructor with non-null data fills it. getDataInts and write
     * use its length, so they throw NullPointerException while it is null.
     */
    char[] data;
    private CibGroup group;
    private CibReturnPacket lastReturn;

    public CibObject(CibGroup systemGroup, int id) {

        group = systemGroup;
        this.id = id;
    }

    public CibObject(CibGroup systemGroup, int id, int type, int attributes, char[] dataInBytes) {

        group = systemGroup;
        this.id = id;
        this.type = type;
        attribute = attributes;
        if (dataInBytes != null) {
            setData(dataInBytes);
        }
    }

    public int getAttributes() {
        return attribute;
    }

    public char[] getDataChars() {
        return data;
    }

    /**
     * Each char widens to an int from 0 to 65535, so no sign is carried over.
     */
    public int[] getDataInts() {
        // return an int array of the data
        int[] dataInts = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            dataInts[i] = data[i];
        }

        return dataInts;
    }

    public CibReturnPacket getLastReturn() {
        return lastReturn;
    }

    public int getMaxLength() {
        // returns the maximum (capacity) length of this object
        return maxLength;
    }

    public int getObjectID() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void invokeScript(int execTime) throws CibCommandInterpreterException, CibScriptInterpreterException {
        // invoke a script object
        CibCommandPacket commandPacket = new CibCommandPacket(CibCommandPacket.INVOKE_SCRIPT, group.id);
        CibReturnPacket returnedPacket;
        commandPacket.setExecTime(execTime);

        int i = group.groupPIN.getPINLength();
        commandPacket.appendData(i);
        if (i > 0) {
            commandPacket.appendData(group.groupPIN.getPIN());
        }

        commandPacket.appendData(id);

        returnedPacket = group.button.dispatchCommand(commandPacket);
        lastReturn = returnedPacket;
        if (returnedPacket.getCSB() != 0) {
            // Statuses below 0xC0 come from the command interpreter, and those at or above it come
            // from the script interpreter. For example, 0x82 throws CibCommandInterpreterException
            // and 0xC5 throws CibScriptInterpreterException.
            if (returnedPacket.getCSB() < MIN_SCRIPT_ERR) {
                throw new CibCommandInterpreterException(returnedPacket.getCSB());
            }
            throw new CibScriptInterpreterException(returnedPacket.getCSB());
        }
    }

    public void read() throws CibCommandInterpreterException {
        // read this object

        CibCommandPacket commandPacket = new CibCommandPacket(CibCommandPacket.READ_OBJECT, group.id);
        CibReturnPacket returnedPacket;

        int i = group.groupPIN.getPINLength();
        commandPacket.appendData(i);
        if (i > 0) {
            commandPacket.appendData(group.groupPIN.getPIN());
        }

        commandPacket.appendData(id);

        returnedPacket = group.button.dispatchCommand(commandPacket);
        lastReturn = returnedPacket;
        if (returnedPacket.getCSB() == 0) {

            // The reply carries the capacity, attribute, type and current length in that order,
            // and the data starts at index 4; with a length of 5 the data is read from indices 4
            // to 8.
            maxLength = returnedPacket.getReturnInteger(0);
            attribute = returnedPacket.getReturnInteger(1);
            type = returnedPacket.getReturnInteger(2);
            length = returnedPacket.getReturnInteger(3);
            // Only length chars are copied from the reply.
            data = returnedPacket.getReturnChars(4, length);
        }
        else {
            throw new CibCommandInterpreterException(returnedPacket.getCSB());
        }
    }

    public int readTrueTimeClock() throws CibCommandInterpreterException {
        // read the true time clock through this object
        CibCommandPacket commandPacket = new CibCommandPacket(CibCommandPacket.READ_TRUE_TIME_CLOCK, group.id);
        CibReturnPacket returnedPacket;
        int trueClock = 0;
        int i = group.groupPIN.getPINLength();
        commandPacket.appendData(i);
        if (i > 0) {
            commandPacket.appendData(group.groupPIN.getPIN());
        }

        commandPacket.appendData(id);

        returnedPacket = group.button.dispatchCommand(commandPacket);
        lastReturn = returnedPacket;
        if (returnedPacket.getCSB() == 0) {
            // assemble the clock value from four bytes, least significant first
            trueClock = ((returnedPacket.getReturnInteger(3) << 24) | (returnedPacket.getReturnInteger(2) << 16) | (returnedPacket.getReturnInteger(1) << 8) | returnedPacket.getReturnInteger(0));

        }
        else {
            throw new CibCommandInterpreterException(returnedPacket.getCSB());
        }
        return trueClock;
    }

    public void setAttribute(int newAttribute) throws CibCommandTypeException, CibCommandInterpreterException {
        // set this object's attributes to newAttributes
        // LOCKED, PRIVATIZE, DESTRUCTIBLE
        CibCommandPacket commandPacket;
        CibReturnPacket returnedPacket;

        // Only the command code differs between the three attributes; the PIN and object id follow
        // the same way for each.
        if (newAttribute == LOCKED_OBJ) {
            commandPacket = new CibCommandPacket(CibCommandPacket.LOCK_OBJECT, group.id);
        }
        else if (newAttribute == PRIVATIZE_OBJ) {
            commandPacket = new CibCommandPacket(CibCommandPacket.PRIVATIZE_OBJECT, group.id);
        }
        else if (newAttribute == DESTRUCTIBLE_OBJ) {
            commandPacket = new CibCommandPacket(CibCommandPacket.DESTRUCTIBLE_OBJECT, group.id);
        }
        else {
            throw new CibCommandTypeException("Illegal command for setting attribute");
        }

        int i = group.groupPIN.getPINLength();
        commandPacket.appendData(i);
        if (i > 0) {
            commandPacket.appendData(group.groupPIN.getPIN());
        }

        commandPacket.appendData(id);

        returnedPacket = group.button.dispatchCommand(commandPacket);
        lastReturn = returnedPacket;
        if (returnedPacket.getCSB() != 0) {
            throw new CibCommandInterpreterException(returnedPacket.getCSB());
        }
    }

    /**
     * Each setData copies its input, so later changes to the caller's string or array do not reach
     * this object.
     */
    public void setData(String toSend) {
        data = new char[toSend.length()];
        toSend.getChars(0, toSend.length(), data, 0);
    }

    public void setData(char[] toSend) {
        data = new char[toSend.length];
        System.arraycopy(toSend, 0, data, 0, toSend.length);
    }

    public void setData(int[] toSend) {
        data = new char[toSend.length];
        for (int i = 0; i < toSend.length; i++) {
            // The cast keeps only the low 16 bits, so 0x10041 is stored as 0x0041.
            data[i] = (char) toSend[i];
        }
    }

    public void write() throws CibCommandInterpreterException {
        // write the data to this object at default length (all).
        CibCommandPacket commandPacket = new CibCommandPacket(CibCommandPacket.WRITE_OBJECT, group.id);
        CibReturnPacket returnedPacket;

        int i = group.groupPIN.getPINLength();
        commandPacket.appendData(i);
        if (i > 0) {
            commandPacket.appendData(group.groupPIN.getPIN());
        }

        commandPacket.appendData(id);
        // The full data length is sent ahead of the data, and nothing checks it against maxLength
        // locally.
        commandPacket.appendData(data.length);
        commandPacket.appendData(data);

        returnedPacket = group.button.dispatchCommand(commandPacket);
        lastReturn = returnedPacket;
        if (returnedPacket.getCSB() != 0) {
            throw new CibCommandInterpreterException(returnedPacket.getCSB());
        }
    }
}

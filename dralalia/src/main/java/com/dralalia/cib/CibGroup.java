/*
 * Acts as the client-side handle for one group on a Crypto iButton and sends that group its
 * commands. Each command method builds a CibCommandPacket with the command code and this group's
 * id, then adds the group PIN as its length followed by its values, sending the values only when
 * the length is above 0. It then adds the command's own arguments and sends the packet through the
 * button's dispatchCommand. The reply is stored in lastReturn before its status byte is checked,
 * and a nonzero status becomes a CibCommandInterpreterException carrying that status. CibObject
 * reads id, groupPIN and button directly to build its commands the same way.
 */
package com.dralalia.cib;

public class CibGroup {

    int id, attrib;
    CibButton button;
    /**
     * Stays null after the three-argument constructor. Every command method except checkGroupCRC
     * calls getPINLength on it, so setPIN must come first or those methods throw
     * NullPointerException.
     */
    CibPIN groupPIN = null;

    String name;
    /**
     * Holds the reply to the latest command, including a failed one, so a caller that catches the
     * exception can still inspect the returned data.
     */
    CibReturnPacket lastReturn;

    public CibGroup(CibButton button, int id, String name) {
        this.button = button;
        this.id = id;
        this.name = name;
    }

    public CibGroup(CibButton button, int id, String name, CibPIN pin, int attrib) {
        this.button = button;
        this.id = id;
        this.name = name;
        this.groupPIN = pin;
        this.attrib = attrib;

    }

    /**
     * Sends the current PIN to authorize the change, then the new PIN's length and values. The
     * stored PIN is replaced only after the button reports success, so a failed change leaves
     * later commands using the old PIN.
     */
    public void changePIN(CibPIN pin) throws CibCommandInterpreterException {
        CibCommandPacket commandPacket = new CibCommandPacket(CibCommandPacket.SET_GROUP_PIN, id);
        CibReturnPacket returnedPacket;

        int i = groupPIN.getPINLength();
        commandPacket.appendData(i);
        if (i > 0) {
            commandPacket.appendData(groupPIN.getPIN());
        }

        commandPacket.appendData(pin.getPINLength());
        commandPacket.appendData(pin.getPIN());

        returnedPacket = button.dispatchCommand(commandPacket);
        lastReturn = returnedPacket;
        if (returnedPacket.getCSB() != 0) {
            throw new CibCommandInterpreterException(returnedPacket.getCSB());
        }
        this.setPIN(pin);
    }

    /**
     * Unlike the other commands, this one sends no PIN, only the command code and the group id.
     */
    public void checkGroupCRC() throws CibCommandInterpreterException {
        // check CRC on entire group
        CibCommandPacket commandPacket = new CibCommandPacket(CibCommandPacket.CHECK_GROUP_CRC, id);
        CibReturnPacket returnedPacket;

        returnedPacket = button.dispatchCommand(commandPacket);
        lastReturn = returnedPacket;
        if (returnedPacket.getCSB() != 0) {
            throw new CibCommandInterpreterException(returnedPacket.getCSB());
        }
    }

    public CibObject createCiBObject(int type, int attributes, char[] detail) throws CibCommandInterpreterException {
        //create CiB style object
        CibCommandPacket commandPacket = new CibCommandPacket(CibCommandPacket.CREATE_OBJECT, id);
        CibReturnPacket returnPacket;
        CibObject theObject;
        int i = groupPIN.getPINLength();
        commandPacket.appendData(i);
        if (i > 0) {
            commandPacket.appendData(groupPIN.getPIN());
        }
        commandPacket.appendData(type);
        commandPacket.appendData(attributes);
        // The detail length is sent ahead of its contents so the button knows how many data values
        // follow; no detail array sends a length of 0.
        commandPacket.appendData(detail == null ? 0 : detail.length);
        if (detail != null) {
            commandPacket.appendData(detail);
        }
        returnPacket = button.dispatchCommand(commandPacket);
        lastReturn = returnPacket;
        if (returnPacket.getCSB() == 0) {
            // The new object's id is the first value of the reply; its type, attributes and detail
            // are the caller's values and are not read back from the button.
            theObject = new CibObject(this, returnPacket.getReturnInteger(), type, attributes, detail);
        }
        else {
            throw new CibCommandInterpreterException(returnPacket.getCSB());
        }
        return theObject;
    }

    public void deleteGroup() throws CibCommandInterpreterException {
        // delete this group
        CibCommandPacket commandPacket = new CibCommandPacket(CibCommandPacket.DELETE_GROUP, id);
        CibReturnPacket returnedPacket;

        int i = groupPIN.getPINLength();
        commandPacket.appendData(i);
        if (i > 0) {
            commandPacket.appendData(groupPIN.getPIN());
        }

        returnedPacket = button.dispatchCommand(commandPacket);
        lastReturn = returnedPacket;
        if (returnedPacket.getCSB() != 0) {
            throw new CibCommandInterpreterException(returnedPacket.getCSB());
        }

    }

    public CibKeySet generateRSAKeySet(int b) throws CibCommandInterpreterException {
        // generate a true cryptographic key set in the requested group.
        CibCommandPacket commandPacket = new CibCommandPacket(CibCommandPacket.GEN_RSA_KS, id);
        CibReturnPacket returnedPacket;
        CibKeySet theSet;
        int i = groupPIN.getPINLength();
        commandPacket.appendData(i);
        if (i > 0) {
            commandPacket.appendData(groupPIN.getPIN());
        }

        commandPacket.appendData(b);
        // The execution time goes on the packet before dispatch; key generation uses 4000 here,
        // while generateRandomExponent uses 250.
        commandPacket.setExecTime(4000);
        returnedPacket = button.dispatchCommand(commandPacket);
        lastReturn = returnedPacket;
        if (returnedPacket.getCSB() == 0) {
            // The three reply values fill the key set in constructor order, so index 0 is the
            // modulus id, index 1 the public exponent id and index 2 the private exponent id.
            theSet = new CibKeySet(returnedPacket.getReturnShort(0), returnedPacket.getReturnShort(1), returnedPacket.getReturnShort(2));
        }
        else {
            throw new CibCommandInterpreterException(returnedPacket.getCSB());
        }
        return theSet;
    }

    /**
     * Builds the request and reads the reply the same way as generateRSAKeySet, because
     * getReturnShort and getReturnInteger return the same value; only the command code differs.
     */
    public CibKeySet generateRSAKeySetNP(int b) throws CibCommandInterpreterException {
        // generate an RSA key set in the requested group.
        CibCommandPacket commandPacket = new CibCommandPacket(CibCommandPacket.GEN_RSA_KS_NO_PRIVATE, id);
        CibReturnPacket returnedPacket;
        CibKeySet theSet;
        int i = groupPIN.getPINLength();
        commandPacket.appendData(i);
        if (i > 0) {
            commandPacket.appendData(groupPIN.getPIN());
        }

        commandPacket.appendData(b);
        commandPacket.setExecTime(4000);
        returnedPacket = button.dispatchCommand(commandPacket);
        lastReturn = returnedPacket;
        if (returnedPacket.getCSB() == 0) {
            theSet = new CibKeySet(returnedPacket.getReturnInteger(0), returnedPacket.getReturnInteger(1), returnedPacket.getReturnInteger(2));
        }
        else {
            throw new CibCommandInterpreterException(returnedPacket.getCSB());
        }
        return theSet;
    }

    public CibKeySet generateRSAModAndExp(int modSize, int pubExp) throws CibCommandInterpreterException {
        // generate an RSA keyset with user supplied public exponent
        CibCommandPacket commandPacket = new CibCommandPacket(CibCommandPacket.GEN_RSA_MOD_AND_EXP, id);
        CibReturnPacket returnedPacket;
        CibKeySet theSet;
        int i = groupPIN.getPINLength();
        commandPacket.appendData(i);
        if (i > 0) {
            commandPacket.appendData(groupPIN.getPIN());
        }
        commandPacket.appendData(modSize);
        commandPacket.appendData(pubExp);
        commandPacket.setExecTime(4000);
        returnedPacket = button.dispatchCommand(commandPacket);
        lastReturn = returnedPacket;
        if (returnedPacket.getCSB() == 0) {
            // Only two ids come back: index 0 is the modulus and index 1 the private exponent,
            // while the public exponent slot holds the caller's pubExp value itself.
            theSet = new CibKeySet(returnedPacket.getReturnInteger(0), pubExp, returnedPacket.getReturnInteger(1));
        }
        else {
            throw new CibCommandInterpreterException(returnedPacket.getCSB());
        }
        return theSet;
    }

    /**
     * Sends the requested bit count and returns the first reply value as the exponent.
     */
    public int generateRandomExponent(int bits) throws CibCommandInterpreterException {
        // generate a random exponent for RSA cryptography.
        int theExponent;
        CibCommandPacket commandPacket = new CibCommandPacket(CibCommandPacket.GEN_RANDOM_EXP, id);
        CibReturnPacket returnedPacket;
        int i = groupPIN.getPINLength();
        commandPacket.appendData(i);
        if (i > 0) {
            commandPacket.appendData(groupPIN.getPIN());
        }
        commandPacket.appendData(bits);
        commandPacket.setExecTime(250);
        returnedPacket = button.dispatchCommand(commandPacket);
        lastReturn = returnedPacket;
        if (returnedPacket.getCSB() == 0) {
            theExponent = returnedPacket.getReturnInteger();
        }
        else {
            throw new CibCommandInterpreterException(returnedPacket.getCSB());
        }
        return theExponent;
    }

    public int getGroupID() {
        return id;
    }

    public CibReturnPacket getLastReturn() {
        return this.lastReturn;
    }

    /**
     * Sends nothing to the button. The returned object has only its id, and its type, attributes
     * and lengths stay at their defaults, with no data, until its read method is called.
     */
    public CibObject getObject(int id) {
        // create a new object for this group.
        return new CibObject(this, id);
    }

    /**
     * Sends the same PIN prefix as deleteGroup and no further arguments.
     */
    public void lockGroup() throws CibCommandInterpreterException {
        // lock this group
        CibCommandPacket commandPacket = new CibCommandPacket(CibCommandPacket.LOCK_GROUP, id);
        CibReturnPacket returnedPacket;

        int i = groupPIN.getPINLength();
        commandPacket.appendData(i);
        if (i > 0) {
            commandPacket.appendData(groupPIN.getPIN());
        }

        returnedPacket = button.dispatchCommand(commandPacket);

        lastReturn = returnedPacket;
        if (returnedPacket.getCSB() != 0) {
            throw new CibCommandInterpreterException(returnedPacket.getCSB());
        }
    }

    /**
     * Changes only the local copy used by later commands and sends nothing, unlike changePIN,
     * which updates the button first.
     */
    public void setPIN(CibPIN pin) {
        groupPIN = pin;
    }
}

package com.dralalia.cib;

import java.util.Hashtable;

/**
 * The CibScriptInterpreter throws this exception when error conditions occur.
 */
public class CibScriptInterpreterException extends RuntimeException {

    /* Define the error numbers */
    public static final int ERR_OPERATOR_NOT_EXPECTED = 0xC0;
    /**
     * The codes here must keep the same values as in CibScriptException, because both classes
     * describe the same errors.
     */
    public static final int ERR_EOS_EXPECTED = 0xC1;
    public static final int ERR_BAD_ID = 0xC2;
    public static final int ERR_NOT_COMPOSITE = 0xC3;
    public static final int ERR_UNEXPECTED_END = 0xC4;
    public static final int ERR_NOT_AN_OPERATOR = 0xC5;
    public static final int ERR_BAD_TYPE = 0xC6;
    public static final int ERR_MEMBER_NOT_FOUND = 0xC7;
    public static final int ERR_BAD_COMPARE = 0xC8;
    public static final int ERR_BAD_ADDITION = 0xC9;
    public static final int ERR_BAD_SUBTRACTION = 0xCA;
    public static final int ERR_SIZE = 0xCB;
    public static final int ERR_NOT_MONEY = 0xCC;
    public static final int ERR_NOT_RSA_EXPONENT = 0xCD;
    public static final int ERR_NOT_RSA_MODULUS = 0xCE;
    public static final int ERR_MOD_OP_EXPECTED = 0xCF;
    public static final int ERR_DESTRUCTED_OBJECT = 0xD0;
    public static final int ERR_INACTIVE = 0xD1;
    // built-in function mismatch
    public static final int ERR_FUNCTION = 0xD2;
    // built-in function parameter count wrong
    public static final int ERR_PARAM_COUNT = 0xD3;
    public static final int ERR_GOTO_RANGE = 0xD4;
    // parsing a non-script
    public static final int ERR_NOT_SCRIPT = 0xD5;
    public static final int ERR_ELSE = 0xD6;

    /* table of error messages */
    public static final Hashtable ErrorStrings = new Hashtable();

    /* The integer error number for this exception */
    int errorNumber = 0;   // no error

    /**
     * Builds the
     * <code>CibScriptInterpreterException</code> with no message.
     */
    public CibScriptInterpreterException() {
    }

    /**
     * Builds the
     * <code>CibScriptInterpreterException</code> with the errorNumber set to
     * the specified parameter, for use when the paramater does not correspond
     * to any of the known error messages.
     * @param errorNumber the error number you wish to set.
     */
    public CibScriptInterpreterException(int errorNumber) {
        // Leaves the message null, so toString is the only readable text and it comes from
        // ErrorStrings.
        this.errorNumber = errorNumber;
    }

    /**
     * Builds the
     * <code>CibScriptInterpreterException</code> with the specified message.
     *
     * @param s message to display.
     */
    public CibScriptInterpreterException(String s) {
        // Leaves errorNumber at 0, so toString gives the class name and this message.
        super(s);
    }

    /**
     * Returns the error number for this exception instance.
     * @return the integer error number for this exception instance.
     */
    public int getErrorNumber() {
        // Returns 0 when the exception was built from a message or with no arguments.
        return errorNumber;
    }

    /**
     * Returns a string containing the descriptive error message
     * associated with this exception, or null if it is not found; with
     * error number 0, the class name and the message.
     */
    public String toString() {
        // The lookup uses a boxed Integer key, so it matches only the codes put in the static
        // block; any other non-zero number gives null rather than a message.
        if (errorNumber == 0) {
            return super.toString();
        }
        return (String)ErrorStrings.get(new Integer(errorNumber));
    }

    static {
        // Fills the table once when the class loads, one entry per code from 0xC0 to 0xD6; a new
        // code also needs an entry here or its toString is null.
        ErrorStrings.put(new Integer(ERR_OPERATOR_NOT_EXPECTED),
                         "Crypto iButton Script Exception - ERR_OPERATOR_NOT_EXPECTED");
        ErrorStrings.put(new Integer(ERR_EOS_EXPECTED),
                         "Crypto iButton Script Exception - ERR_EOS_EXPECTED");
        ErrorStrings.put(new Integer(ERR_BAD_ID),
                         "Crypto iButton Script Exception - ERR_BAD_ID");
        ErrorStrings.put(new Integer(ERR_NOT_COMPOSITE),
                         "Crypto iButton Script Exception - ERR_NOT_comPOSITE");
        ErrorStrings.put(new Integer(ERR_UNEXPECTED_END),
                         "Crypto iButton Script Exception - ERR_UNEXPECTED_END");
        ErrorStrings.put(new Integer(ERR_NOT_AN_OPERATOR),
                         "Crypto iButton Script Exception - ERR_NOT_AN_OPERATOR");
        ErrorStrings.put(new Integer(ERR_BAD_TYPE),
                         "Crypto iButton Script Exception - ERR_BAD_TYPE");
        ErrorStrings.put(new Integer(ERR_MEMBER_NOT_FOUND),
                         "Crypto iButton Script Exception - ERR_MEMBER_NOT_FOUND");
        ErrorStrings.put(new Integer(ERR_BAD_COMPARE),
                         "Crypto iButton Script Exception - ERR_BAD_comPARE");
        ErrorStrings.put(new Integer(ERR_BAD_ADDITION),
                         "Crypto iButton Script Exception - ERR_BAD_ADDITION");
        ErrorStrings.put(new Integer(ERR_BAD_SUBTRACTION),
                         "Crypto iButton Script Exception - ERR_BAD_SUBTRACTION");
        ErrorStrings.put(new Integer(ERR_SIZE),
                         "Crypto iButton Script Exception - ERR_SIZE");
        ErrorStrings.put(new Integer(ERR_NOT_MONEY),
                         "Crypto iButton Script Exception - ERR_NOT_MONEY");
        ErrorStrings.put(new Integer(ERR_NOT_RSA_EXPONENT),
                         "Crypto iButton Script Exception - ERR_NOT_RSA_EXPONENT");
        ErrorStrings.put(new Integer(ERR_NOT_RSA_MODULUS),
                         "Crypto iButton Script Exception - ERR_NOT_RSA_MODULUS");
        ErrorStrings.put(new Integer(ERR_MOD_OP_EXPECTED),
                         "Crypto iButton Script Exception - ERR_MOD_OP_EXPECTED");
        ErrorStrings.put(new Integer(ERR_DESTRUCTED_OBJECT),
                         "Crypto iButton Script Exception - ERR_DESTRUCTED_OBJECT");
        ErrorStrings.put(new Integer(ERR_INACTIVE),
                         "Crypto iButton Script Exception - ERR_INACTIVE");
        ErrorStrings.put(new Integer(ERR_FUNCTION),
                         "Crypto iButton Script Exception - ERR_FUNCTION");
        ErrorStrings.put(new Integer(ERR_PARAM_COUNT),
                         "Crypto iButton Script Exception - ERR_PARAM_COUNT");
        ErrorStrings.put(new Integer(ERR_GOTO_RANGE),
                         "Crypto iButton Script Exception - ERR_GOTO_RANGE");
        ErrorStrings.put(new Integer(ERR_NOT_SCRIPT),
                         "Crypto iButton Script Exception - ERR_NOT_SCRIPT");
        ErrorStrings.put(new Integer(ERR_ELSE),
                         "Crypto iButton Script Exception - ERR_ELSE");
    }
}

/*
 * Runtime exception that pairs a message with a numeric script error code; callers pass one of the
 * constants below to the two-argument constructor, which stores the code alongside the message.
 */
package com.dralalia.cib;

public class CibScriptException extends RuntimeException {
    /**
     * Package-private, with no getter here; it stays 0 when the no-argument constructor is used,
     * and no constant has that value.
     */
    int scrExceptionNum;

    /**
     * The codes run from 0xC0 to 0xD6 with no gaps or duplicates, one value per constant.
     */
    public static final int ERR_OPERATOR_NOT_EXPECTED = 0xC0;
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
    public static final int ERR_FUNCTION = 0xD2;  // built-in function mismatch
    public static final int ERR_PARAM_COUNT = 0xD3;  // built-in function parameter count wrong
    public static final int ERR_GOTO_RANGE = 0xD4;
    public static final int ERR_NOT_SCRIPT = 0xD5;
    public static final int ERR_ELSE = 0xD6;


    public CibScriptException() {
    }

    public CibScriptException(int scriptExceptionNumber,String s) {
        super(s);
        this.scrExceptionNum = scriptExceptionNumber;
    }
}

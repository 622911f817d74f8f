/*
 * Turns the nonzero status byte (CSB) returned by a Crypto iButton command into an unchecked
 * exception, so callers such as CibButton can throw it straight from a return packet without
 * declaring it. A shared static table maps each listed status code, plus 0, to a printable
 * message. toString looks the stored code up in that table, and getErrorNumber hands back the raw
 * code for checks in code.
 */
package com.dralalia.cib;

import java.util.Hashtable;

public class CibCommandInterpreterException extends RuntimeException
{	public static final int ERR_BAD_COMMON_PIN = 0x81;
	public static final int ERR_BAD_GROUP_PIN = 0x82;
	public static final int ERR_BAD_PIN_LENGTH = 0x83;
	public static final int ERR_BAD_NAME_LENGTH = 0x85;
	public static final int ERR_INSUFFICIENT_RAM = 0x86;
	public static final int ERR_CIB_LOCKED = 0x87;
	public static final int ERR_CIB_NOT_LOCKED = 0x88;
	public static final int ERR_GROUP_LOCKED = 0x89;
	public static final int ERR_BAD_OBJECT_TYPE = 0x8A;
	public static final int ERR_BAD_OBJECT_ATTR = 0x8B;
	public static final int ERR_BAD_SIZE = 0x8C;
	public static final int ERR_BAD_GROUP_ID = 0x8D;
	public static final int ERR_BAD_OBJECT_ID = 0x8E;
	public static final int ERR_OBJECT_LOCKED = 0x90;
	public static final int ERR_OBJECT_PRIVATE = 0x91;
	public static final int ERR_MAX_GROUPS = 0x92;
	public static final int ERR_MAX_OBJECTS = 0x93;
	public static final int ERR_NOT_SCRIPT_ID = 0x94;
	public static final int ERR_OPEN_GROUP = 0x95;
	public static final int ERR_BAD_GROUP_CRC = 0x96;
	public static final int ERR_BAD_PACKET_LEN = 0x97;
	public static final int ERR_GROUP_NOT_FOUND = 0x98;
	public static final int ERR_NO_KEY_GENERATION = 0x99;
	public static final int ERR_BAD_MODULUS_SIZE = 0x9A;
	public static final int ERR_KEY_GEN_DISABLED = 0x9B;
	public static final int ERR_EXP_NOT_REL_PRIME = 0x9C;
	public static final int ERR_EXP_SIZE = 0x9D;
	public static final int ERR_RNG_MONOBIT_TEST = 0x9E;
	public static final int ERR_RNG_POKER_TEST = 0x9F;
	public static final int ERR_RNG_RUNS_TEST = 0xA0;
	public static final int ERR_RNG_LONG_RUNS_TEST = 0xA1;
	public static final int ERR_RNG_ERR_STATE= 0xA2;
	public static final int ERR_KAT_FAILURE = 0xA3;
	public static final int ERR_ROM_CRC = 0xA4;
	public static final int ERR_KEY_CONSISTENCY = 0xA5;

	/**
	 * Keyed by Integer status code and filled once by the static block below when the class loads;
	 * it is a raw Hashtable, so lookups need the String cast seen in toString.
	 */
	public static final Hashtable ErrorStrings = new Hashtable();
	static
	{	ErrorStrings.put(new Integer(0),"CMD_OK");	
		ErrorStrings.put(new Integer(ERR_BAD_COMMON_PIN),"Crypto iButton Command Exception - ERR_BAD_comMON_PIN");
		ErrorStrings.put(new Integer(ERR_BAD_GROUP_PIN),"Crypto iButton Command Exception - ERR_BAD_GROUP_PIN");
		ErrorStrings.put(new Integer(ERR_BAD_PIN_LENGTH),"Crypto iButton Command Exception - ERR_BAD_PIN_LENGTH");
		ErrorStrings.put(new Integer(ERR_BAD_NAME_LENGTH),"Crypto iButton Command Exception - ERR_BAD_NAME_LENGTH");
		ErrorStrings.put(new Integer(ERR_INSUFFICIENT_RAM),"Crypto iButton Command Exception - ERR_INSUFFICIENT_RAM");
		ErrorStrings.put(new Integer(ERR_CIB_LOCKED),"Crypto iButton Command Exception - ERR_CIB_LOCKED");
		ErrorStrings.put(new Integer(ERR_CIB_NOT_LOCKED),"Crypto iButton Command Exception - ERR_CIB_NOT_LOCKED");
		ErrorStrings.put(new Integer(ERR_GROUP_LOCKED),"Crypto iButton Command Exception - ERR_GROUP_LOCKED");
		ErrorStrings.put(new Integer(ERR_BAD_OBJECT_TYPE),"Crypto iButton Command Exception - ERR_BAD_OBJECT_TYPE");
		ErrorStrings.put(new Integer(ERR_BAD_OBJECT_ATTR),"Crypto iButton Command Exception - ERR_BAD_OBJECT_ATTR");
		ErrorStrings.put(new Integer(ERR_BAD_SIZE),"Crypto iButton Command Exception - ERR_BAD_SIZE");
		ErrorStrings.put(new Integer(ERR_BAD_GROUP_ID),"Crypto iButton Command Exception - ERR_BAD_GROUP_ID");
		ErrorStrings.put(new Integer(ERR_BAD_OBJECT_ID),"Crypto iButton Command Exception - ERR_BAD_OBJECT_ID");
		ErrorStrings.put(new Integer(ERR_OBJECT_LOCKED),"Crypto iButton Command Exception - ERR_OBJECT_LOCKED");
		ErrorStrings.put(new Integer(ERR_OBJECT_PRIVATE),"Crypto iButton Command Exception - ERR_OBJECT_PRIVATE");
		ErrorStrings.put(new Integer(ERR_MAX_GROUPS),"Crypto iButton Command Exception - ERR_MAX_GROUPS");
		ErrorStrings.put(new Integer(ERR_MAX_OBJECTS),"Crypto iButton Command Exception - ERR_MAX_OBJECTS");
		ErrorStrings.put(new Integer(ERR_NOT_SCRIPT_ID),"Crypto iButton Command Exception - ERR_NOT_SCRIPT_ID");
		ErrorStrings.put(new Integer(ERR_OPEN_GROUP),"Crypto iButton Command Exception - ERR_OPEN_GROUP");
		ErrorStrings.put(new Integer(ERR_BAD_GROUP_CRC),"Crypto iButton Command Exception - ERR_BAD_GROUP_CRC");
		ErrorStrings.put(new Integer(ERR_BAD_PACKET_LEN),"Crypto iButton Command Exception - ERR_BAD_PACKET_LEN");
		ErrorStrings.put(new Integer(ERR_GROUP_NOT_FOUND),"Crypto iButton Command Exception - ERR_GROUP_NOT_FOUND");
		ErrorStrings.put(new Integer(ERR_NO_KEY_GENERATION),"Crypto iButton Command Exception - ERR_NO_KEY_GENERATION");
		ErrorStrings.put(new Integer(ERR_BAD_MODULUS_SIZE),"Crypto iButton Command Exception - ERR_BAD_MODULUS_SIZE");
		ErrorStrings.put(new Integer(ERR_KEY_GEN_DISABLED),"Crypto iButton Command Exception - ERR_KEY_GEN_DISABLED");
		ErrorStrings.put(new Integer(ERR_EXP_NOT_REL_PRIME),"Crypto iButton Command Exception - ERR_EXP_NOT_REL_PRIME");
		ErrorStrings.put(new Integer(ERR_EXP_SIZE),"Crypto iButton Command Exception - ERR_EXP_SIZE");
		ErrorStrings.put(new Integer(ERR_RNG_MONOBIT_TEST),"Crypto iButton Command Exception - ERR_RNG_MONOBIT_TEST");
		ErrorStrings.put(new Integer(ERR_RNG_POKER_TEST),"Crypto iButton Command Exception - ERR_RNG_POKER_TEST");
		ErrorStrings.put(new Integer(ERR_RNG_RUNS_TEST),"Crypto iButton Command Exception - ERR_RNG_RUNS_TEST");
		ErrorStrings.put(new Integer(ERR_RNG_LONG_RUNS_TEST),"Crypto iButton Command Exception - ERR_RNG_LONG_RUNS_TEST");
		ErrorStrings.put(new Integer(ERR_RNG_ERR_STATE),"Crypto iButton Command Exception - ERR_RNG_ERR_STATE");
		ErrorStrings.put(new Integer(ERR_KAT_FAILURE),"Crypto iButton Command Exception - ERR_KAT_FAILURE");
		ErrorStrings.put(new Integer(ERR_ROM_CRC),"Crypto iButton Command Exception - ERR_ROM_CRC");
		ErrorStrings.put(new Integer(ERR_KEY_CONSISTENCY),"Crypto iButton Command Exception - ERR_KEY_CONSISTENCY");
	}
	/**
	 * Stays 0 unless the int constructor sets it, and 0 is the CMD_OK entry, so getErrorNumber
	 * alone can't tell a text-only exception from a success status.
	 */
	int errorNumber = 0;

	public CibCommandInterpreterException()
	{	super();
	}

	/**
	 * Takes the CSB of a failed return packet as is; no message text goes to super, so getMessage
	 * returns null and toString is the readable form.
	 */
	public CibCommandInterpreterException(int number)
	{	super();
		errorNumber = number;
	}

	/**
	 * Replaces Throwable's toString with the table lookup: 0x98 gives the ERR_GROUP_NOT_FOUND
	 * message, while an unlisted code such as 0x84 gives null, because Hashtable.get returns null
	 * for a missing key.
	 */
	public String toString()
	{	return (String)ErrorStrings.get(new Integer(errorNumber));
	}
	
	/**
	 * The raw status byte, e.g. 0x87 for ERR_CIB_LOCKED; compare it against the ERR_ constants
	 * above.
	 */
	public int getErrorNumber()
	{	return errorNumber;
	}
	
	/** Creates an exception with an error message
	  * @param text  the text message
	  */
	
	public CibCommandInterpreterException(String text)
	{
	  // The text reaches getMessage only; errorNumber stays 0, so toString for this instance
	  // returns the CMD_OK entry rather than the text.
	  super(text);
	}
}

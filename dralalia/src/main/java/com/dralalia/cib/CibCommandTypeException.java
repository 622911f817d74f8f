package com.dralalia.cib;

/**
 * Thrown for a command type or attribute that the Crypto iButton has no command for.
 */
public class CibCommandTypeException extends RuntimeException
{	public CibCommandTypeException()
	{	super();
	}

	/**
	 * CibCommandPacket's range checks use the no-argument form, so their exceptions carry no
	 * message.
	 */
	public CibCommandTypeException(String message)
	{	super(message);
	}
}

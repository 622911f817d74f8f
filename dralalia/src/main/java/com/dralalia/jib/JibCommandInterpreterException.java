package com.dralalia.jib;

/**
 * A generic looking exception to be thrown when sending commands
 * in JibButton.	
 * It contains the error number of the exception.
 */

public class JibCommandInterpreterException extends RuntimeException {

	/** The integer error number for this exception */
	int errorNumber = 0;   // no error

	/** 
	 * Builds the
	 * <code>JibCommandInterpreterException</code> with no message.
	 */
	public JibCommandInterpreterException() {}

	/** 
	 * Builds the
	 * <code>JibCommandInterpreterException</code> with the errorNumber
	 * set to the specified parameter, for use when the paramater does not
	 * correspond to any of the known error messages.
	 * @param errorNumber the error number you wish to set.  This will
	 * be a JavaKey returned CSB error number.
	 */

	public JibCommandInterpreterException(int errorNumber) {
		// The value passed in is the nonzero CSB from the device.
		this.errorNumber = errorNumber;
	}

	/** 
	 * Builds the
	 * <code>JibCommandInterpreterException</code> with the specified 
	 * message.
	 * 
	 * @param message message to display.
	 */

	public JibCommandInterpreterException(String message) {
		super(message);
	}

	/** 
	 * Returns the error number for this exception instance.
	 * @return the integer error number for this exception instance.
	 */

	public int getErrorNumber() {
		return(errorNumber);
	}

	/** 
	 * Returns the name of this exception.
	 * @return the message as a String.		 
	 */
	 
	public String toString() {
		// Always returns this same fixed name, so toString never includes the error number or any
		// message; use getErrorNumber for the code.
		return ("JibCommandInterpreterException");
	}

}

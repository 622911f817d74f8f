package com.dralalia.oc.emulator;

/**
 * This abstract class keeps a status of the running object.
 */
public abstract class AbstractStatus implements States {      
	/**
	 * The status of the running object.
	 */
    public int status;
}

package com.dralalia.oc.emulator;

import com.dralalia.oc.CommandAPDU;

import java.beans.PropertyChangeListener;

import opencard.core.terminal.ResponseAPDU;

/**
 * This interface declares the iButtonVM functionality.
 */
public interface AbstractIBVM {
	// iButton versions.
	public final static int VERSION_1_0 = 0;
	/**
	 * Values passed to configureVersion and returned by getVersion.
	 */
	public final static int VERSION_1_1 = 1;
	public final static int VERSION_2_0 = 2;

	/**
	 * Listeners receive property change events for the VM status.
	 */
	public void addStatusListener(PropertyChangeListener listener);
	public void removeStatusListener(PropertyChangeListener listener);

	// The emulator can be configured with different version types.
	// It also keeps in memory wether it has domestic encryption 
	// enabled. 
	public void configureVersion(int version, boolean useDomesticEncryption);
	/**
	 * The returned status holds one of the States constants in its status field.
	 */
	public AbstractStatus getStatus();
	public int getVersion();
	public boolean getDomesticEncryption();

	// Runs the APDU command and returns the response or throws InterruptedExecution  
	// if the execution was interrupted.
	public ResponseAPDU sendAPDU(CommandAPDU command) throws InterruptedExecution;
}

package com.dralalia.oc.emulator;

import com.dralalia.oc.CommandAPDU;

import java.beans.PropertyChangeListener;

import opencard.core.terminal.ResponseAPDU;

/**
 *  Interface to the iButton virtual machine emulator.
 */
public interface AbstractIBVM {

    /**
     *  AbstractStatus which describe the state of the Emulator           
     *
     * @return   <code>AbstractStatus</code>
     */
    AbstractStatus getStatus();

    /**
     *  Send an apdu to the card inserted in the VM.           
     *
     * @param  commandAPDU  an APDU to send to the VM
     * @return              the response APDU from the card
     * @see                 <code>ResponseAPDU</code>
     */
    ResponseAPDU sendAPDU(CommandAPDU commandAPDU)
            throws InterruptedExecution;

    /**
     *  Registers a listener for status changes.
     *
     * @param  pcl  the listener to add
     */
    void addStatusListener(PropertyChangeListener pcl);

    /**
     *  Unregisters a status change listener.
     *
     * @param  pcl  the listener to remove
     */
    void removeStatusListener(PropertyChangeListener pcl);
}

package com.dralalia.oc.emulator;

/**
 * The iButtonVirtualMachine can run in 4 states:
 * 
 * DISCONNECTED: Initiated state of the emulator. The emulator is waiting 
 * for the user to choose an iAppli script.
 * 
 * IDLE: When the user choose an iAppli script the VM goes into an IDLE state.
 * In this state you can start running the iAppli or configuring to iButton
 * properties (version and domesticEncryption).
 * 
 * 
 * RUNNING: When the user runs the iAppli code the emulator is in the RUNNING
 * state. In this state you can send an APDU command to the running iAppli.
 * Also, from this state, you can DISCONNECT from the iAppli script, going back
 * to a DISCONNECTED state.
 * 
 * +-------------+              +------+              +---------+
 * | DISCONNECTED|---choosing-->| IDLE |---running--->| RUNNING |
 * +-------------+   iScript    +------+  iAppli      +---------+
 * ^							    ^                         |
 * |                                +--------reset------------+
 * |								           	|
 * +---------------------disconnect-----------------------------+    
 */
public interface States {      
    /**
     * Each value indexes stateName, so the two must stay in the same order. PAUSED is not part of
     * the diagram above.
     */
    public final static int DISCONNECTED     = 0;
    public final static int IDLE             = 1;
    public final static int RUNNING          = 2;
    /**
     * Any new state needs a matching entry appended to stateName.
     */
    public final static int PAUSED			 = 3;
    
    /** String representation of ibutton states */
    public final static String[] stateName = { "Disconnected", "Idle", "Running", "Paused" };
}

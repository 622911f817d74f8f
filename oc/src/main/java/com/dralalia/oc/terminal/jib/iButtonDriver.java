package com.dralalia.oc.terminal.jib;

import com.dralalia.Access;
import com.dralalia.cib.CibCommunicationException;
import com.dralalia.iButtonFactory;
import com.dralalia.jib.JibButton;
import com.dralalia.jib.JibCommandInterpreterException;

import java.util.Enumeration;

/**
 *  
 * A "driver" interface for an Adapter.  Contains driver
 * specific functions.
 *
 */
public class iButtonDriver {


    /**
     *  Name of the serial port type.
     */
    private static final String PORT_TYPE_SERIAL = "PORT_TYPE_SERIAL";


    /**
     *  Name of the legacy serial port type.
     */
    private static final String PORT_TYPE_LEGACY_SERIAL = "PORT_TYPE_LEGACY_SERIAL";


    /**
     *  Name of the legacy parallel port type.
     */
    private static final String PORT_TYPE_LEGACY_PARALLEL = "PORT_TYPE_LEGACY_PARALLEL";

    private Access jibAccess;

    private JibButton Button;

    private boolean buttonPresent = false;

    private int portT = 0;

    private String portN;

    private int ParPortNumber = 0;

    private int[] adapterId;

    private int[] iButtonId;

    private byte[] buttonATR;


    /**
     *  Constructor for the iButtonDriver object
     *
     * @param  portname  name of port
     * @param  portType  name of the port type; unknown names select the legacy parallel port
     * @exception  iButtonDriverException
     */
    public iButtonDriver(
            String portname,
            String portType)
            throws iButtonDriverException {
        // Starts at 3, the parallel-port scan in initPort. Any name not matched below, including
        // an empty one, keeps this value. Matching ignores case, and portType must not be null.
        portT = 3;
        if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_SERIAL")) {
            portT = 0;
        }

        else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_LEGACY_PARALLEL")) {
            portT = 3;
        }

        else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_LEGACY_SERIAL")) {
            portT = 2;
        }

        else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_LEGACY_SERIAL_9600")) {
            portT = 4;
        }

        else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_LEGACY_SERIAL_19200")) {
            portT = 5;
        }

        else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_LEGACY_SERIAL_57600")) {
            portT = 6;
        }

        else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_LEGACY_SERIAL_115200")) {
            portT = 7;
        }

        else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_SERIAL_9600")) {
            portT = 8;
        }

        else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_SERIAL_19200")) {
            portT = 9;
        }

        else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_SERIAL_57600")) {
            portT = 10;
        }

        else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_SERIAL_115200")) {
            portT = 11;
        }

        // Kept as given for serial types. The parallel scan in initPort overwrites it with an
        // empty string.
        portN = portname;

    }


    /**
     *  Close the iButton and release the port.
     *
     * @exception  iButtonDriverException
     */
    protected synchronized void driverClose()
            throws iButtonDriverException {
        // try to close the open object

        try {
            // If iBKeyClose throws, releasePort is skipped. Every exception ends the method
            // without rethrowing.
            jibAccess.iBKeyClose();
            jibAccess.releasePort();
        }

        catch (Exception e) {
            return;
        }

    }


    /**
     * Check to see if an iButton is present.
     *
     * @return                   boolean
     * @exception  iButtonDriverException
     */
    protected synchronized boolean driverIsCardPresent()
            throws iButtonDriverException {
        // if the button was previously present, make sure it's still there
        if (buttonPresent) {
            // A button seen earlier is rechecked by opening the key and requesting strong access.
            // Each failing path clears buttonPresent, so the next call runs a full search.
            if (jibAccess.iBKeyOpen()) {
                if (jibAccess.iBStrongAccess()) {
                    // Button is still in the reader
                    jibAccess.iBKeyClose();
                    return true;
                } else {
                    // This button was removed, it's not here.
                    jibAccess.iBKeyClose();
                    this.buttonPresent = false;
                    return false;
                }
            }
            // calling iBKeyOpen failed
            else {
                this.buttonPresent = false;
                return false;
            }
        } else {
            // try to find the button in the reader
            Button = this.initiButton();

            if (Button != null) {
                this.buttonPresent = true;
            }
            return (Button != null);
        }

    }

    /**
     * Check whether the given iButton can be selected.
     */
    protected synchronized boolean driverIsCardPresent(JibButton btn) {
        // Leaves buttonPresent untouched; only the no-argument overload maintains that flag.
        return btn.select(); // FALSE if no touch
    }

    /**
     * Open the port and read the adapter id.
     *
     * @exception  iButtonDriverException
     */
    protected synchronized void driverOpen()
            throws iButtonDriverException {
        // initialize the port 
        if (initPort() != -1) {
            // initPort returning 0 (no parallel adapter on LPT 1-3) still counts as success here.
            initAdapterId();
        } else {
            if (portT == 3) {
                System.out.println("Unable to find Parallel Port Adapter");
            } else {
                System.out.println("Unable to open port " + portN);
            }
            throw new iButtonDriverException("Unable to open port " + portN);
        }
    }


    /**
     * Resets the iButton and returns the ATR.
     *
     * @param  btn  The iButton
     * @param  mSecDelay  not used
     * @return              byte[] containing the ATR
     * @exception  iButtonDriverException
     */
    public synchronized byte[] driverReset(JibButton btn, int mSecDelay)
            throws iButtonDriverException {
        // save present state of the iButton for later
        boolean wasPresent = buttonPresent;

        // The argument alone decides the state: non-null marks the button present, null clears the
        // flag. The message then depends on whether a button was present before. mSecDelay is
        // never read.
        if (btn != null) {
            buttonPresent = true;
            return btn.getATR();
        } else {
            buttonPresent = false;
            if (wasPresent) {
                throw new iButtonDriverException("The iButton in the Interface Device was removed during the reset");
            } else {
                throw new iButtonDriverException("No iButton is in the Interface Device");
            }
        }
    }


    /**
     *  Sends an Application Layer Command APDU to the iButton.
     *
     * @param  btn
     * @param  apdu  the outgoing data
     * @param  cardTimeout  not used
     * @return  byte[] the response
     * @exception  iButtonDriverException
     */
    protected byte[] driverSendAPDU(
            JibButton btn,
            byte[] apdu,
            int cardTimeout)
            throws iButtonDriverException {
        try {
            // On any failure the key is closed before the exception leaves. The two library
            // exceptions are rewrapped with their message only; runtime exceptions are rethrown
            // unchanged.
            return btn.sendAPDU(apdu, 64);
        } catch (JibCommandInterpreterException e) {
            System.out.println("caught JibCommandInterpreterException:calling keyclose");
            jibAccess.iBKeyClose();
            System.out.println("A");
            throw new iButtonDriverException(e.getMessage());
        } catch (CibCommunicationException e) {
            System.out.println("caught CibCommandInterpreterException:calling keyclose");
            jibAccess.iBKeyClose();
            throw new iButtonDriverException(e.getMessage());
        } catch (RuntimeException e) {
            jibAccess.iBKeyClose();
            throw e;
        }
    }


    /**
     *  get the Access for this Port
     *
     * @return  the <code>Access</code>
     */
    protected Access getAccess() {
        return jibAccess;
    }


    /**
     * @return  the id of the Adapter in use
     */
    public int[] getAdapterId() {
        // Returns the stored array itself. It is null until driverOpen finds an adapter.
        return adapterId;
    }


    /**
     * @return  this description string
     */
    public String getDescription() {
        return "Dalsemi iButton adapter Driver v1.9";
    }


    /**
     * @return  the name of the driver (aka this driver)
     */	
    public String getName() {
        return this.toString();
    }


    /**
     * @return  an array of ints representing the last iButton Id found
     */
    public int[] getiButtonId() {
        return iButtonId;
    }


    /**
     *  Enumerate the JiB iButtons through the iButtonFactory.
     *
     * @return    an Enumeration of the iButtons found, or null if setup failed
     * @exception  iButtonDriverException
     */
    public synchronized Enumeration getiButtons()
            throws iButtonDriverException {
        // iBDOWCheck is run before iBSetup
        if (!jibAccess.iBDOWCheck()) {
            // Returns null, not an empty enumeration, when the check or setup fails.
            return null;
        }

        // use LPT 1 if no other port was found
        if (ParPortNumber == 0) {
            // ParPortNumber stays 0 unless the parallel scan found an adapter. Every other case
            // falls back to 1 and keeps that value.
            ParPortNumber = 1;
        }

        if (!jibAccess.iBSetup(ParPortNumber)) {
            return null;
        }

        iButtonFactory Factory = new iButtonFactory(jibAccess);

        return Factory.getButtons(22, "JiB");
    }


    /**
     * Get the Adapter info.
     */
    private void initAdapterId() {
        boolean Found = false;
        int[] readAdapterId = new int[8];

        // use LPT 1 if no other port was found
        if (ParPortNumber == 0) {
            ParPortNumber = 1;
        }
        if (jibAccess.iBSetup(ParPortNumber)) {
            if (jibAccess.iBKeyOpen()) {
                if (jibAccess.iBFirst()) {
                    // read the ROM of each device until an adapter is found
                    do {
                        // Each ROM read replaces the previous one. A fruitless search discards the
                        // last read through the null assignment below.
                        readAdapterId = jibAccess.iBROMData();

                        // is the family code valid for an Adapter?
                        switch (readAdapterId[0] & 0x7F) {
                            case 0x01:
                            case 0x11:
                            case 0x09:
                                Found = true;
                                break;
                        }
                    } while (jibAccess.iBNext() && !Found);
                }

                // Runs whenever the key opened, whether or not an adapter was found.
                jibAccess.iBKeyClose();
            }
        }

        // Null when setup, key open or the device search fails.
        adapterId = (Found) ? readAdapterId : null;
    }


    /**
     * Initialize the Port.
     *
     * @exception  iButtonDriverException
     * @return   -1 if the port could not be opened, 0 if no parallel adapter was found, otherwise 1
     */
    private int initPort()
            throws iButtonDriverException {
        // construct the Access object to be used in other method calls
        jibAccess = new Access();

        if (portT == 3) {
            // no LPT attempt on Solaris or Java-based systems
            String osName = System.getProperty("os.name");

            // No parallel scan is tried on these systems. Returning -1 makes driverOpen throw.
            if (osName.indexOf("Solaris") > -1) {
                return -1;
            }
            if (osName.toLowerCase().indexOf("java") > -1) {
                return -1;
            }

            // Search LPT 1, 2, and 3
            for (int i = 0; i < 3; i++) {
                // The parallel type uses an empty port name, so toString then yields
                // "iButtonDriver_".
                portN = "";

                // A SetAdapterType failure throws at once rather than moving on to the next LPT.
                if (jibAccess.SetAdapterType(portT, portN)) {
                    jibAccess.iBDOWCheck();

                    // Activate CIB based on LPT i
                    jibAccess.iBSetup(i+1);

                    // Try to open, if we can, use this LPT
                    if (jibAccess.iBKeyOpen()) {
                        // The first LPT with a device wins, and its key is left open after the
                        // break. On a miss the key is closed before the next LPT is tried.
                        if ((jibAccess.iBFirst())) {
                            // keep track of our port number 
                            ParPortNumber = i + 1;
                            break;
                        } else {
                            jibAccess.iBKeyClose();
                        }
                    }
                } else {
                    throw new iButtonDriverException("A problem occurred while trying to initialize the driver." +
                            "Unable to create Adapter for" + portN);
                }
            }

            // If we didn't find anthing, Fail!
            if (ParPortNumber == 0) {
                // 0 leaves ParPortNumber unset, so later setup calls use LPT 1.
                return 0;
            } else
            {
                return 1;
            }
        }

        // Here, we're at Serial!
        else {
            // Every exception, including the iButtonDriverExceptions thrown below, is caught here
            // and turned into -1.
            try {
                // set the adapter to the desired port and type
                if (!jibAccess.SetAdapterType(portT, portN)) {
                    throw new iButtonDriverException("A problem occurred while trying to initialize the driver." +
                            "Unable to create Adapter for" + portN);
                }

                jibAccess.iBDOWCheck();

                // attempt to activate the CIB
                if (!jibAccess.iBSetup(1)) {
                    throw new iButtonDriverException("A problem occurred while trying to initialize the driver." +
                            "Unable to create Adapter for " + portN);
                }
            }
            catch (Exception e) {
                System.out.println("failed serial setadaptertype");
                return -1;
            }
        }

        return 1;
    }


    /**
     * Attempt to find a JiB iButton and select it.
     *
     * @return                   the selected button, or null if none was found
     * @exception  iButtonDriverException
     */
    private synchronized JibButton initiButton()
            throws iButtonDriverException {
        // iBDOWCheck is run before iBSetup
        if (!jibAccess.iBDOWCheck()) {
            return null;
        }

        boolean ButtonFound = false;

        // use LPT 1 if no other port was found
        if (ParPortNumber == 0) {
            ParPortNumber = 1;
        }

        if (!jibAccess.iBSetup(ParPortNumber)) {
            return null;
        }

        JibButton jb = null;

        // Given Access we can construct a button
        iButtonFactory Factory = new iButtonFactory(jibAccess);

        // walk through the buttons once before enumerating them again
        Enumeration e = Factory.getButtons(22, "JiB");

        // This first enumeration is drained and discarded. Only the second, fresh one is used for
        // selection.
        while (e.hasMoreElements()) {
            e.nextElement();
        }

        Enumeration eButtons = Factory.getButtons(22, "JiB");

        // If there's a button, attempt to select it
        if (!eButtons.hasMoreElements()) {
            // ButtonFound is still false here, so this always returns null.
            return (ButtonFound) ? jb : null;
        }

        // Only the first enumerated button is considered.
        jb = (JibButton)eButtons.nextElement();
        ButtonFound = jb.select();

        // If found, get Id
        if (!ButtonFound) {
            return null;
        }

        // Set only after a successful select. A failed search leaves the previous id in place.
        iButtonId = jibAccess.iBROMData();
        return jb;
    }


    /**
     * @return  this driver name
     */
    public String toString() {
        // Depends on portN, which is empty after a parallel-port open.
        return "iButtonDriver_" + portN;
    }
}

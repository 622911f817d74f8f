package com.dralalia.oc.terminal.jib;

import com.dralalia.Access;
import com.dralalia.cib.CibCommunicationException;
import com.dralalia.iButtonFactory;
import com.dralalia.jib.JibButton;
import com.dralalia.jib.JibCommandInterpreterException;

import java.util.Enumeration;

/**
 * Provides an implementation of the iButton Driver that supports
 * legacy serial communications with the iButton key
 **/
public class iButtonDriver {

	// Port types
	private static final String PORT_TYPE_SERIAL = "PORT_TYPE_SERIAL";
	private static final String PORT_TYPE_LEGACY_SERIAL = "PORT_TYPE_LEGACY_SERIAL";
	private static final String PORT_TYPE_LEGACY_PARALLEL = "PORT_TYPE_LEGACY_PARALLEL";

	private boolean buttonPresent = false;
	private Access jibAccess;
	private JibButton Button;

	// Port type - determined at creation
	private int portT = 0;

	// Port name
	private String portN;

	// Additional info for the Parallel Port Adapters.
	// They require a parallel port number (IBSetup) before they can do
	// anything.  If this one is equal to zero, then we haven't found the
	// correct parallel port to use yet.
	private int ParPortNumber = 0;
	private int[] adapterId;
	private int[] iButtonId;
	private byte[] buttonATR;

	/**
	 * Creates a new iButtonDriver
	**/
	public iButtonDriver(String portName, String portType)
		throws iButtonDriverException
	{
		// Determine the port type
		portT = 3;
		{
			// Matching ignores case. Any unrecognised type keeps the default of 3, the legacy
			// parallel port.
			if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_SERIAL")) {
				portT = 0;
			} else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_LEGACY_PARALLEL")) {
				portT = 3;
			} else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_LEGACY_SERIAL")) {
				portT = 2;
			} else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_LEGACY_SERIAL_9600")) {
				portT = 4;
			} else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_LEGACY_SERIAL_19200")) {
				portT = 5;
			} else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_LEGACY_SERIAL_57600")) {
				portT = 6;
			} else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_LEGACY_SERIAL_115200")) {
				portT = 7;
			} else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_SERIAL_9600")) {
				portT = 8;
			} else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_SERIAL_19200")) {
				portT = 9;
			} else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_SERIAL_57600")) {
				portT = 10;
			} else if (portType.equalsIgnoreCase("iBUTTON_PORT_TYPE_SERIAL_115200")) {
				portT = 11;
			}
		}

		portN = portName;
	}

	/**
	 * Errors are swallowed, so close always completes. The port is released after the key is
	 * closed.
	 */
	protected synchronized void driverClose() throws iButtonDriverException {
		try {
			// keyClose is issued in any case...
			jibAccess.iBKeyClose();
			jibAccess.releasePort();
		} catch (Exception e) {
		}
	}

	/**
	 * Used by OpenCard framework.
	**/
	protected synchronized boolean driverIsCardPresent() throws iButtonDriverException {
		// The first call searches for a button. Later calls only check access with the key open,
		// and the key is closed in finally.
		if (!buttonPresent) {
			Button = initiButton();
			if (Button != null) {
				buttonPresent = true;
			}
			return (Button != null);
		}
		if (jibAccess.iBKeyOpen()) {
			try {
				if (!jibAccess.iBStrongAccess()) {
					buttonPresent = false;
					return false;
				}
				return true;
			} finally {
				jibAccess.iBKeyClose();
			}
		} else {
			buttonPresent = false;
			return false;
		}
	}

	protected synchronized boolean driverIsCardPresent(JibButton but) {
		return but.select();
	}

	protected synchronized void driverOpen() throws iButtonDriverException {
		// detect all the iButton adapters from this driver
		int res = initPort();
		if (res == -1) {
			// Only -1 counts as failure. A result of 0, meaning no iButton was found, still goes
			// on to the adapter lookup.
			if (portT == 3) {
				System.out.println("Unable to find Parallel Port Adapter");
			} else {
				System.out.println("Unable to open port " + portN);
			}

			throw new iButtonDriverException("Unable to open port " + portN);
		} else {
			initAdapterId();
		}
	}

	public synchronized byte[] driverReset(JibButton button, int timeout)
		throws iButtonDriverException
	{
		// Records the earlier state, so a missing button can be reported as removed or as never
		// present.
		boolean wasPresent = buttonPresent;

		if (button != null) {
			buttonPresent = true;
			return button.getATR();
		}

		buttonPresent = false;

		if (wasPresent) {
			throw new iButtonDriverException(
				"The iButton in the Interface Device was removed during the reset");
		} else {
			throw new iButtonDriverException("No iButton is in the Interface Device");
		}
	}

	/**
	 * Sends the APDU to the Smart Card, and returns the response.
	 **/
	protected byte[] driverSendAPDU(JibButton button, byte[] command, int time)
		throws iButtonDriverException
	{
		byte[] retval = null;
		try {
			// On any failure the key is closed before the exception is passed on, so the adapter
			// is not left open.
			retval = button.sendAPDU(command, 64);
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
		return retval;
	}

	/// Returns the adapter access object
	protected Access getAccess() {
		return jibAccess;
	}

	// Returns a reference to the adapter id, if one can be found
	// If not found, null is returned
	public int[] getAdapterId() {
		return adapterId;
	}

	public String getDescription() {
		return "Dalsemi iButton adapter Driver v1.10";
	}

	public String getName() {
		return this.toString();
	}

	// Returns a reference to the id data, if one exists
	// If not found, null is returned
	public int[] getiButtonId() {
		return iButtonId;
	}

	/**
	 * Returns null, not an empty enumeration, when the check or setup fails.
	 */
	public synchronized Enumeration getiButtons() throws iButtonDriverException {
		if (!jibAccess.iBDOWCheck()) {
			return null;
		}

		// Falls back to port 1 when no parallel port was found during initialisation.
		if (ParPortNumber == 0) { // only needed for the parallel port...
			ParPortNumber = 1;
		}

		if (!jibAccess.iBSetup(ParPortNumber)) {
			return null;
		}

		iButtonFactory fact = new iButtonFactory(jibAccess);

		return fact.getButtons(22, "JiB");
	}


	private void initAdapterId() {
		int[] tmpId = new int[8];
		boolean allFound = true;

		if (ParPortNumber == 0) {
			ParPortNumber = 1;
		}

		// Scans the bus for a device with one of the listed family codes. The top bit of the
		// family byte is masked off first.
		if (jibAccess.iBSetup(ParPortNumber) && jibAccess.iBKeyOpen()) {
			try {
				if (!jibAccess.iBFirst()) {
				} else {
					for (; ; ) {
						tmpId = jibAccess.iBROMData();

						// the family code identifies the adapter id device
						if (((tmpId[0] & 0x7f) == 0x01)
						|| ((tmpId[0] & 0x7f) == 0x11)
						|| ((tmpId[0] & 0x7f) == 0x09)) {
							// In this method allFound becomes false once a matching device is
							// seen. tmpId then keeps that device's ROM data.
							allFound = false;
						}
						if (!jibAccess.iBNext()) break;
						if (!allFound) break;
					}
				}
			} finally {
				jibAccess.iBKeyClose();
			}
		}
		// adapterId is null when no matching device was found or when setup or opening the key
		// failed.
		adapterId = (allFound) ? null : tmpId;
	}

	/**
	 * Initializes the port.
	 * @return 1 success, 0 for no iButtons found, -1 for error
	 **/
	private int initPort() throws iButtonDriverException {

		// Create a new Access() instantiation
		jibAccess = new Access();

		// Tries parallel ports 1 to 3 and keeps the first one on which a search finds a device. It
		// returns 0 if none does.
		if (portT == 3) { // legacy parallel port
			// The parallel port is not used on Solaris or JavaOS.
			String osName = System.getProperty("os.name");
			if ((osName.indexOf("Solaris") > -1) || (osName.toLowerCase().indexOf("java") > -1)) {
				return -1;
			}

			// search all the physical parallel ports for
			// a iButton attached
			for (int i = 0;i < 3;i++) {
				portN = "";
				if (!jibAccess.SetAdapterType(portT, portN)) {
					throw
						new iButtonDriverException(
						"A problem occurred while trying to initialize the driver."
						+ "Unable to create Adapter for"
						+ portN);
				}

				jibAccess.iBDOWCheck();

				jibAccess.iBSetup(i + 1);
				if (jibAccess.iBKeyOpen()) {
					try {
						if (jibAccess.iBFirst()) {
							ParPortNumber = i + 1;
							break;
						}
					} finally {
						jibAccess.iBKeyClose();
					}
				}
			}

			if (ParPortNumber == 0) {
				return 0;
			} else {
				return 1;
			}
		} else {
			// Every failure in this branch, including the exceptions thrown here, is turned into
			// -1.
			try {
				if (!jibAccess.SetAdapterType(portT, portN)) {
					throw
						new iButtonDriverException(
						"A problem occurred while trying to initialize the driver."
						+ "Unable to create Adapter for"
						+ portN);
				}
				jibAccess.iBDOWCheck();
				if (jibAccess.iBSetup(1)) {
				} else {
					throw
						new iButtonDriverException(
						"A problem occurred while trying to initialize the driver."
						+ "Unable to create Adapter for "
						+ portN);
				}
			} catch (Exception e) {
				System.out.println("failed serial setadaptertype");
				return -1;
			}
		}

		return 1;
	}

	private synchronized JibButton initiButton() throws iButtonDriverException {
		if (!jibAccess.iBDOWCheck()) {
			return null;
		}

		if (ParPortNumber == 0) { // only needed for the parallel port...
			ParPortNumber = 1;
		}

		if (!jibAccess.iBSetup(ParPortNumber)) {
			return null;
		}

		JibButton fndBut = null;

		iButtonFactory fact = new iButtonFactory(jibAccess);

		// The first search is run to the end and discarded. Only the first result of a second
		// search is used.
		Enumeration vec = fact.getButtons(22, "JiB");

		// walk through the whole first search
		while (vec.hasMoreElements()) {
			vec.nextElement();
		}

		vec = fact.getButtons(22, "JiB");

		if (!vec.hasMoreElements()) {
			return null;
		}

		fndBut = (JibButton)vec.nextElement();

		// select the iButton
		if (!fndBut.select()) {
			return null;
		}

		// ROM data is read only after the select succeeds.
		iButtonId = jibAccess.iBROMData();
		return fndBut;
	}

	public String toString() {
		return "iButtonDriver_" + portN;
	}
}

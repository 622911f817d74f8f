package com.dralalia.oc.terminal.jib;

import com.dralalia.Access;
import com.dralalia.jib.JibButton;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.Pollable;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.Slot;

/**
 * Provides a CardTerminal implementation for iButton adapters
 * Supports
 * <UL>
 * <LI>legacy serial
 * <LI>legacy parallel
 * </UL>
 **/
public class iButtonCardTerminal extends CardTerminal implements Pollable {

	// Displays segmented out debug messages if true
	private boolean doDebug = true;

	/**
	 * The reference to the iButtonDriver
	 * It is null until the open() method sets it.
	 */
	private iButtonDriver driver = null;

	/**
	 * Address of the port the adapter is connected to
	 */
	private String address;
	/**
	 * Set during an APDU exchange and by close; poll skips the device search while it is true.
	 */
	private boolean busy = false;
	private boolean cardPresent = false;
	private Slot ibAdapter_slot;
	private boolean noPoll = false;
	/**
	 * Becomes false once close is called, and is never set back.
	 */
	private boolean closePoll = true;
	/**
	 * Counts skipped polls; the first three calls to poll do nothing.
	 */
	private int delayNum = 0;
	/**
	 * Maps a button string to its slot number as a string; revHash holds the reverse. Both tables
	 * must always change together.
	 */
	private Hashtable hash;
	private Hashtable revHash;
	/**
	 * Holds the cached ATR for each slot, or null when none has been read yet.
	 */
	private Object[] ATRArray;
	private Access access = null;
	// The maximum number of iButtons the adapter
	// can physically support
	private static int MAX_IBUTTONS = 10;

	/**
	 * Constructor for iButton terminal.
	 * @see opencard.core.terminal.CardTerminal
	 **/
	public iButtonCardTerminal(String name, String type, String address) {
		super(name, type, address);
		this.address = address;
		hash = new Hashtable(MAX_IBUTTONS);
		revHash = new Hashtable(MAX_IBUTTONS);
		ATRArray = new Object[MAX_IBUTTONS];
	}

	/**
	 * Gives the button the lowest slot number not yet used. If all MAX_IBUTTONS slots are taken,
	 * the button is ignored.
	 */
	private void add(JibButton button) {
		// iterate over the simulated number of
		// multiple iButton holders
		for (int i = 0;i < MAX_IBUTTONS;i++) {
			// Hashtable.contains tests values, and the values here are slot numbers.
			if (!hash.contains(Integer.toString(i))) {
				hash.put(button.toString(),Integer.toString(i));
				revHash.put(Integer.toString(i),button.toString());
				// this iButton slot has never been
				// populated, clear the cached ATR
				ATRArray[i] = null;
				// notify the world this simulated iButton
				// holder has been populated
				super.cardInserted(i);       	      
				break;
			}
		}
	}

	/**
	 * Clearing closePoll first makes poll return at once, even while the driver is closing. The
	 * driver is dropped whether or not closing succeeds.
	 */
	public void close() {
		busy = true;
		closePoll = false;
		if (driver != null) {
			try {
				CardTerminalRegistry.getRegistry().removePollable(this);
				driver.driverClose();
				driver = null;
			} catch (Exception e) {
				driver = null;
			}
		}
	}

	public int[] getAdapterId() {
		return driver.getAdapterId();
	}

	private byte[] getCachedATR(int slot) {
		if (doDebug) {
			System.out.println("Getting ATR for: "+slot);
		}
		// Returns a copy, so callers cannot change the cached ATR.
		byte[] val = (byte[])ATRArray[slot];
		if (val != null) {
			val = val.clone();
		}
		return val;
	}

	public CardID getCardID(int slot) throws CardTerminalException {
		if (doDebug) {
			System.out.println("getCardID called with slot = "+slot);
		}
		byte[] atr = getCachedATR(slot);
		if (atr != null) {
			if (doDebug) {
				System.out.println("Returning cached ATR");
			}
			return new CardID((Slot)super.slots.elementAt(slot), atr);
		}
		// default 0.5 seconds
		return internalReset(slot,500);
	}

	public CardID getCardID(int slot,int time) throws CardTerminalException {
		byte[] atr = getCachedATR(slot);
		if (atr != null) {
			System.out.println("Returning cached ATR");
			return new CardID((Slot)super.slots.elementAt(slot), atr);
		}
		return internalReset(slot,time);
	}

	/**
	 * Returns null for an empty slot. Otherwise each whitespace-separated token of the button
	 * string is parsed as hex, in order, into an 8-entry array.
	 */
	private int[] getRomId(int slot) {
		String id = (String)revHash.get(Integer.toString(slot));
		if (id == null) {
			return null;
		} else {
			StringTokenizer st = new StringTokenizer(id);
			int i = 0;
			int[] tmpId = new int[8];
			while(st.hasMoreTokens()) {
				tmpId[i]     = Integer.valueOf(st.nextToken(),16).intValue();
				i++;
			}
			return tmpId;
		}
	}
	public int[] getiButtonId(int slot) {
		return getRomId(slot);
	}

	protected Properties internalFeatures(Properties p) {
		return null;
	}

	/**
	 * Resets the iButton in the given slot and returns its CardID.
	 * The ATR is cached for later calls.
	 */
	protected CardID internalReset(int slot,int time) throws CardTerminalException {
		if (doDebug) {
			System.out.println("internalReset called with slot "+slot);
		}
		if (driver == null) {
			throw new CardTerminalException("Driver is not installed");
		}
		try {
			// get the ROM id that corresponds to
			// this simulated iButton slot holder
			int[] romId = getRomId(slot);
			// get a new JibButton that corresponds to
			// this physical iButton holder
			JibButton jb = new JibButton(access,romId);
			jb.select();
			byte[] ATR = driver.driverReset(jb,time);
			// Cache the ATR
			setCachedATR(slot,ATR);
			return new CardID((Slot)super.slots.elementAt(slot), ATR); 
		} catch (iButtonDriverException e) {
			throw new CardTerminalException(
			"Can not reset the card"+e.getMessage());
		}
	}

	/**
	 * Send the APDU
	 */
	protected synchronized ResponseAPDU internalSendAPDU(int slot,CommandAPDU command,int time) throws CardTerminalException {
		ResponseAPDU response = null;
		// Set before anything else so that poll does not search the bus mid-exchange. It is
		// cleared in finally, even when the send throws.
		busy = true;
		try {
			if (driver == null) {
				throw new CardTerminalException("Driver is not installed");
			}
			try {
				// get the ROM id that corresponds to
				// this simulated iButton slot holder
				int[] romId = getRomId(slot);
				// get a new JibButton that corresponds to
				// this physical iButton holder
				JibButton jb = new JibButton(access,romId);
				// select this iButton
				jb.select();
				byte[] result = driver.driverSendAPDU(jb,command.getBytes(),time);      	       
				response = new ResponseAPDU(result);
			} catch (iButtonDriverException e) {
				throw new CardTerminalException("Can not communicate with the card "+e.getMessage());
			}
		} finally {
			busy = false;
		}
		return response;
	}

	/**
	 * Used to determine if an iButton is physically connected.
	 **/
	public boolean isCardPresent(int slot) throws CardTerminalException {
		if (driver == null) {
			return false;
		}
		// get the ROM id that corresponds to
		// this simulated iButton slot holder
		int[] romId = getRomId(slot);
		if (romId == null) {
			return false;
		}
		// create a new JibButton based on this
		// ROM id, then select it
		JibButton jb = new JibButton(access,romId);
		// select just returns true or false
		// indicating appropriate action taken
		return jb.select();
	}

	/**
	 * Called when a card terminal has been used for the first time.
	 * Opens the driver and registers the terminal for polling.
	 **/
	public void open() throws CardTerminalException {
		if (driver == null) {
			try {
				driver = new iButtonDriver(address,super.type);
				// Slots are added before the driver is opened, so they exist even if opening
				// fails.
				super.addSlots(MAX_IBUTTONS);
				driver.driverOpen();
				access = driver.getAccess();
				CardTerminalRegistry.getRegistry().addPollable(this);       
			} catch (iButtonDriverException e) {
				System.out.println("Couldn't create an instance iButtonDriver for "+address);
				// When opening fails, polling is turned off for good and the driver is dropped.
				noPoll = true;
				driver = null;
			}
		}
	}

	/**
	 * Provides capability to listen for a card insertion or card removal.
	 * Automatically invokes the cardInserted or cardRemoved method of CardTerminal
	 **/
	public void poll() throws CardTerminalException {
		Object ibs = null;
		if (!closePoll) return;
		if (noPoll) return;
		if (delayNum < 3) {
			delayNum++;
			return;
		}
		// The hardware search runs only while no APDU exchange is in progress.
		if (!busy) {
			synchronized(this) {
				try {
					Enumeration en = driver.getiButtons();
					Vector vec = new Vector();
					Vector about = new Vector();
					int j = 0;
					JibButton iBut = null;
					String tmps = null;
					// Collects every button seen in this search, both as objects and as strings,
					// for the comparison below.
					while (en.hasMoreElements()) {
						iBut = (JibButton)en.nextElement();
						vec.addElement(iBut);
						about.addElement(iBut.toString());
					}
					Enumeration enum2 = vec.elements();
					while (enum2.hasMoreElements()) {
						iBut = (JibButton)enum2.nextElement();
						tmps = iBut.toString();      
						if (!hash.containsKey(tmps)) {
							add(iBut);
						}
					}
					// Any slot whose button was not seen in this search is reported as removed and
					// freed. Its cached ATR is cleared later by add, when the slot is reused.
					enum2 = hash.keys();
					while (enum2.hasMoreElements()) {
						tmps = (String)enum2.nextElement();
						if (!about.contains(tmps)) {
							Integer val = new Integer((String)hash.get(tmps));
							super.cardRemoved(val.intValue());
							hash.remove(tmps);
							revHash.remove(val.toString());
						}
					}
				} catch (iButtonDriverException e) {
					throw new CardTerminalException("Can not communicate with the card "+e.getMessage());
				}
			}
		}
	}

	private void setCachedATR(int slot,byte[] atr) {
		if (doDebug) {
			System.out.println("Setting ATR for slot: "+slot);
		}
		// Stores a copy, so changes the caller makes to the array do not reach the cache.
		ATRArray[slot] = atr.clone();
	}
}

/*
 * Listens for OpenCard card-terminal events and, when a card is inserted, opens a slot channel and
 * asks the card through JibAPI for the applet AID at index 0, printing whether it was found. main
 * passes an optional argument to setup, which starts SmartCard if needed and then registers this
 * listener with the terminal registry. After that, cardInserted and cardRemoved are called per
 * event and keep the latest slot and channels in fields.
 */
package com.dralalia.oc.terminal.jib;

import com.dralalia.oc.JibAPI;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.InvalidSlotChannelException;
import opencard.core.terminal.Slot;
import opencard.core.terminal.SlotChannel;

public class iButtonEventTester implements CTListener {
	protected Slot					slot;
	protected SlotChannel			slotChannel0;
	protected SlotChannel			slotChannel1;
	iButtonCardTerminal						terminal;
	
	public iButtonEventTester() {
		
	}

	public void cardInserted(CardTerminalEvent evt ) throws CardTerminalException, InvalidSlotChannelException {
		slot = evt.getSlot();
		if (slot.getSlotID() == 0) {
			slotChannel0 = slot.getCardTerminal().openSlotChannel(slot);
			JibAPI jibapi = new JibAPI(slotChannel0);
			// 0x9000 is the ISO 7816 success status, taken here to mean an applet exists at index
			// 0; the slot 0 channel is left open in slotChannel0.
			int sw = jibapi.getAIDByNumber(0).sw();
			if (sw==0x9000) System.out.println("Has an applet installed");
											else System.out.println("No applet installed");
			System.out.println("card 0 inserted");
		} else if (slot.getSlotID() == 1) {
			slotChannel1 = slot.getCardTerminal().openSlotChannel(slot);
			JibAPI jibapi = new JibAPI(slotChannel1);
			try {
				int sw = jibapi.getAIDByNumber(0).sw();
				if (sw==0x9000) System.out.println("Has an applet installed");
												else System.out.println("No applet installed");
			} finally {
				// Closed in finally, so it is released even when the query throws.
				slotChannel1.getCardTerminal().closeSlotChannel(slotChannel1);
			}
			System.out.println("card 1 inserted");
		} else {
			// Slot IDs other than 0 and 1 are only reported.
			System.out.println("Got button number "+slot.getSlotID());
		}
	}

	public void cardRemoved( CardTerminalEvent evt ) {
		slot = evt.getSlot();
		if (slot.getSlotID() == 0) System.out.println("card 0 removed"); else
		    if (slot.getSlotID() == 1) System.out.println("card 1 removed");
	}
	
    public static void main(String[] args) {
		String propertyFileName = "";
		// Only a single non-empty argument is used; otherwise the name stays empty.
		if (args.length == 1 && args[0].length() > 0) propertyFileName = args[0];
		try {
			// setup returns once the listener is registered.
			new iButtonEventTester().setup( propertyFileName );
			// keep running so card events keep arriving
			for (int i = 1; i == 1; i = 1) ;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
    public void setup( String propertyFileName )
    {
        int loopCount = 0;        

        try
        {
            // Waits up to 100 polls of 10 ms, about one second, for an already started SmartCard
            // to stop before starting it; if it is still started, the running one is used.
            while (SmartCard.isStarted() && (loopCount < 100)) {
				loopCount++;
                try	{
                    Thread.sleep(10);
                } catch (InterruptedException e) { }
   			}
			if (! SmartCard.isStarted() ) {
				SmartCard.start();
			}
        } catch (Exception e)
        {
            System.out.println("Exception " + e.toString());
            // Wrapped so main's catch prints the stack trace.
            throw new RuntimeException(e);
        }

        CardTerminalRegistry.getRegistry().addCTListener(this);
    }

}

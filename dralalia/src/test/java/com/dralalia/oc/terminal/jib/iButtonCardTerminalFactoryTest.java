/*
 * Starts OpenCard with a single OpenCard.terminals entry naming this factory and checks what the
 * factory registers or refuses. SmartCard.start hands the factory every field after the class
 * name, so a DS1402 entry on com1 yields one polled terminal. A short entry or an unknown model
 * must make start throw TerminalInitException. stop calls SmartCard.shutdown, which removes all
 * terminals, and then clears the property.
 */
package com.dralalia.oc.terminal.jib;

import static com.dralalia.TestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Enumeration;

import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

import org.junit.After;
import org.junit.Test;

/** Part one's factory, loaded by OpenCard from OpenCard.terminals. */
public class iButtonCardTerminalFactoryTest {
    static final String FACTORY = "com.dralalia.oc.terminal.jib.iButtonCardTerminalFactory";

    @After
    public void stop() throws Exception {
        SmartCard.shutdown();
        System.clearProperty("OpenCard.terminals");
    }

    /**
     * SmartCard.start sets started only after every entry's factory has run, so a refused entry
     * leaves isStarted false; the message is matched with contains, so any text around the
     * expected phrase is allowed.
     */
    static void startFails(String entry, String message) throws Exception {
        System.setProperty("OpenCard.terminals", entry);
        try {
            SmartCard.start();
            fail("started with " + entry);
        } catch (TerminalInitException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
        assertFalse(SmartCard.isStarted());
    }

    @Test
    public void aDS1402EntryRegistersAPolledSerialTerminal() throws Exception {
        System.setProperty("OpenCard.terminals", FACTORY + "|iButtonTerminal|DS1402|com1");
        SmartCard.start();
        Enumeration terminals = CardTerminalRegistry.getRegistry().getCardTerminals();
        final iButtonCardTerminal terminal = (iButtonCardTerminal) terminals.nextElement();
        // One entry must give exactly one terminal.
        assertFalse(terminals.hasMoreElements());
        waitFor("slot 0", () -> terminal.getiButtonId(0) != null);
    }

    @Test
    public void tooFewEntriesAndUnknownModelAreRefused() throws Exception {
        // Here the factory gets only iButtonTerminal and DS1402, two fields and no port.
        startFails(FACTORY + "|iButtonTerminal|DS1402", "Not enough configuration parameters");
        startFails(FACTORY + "|iButtonTerminal|DS1990|com1", "Unknown card terminal model: [DS1990]");
    }
}

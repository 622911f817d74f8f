/*
 * Checks that the factory refuses bad OpenCard.terminals entries: SmartCard.start must throw
 * TerminalInitException containing the expected phrase and must leave OpenCard not started. stop
 * shuts OpenCard down and clears the property.
 */
package com.dralalia.oc.terminal.jib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import opencard.core.service.SmartCard;
import opencard.core.terminal.TerminalInitException;

import org.junit.After;
import org.junit.Test;

/** Part two's factory, loaded by OpenCard from OpenCard.terminals. */
public class iButtonCardTerminalFactoryTest {
    static final String FACTORY = "com.dralalia.oc.terminal.jib.iButtonCardTerminalFactory";

    @After
    public void stop() throws Exception {
        SmartCard.shutdown();
        System.clearProperty("OpenCard.terminals");
    }

    /**
     * started is set only after every entry succeeds, so a refused entry keeps isStarted false.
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
    public void tooFewEntriesAndUnknownTypeAreRefused() throws Exception {
        // The factory receives the single field iButtonAdapter, one short of the two it needs.
        startFails(FACTORY + "|iButtonAdapter", "needs at least 2 parameters");
        // The field count is enough, but iButtonReader is not a type the factory knows.
        startFails(FACTORY + "|iButtonReader|iBUTTON_PORT_TYPE_SERIAL|com1", "Type unknown");
    }
}

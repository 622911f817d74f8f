/*
 * Starts iButtonEventTester against the OpenCard.terminals entry for com1 and compares its printed
 * lines over one insert, removal and reinsertion of button 0. Lines starting with Getting,
 * Setting, internalReset or getCardID are stripped first, so only the applet notices and card
 * events remain, in order. stop unhooks the tester from the registry, shuts OpenCard down, clears
 * the property and restores button 0.
 */
package com.dralalia.oc.terminal.jib;

import static com.dralalia.TestSupport.javaButton;
import static com.dralalia.TestSupport.output;
import static com.dralalia.TestSupport.printed;
import static com.dralalia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalRegistry;

import org.junit.After;
import org.junit.Test;

/** The event tester, started on part one's factory as OpenCard.terminals names it. */
public class iButtonEventTesterTest {
    final iButtonEventTester tester = new iButtonEventTester();

    @After
    public void stop() throws Exception {
        CardTerminalRegistry.getRegistry().removeCTListener(tester);
        SmartCard.shutdown();
        System.clearProperty("OpenCard.terminals");
        javaButton(0).setPresent(true);
    }

    @Test
    public void printsInsertAndRemoveOfTheButton() throws Exception {
        System.setProperty("OpenCard.terminals",
            iButtonCardTerminalFactoryTest.FACTORY + "|iButtonTerminal|DS1402|com1");
        String out = output(() -> {
            // The argument to setup is empty; the terminals come from the property set above.
            tester.setup("");
            waitFor("insert", () -> printed().contains("card 0 inserted"));
            javaButton(0).setPresent(false);
            waitFor("removal", () -> printed().contains("card 0 removed"));
            javaButton(0).setPresent(true);
            // The reinsertion counts only once a card 0 inserted line appears after the first
            // removed, e.g. inserted at index 20, removed at 36, the second insert at 70.
            waitFor("second insert", () -> printed().lastIndexOf("card 0 inserted") > printed().indexOf("removed"));
        });
        // (?m) makes ^ match at every line start, so each filtered line is dropped together with
        // its newline.
        assertEquals("No applet installed\ncard 0 inserted\ncard 0 removed\nNo applet installed\ncard 0 inserted\n",
            out.replaceAll("(?m)^(Getting|Setting|internalReset|getCardID).*\n", ""));
    }
}

/*
 * Runs JibAPI over a slot channel of an iButtonCardTerminal on com1 that is added to the OpenCard
 * registry. Before every test the registry's poller must report a button id in slot 0 before the
 * channel is opened. After every test the button is master-erased under PIN "1234", the load
 * packet size is reset to 64 and the terminal is removed. The tests cover queries, mode settings,
 * the common PIN, the limits on load packet size, and loading, listing, selecting and deleting
 * applets.
 */
package com.dralalia.oc;

import static com.dralalia.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dralalia.oc.terminal.jib.iButtonCardTerminal;

import java.io.File;
import java.io.FileOutputStream;

import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** JibAPI over a slot channel of the terminal on com1. */
public class JibAPITest {
    final iButtonCardTerminal terminal =
        new iButtonCardTerminal("iButtonAdapter", "iBUTTON_PORT_TYPE_SERIAL", "com1");
    SlotChannel channel;
    JibAPI api;

    @Before
    public void open() throws Exception {
        CardTerminalRegistry.getRegistry().add(terminal);
        // The slot's button id is filled in by the registry's poller, so open() waits up to 15 s
        // for it.
        waitFor("slot 0", () -> terminal.getiButtonId(0) != null);
        channel = terminal.openSlotChannel(0);
        api = new JibAPI(channel);
    }

    @After
    public void close() throws Exception {
        api.setPIN("1234");
        api.masterErase();
        api.setLoadPacketSize(64);
        CardTerminalRegistry.getRegistry().remove(terminal);
    }

    static byte[] data(ResponseAPDU response) {
        assertEquals(0x9000, response.sw());
        return response.data();
    }

    int freeRAM() throws Exception {
        byte[] ram = data(api.getFreeRAM());
        // Free RAM comes low byte first, so 0x10, 0x02 gives 0x0210, which is 528.
        return (ram[0] & 0xFF) | (ram[1] & 0xFF) << 8;
    }

    @Test
    public void queriesSettingsAndThePIN() throws Exception {
        assertTrue(data(api.getFirmwareVersionString()).length > 0);
        // The get and read forms of each query return the same bytes.
        assertArrayEquals(data(api.getFirmwareVersionString()), data(api.readFirmwareVersionID()));
        assertArrayEquals(data(api.getFreeRAM()), data(api.readFreeRAM()));
        data(api.getATR());
        assertEquals(4, data(api.getRealTimeClock()).length);
        assertEquals(4, data(api.getPORCount()).length);
        assertEquals(16, data(api.getRandomBytes(16)).length);
        // A request for 200 random bytes yields only 120.
        assertEquals(120, data(api.getRandomBytes(200)).length);

        assertEquals(0x9000, api.setCommitBufferSize(0x0123).sw());
        assertArrayEquals(new byte[] {0x23, 0x01}, data(api.getCommitBufferSize()));
        api.setAppletGCMode(0);
        api.setCommandPINMode(0);
        api.setEphemeralGCMode(0);
        api.setErrorReportingMode(1);
        api.setExceptionMode(1);
        api.setLoadPINMode(1);
        api.setRestoreMode(0);
        assertArrayEquals(new byte[] {0}, data(api.getAppletGCMode()));
        assertArrayEquals(new byte[] {0}, data(api.getCommandPINMode()));
        assertArrayEquals(new byte[] {0}, data(api.getEphemeralGCMode()));
        assertArrayEquals(new byte[] {1}, data(api.getErrorReportingMode()));
        assertArrayEquals(new byte[] {1}, data(api.getExceptionMode()));
        assertArrayEquals(new byte[] {1}, data(api.getLoadPINMode()));
        assertArrayEquals(new byte[] {0}, data(api.getRestoreMode()));

        // Once a common PIN is set, a setting without it gives 0x6982, which getLastError then
        // reports as the bytes 69 82; with the PIN set the setting passes, and masterErase removes
        // the PIN again.
        assertEquals(0x9000, api.setCommonPIN("1234").sw());
        assertEquals(0x6982, api.setExceptionMode(0).sw());
        assertArrayEquals(new byte[] {0x69, (byte) 0x82}, data(api.getLastError()));
        api.setPIN("1234");
        assertEquals(0x9000, api.setExceptionMode(0).sw());
        assertEquals(0x9000, api.masterErase().sw());
        api.setPIN(null);
        assertEquals(0x9000, api.setExceptionMode(0).sw());
    }

    @Test
    public void loadPacketSizeStaysWithin64And164() {
        // The limits 64 and 164 are inclusive, and the test ends at 64, the value close()
        // restores.
        assertFalse(api.setLoadPacketSize(63));
        assertFalse(api.setLoadPacketSize(165));
        assertTrue(api.setLoadPacketSize(164));
        assertTrue(api.setLoadPacketSize(64));
        assertEquals(64, api.getLoadPacketSize());
    }

    @Test
    public void appletsAreLoadedListedSelectedAndDeletedThreeWays() throws Exception {
        // Writes a 150-byte Echo.class and a 10-byte Tiny.class into target, each starting with
        // 0xCA.
        File dir = new File("target");
        byte[] classFile = new byte[150];
        classFile[0] = (byte) 0xCA;
        try (FileOutputStream out = new FileOutputStream(new File(dir, "Echo.class"))) {
            out.write(classFile);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "Tiny.class"))) {
            out.write(classFile, 0, 10);
        }
        int ram = freeRAM();
        assertEquals(0x9000, api.loadApplet("Tiny.class", "target", "tiny").sw());
        assertEquals(0x9000, api.loadApplet("Echo.class", "target", "echo.app").sw());
        // Free RAM drops by 160, which is 10 + 150, the two file sizes.
        assertEquals(ram - 160, freeRAM());
        JibUtil util = new JibUtil();
        util.setChannel(channel);
        // The applet names come back in load order, with null after the last one.
        String[] applets = util.getCardApplets();
        assertEquals("tiny", applets[0]);
        assertEquals("echo.app", applets[1]);
        assertNull(applets[2]);
        // Applet numbers 0 and 1 are in use, so number 2 gives 0x8453.
        assertEquals(0x9000, api.getAIDByNumber(1).sw());
        assertEquals(0x8453, api.getAIDByNumber(2).sw());

        assertEquals(0x9000, api.select("echo.app").sw());
        // The echo applet returns the two data bytes 41 42 of this command.
        byte[] command = {(byte) 0x80, 0x10, 0x00, 0x00, 0x02, 0x41, 0x42};
        assertArrayEquals(new byte[] {0x41, 0x42},
            data(api.process(new opencard.core.terminal.CommandAPDU(command))));
        // The selected echo.app is deleted, then tiny by its AID, which leaves number 0 empty.
        assertEquals(0x9000, api.deleteSelectedApplet().sw());
        assertEquals(0x9000, api.deleteAppletByAID("tiny").sw());
        assertEquals(0x8453, api.getAIDByNumber(0).sw());

        // echo.app is loaded again and deleted by number; a second delete of number 0 gives
        // 0x6A82, and free RAM is back where it started.
        api.loadApplet("Echo.class", "target", "echo.app");
        assertEquals(0x9000, api.deleteAppletByNumber(0).sw());
        assertEquals(0x6A82, api.deleteAppletByNumber(0).sw());
        assertEquals(ram, freeRAM());
    }
}

/*
 * Drives JibButton straight over 1-Wire on the Java iButton that TestSupport selects. Every
 * response is raw bytes whose last two bytes are the status word; sw reads that word, and data
 * checks it is 9000 and strips it off. After every test the simulated button is put back on the
 * net and the port is released. The tests cover queries, settings read back by their getters, the
 * master PIN, packet layout and the two failure paths.
 */
package com.dralalia.jib;

import static com.dralalia.TestSupport.javaButton;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralalia.Access;
import com.dralalia.cib.CibCommunicationException;
import com.dralalia.TestSupport;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Java iButton straight over 1-Wire, found through Access and iButtonFactory. */
public class JibButtonTest {
    final Access access = new Access();
    JibButton button;

    @Before
    public void find() {
        button = TestSupport.selectedJavaButton(access);
    }

    @After
    public void release() {
        javaButton(0).setPresent(true);
        access.releasePort();
    }

    static int sw(byte[] response) {
        // The & 0xFF keeps signed bytes from sign-extending, so trailing bytes 0x90, 0x00 give
        // (0x90 << 8) | 0x00 = 0x9000.
        return ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
    }

    static int sw(ResponseAPDU response) {
        return sw(response.getAPDUBytes());
    }

    static byte[] data(ResponseAPDU response) {
        byte[] bytes = response.getAPDUBytes();
        assertEquals(0x9000, sw(bytes));
        return Arrays.copyOf(bytes, bytes.length - 2);
    }

    @Test
    public void queriesAndEachSetterSeenByItsGetter() {
        assertEquals(0x9000, sw(button.getATR()));
        assertTrue(data(button.readFirmwareVersionID()).length > 0);
        assertEquals(2, data(button.readFreeRAM()).length);
        assertEquals(4, data(button.getRealTimeClock()).length);
        assertEquals(4, data(button.getPORCount()).length);
        assertEquals(8, data(button.getRandomBytes(8)).length);
        // 0x8453 is the status for an applet number with nothing under it, as JibAPITest also
        // shows after deleting.
        assertEquals(0x8453, sw(button.getAIDbyNumber(0)));

        assertEquals(0x9000, sw(button.setCommitBufferSize((short) 0x0123)));
        // 0x0123 reads back low byte first, as 0x23, 0x01.
        assertArrayEquals(new byte[] {0x23, 0x01}, data(button.getCommitBufferSize()));
        // Each setter is paired with its getter for modes 0 and 1, and every getter must return
        // the single byte that was set.
        for (int mode = 0; mode < 2; mode++) {
            button.setAppletGCMode(mode);
            button.setCommandPINMode(mode);
            button.setEphemeralGCMode(mode);
            button.setExceptionMode(mode);
            button.setLoadPINMode(mode);
            button.setRestoreMode(mode);
            byte[] expected = {(byte) mode};
            assertArrayEquals(expected, data(button.getAppletGCMode()));
            assertArrayEquals(expected, data(button.getCommandPINMode()));
            assertArrayEquals(expected, data(button.getEphemeralGCMode()));
            assertArrayEquals(expected, data(button.getExceptionMode()));
            assertArrayEquals(expected, data(button.getLoadPINMode()));
            assertArrayEquals(expected, data(button.getRestoreMode()));
        }
    }

    @Test
    public void theMasterPINGuardsTheSettingsUntilAMasterErase() {
        // Once a master PIN is set, a setting without it gives 0x6982 and with it succeeds;
        // masterErase removes the PIN, so a null PIN works again, and the final erase leaves the
        // button with no master PIN for later tests.
        JibMasterPIN pin = new JibMasterPIN(new int[] {1, 2, 3});
        assertEquals(0x9000, sw(button.setMasterPIN(pin)));
        assertEquals(0x6982, sw(button.setExceptionMode(1)));
        button.setPIN(pin);
        assertEquals(0x9000, sw(button.setExceptionMode(1)));
        assertEquals(0x9000, sw(button.masterErase()));
        button.setPIN(null);
        assertEquals(0x9000, sw(button.setExceptionMode(1)));
        assertEquals(0x9000, sw(button.masterErase()));
    }

    @Test
    public void packetsKeepEachByteAndTheRangeAsked() {
        JibCommandPacket packet = new JibCommandPacket(JibCommandPacket.SEND_APDU);
        packet.appendData(new byte[] {(byte) 0xD0});
        packet.appendData(0x95);
        // The raw data starts with 4, the count of the entries after it, then what SEND_APDU
        // contributes, then the appended bytes in order, with 0xD0 stored unsigned.
        assertArrayEquals(new int[] {4, 0x89, 0, 0xD0, 0x95}, packet.getRawData());
        // Offset 1 with length 1 gives "B", so the offset counts from 'A', past the three leading
        // entries.
        assertArrayEquals("B".toCharArray(), new JibReturnPacket(new int[] {0, 0, 3, 'A', 'B', 'C'}).getReturnChars(1, 1));
    }

    @Test
    public void aNonZeroStatusAndALostButtonThrow() {
        try {
            // The interpreter answers this one-byte APDU with the nonzero status 0x97, which is
            // thrown; once the simulated button leaves the net, the next command throws
            // CibCommunicationException.
            button.sendAPDU(new byte[] {(byte) 0xD0}, 64);
            fail();
        } catch (JibCommandInterpreterException e) {
            assertEquals(0x97, e.getErrorNumber());
        }
        javaButton(0).setPresent(false);
        try {
            button.readFirmwareVersionID();
            fail();
        } catch (CibCommunicationException e) {
            // the button is gone: no retry is left
        }
    }
}

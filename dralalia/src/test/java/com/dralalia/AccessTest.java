/*
 * Exercises Access against the simulated DS2480 adapter on com1. Before every test the port is set
 * up at number 1 and a key session is opened; after it, the key and port are released and the
 * first Java iButton is put back on the net. The search helper walks iBFirst and iBNext inside
 * that session. The tests cover strong access, block reads checked by CRC, overdrive, baud rates,
 * the 5V pull-up, per-thread and per-port ownership, a silent adapter and a port with nothing on
 * it.
 */
package com.dralalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The 1-Wire adapter through Access, on the simulated DS2480 behind com1. */
public class AccessTest {
    Access access;
    int[] jib;

    @Before
    public void open() {
        access = new Access();
        assertTrue(access.SetAdapterType(0, "com1"));
        assertTrue(access.iBSetup(1));
        assertTrue(access.iBKeyOpen());
        // The ROM of the first simulated Java iButton, used to address it by strong access.
        jib = TestSupport.javaButton(0).getRom();
    }

    @After
    public void close() {
        access.iBKeyClose();
        access.releasePort();
        // Puts the button back even when a test removed it and then failed, so the next test again
        // sees both devices.
        TestSupport.javaButton(0).setPresent(true);
    }

    /**
     * Gives the first ROM byte of each device found, in search order; it runs inside the key
     * session opened by open().
     */
    List<Integer> search() {
        List<Integer> families = new ArrayList<Integer>();
        for (boolean found = access.iBFirst(); found; found = access.iBNext()) {
            families.add(access.iBROMData()[0]);
        }
        return families;
    }

    @Test
    public void searchFindsBothDevicesAndStrongAccessTellsPresentFromAbsent() {
        List<Integer> families = search();
        assertEquals(2, families.size());
        // 0x16 is 22, the family TestSupport asks iButtonFactory for.
        assertTrue(families.contains(0x16) && families.contains(0x09));

        access.iBROMData(jib);
        assertTrue(access.iBStrongAccess());
        // Flipping one bit of the third ROM byte gives an address that no device answers; the
        // clone leaves jib unchanged.
        int[] other = jib.clone();
        other[2] ^= 0x01;
        access.iBROMData(other);
        assertFalse(access.iBStrongAccess());

        // With the Java iButton gone, only the 0x09 device is found.
        TestSupport.javaButton(0).setPresent(false);
        assertEquals(1, search().size());
        access.iBROMData(jib);
        assertFalse(access.iBStrongAccess());
    }

    /** A status read of the Java iButton: its CRC only checks out if every byte went right. */
    void statusReadWorks() {
        access.iBROMData(jib);
        // The first byte is sent as a command; the six 0xFF bytes let the button drive the reply
        // bits back into the array.
        int[] block = {0xE1, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF};
        assertTrue(access.iBStream(block, block.length));
        // Reflected CRC-16 with polynomial 0xA001 over the first five bytes; the last two bytes
        // hold its complement, low byte first, so a CRC of 0x1234 must read back as 0xCB, 0xED.
        int crc = 0;
        for (int i = 0; i < 5; i++) {
            crc ^= block[i];
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        assertEquals(0xE1, block[0]);
        assertArrayEquals(new int[] {~crc & 0xFF, (~crc >> 8) & 0xFF}, new int[] {block[5], block[6]});
    }

    @Test
    public void blocksBitsOverdriveSpeedsAndPullUp() {
        statusReadWorks();
        // A byte sent returns what the line carried, here the same 0xCC.
        assertEquals(0xCC, access.iBDataByte(0xCC));
        assertTrue(access.iBDataBit(1));

        // The same status read is repeated at overdrive speed, then normal speed is restored for
        // the steps that follow.
        assertTrue(access.iBOverdriveOn());
        statusReadWorks();
        assertTrue(access.iBOverdriveOff());

        // Each baud rate must still carry a full status read; 9600 is set again before the pull-up
        // steps.
        for (int speed : new int[] {19200, 57600, 115200}) {
            assertTrue(access.setAdapterSpeed(speed));
            statusReadWorks();
        }
        assertTrue(access.setAdapterSpeed(9600));

        // Prime arms the pull-up, the next bit runs under it, and Cancel ends it.
        assertTrue(access.SetAdapter5VTime(14));
        assertTrue(access.Adapter5VPrime());
        assertTrue(access.iBDataBit(1));
        assertTrue(access.Adapter5VCancel());
    }

    @Test
    public void keySessionIsHeldPerThreadAndThePortPerAdapter() throws Exception {
        final boolean[] other = new boolean[3];
        Thread thread = new Thread() {
            public void run() {
                other[0] = access.iBKeyOpen();
                other[1] = access.iBStrongAccess();
                other[2] = access.iBKeyClose();
            }
        };
        thread.start();
        thread.join();
        // The key session belongs to the thread that opened it, so all three calls fail in the
        // other thread, while this thread's session still finds both devices.
        assertFalse(other[0]);
        assertFalse(other[1]);
        assertFalse(other[2]);
        assertEquals(2, search().size());

        // A second Access on the same port cannot open a key until the first one releases the
        // port.
        Access second = new Access();
        second.SetAdapterType(0, "com1");
        assertFalse(second.iBKeyOpen());
        access.iBKeyClose();
        access.releasePort();
        assertTrue(second.iBKeyOpen());
        second.iBKeyClose();
        second.releasePort();
    }

    @Test
    public void aBlockThatGetsNoReplyFails() {
        // The unplugged adapter gives no reply, so the block returns false; finally plugs it back
        // in for later tests.
        sim.Adapter adapter = sim.Adapter.get("com1");
        adapter.setUnplugged(true);
        try {
            assertFalse(access.iBDataBlock(new int[] {0xFF, 0xFF}, 0, 2));
        } finally {
            adapter.setUnplugged(false);
        }
    }

    @Test
    public void aPortWithNoAdapterCannotBeSetUp() {
        // com7 has no simulated adapter, so setup fails and no key can be opened.
        Access none = new Access();
        none.SetAdapterType(0, "com7");
        assertFalse(none.iBSetup(1));
        assertFalse(none.iBKeyOpen());
    }
}

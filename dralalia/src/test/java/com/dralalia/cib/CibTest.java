/*
 * Exercises the Crypto iButton commands of CibButton, CibGroup and CibObject on the Java iButton
 * that TestSupport finds and selects on com1. Before every test the button is wrapped from the ROM
 * left in Access by that selection, and no PIN is set. After every test it is master-erased and
 * the port is released. The fails helper checks that a command throws
 * CibCommandInterpreterException with a given error number. The tests cover button queries, the
 * common PIN and lock, groups, objects, attributes, scripts, the clock offset and RSA key sets.
 */
package com.dralalia.cib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralalia.Access;
import com.dralalia.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Crypto iButton commands of the Java iButton found by iButtonFactory. */
public class CibTest {
    final Access access = new Access();
    CibButton button;

    @Before
    public void find() {
        TestSupport.selectedJavaButton(access);
        // Access still holds the ROM that selectedJavaButton selected, so this CibButton addresses
        // the same device.
        button = new CibButton(access, access.iBROMData());
        button.setPIN(null);
    }

    @After
    public void erase() {
        // A test may have set the common PIN to 1 2 3; if the erase is rejected under it, an empty
        // CibPIN is tried instead.
        button.setPIN(new CibPIN(new int[] {1, 2, 3}));
        try {
            button.masterErase();
        } catch (CibCommandInterpreterException e) {
            button.setPIN(new CibPIN());
            button.masterErase();
        }
        access.releasePort();
    }

    interface Command {
        void run();
    }

    /**
     * Passes only if the command throws with exactly this status; a command that succeeds fails
     * the test, with the status in hex in its message.
     */
    static void fails(int status, Command command) {
        try {
            command.run();
            fail("no error " + Integer.toHexString(status));
        } catch (CibCommandInterpreterException e) {
            assertEquals(status, e.getErrorNumber());
        }
    }

    @Test
    public void buttonQueriesAndTheCommonPIN() {
        assertTrue(button.readFirmwareVersionID().length() > 0);
        assertTrue(button.readFreeRAM() > 0);
        assertEquals(0, button.getGroupCount());
        // The button clock counts seconds since the epoch and must be within 5 s of the host
        // clock.
        assertEquals(System.currentTimeMillis() / 1000, button.readRealTimeClock(), 5);
        assertEquals(16, button.readRandomBytes(16).length);
        CibMessage reply = new CibMessage(access);
        // The raw packet is sent twice, and each time receive(2048) must return 203, a reply the
        // test expects to arrive as two segments.
        for (int i = 0; i < 2; i++) {
            CibCommandPacket random = new CibCommandPacket(CibCommandPacket.GET_RANDOM_DATA);
            random.appendData(200);
            button.sendMessage(random.getRawData(), 250);
            assertEquals("a reply of two segments", 203, reply.receive(2048));
        }
        button.testRNG();
        button.initializeJiB();

        // After the PIN is changed to 1 2 3, the wrong PIN 9 cannot lock the button and the right
        // one can; once the button is locked, creating a group fails with ERR_CIB_LOCKED.
        CibPIN pin = new CibPIN(new int[] {1, 2, 3});
        button.changePIN(pin, CibButton.PIN_TO_ERASE);
        button.setPIN(new CibPIN(new int[] {9}));
        fails(CibCommandInterpreterException.ERR_BAD_COMMON_PIN, () -> button.lockButton());
        button.setPIN(pin);
        button.disableKeySetGeneration();
        button.lockButton();
        fails(CibCommandInterpreterException.ERR_CIB_LOCKED,
            () -> button.createTransactionGroup("late", new CibPIN(), 0));
    }

    @Test
    public void groupsObjectsScriptsClockAndKeys() {
        CibPIN groupPin = new CibPIN(new int[] {5, 6});
        CibGroup group = button.createTransactionGroup("wallet", groupPin, 0);
        // A group looked up by name and by id is the same group, and the count becomes 1; an
        // unknown name gives ERR_GROUP_NOT_FOUND.
        assertEquals(group.getGroupID(), button.getGroup("wallet").getGroupID());
        assertEquals("wallet", button.getGroup(group.getGroupID()).name);
        assertEquals(1, button.getGroupCount());
        fails(CibCommandInterpreterException.ERR_GROUP_NOT_FOUND, () -> button.queryGroupID("purse"));

        // "abcd" sets a maximum length of 4; "wxyz" is written and read back through a fresh
        // handle from getObject.
        CibObject object = group.createCiBObject(CibObject.WORKING_REG_OBJ, CibObject.OPEN_OBJ, "abcd".toCharArray());
        object.setData("wxyz");
        object.write();
        CibObject read = group.getObject(object.getObjectID());
        read.read();
        assertEquals("wxyz", new String(read.getDataChars()));
        assertEquals(4, read.getMaxLength());
        assertEquals(CibObject.WORKING_REG_OBJ, read.getType());
        // getReturnChars(4, 2) takes the two entries at indexes 4 and 5 of the array, which are
        // 'a' and 'b'.
        assertArrayEquals("ab".toCharArray(),
            new CibReturnPacket(0, 1, new int[] {4, 0, 0, 2, 'a', 'b', 0, 0}).getReturnChars(4, 2));
        // Null initial data gives an object of maximum length 0.
        CibObject empty = group.createCiBObject(CibObject.WORKING_REG_OBJ, CibObject.OPEN_OBJ, null);
        empty.read();
        assertEquals(0, empty.getMaxLength());
        object.setAttribute(CibObject.LOCKED_OBJ);
        fails(CibCommandInterpreterException.ERR_OBJECT_LOCKED, () -> object.write());
        // Two attributes OR'ed together are refused with CibCommandTypeException, not with an
        // interpreter error.
        try {
            object.setAttribute(CibObject.LOCKED_OBJ | CibObject.PRIVATIZE_OBJ);
            fail();
        } catch (CibCommandTypeException e) {
            // one attribute at a time
        }

        // A script object can be invoked, but a working register object gives ERR_NOT_SCRIPT_ID.
        group.createCiBObject(CibObject.SCRIPT_OBJ, CibObject.OPEN_OBJ, new char[] {0}).invokeScript(0);
        fails(CibCommandInterpreterException.ERR_NOT_SCRIPT_ID, () -> object.invokeScript(0));
        assertTrue(new CibScriptInterpreterException("no script").toString().endsWith("no script"));
        // The offset 100 is stored as four chars, low byte first, so the true time is the host
        // time plus 100, within 5 s.
        CibObject offset = group.createCiBObject(CibObject.CLOCK_OFFSET_OBJ, 0, new char[] {100, 0, 0, 0});
        assertEquals(System.currentTimeMillis() / 1000 + 100, offset.readTrueTimeClock(), 5);

        // A 64-byte key set gives a modulus of 64 chars that can be read, while the private
        // exponent gives ERR_OBJECT_PRIVATE.
        CibKeySet keys = group.generateRSAKeySet(64);
        CibObject modulus = group.getObject(keys.getModulusID());
        modulus.read();
        assertEquals(64, modulus.getDataChars().length);
        fails(CibCommandInterpreterException.ERR_OBJECT_PRIVATE, () -> group.getObject(keys.getPrivateExpID()).read());

        // A second handle with the wrong PIN cannot lock the group; the right handle checks the
        // CRC and locks it, after which creating an object fails, and deleting the group brings
        // the count back to 0.
        CibGroup wrongPin = button.getGroup("wallet");
        wrongPin.setPIN(new CibPIN(new int[] {7}));
        fails(CibCommandInterpreterException.ERR_BAD_GROUP_PIN, () -> wrongPin.lockGroup());
        group.checkGroupCRC();
        group.lockGroup();
        fails(CibCommandInterpreterException.ERR_GROUP_LOCKED,
            () -> group.createCiBObject(CibObject.WORKING_REG_OBJ, 0, new char[] {1}));
        group.deleteGroup();
        assertEquals(0, button.getGroupCount());
    }
}

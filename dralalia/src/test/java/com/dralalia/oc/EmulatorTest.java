/*
 * Checks that JibAPI sends commands to an emulator handed in by the caller and turns the
 * emulator's status changes into JiB events. The local Emulator records the bytes and ISO case of
 * every APDU, answers each with 9000, and fires a "status" property change from setStatus.
 * RecordingListener collects the events and their kinds. After every test the emulator, its
 * listeners and the polling pause are reset.
 */
package com.dralalia.oc;

import static com.dralalia.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dralalia.oc.emulator.AbstractIBVM;
import com.dralalia.oc.emulator.AbstractStatus;
import com.dralalia.oc.emulator.States;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import opencard.core.terminal.ResponseAPDU;

import org.junit.After;
import org.junit.Test;

/** JibAPI with an emulator that the caller hands in. */
public class EmulatorTest {
    static class Status extends AbstractStatus {
        Status(int status) {
            this.status = status;
        }
    }

    /** Answers each APDU with 9000 and keeps what it was sent. */
    static class Emulator implements AbstractIBVM {
        final PropertyChangeSupport support = new PropertyChangeSupport(this);
        final List<byte[]> received = new Vector<byte[]>();
        final List<Integer> cases = new Vector<Integer>();
        /**
         * The emulator starts disconnected, so the first change to a running state counts as an
         * insertion.
         */
        AbstractStatus status = new Status(States.DISCONNECTED);

        public void addStatusListener(PropertyChangeListener listener) {
            support.addPropertyChangeListener(listener);
        }

        public void removeStatusListener(PropertyChangeListener listener) {
            support.removePropertyChangeListener(listener);
        }

        public void configureVersion(int version, boolean useDomesticEncryption) {
        }

        public AbstractStatus getStatus() {
            return status;
        }

        public int getVersion() {
            return VERSION_2_0;
        }

        public boolean getDomesticEncryption() {
            return false;
        }

        public ResponseAPDU sendAPDU(CommandAPDU command) {
            received.add(command.getBytes());
            cases.add(command.isoCase());
            return new ResponseAPDU(new byte[] {(byte) 0x90, 0x00});
        }

        /**
         * Listeners receive both the old and the new status object.
         */
        void setStatus(int value) {
            AbstractStatus old = status;
            status = new Status(value);
            support.firePropertyChange("status", old, status);
        }
    }

    final Emulator emulator = new Emulator();
    final RecordingListener listener = new RecordingListener();
    final List<JibEvent> events = listener.events;
    final List<String> kinds = listener.kinds;

    @After
    public void stop() {
        JibAPI.setEmulator(null);
        JibAPI.removeEmulatorListeners();
        JibAPI.setPollingPause(3000);
    }

    @Test
    public void commandsGoToTheEmulatorAndItsStatusGivesEvents() throws Exception {
        JibAPI api = new JibAPI();
        JibAPI.setEmulator(emulator);
        api.addJiBListener(listener);
        // RUNNING followed by IDLE yields only one "inserted" event.
        emulator.setStatus(States.RUNNING);
        emulator.setStatus(States.IDLE);
        assertEquals("[inserted]", kinds.toString());
        // Both commands reach the emulator as case 1 APDUs, as checked below: the firmware query
        // as D0 95 01 00, and the raw APDU through the event's channel unchanged.
        assertEquals(0x9000, api.getFirmwareVersionString().sw());
        assertEquals(0x9000, events.get(0).getChannel().sendAPDU(
            new opencard.core.terminal.CommandAPDU(new byte[] {0x00, 0x01, 0x02, 0x03})).sw());
        assertArrayEquals(new byte[] {(byte) 0xD0, (byte) 0x95, 0x01, 0x00}, emulator.received.get(0));
        assertArrayEquals(new byte[] {0x00, 0x01, 0x02, 0x03}, emulator.received.get(1));
        assertEquals(Arrays.asList(CommandAPDU.CASE_1, CommandAPDU.CASE_1), emulator.cases);
        // Four header bytes, then Lc = 1 and one data byte with no Le, make a short case 3 APDU.
        assertEquals(CommandAPDU.CASE_3S, new CommandAPDU(new byte[] {0, 1, 2, 3, 1, 9}).isoCase());
        emulator.setStatus(States.DISCONNECTED);
        assertEquals("[inserted, removed]", kinds.toString());

        JibAPI.setPollingPause(10);
        // The status is changed without firing an event, so only the connector thread's polling
        // can notice RUNNING; the 10 ms pause keeps the wait short, and stop() restores 3000.
        emulator.status = new Status(States.RUNNING);
        new JibUtil("").startPolling(false);
        waitFor("the connector thread", () -> kinds.size() == 3);
        assertEquals("inserted", kinds.get(2));
    }
}

/*
 * Stand-in for the hardware: a DS2480 serial 1-Wire adapter with iButtons on its bus, behind a
 * javax.comm port of the stand-in. Bytes written to the port are its input; its answers come
 * back on the port's input stream in the same call.
 *
 * Settings (system properties): sim.ports, the port names separated by commas (default com1);
 * sim.jibs, the Java iButtons on each bus (default 1). Each bus also holds one adapter-ID chip.
 * Typing "remove" or "insert" on standard input (with an optional index, default 0) takes that
 * Java iButton off every reader or puts it back; sim.stdin=false turns this off. A test can
 * unplug an adapter (setUnplugged), which then answers nothing. The baud rate
 * of the port is not compared with the adapter's, and speed flags are ignored.
 */
package sim;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Adapter {
    private static List<Adapter> all;

    private final String name;
    private final List<Device> devices = new ArrayList<Device>();
    private final List<JavaButton> javaButtons = new ArrayList<JavaButton>();
    private boolean commandMode, escape, searchAccelerator, unplugged;
    private int[] parameters;

    private Adapter(String name) {
        this.name = name;
        powerOnReset();
    }

    public static synchronized List<Adapter> all() {
        if (all == null) {
            all = new ArrayList<Adapter>();
            for (String name : System.getProperty("sim.ports", "com1").split(",")) {
                Adapter adapter = new Adapter(name.trim());
                for (int i = 0; i < Integer.getInteger("sim.jibs", 1); i++) {
                    // serial bits reversed, so that a search finds Java iButton i as the i-th
                    JavaButton button = new JavaButton(Integer.reverse(i) >>> 24);
                    adapter.javaButtons.add(button);
                    adapter.devices.add(button);
                }
                adapter.devices.add(new Device(0x09, 0x01));
                all.add(adapter);
            }
            if (!"false".equals(System.getProperty("sim.stdin"))) {
                readConsole();
            }
        }
        return all;
    }

    public static Adapter get(String name) {
        for (Adapter adapter : all()) {
            if (adapter.name.equals(name)) {
                return adapter;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public JavaButton getJavaButton(int index) {
        return javaButtons.get(index);
    }

    private static void readConsole() {
        Thread console = new Thread("sim console") {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    for (String line; (line = in.readLine()) != null; ) {
                        String[] words = line.trim().split("\\s+");
                        int index = words.length > 1 ? Integer.parseInt(words[1]) : 0;
                        if (words[0].equals("remove") || words[0].equals("insert")) {
                            for (Adapter adapter : all) {
                                adapter.getJavaButton(index).setPresent(words[0].equals("insert"));
                            }
                            System.out.println("Java iButton " + index + ": " + words[0]);
                        }
                    }
                } catch (Exception e) {
                    System.out.println("sim console: " + e);
                }
            }
        };
        console.setDaemon(true);
        console.start();
    }

    /** Power-on state: command mode, 9600 baud, accelerator off. */
    public synchronized void powerOnReset() {
        commandMode = true;
        escape = false;
        searchAccelerator = false;
        parameters = new int[8];
    }

    /** A test's call: an unplugged adapter takes no bytes and answers none. */
    public synchronized void setUnplugged(boolean unplugged) {
        this.unplugged = unplugged;
    }

    /** Takes one byte from the host and gives back the adapter's answer, if any. */
    public synchronized int[] write(int value) {
        if (unplugged) {
            return answer();
        }
        if (!commandMode) {
            if (escape) {
                escape = false;
                if (value == 0xE3) {
                    return answer(dataByte(value));
                }
                commandMode = true;
            } else if (value == 0xE3) {
                escape = true;
                return answer();
            } else {
                return answer(dataByte(value));
            }
        }
        return command(value);
    }

    private int[] command(int value) {
        if (value == 0xE1) {
            commandMode = false;
        } else if (value == 0xF1) {
            return answer(0xF0);
        } else if ((value & 0xE3) == 0xC1) {
            boolean present = false;
            for (Device device : devices) {
                if (device.isPresent()) {
                    device.reset();
                    present = true;
                }
            }
            return answer(present ? 0xCD : 0xCF);
        } else if ((value & 0xE1) == 0x81) {
            int bit = slot((value >> 4) & 1);
            return answer((value & 0xFC) | (bit == 1 ? 0x03 : 0x00));
        } else if ((value & 0xE1) == 0xA1) {
            searchAccelerator = (value & 0x10) != 0;
        } else if ((value & 0x81) == 0x01) {
            if ((value & 0x70) == 0) {
                int parameter = (value >> 1) & 0x07;
                return answer((parameter << 4) | parameters[parameter]);
            }
            parameters[(value >> 4) & 0x07] = value & 0x0E;
            return answer(value & 0xFE);
        }
        return answer();
    }

    /** Eight time slots, low bit first; or, with the accelerator on, four ROM search bits. */
    private int dataByte(int value) {
        int result = 0;
        if (searchAccelerator) {
            for (int k = 0; k < 4; k++) {
                int trueBit = slot(1);
                int complement = slot(1);
                boolean discrepancy = trueBit == complement;
                int direction = !discrepancy ? trueBit : trueBit == 1 ? 1 : (value >> (2 * k + 1)) & 1;
                slot(direction);
                result |= (direction << (2 * k + 1)) | ((discrepancy ? 1 : 0) << (2 * k));
            }
        } else {
            for (int i = 0; i < 8; i++) {
                result |= slot((value >> i) & 1) << i;
            }
        }
        return result;
    }

    /** One time slot: the line is the master's bit ANDed with what every device drives. */
    private int slot(int bit) {
        int line = bit;
        for (Device device : devices) {
            if (device.isPresent()) {
                line &= device.drive();
            }
        }
        for (Device device : devices) {
            if (device.isPresent()) {
                device.sample(line);
            }
        }
        return line;
    }

    private static int[] answer(int... values) {
        return values;
    }
}

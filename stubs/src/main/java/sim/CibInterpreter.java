/*
 * Stand-in for the hardware: the Crypto iButton commands of the simulated iButton, for every
 * command type of CibCommandPacket that CibButton, CibGroup and CibObject send. It keeps the
 * common PIN, the transaction groups (name, PIN, objects) and the objects (type, attributes,
 * data), and answers the CSB codes of CibCommandInterpreterException for wrong PINs, IDs and
 * names. Key generation is done by the JDK's RSA; a script object runs without a script
 * language of its own.
 */
package sim;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class CibInterpreter {
    static final int ERR_BAD_COMMON_PIN = 0x81, ERR_BAD_GROUP_PIN = 0x82, ERR_BAD_NAME_LENGTH = 0x85,
        ERR_CIB_LOCKED = 0x87, ERR_GROUP_LOCKED = 0x89, ERR_BAD_OBJECT_TYPE = 0x8A, ERR_BAD_SIZE = 0x8C,
        ERR_BAD_GROUP_ID = 0x8D, ERR_BAD_OBJECT_ID = 0x8E, ERR_OBJECT_LOCKED = 0x90,
        ERR_OBJECT_PRIVATE = 0x91, ERR_MAX_GROUPS = 0x92, ERR_NOT_SCRIPT_ID = 0x94,
        ERR_BAD_PACKET_LEN = 0x97, ERR_GROUP_NOT_FOUND = 0x98, ERR_BAD_MODULUS_SIZE = 0x9A,
        ERR_KEY_GEN_DISABLED = 0x9B, ERR_EXP_SIZE = 0x9D, ERR_RNG_MONOBIT_TEST = 0x9E;
    static final int LOCKED = 0x01, PRIVATE = 0x02, CIB_CREATED = 0x80;
    static final int MODULUS = 0x20, EXPONENT = 0x21, SCRIPT = 0x24, CLOCK_OFFSET = 0x25;
    static final int PIN_TO_CREATE = 0x02;
    static final int MAX_GROUPS = 16;

    /** The reply of one command: status, group ID and data. */
    static class Reply {
        final int status, group;
        final byte[] data;

        Reply(int status, int group, byte[] data) {
            this.status = status;
            this.group = group;
            this.data = data;
        }
    }

    static class Failure extends RuntimeException {
        final int status;

        Failure(int status) {
            this.status = status;
        }
    }

    static class Group {
        int id;
        String name;
        int[] pin;
        boolean locked;
        final List<Item> objects = new ArrayList<Item>();
    }

    static class Item {
        int type, attributes, capacity;
        int[] data;
    }

    /** Reads the command's data in order; running past its end is a bad packet length. */
    static class Data {
        final int[] values;
        int at;

        Data(int[] values) {
            this.values = values;
        }

        int next() {
            if (at >= values.length) {
                throw new Failure(ERR_BAD_PACKET_LEN);
            }
            return values[at++] & 0xFF;
        }

        int[] next(int count) {
            int[] taken = new int[count];
            for (int i = 0; i < count; i++) {
                taken[i] = next();
            }
            return taken;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final List<Group> groups = new ArrayList<Group>();
    private int[] commonPin = new int[0];
    private int flags;
    private boolean locked, keyGenerationDisabled;
    private int nextGroup = 1;

    Reply run(int type, int group, int[] values) {
        try {
            return command(type, group, new Data(values));
        } catch (Failure failure) {
            return new Reply(failure.status, group, new byte[0]);
        }
    }

    private Reply command(int type, int id, Data in) {
        switch (type) {
            case 0x01: // set common PIN
                checkCommonPin(in);
                commonPin = in.next(in.next());
                flags = in.next();
                return ok(id);
            case 0x02: // master erase
                checkCommonPin(in);
                groups.clear();
                commonPin = new int[0];
                locked = false;
                keyGenerationDisabled = false;
                return ok(id);
            case 0x03: // create transaction group
                if ((flags & PIN_TO_CREATE) != 0) {
                    checkCommonPin(in);
                } else {
                    in.next(in.next());
                }
                Group created = new Group();
                int nameLength = in.next();
                if (nameLength == 0 || nameLength > 16) {
                    throw new Failure(ERR_BAD_NAME_LENGTH);
                }
                created.name = text(in.next(nameLength));
                created.pin = in.next(in.next());
                if (locked) {
                    throw new Failure(ERR_CIB_LOCKED);
                }
                if (groups.size() == MAX_GROUPS) {
                    throw new Failure(ERR_MAX_GROUPS);
                }
                created.id = nextGroup++ & 0xFF;
                groups.add(created);
                return new Reply(0, created.id, new byte[0]);
            case 0x09: // lock the button
                checkCommonPin(in);
                locked = true;
                return ok(id);
            case 0x0E: // read group name
                return ok(id, bytes(group(id).name));
            case 0x10: // group ID of a name
                String name = text(in.next(in.next()));
                for (Group each : groups) {
                    if (each.name.equals(name)) {
                        return new Reply(0, each.id, new byte[0]);
                    }
                }
                throw new Failure(ERR_GROUP_NOT_FOUND);
            case 0x11: // configuration: the group count
                return ok(id, new byte[] {(byte) groups.size()});
            case 0x12: // real-time clock
                return ok(id, Interpreter.bytes(Interpreter.clock(), 4, true));
            case 0x14: // group CRC check
                group(id);
                return ok(id);
            case 0x15: // random bytes
                byte[] randomBytes = new byte[in.next()];
                random.nextBytes(randomBytes);
                return ok(id, randomBytes);
            case 0x16: // version string
                return ok(id, Interpreter.VERSION);
            case 0x17: // free RAM
                int free = Interpreter.RAM;
                for (Group each : groups) {
                    for (Item item : each.objects) {
                        free -= item.capacity;
                    }
                }
                return ok(id, Interpreter.bytes(free, 2, true));
            case 0x19: // disable key set generation
                checkCommonPin(in);
                keyGenerationDisabled = true;
                return ok(id);
            case 0x1F: // RNG test: the monobit test over 20000 bits
                byte[] sample = new byte[2500];
                random.nextBytes(sample);
                int ones = new BigInteger(1, sample).bitCount();
                if (ones <= 9654 || ones >= 10346) {
                    throw new Failure(ERR_RNG_MONOBIT_TEST);
                }
                return ok(id);
            default:
                return groupCommand(type, id, in);
        }
    }

    /** The commands of one group, each led by the group's PIN. */
    private Reply groupCommand(int type, int id, Data in) {
        Group group = group(id);
        if (!Arrays.equals(group.pin, in.next(in.next()))) {
            throw new Failure(ERR_BAD_GROUP_PIN);
        }
        switch (type) {
            case 0x04: // set group PIN
                group.pin = in.next(in.next());
                return ok(id);
            case 0x05: // create object
                int objectType = in.next();
                int attributes = in.next();
                return ok(id, new byte[] {(byte) add(group, objectType, attributes, in.next(in.next()))});
            case 0x06: // lock object
            case 0x07: // privatize object
            case 0x08: // make object destructible
                item(group, in.next()).attributes |= 1 << (type - 0x06);
                return ok(id);
            case 0x0A: // lock group
                group.locked = true;
                return ok(id);
            case 0x0B: // invoke script
                if (item(group, in.next()).type != SCRIPT) {
                    throw new Failure(ERR_NOT_SCRIPT_ID);
                }
                // This stub does less than the device here: invoking a script only checks that the
                // object is a script, then answers success with no data, and runs nothing of the
                // script's contents.
                return ok(id);
            case 0x0C: // read object
                Item read = item(group, in.next());
                if ((read.attributes & PRIVATE) != 0) {
                    throw new Failure(ERR_OBJECT_PRIVATE);
                }
                byte[] answer = new byte[4 + read.data.length];
                answer[0] = (byte) read.capacity;
                answer[1] = (byte) read.attributes;
                answer[2] = (byte) read.type;
                answer[3] = (byte) read.data.length;
                for (int i = 0; i < read.data.length; i++) {
                    answer[4 + i] = (byte) read.data[i];
                }
                return ok(id, answer);
            case 0x0D: // write object
                Item written = item(group, in.next());
                int[] data = in.next(in.next());
                if ((written.attributes & LOCKED) != 0) {
                    throw new Failure(ERR_OBJECT_LOCKED);
                }
                if (data.length > written.capacity) {
                    throw new Failure(ERR_BAD_SIZE);
                }
                written.data = data;
                return ok(id);
            case 0x0F: // delete group
                groups.remove(group);
                return ok(id);
            case 0x13: // true-time clock: the real-time clock plus a clock offset object
                Item offset = item(group, in.next());
                if (offset.type != CLOCK_OFFSET) {
                    throw new Failure(ERR_BAD_OBJECT_TYPE);
                }
                int value = 0;
                for (int i = Math.min(4, offset.data.length) - 1; i >= 0; i--) {
                    value = (value << 8) | offset.data[i];
                }
                return ok(id, Interpreter.bytes(Interpreter.clock() + value, 4, true));
            case 0x1A: // RSA key set
            case 0x1C: // RSA key set, the private exponent left readable
                return keys(group, id, in.next(), null, type == 0x1A);
            case 0x1B: // RSA modulus and private exponent for a given public exponent object
                int modulusSize = in.next();
                return keys(group, id, modulusSize, item(group, in.next()), true);
            case 0x1E: // random exponent
                int bits = in.next();
                if (bits < 2) {
                    throw new Failure(ERR_EXP_SIZE);
                }
                BigInteger exponent = new BigInteger(bits, random).setBit(bits - 1).setBit(0);
                return ok(id, new byte[] {(byte) add(group, EXPONENT, CIB_CREATED, ints(exponent))});
            default:
                throw new Failure(ERR_BAD_PACKET_LEN);
        }
    }

    /** Makes an RSA key of size bytes; answers the IDs of the objects it makes. */
    private Reply keys(Group group, int id, int size, Item publicExponent, boolean privatize) {
        if (keyGenerationDisabled) {
            throw new Failure(ERR_KEY_GEN_DISABLED);
        }
        if (size < 64) {
            throw new Failure(ERR_BAD_MODULUS_SIZE);
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            BigInteger e = publicExponent == null ? RSAKeyGenParameterSpec.F4 : number(publicExponent.data);
            generator.initialize(new RSAKeyGenParameterSpec(size * 8, e), random);
            java.security.KeyPair pair = generator.generateKeyPair();
            RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
            RSAPrivateKey privateKey = (RSAPrivateKey) pair.getPrivate();
            int modulus = add(group, MODULUS, CIB_CREATED, ints(publicKey.getModulus()));
            int privateId = add(group, EXPONENT, CIB_CREATED | (privatize ? PRIVATE : 0),
                ints(privateKey.getPrivateExponent()));
            if (publicExponent != null) {
                return ok(id, new byte[] {(byte) modulus, (byte) privateId});
            }
            int publicId = add(group, EXPONENT, CIB_CREATED, ints(publicKey.getPublicExponent()));
            return ok(id, new byte[] {(byte) modulus, (byte) publicId, (byte) privateId});
        } catch (java.security.GeneralSecurityException e) {
            throw new Failure(ERR_BAD_MODULUS_SIZE);
        }
    }

    private int add(Group group, int type, int attributes, int[] data) {
        if (group.locked) {
            throw new Failure(ERR_GROUP_LOCKED);
        }
        Item item = new Item();
        item.type = type;
        item.attributes = attributes;
        item.capacity = data.length;
        item.data = data;
        group.objects.add(item);
        return group.objects.size() - 1;
    }

    private void checkCommonPin(Data in) {
        if (!Arrays.equals(commonPin, in.next(in.next()))) {
            throw new Failure(ERR_BAD_COMMON_PIN);
        }
    }

    private Group group(int id) {
        for (Group each : groups) {
            if (each.id == id) {
                return each;
            }
        }
        throw new Failure(ERR_BAD_GROUP_ID);
    }

    private static Item item(Group group, int id) {
        if (id >= group.objects.size()) {
            throw new Failure(ERR_BAD_OBJECT_ID);
        }
        return group.objects.get(id);
    }

    private static Reply ok(int group, byte... data) {
        return new Reply(0, group, data);
    }

    private static String text(int[] values) {
        StringBuilder text = new StringBuilder();
        for (int value : values) {
            text.append((char) value);
        }
        return text.toString();
    }

    private static byte[] bytes(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) text.charAt(i);
        }
        return bytes;
    }

    /** A number's bytes, low byte first, as the objects hold them. */
    private static int[] ints(BigInteger number) {
        byte[] big = number.toByteArray();
        int length = big[0] == 0 ? big.length - 1 : big.length;
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = big[big.length - 1 - i] & 0xFF;
        }
        return values;
    }

    private static BigInteger number(int[] values) {
        BigInteger number = BigInteger.ZERO;
        for (int i = values.length - 1; i >= 0; i--) {
            number = number.shiftLeft(8).or(BigInteger.valueOf(values[i] & 0xFF));
        }
        return number;
    }
}

/*
 * Builds and parses the byte frames that travel over UDP. preapareFrameOption assembles a whole
 * option frame into a buffer the caller supplies, while the other static helpers write or read 1-,
 * 2- and 4-byte values and cp1250 text at a running index and return the next free position.
 * Writers and readers come in big-endian and little-endian pairs, so a value must be read back
 * with the helper whose byte order matches the one that wrote it. getCmdName turns a command code
 * into a log label.
 */
package pl.draterel.parcellogger.manager;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;

import pl.draterel.parcellogger.common.MMLogManager;

public class UDPHelper {
    private static final int PROTOCOL_VERSION = 0x01;


    /**
     * Returns the two's-complement negation of the byte sum, so the first len bytes plus this
     * checksum add to zero modulo 256; for bytes 0x10 and 0x20 the sum is 0x30 and the result is
     * 0xD0, and 0x30 + 0xD0 = 0x100 wraps to 0.
     */
    static byte calculateSum(byte[] payload, int len) {
        byte sum = 0;

        for (int i = 0; i < len; i++)
            sum += payload[i];

        return (byte) (0 - sum);
    }

    /**
     * Writes value little-endian. fromPosition counts 16-bit words past index, so value 0x1234 at
     * index 4 with fromPosition 1 puts 0x34 at byte 6 and 0x12 at byte 7.
     */
    public static void setTwoBytes(byte[] payload, int index, int fromPosition, int value) {
        payload[index + fromPosition * 2] = (byte) (value & 0xFF);
        payload[index + fromPosition * 2 + 1] = (byte) ((value >> 8) & 0xFF);
    }

    /**
     * Writes four contiguous bytes starting at index + fromPosition*2, low byte first. The low 16
     * bits go in word fromPosition and the high 16 bits in word fromPosition+1.
     */
    public static void setFourBytes(byte[] payload, int index, int fromPosition, long value) {
        payload[fromPosition * 2 + index] = (byte) (value & 0xFF);
        payload[fromPosition * 2 + 1 + index] = (byte) ((value >> 8) & 0xFF);
        payload[index + (fromPosition + 1) * 2] = (byte) ((value >> 16) & 0xFF);
        payload[index + (fromPosition + 1) * 2 + 1] = (byte) ((value >> 24) & 0xFF);
    }

    /**
     * Encodes the text as cp1250 and copies it without any zero bytes, so the single terminating 0
     * marks the end of the string. If the encoding is unavailable, nothing is written and index
     * comes back unchanged.
     */
    static int addText(byte[] packet, int index, String value) {
        try {
            byte bytes[] = value.getBytes("cp1250");

            for (byte b : bytes) {
                if (b != 0)
                    packet[index++] = (byte) (b & 0xFF);
            }
            packet[index++] = 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return index;
    }

    static int add1bValue(byte[] packet, int index, int value) {
        packet[index] = (byte) (value & 0xFF);
        return ++index;
    }

    /**
     * Big-endian, high byte first, which is the opposite order from setTwoBytes.
     */
    private static int add2bValue(byte[] packet, int index, int value) {
        packet[index++] = (byte) ((value >> 8) & 0xFF);
        packet[index++] = (byte) (value & 0xFF);
        return index;
    }

    /**
     * With bigEndian, bytes 0x01 0x02 give 0x0102 (258); without it they give 0x0201 (513).
     */
    static int twoBytesToInt(byte[] packet, int index, boolean bigEndian) {
        int v = 0;
        if (bigEndian)
            v = ((packet[index] & 0xff) << 8) + ((packet[index + 1] & 0xff));
        else
            v = ((packet[index] & 0xff)) + ((packet[index + 1] & 0xff) << 8);
        return v;
    }

    /**
     * Big-endian, the order fourBytesToInt reads back.
     */
    static int add4bValue(byte[] packet, int index, int value) {
        packet[index++] = (byte) ((value >> 24) & 0xFF);
        packet[index++] = (byte) ((value >> 16) & 0xFF);
        packet[index++] = (byte) ((value >> 8) & 0xFF);
        packet[index++] = (byte) (value & 0xFF);
        return index;
    }

    /**
     * Little-endian mirror of add4bValue.
     */
    static int add4bValueHL(byte[] packet, int index, int value) {
        packet[index++] = (byte) (value & 0xFF);
        packet[index++] = (byte) ((value >> 8) & 0xFF);
        packet[index++] = (byte) ((value >> 16) & 0xFF);
        packet[index++] = (byte) ((value >> 24) & 0xFF);
        return index;
    }

    /**
     * Picks the width from the boxed type: a Byte takes 1 byte, a Short 2, an Integer 4, and a
     * String becomes terminated text. Any other type writes nothing and returns index unchanged.
     */
    static int addValue(byte[] packet, int index, Object value) {
        if (value instanceof Byte)
            index = add1bValue(packet, index, ((Byte) value).byteValue());
        else if (value instanceof Short)
            index = add2bValue(packet, index, ((Short) value).intValue());
        else if (value instanceof Integer)
            index = add4bValue(packet, index, (int) value);
        else if (value instanceof String)
            index = addText(packet, index, (String) value);
        return index;
    }

    /**
     * Stores index big-endian in bytes 2 and 3, the slot that preapareFrameOption leaves as two
     * zero bytes.
     */
    static void addLength(byte[] packet, int index) {
        packet[2] = (byte) ((index >> 8) & 0xFF);
        packet[3] = (byte) (index & 0xFF);
    }

    /**
     * Little-endian counterpart of the two-argument-less read, matching setTwoBytes.
     */
    static int twoBytesToInt(byte[] packet, int index) {
        return ((packet[index + 1] & 0xff) << 8) + (packet[index] & 0xff);
    }

    /**
     * Big-endian, so it reverses add4bValue.
     */
    static int fourBytesToInt(byte[] packet, int index) {
        return ((packet[index] & 0xff) << 24) + ((packet[index + 1] & 0xff) << 16) + ((packet[index + 2] & 0xff) << 8) + ((packet[index + 3] & 0xff));
    }

    /**
     * Returns the number of bytes written into packetData, which must be large enough for every
     * block. random needs at least four slots when data is null or empty, and timeZone at least
     * three.
     */
    static int preapareFrameOption(boolean extOption, String ip, String port, int deviceID, byte[] packetData, byte[] data, byte[] options, byte[] random, int timeZone[]) {

        int index = 0;

        packetData[index++] = (byte) 0x81;
        packetData[index++] = (byte) 0x07;
        // Bytes 2 and 3 are the length slot that addLength writes.
        packetData[index++] = 0x00;
        packetData[index++] = 0x00;
        packetData[index++] = 0x0f;
        packetData[index++] = (byte) 0x03;
        packetData[index++] = (byte) 0x05;

        String key = "PL";
        // Writes each character's low byte, so the code is sent as plain ASCII.
        for (int i = 0; i < key.length(); i++)
            packetData[index++] = (byte) (key.charAt(i) & 0xFF);
        packetData[index++] = 0x0f;
        packetData[index++] = 0x09;
        packetData[index++] = 0x10;
        packetData[index++] = (byte) (timeZone[0] & 0xFF);
        packetData[index++] = (byte) (timeZone[1] & 0xFF);
        packetData[index++] = (byte) (timeZone[2] & 0xFF);
        packetData[index++] = 0x00;

        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(System.currentTimeMillis());

        int tm_year = currentDate.get(Calendar.YEAR);
        // Calendar months start at 0, so January becomes 1 on the wire.
        int tm_mon = currentDate.get(Calendar.MONTH) + 1;
        int tm_day = currentDate.get(Calendar.DAY_OF_MONTH);

        // The year is sent big-endian in two bytes, then the month and the day take one byte each.
        packetData[index++] = (byte) ((tm_year >> 8) & 0xFF);
        packetData[index++] = (byte) (tm_year & 0xFF);
        packetData[index++] = (byte) (tm_mon & 0xFF);
        packetData[index++] = (byte) (tm_day & 0xFF);

        packetData[index++] = 0x0F;
        packetData[index++] = 0x05;
        packetData[index++] = 0x08;
        // The device ID is written big-endian, then read back with fourBytesToInt as a consistency
        // check that only logs and never stops the frame.
        index = add4bValue(packetData, index, deviceID);
        int newDeviceId = fourBytesToInt(packetData, index - 4);
        if (newDeviceId != deviceID)
            MMLogManager.writeLog("DEVICE ID ERROR");

        packetData[index++] = 0x0f;
        packetData[index++] = 0x03;
        packetData[index++] = 0x14;
        packetData[index++] = 0x00;
        packetData[index++] = 0x01;
        packetData[index++] = 0x06;
        // With no data, a length of 4 and four random bytes are sent instead. The same bytes are
        // copied into random so the caller keeps the value that went out.
        if (data == null || data.length == 0) {
            Random r = new Random();
            packetData[index++] = 0x04;
            packetData[index++] = (byte) (r.nextInt(0xFF) & 0xFF);
            packetData[index++] = (byte) (r.nextInt(0xFF) & 0xFF);
            packetData[index++] = (byte) (r.nextInt(0xFF) & 0xFF);
            packetData[index++] = (byte) (r.nextInt(0xFF) & 0xFF);

            random[0] = packetData[index - 4];
            random[1] = packetData[index - 3];
            random[2] = packetData[index - 2];
            random[3] = packetData[index - 1];
        } else {
            // The length field is one byte holding the low 8 bits of data.length, followed by the
            // data bytes themselves.
            packetData[index++] = (byte) (data.length & 0xFF);
            for (byte value : data)
                packetData[index++] = value;
        }

        // The options block is added only when options is non-empty.
        if (options != null && options.length > 0) {
            packetData[index++] = 0x0D;
            packetData[index++] = (byte) (options.length & 0xFF);
            for (byte value : options) {
                packetData[index++] = value;
            }
        }

        packetData[index++] = 0x0c;
        packetData[index++] = 0x02;
        packetData[index++] = 0x00;
        packetData[index++] = 0x01;
        if (extOption) {
            String address = ip + ":" + port;

            packetData[index++] = 0x0A;
            packetData[index++] = (byte) ((address.length() + 2) & 0xFF);
            packetData[index++] = 0x02;
            packetData[index++] = 0x02;

            for (int i = 0; i < address.length(); i++)
                packetData[index++] = (byte) (address.charAt(i) & 0xFF);
        }

        // A trailing zero byte ends the frame and is included in the returned length.
        packetData[index++] = 0x00;
        return index;
    }

    /**
     * Maps codes 128–135 to log labels and returns an error label for any other code.
     */
    String getCmdName(int command) {
        switch (command) {
            case 128:
                return "<<<CMD current data>>>";
            case 129:
                return "<<<CMD metadata>>>";
            case 130:
                return "<<<CMD data>>>";
            case 131:
                return "<<<CMD comment>>>";
            case 132:
                return "<<<CMD GPS>>>";
            case 133:
                return "<<<CMD end>>>";
            case 134:
                return "<<<CMD read comments>>>";
            case 135:
                return "<<<CMD read config>>>";
            default:
                return ("<<<CMD ERROR>>>");
        }
    }
}

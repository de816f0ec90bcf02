/*
 * Static helpers that encode ints, shorts and zero-terminated cp1250 strings into byte arrays,
 * decode them again, and compute a one-byte checksum. Each write helper returns the offset just
 * past what it wrote, so calls can be chained. buildPacket uses these helpers to assemble a
 * login-style packet: a header whose length bytes are left zero, then version, date, device id, a
 * challenge, an optional final challenge and an optional endpoint. writeLengthHeader can fill
 * bytes 2 and 3 afterwards. Nothing checks bounds, so the caller must size every array.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Random;

public class BinaryWriter {
    /*
     * This method converts an int into 4 bytes. It treats the int as a 32 bit number
     * and moves the most significant byte (int>>>24) into array[i].
     * The second byte is extracted in the second step: ((int>>>16) & 0xff).
     */
    public static int writeIntBigEndian(byte[] array, int i, int value) {
        array[i++] = (byte) ((value >>> 24) & 0xff);
        array[i++] = (byte) ((value >>> 16) & 0xff);
        array[i++] = (byte) ((value >>> 8) & 0xff);
        array[i++] = (byte) (value & 0xff);
        // Returns i advanced by 4; for example, value 0x01020304 at i=0 writes 01 02 03 04 and
        // returns 4.
        return i;
    }

    /**
     * Same four bytes as writeIntBigEndian in reverse order, so 0x01020304 writes 04 03 02 01;
     * returns i+4.
     */
    public static int writeIntLittleEndian(byte[] array, int i, int value) {
        array[i++] = (byte) (value & 0xff);
        array[i++] = (byte) ((value >>> 8) & 0xff);
        array[i++] = (byte) ((value >>> 16) & 0xff);
        array[i++] = (byte) ((value >>> 24) & 0xff);
        return i;
    }

    /**
     * Stores a 16-bit big-endian length in bytes 2 and 3, the slots buildPacket leaves zero; only
     * the low 16 bits are kept, so 300 writes 0x01, 0x2C.
     */
    public static void writeLengthHeader(byte[] packet, int payloadLength) {
        packet[2] = (byte) ((payloadLength >>> 8) & 0xff);
        packet[3] = (byte) (payloadLength & 0xff);
    }

    public static int writeCp1250String(byte[] buf, int offset, String str) {
        try {
            byte[] strBytes = str.getBytes("cp1250");
            for (byte b : strBytes) {
                // Zero bytes from the string are dropped, so the terminator written after the loop
                // is the only 0x00, and a reader that stops at zero stays aligned.
                if (b != 0x00) {
                    buf[offset++] = (byte) (b & 0xff);
                }
            }
            // An empty string writes just this terminator and returns offset+1.
            buf[offset++] = 0x00;
        } catch (UnsupportedEncodingException e) {
            // getBytes fails before anything is written, so in that case the offset comes back
            // unchanged and no terminator is added.
            e.printStackTrace();
        }
        return offset;
    }

    /**
     * Chooses the encoding by runtime type: Byte takes 1 byte, Short 2 big-endian bytes, Integer
     * 4, String cp1250 plus a terminator; any other type or null writes nothing and returns
     * offset.
     */
    public static int writeValue(byte[] buf, int offset, Object val) {
        if (val instanceof Byte) {
            buf[offset++] = (byte) (((byte) val) & 0xff);
        } else if (val instanceof Short) {
            buf[offset++] = (byte) ((((short) val) >>> 8) & 0xff);
            buf[offset++] = (byte) (((short) val) & 0xff);
        } else if (val instanceof Integer) {
            offset = writeIntBigEndian(buf, offset, (int) val);
        } else if (val instanceof String) {
            offset = writeCp1250String(buf, offset, (String) val);
        }
        return offset;
    }

    /*
     * Checksum is calculated by summing up all bytes in array and subtracting that from 0.
     * This means that by summing checksum byte and all other bytes, result should equal 0.
     */
    public static byte checksum(byte[] payload, int length) {
        byte sum = 0;
        // The byte sum wraps modulo 256; for bytes 0x10 and 0x20 the sum is 0x30 and the result is
        // 0xD0, and 0x30 + 0xD0 = 0x100 wraps to 0.
        for (int i = 0; i < length; i++) {
            sum += payload[i];
        }
        return (byte) (0 - sum);
    }

    public static int readIntBigEndian(byte[] array, int index) {
        // Each byte is masked with 0xff so that negative bytes are not sign-extended; the four
        // shifted fields never overlap, so adding them acts like OR.
        return ((array[index] & 0xff) << 24) +
                ((array[index + 1] & 0xff) << 16) +
                ((array[index + 2] & 0xff) << 8) +
                ((array[index + 3] & 0xff));
    }

    public static int readShortLittleEndian(byte[] array, int index) {
        // The low byte comes first, so {0x34, 0x12} gives 0x1234; the result lies in 0..65535 and
        // is never negative.
        return ((array[index + 1] & 0xff) << 8) +
                ((array[index] & 0xff));
    }

    /**
     * Returns the count of bytes written, including the closing 0x00. versionParts needs at least
     * 3 entries, and usedChallenge needs at least 4 when no login challenge is given.
     */
    public static int buildPacket(boolean buildAssistedGpsPacket,
                                  String assistedGpsHost,
                                  String assistedGpsPort,
                                  int imei,
                                  byte[] buffer,
                                  byte[] loginChallenge,
                                  byte[] finalChallenge,
                                  byte[] usedChallenge,
                                  int[] versionParts) {
        int i = 0;
        buffer[i++] = (byte) 0x81;
        buffer[i++] = (byte) 0x07;
        buffer[i++] = (byte) 0; // packet payload length high byte
        buffer[i++] = (byte) 0; // packet payload length low byte
        buffer[i++] = (byte) 0x0f;
        buffer[i++] = (byte) 0x03;
        buffer[i++] = (byte) 0x05;
        for (int j = 0; j < 2; j++) {
            // Only the low 8 bits of each character are kept.
            buffer[i++] = (byte) ("PL".charAt(j) & 0xff);
        }
        buffer[i++] = (byte) 0x0f;
        buffer[i++] = (byte) 0x09;
        buffer[i++] = (byte) 0x10;
        buffer[i++] = (byte) (versionParts[0] & 0xff); // major byte
        buffer[i++] = (byte) (versionParts[1] & 0xff); // minor byte
        buffer[i++] = (byte) (versionParts[2] & 0xff); // patch byte
        buffer[i++] = (byte) 0x00;
        // Fixed date written as year (2 bytes), month and day
        Calendar cal = Calendar.getInstance();
        long timestamp = 1610547568234L;
        // Calendar uses the JVM's default time zone, so the year, month and day taken from this
        // fixed instant can differ between zones.
        cal.setTimeInMillis(timestamp);
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, hence the +1.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        buffer[i++] = (byte) ((year >>> 8) & 0xff);
        buffer[i++] = (byte) (year & 0xff);
        buffer[i++] = (byte) (month & 0xff);
        buffer[i++] = (byte) (day & 0xff);
        buffer[i++] = (byte) 0x0f;
        buffer[i++] = (byte) 0x05;
        buffer[i++] = (byte) 0x08;
        i = writeIntBigEndian(buffer, i, imei);
        // sanity check
        if (readIntBigEndian(buffer, i - 4) != imei) {
            AppLogger.logError("DEVICE ID ERROR");
        }
        buffer[i++] = (byte) 0x0f;
        buffer[i++] = (byte) 0x03;
        buffer[i++] = (byte) 0x14;
        buffer[i++] = (byte) 0x00;
        buffer[i++] = (byte) 0x01;
        buffer[i++] = (byte) 0x06;
        if (loginChallenge != null && loginChallenge.length != 0) {
            // Only the low 8 bits of the length are stored, so a 256-byte challenge gets a length
            // byte of 0.
            buffer[i++] = (byte) (loginChallenge.length & 0xff);
            for (byte b : loginChallenge) {
                buffer[i++] = b;
            }
        } else {
            Random rnd = new SecureRandom();
            buffer[i++] = (byte) 0x04;
            // nextInt(255) yields 0..254, so a generated byte is never 0xFF.
            byte c0 = (byte) (rnd.nextInt(255) & 0xff);
            byte c1 = (byte) (rnd.nextInt(255) & 0xff);
            byte c2 = (byte) (rnd.nextInt(255) & 0xff);
            byte c3 = (byte) (rnd.nextInt(255) & 0xff);
            buffer[i++] = c0;
            buffer[i++] = c1;
            buffer[i++] = c2;
            buffer[i++] = c3;
            // The generated bytes are copied out so the caller knows which challenge was sent;
            // usedChallenge is left untouched when loginChallenge is supplied.
            usedChallenge[0] = c0;
            usedChallenge[1] = c1;
            usedChallenge[2] = c2;
            usedChallenge[3] = c3;
        }
        // This block is tagged 0x0d with its own length byte and is left out entirely when the
        // array is null or empty.
        if (finalChallenge != null && finalChallenge.length > 0) {
            buffer[i++] = 0x0d;
            buffer[i++] = (byte) (finalChallenge.length & 0xff);
            for (byte b : finalChallenge) {
                buffer[i++] = b;
            }
        }
        buffer[i++] = 0x0c;
        buffer[i++] = 0x02;
        buffer[i++] = 0x00;
        buffer[i++] = 0x01;
        if (buildAssistedGpsPacket) {
            String endpointStr = StringUtils2.join(assistedGpsHost, ":", assistedGpsPort);
            buffer[i++] = 0x0a;
            // The length byte counts the two 0x02 bytes that follow plus the string, so "a:1"
            // gives 5; characters are cut to 8 bits.
            buffer[i++] = (byte) ((endpointStr.length() + 2) & 0xff);
            buffer[i++] = 0x02;
            buffer[i++] = 0x02;
            for (int j = 0; j < endpointStr.length(); j++) {
                buffer[i++] = (byte) (endpointStr.charAt(j) & 0xff);
            }
        }
        buffer[i++] = 0x00;
        return i;
    }
}

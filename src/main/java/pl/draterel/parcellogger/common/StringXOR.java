/*
 * Masks a string by XOR-ing its bytes with a repeating key and Base64-encoding the result; decode
 * reverses both steps with the same key.
 */
package pl.draterel.parcellogger.common;

import android.util.Base64;

public class StringXOR {

    public String encode(String s, String key) {
        return base64Encode(xorWithKey(s.getBytes(), key.getBytes()));
    }

    public String decode(String s, String key) {
        return new String(xorWithKey(base64Decode(s), key.getBytes()));
    }

    private byte[] xorWithKey(byte[] a, byte[] key) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            // The key repeats: with a 3-byte key, byte 4 uses key[1]. An empty key makes i % 0
            // throw ArithmeticException.
            out[i] = (byte) (a[i] ^ key[i % key.length]);
        }
        return out;
    }

    private byte[] base64Decode(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }

    private String base64Encode(byte[] bytes) {
        return new String(Base64.encode(bytes, Base64.DEFAULT));
    }
}

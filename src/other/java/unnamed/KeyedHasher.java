package unnamed;

/**
 * Hashes a tag, a key and an input into exactly outputLength bytes, e.g. 32 bytes for outputLength
 * 32.
 */
public final class KeyedHasher {
    public final int outputLength;
    public final Digest digest;

    /**
     * Base constructor.
     *
     * @param digest hash function
     */
    public KeyedHasher(Digest digest, int outputLength) {
        if (digest == null) {
            throw new NullPointerException("digest == null");
        }

        this.digest = digest;
        this.outputLength = outputLength;
    }

    /**
     * Computes a keyed hash value out of the provided key and a 32-byte input.
     * (Key and output must have the same length.)
     */
    public byte[] computeKeyedHash(byte[] key, byte[] input) {
        // Tag 3 is fixed here; the key must be outputLength bytes long and the input exactly 32
        // bytes.
        if (key.length != outputLength) {
            throw new IllegalArgumentException("wrong key length");
        }
        if (input.length != 32) {
            throw new IllegalArgumentException("wrong address length");
        }
        return hashWithTag(3, key, input);
    }

    /**
     * @param hcon  hash constant
     * @param label label
     * @param input value
     */
    public final byte[] hashWithTag(int hcon, byte[] label, byte[] input) {
        // The tag is widened to outputLength bytes, so the tag, label and input fields stay
        // aligned.
        byte[] out = new byte[outputLength];
        byte[] prefix = AppLogger.intToBytes(hcon, outputLength);

        // Tag, label and input must be fed in this order; any reordering changes every output.
        digest.update(prefix, 0, prefix.length);

        digest.update(label, 0, label.length);
        digest.update(input, 0, input.length);

        // Extendable-output digests are asked for exactly outputLength bytes.
        if (digest instanceof ExtendableDigest) {
            ((ExtendableDigest) digest).doOutput(out, 0, outputLength);
        } else {
            digest.doFinal(out, 0);
        }

        return out;
    }
}

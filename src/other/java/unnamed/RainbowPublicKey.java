/*
 * PublicKey holding a Rainbow public key's variable count and its quadratic, linear and constant
 * coefficient arrays. The constructors store the arrays by reference. getEncoded wraps them with
 * the Rainbow algorithm identifier and DER-encodes the result. equals and hashCode work on array
 * contents through AppLogger helpers.
 */
package unnamed;

import java.security.PublicKey;

public class RainbowPublicKey
        implements PublicKey {
    public short[][] quadraticTerms;
    public short[][] linearTerms;
    public short[] constants;
    public int numVariables;

    public RainbowPublicKey(int numVariables, short[][] quadraticTerms, short[][] linearTerms, short[] constants) {
        this.numVariables = numVariables;
        this.quadraticTerms = quadraticTerms;
        this.linearTerms = linearTerms;
        this.constants = constants;
    }

    public RainbowPublicKey(RainbowKeyParams rainbowpublickeyparameters) {
        this(rainbowpublickeyparameters.numVariables, rainbowpublickeyparameters.quadraticTerms, rainbowpublickeyparameters.linearTerms, rainbowpublickeyparameters.constants);
    }

    public final String getAlgorithm() {
        return "Rainbow";
    }

    /**
     * Any exception while encoding gives null instead of being thrown.
     */
    public byte[] getEncoded() {
        RainbowPublicKeyStructure keystruct = new RainbowPublicKeyStructure(numVariables, quadraticTerms, linearTerms, constants);
        AlgorithmIdentifier algid = new AlgorithmIdentifier(OidConstants.rainbow, RainbowOidValues.parameters);
        try {
            DerEncoder derEnc = new DerEncoder(algid, keystruct);
            return derEnc.getEncoded("DER");
        } catch (Exception e) {
        }
        return null;
    }

    public String getFormat() {
        return "X.509";
    }

    /**
     * Builds a new outer array whose rows are AppLogger.copyArray of each stored row.
     */
    public short[][] copyLinearTerms() {
        short[][] value = new short[this.linearTerms.length][];

        for (int i = 0; i != this.linearTerms.length; i++) {
            value[i] = AppLogger.copyArray(this.linearTerms[i]);
        }

        return value;
    }

    /**
     * Because of instanceof, a subclass instance with the same contents compares equal.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof RainbowPublicKey)) {
            return false;
        }

        RainbowPublicKey other = (RainbowPublicKey) o;

        return this.numVariables == other.numVariables
                && AppLogger.deepEquals(this.quadraticTerms, other.quadraticTerms)
                && AppLogger.deepEquals(this.linearTerms, other.copyLinearTerms())
                && AppLogger.arrayEquals(this.constants, AppLogger.copyArray(other.constants));
    }

    /**
     * Values fold as ((n*37 + q)*37 + l)*37 + c with int wrap-around. With numVariables 2 and all
     * three array hashes 0, the result is 2*50653 = 101306.
     */
    public int hashCode() {
        int hash = this.numVariables;
        hash = hash * 37 + AppLogger.deepHashCode(this.quadraticTerms);
        hash = hash * 37 + AppLogger.deepHashCode(this.linearTerms);
        hash = hash * 37 + AppLogger.arrayHashCode(this.constants);

        return hash;
    }
}

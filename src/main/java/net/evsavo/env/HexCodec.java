package net.evsavo.env;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Hex encoding and decoding of byte arrays.
 */
public class HexCodec {

    /**
     * A single instance is shared by all callers of this class.
     */
    private static Hex hex = new Hex();

    /**
     * Hex encode the given byte array
     * @param data to be encoded
     * @return hex encoded bytes
     */
    public static byte[] encode(byte[] data) {
        return hex.encode(data);
    }

    /**
     * Hex decode the given byte array
     * @param data to be decoded
     * @return decoded hex bytes
     */
    public static byte[] decode(byte[] data) throws EvsavoException {
        try {
            // Throws DecoderException on odd-length input or non-hex characters, rethrown here as
            // EvsavoException.
            return hex.decode(data);
        } catch (DecoderException ex) {
            throw new EvsavoException("Error decoding hex encoded string", ex);
        }
    }
}

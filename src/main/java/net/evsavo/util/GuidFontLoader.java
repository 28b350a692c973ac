package net.evsavo.util;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.BaseFont;

import java.io.IOException;
import java.util.UUID;

/**
 * Utility for loading a font whose bytes are obfuscated with a GUID.
 */
public class GuidFontLoader {

    /**
     * Each 64-bit half is byte-reversed and the two halves swap places, so all 16 bytes end up in
     * reverse order.
     */
    public static UUID reverseGuid(UUID guid) {
        long mostSigBits = guid.getMostSignificantBits();
        long leastSigBits = guid.getLeastSignificantBits();

        long reversedMostSigBits = reverseLongBytes(mostSigBits);
        long reversedLeastSigBits = reverseLongBytes(leastSigBits);

        // Constructing a new UUID with the reversed bits, halves swapped
        return new UUID(reversedLeastSigBits, reversedMostSigBits);
    }

    private static long reverseLongBytes(long value) {
        long reversedValue = 0L;
        for (int i = 0; i < 8; i++) {
            reversedValue <<= 8;
            reversedValue |= (value & 0xFFL);
            // The arithmetic shift is harmless here: after eight passes every original byte has
            // been moved and the sign fill is shifted out.
            value >>= 8;
        }
        return reversedValue;
    }

    // Method to XOR the font bytes with the GUID
    public static byte[] xorFontBytes(byte[] fileBytes, UUID guid) throws IOException {

        // Convert GUID to bytes
        byte[] guidBytes = guidToBytes(guid);

        // XOR the first 32 bytes of the font file with the GUID
        for (int i = 0; i < 32; i++) {
            // The array is changed in place and also returned. It must hold at least 32 bytes, and
            // the 16 key bytes are used twice.
            fileBytes[i] ^= guidBytes[i % guidBytes.length];
        }

        return fileBytes; // Return the XORed font bytes
    }

    // Helper method to convert GUID to bytes
    private static byte[] guidToBytes(UUID guid) {
        // Convert UUID to bytes (Big endian)
        long mostSigBits = guid.getMostSignificantBits();
        long leastSigBits = guid.getLeastSignificantBits();

        byte[] guidBytes = new byte[16];

        // Fill the guidBytes array
        for (int i = 0; i < 8; i++) {
            // Bytes are written big-endian: byte 0 is the top byte of the most significant half.
            guidBytes[i] = (byte) (mostSigBits >>> 8 * (7 - i));
            guidBytes[i + 8] = (byte) (leastSigBits >>> 8 * (7 - i));
        }

        return guidBytes;
    }

    private static BaseFont createBaseFont(byte[] fontBytes, String fontName) throws DocumentException, IOException {
        // The font is built from the bytes in memory with Identity-H encoding and embedded, so
        // fontName does not have to be a file path.
        return BaseFont.createFont(fontName, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, true, fontBytes, null);
    }

    public static BaseFont loadFont(byte[] obfuBytes, String guidIn, String fontName) throws DocumentException, IOException {
        // Convert GUID to Java Guid object and reverse bytes
        UUID guid = UUID.fromString(guidIn.replace("{", "").replace("}", ""));
        guid = GuidFontLoader.reverseGuid(guid);
        // The caller's array is altered by this call.
        byte[] fontBytes = xorFontBytes(obfuBytes, guid);
        return createBaseFont(fontBytes, fontName);
    }
}

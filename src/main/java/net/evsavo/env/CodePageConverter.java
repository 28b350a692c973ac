package net.evsavo.env;

import java.io.UnsupportedEncodingException;

/**
 * A class to convert to/from unicode for known codepages.
 */
public class CodePageConverter {

    /**
     * Get the code for the given char for a specified code page.
     * @param ch unicode char to convert.
     * @param codepage Windows cofepage to translate to ("Cp" prefix added).
     * @return the corresponding Windows code.
     */
    public static int getCharCode(char ch, int codepage) throws UnsupportedEncodingException {
        // Other code pages use the Java "Cp" name, for example 1252 becomes "Cp1252".
        String pageName = "Cp" + codepage;

        switch (codepage) {
            case 932:
                pageName = "SJIS";
                break;

            case 936:
                pageName = "GBK";
                break;

            case 949:
                pageName = "MS949";
                break;

            case 950:
                pageName = "MS950";
                break;
        }

        String buf = new String(new char[]{ch});
        // Throws UnsupportedEncodingException when the JVM lacks the named charset.
        byte[] bytes = buf.getBytes(pageName);
        if (bytes.length == 1)
            return (bytes[0] & 0xff);
        // Two-byte codes put the lead byte in the high eight bits, for example bytes 0x82 0xA0
        // give 0x82A0.
        if (bytes.length == 2)
            return (bytes[1] & 0xff) | ((bytes[0] & 0xff) << 8);

        // invalid character
        return 0;
    }

    /**
     * Convert a byte range in codepage to Unicode.
     * @param buf byte array with encoded file.
     * @param index start byte.
     * @param length number of bytes to translate.
     * @param codepage Windows code page to translate from.
     * @return translated string.
     * @throws UnsupportedEncodingException if the code page is not supported.
     */
    public static String decodeBytes(byte[] buf, int index, int length, int codepage) throws UnsupportedEncodingException {
        switch (codepage) {
            // Code page 2 is handled as a direct byte-to-char mapping with no charset lookup.
            case 2:
                // each byte becomes the char with the same value
                StringBuffer rtn = new StringBuffer(length);
                // The caller must keep index + length within buf or ArrayIndexOutOfBoundsException
                // is thrown.
                for (int n = index; n < index + length; n++)
                    rtn.append((char) (buf[n] & 0xff));
                return rtn.toString();

            case 932:   // Japanese
                return new String(buf, index, length, "Shift_JIS");

            case 936:   // simplified Chinese
                return new String(buf, index, length, "GBK");

            case 949:   // Korean
                return new String(buf, index, length, "MS949");

            // Code page 950 has no case here and goes through "Cp950", unlike getCharCode which
            // uses "MS950".
            default:
                return new String(buf, index, length, "Cp" + Integer.toString(codepage));
        }

    }
}

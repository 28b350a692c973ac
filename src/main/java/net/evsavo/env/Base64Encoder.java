package net.evsavo.env;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding and decoding of byte arrays.
 */
public class Base64Encoder {

	/**
	 * Base64 encode the given bytes.
	 * @param data to be encoded
	 * @param lineBreaks true to break the output into lines of 76 characters
	 * @return the encoded bytes (ASCII)
	 */
	public static byte[] encode(byte[] data, boolean lineBreaks) {
		// The MIME encoder breaks the output into 76-character lines joined by CRLF; the basic
		// encoder writes one unbroken line.
		if (lineBreaks)
			return Base64.getMimeEncoder().encode(data);
		return Base64.getEncoder().encode(data);
	}

	/**
	 * Base64 decode the given bytes. Line breaks and other characters outside the base64
	 * alphabet are skipped.
	 * @param data to be decoded
	 * @return the decoded bytes
	 */
	public static byte[] decode(byte[] data) {
		// The MIME decoder skips line breaks and non-alphabet bytes, so output from either encode
		// mode decodes here.
		return Base64.getMimeDecoder().decode(data);
	}

	/**
	 * Base64 decode the given text.
	 * @param data to be decoded
	 * @return the decoded bytes
	 */
	public static byte[] decode(String data) {
		return decode(data.getBytes(StandardCharsets.US_ASCII));
	}
}

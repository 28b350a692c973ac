package net.evsavo.util;

import java.io.IOException;

/**
 * The cipher that scrambles license files (used by LicenseKey2.load and LicenseKey2.writeEncoded).
 *
 * The real key material is not part of this source (LicenseKey2 holds only a placeholder), so this
 * build has no working license cipher: decode and encode refuse. A license file therefore never
 * reads as valid through this class, and no license file can be written with it. The license check
 * stays in force.
 */
public class LicenseCipher {

	/**
	 * @param order the byte order table (not used: this build has no license cipher)
	 * @param key the key bytes (not used)
	 */
	public LicenseCipher(int[] order, byte[] key) {
	}

	/**
	 * Decode a scrambled license file.
	 * @throws IOException always: this build has no license cipher.
	 */
	public byte[] decode(byte[] data) throws IOException {
		// The IOException reaches LicenseKey2.load, which wraps it as license error code 2.
		throw new IOException("license files cannot be read: no license cipher in this build");
	}

	/**
	 * Scramble a license file.
	 * @throws IOException always: this build has no license cipher.
	 */
	public byte[] encode(byte[] data) throws IOException {
		// buildLicenseXml passes this IOException on, and defaultLicense turns it into license
		// error code 1.
		throw new IOException("license files cannot be written: no license cipher in this build");
	}
}

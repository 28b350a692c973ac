/*
 * STAND-IN for iText's licence key loader (com.itextpdf.licensekey.LicenseKey), not the real
 * library. It holds only the member the project calls, and it refuses every licence file: no
 * key is accepted, so the project's own licence handling stays in force.
 */
package com.itextpdf.licensekey;

import java.io.InputStream;

public final class LicenseKey {

    private LicenseKey() {
    }

    /**
     * Refuses the licence file, whatever it holds.
     *
     * @param licenseFile the licence file data (not read).
     * @throws IllegalStateException always.
     */
    public static void loadLicenseFile(InputStream licenseFile) {
        throw new IllegalStateException("iText licence key refused (stand-in licence key loader accepts no key)");
    }
}

package net.evsavo.env;

import java.io.ByteArrayInputStream;

import net.evsavo.util.LicenseKey2;

public class LicenseLoader {

    /**
     * A non-empty licenseText is loaded directly and takes priority over the "license" property.
     */
    public static String licenseText = null;
    public static String licenseSource;

    /**
     * Loads the license from the license text, else from the "license" property.
     *
     * @return the license, null if none was found
     */
    public static LicenseKey2 loadLicense() {

        LicenseKey2 license =  null;
        boolean fromRestful= false;

        // licenseSource is set on every call, before either load path, and is passed to
        // LicenseKey2.load.
        if (LicenseKey2.isInRestfulStack()) {
            licenseSource = "RESTfulEngine";
            fromRestful= true;
        }
        else {
            licenseSource = "javaengine";
        }


        // check first if a license text was set

        if (licenseText != null && licenseText.length()> 0 ) {

            // Returned as loaded, skipping the key checks and conversion done for the property
            // path.
            return LicenseKey2.load(new ByteArrayInputStream(licenseText.getBytes()), licenseSource);

        }

        // else use the license property

        String licenseProp = net.evsavo.env.EvsavoWrapper.getProperty("license");

        if (licenseProp != null && licenseProp.length() > 0)
            license = LicenseKey2.load(new ByteArrayInputStream(licenseProp.getBytes()), licenseSource);

        // A license holding key (1, 3) is returned at once; the repeat check below never changes
        // the result.
        if (license != null)
            if (license.findKey(1, 3) != null)
                return license;



        if (license == null)
            return null;

        LicenseKey2.LicenseEntry keyEngine = license.findKey(1, 3);

        if (keyEngine != null)
            return license;

        // Only inside the RESTful stack, a license with key (7, 3) but no (1, 3) is returned
        // converted.
        if (fromRestful) {
            if (license.findKey(7, 3) != null) {
                return license.convertTo(7, 1, false);
            }
        }

        // A loaded license with neither key is still returned unchanged, not null.
        return license;
    }
}

package net.evsavo.util;

/**
 * Holds one parsed license server reply; the values are fixed at construction and only have
 * getters.
 */
public class LicenseResponse {
    private boolean success;
    private String licenseKey;
    private String message;
    private String messageGuid;
    private int nonce;

    /**
     * Initializes a new instance of the {@link LicenseResponse} class.
     *
     * @param success if set to <c>true</c> then successful response.
     * @param message Message (only if unsuccessful)
     */
    public LicenseResponse(boolean success, String licenseKey, String message, String messageGuid, int nonce) {
        this.success = success;
        this.licenseKey = licenseKey;
        this.message = message;
        this.messageGuid = messageGuid;
        this.nonce = nonce;
    }

    /**
     * Load the response from an XML document. Will only set the nonce if found/successful.
     *
     * @param document The document to load from.
     */
    public static LicenseResponse fromXml(net.evsavo.env.xml.XmlDocument document) {
        net.evsavo.env.xml.XmlElement2 root = document.getRoot();

        // Success is true only when the element exists and its text is exactly "true"; a missing
        // element or any other text means failure.
        boolean success = (root.selectSingleNode("Success") != null) && (root.selectSingleNode("Success").getText().equals("true"));
        // Missing optional elements map to null rather than an empty string.
        String licenseKey = root.selectSingleNode("LicenseKey") == null ? null : root.selectSingleNode("LicenseKey").getText();
        String message = root.selectSingleNode("Message") == null ? null : root.selectSingleNode("Message").getText();
        String messageGuid = root.selectSingleNode("MessageGuid") == null ? null : root.selectSingleNode("MessageGuid").getText();
        // The nonce stays 0 when the element is missing or its text does not parse as an int, so 0
        // also means no usable nonce.
        int nonce = 0;
        if (root.selectSingleNode("Nonce") != null) {
            try {
                nonce = Integer.parseInt(root.selectSingleNode("Nonce").getText());
            } catch (NumberFormatException e) {
                // A malformed nonce does not stop parsing; it only triggers a debug break.
                net.evsavo.env.DebugException2.breakIfDebug();
            }
        }

        return new LicenseResponse(success, licenseKey, message, messageGuid, nonce);
    }

    /**
     * Gets a value indicating whether this {@link LicenseResponse} is successful.
     *
     * @value <c>true</c> if success; otherwise, <c>false</c>.
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Gets the license key.
     *
     * @value The license key.
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Gets the message (provided if response unsuccessful).
     *
     * @value The message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Gets the message object id (if one exists).
     *
     * @value The message GUID.
     */
    public String getMessageGuid() {
        return messageGuid;
    }

    /**
     * Gets the nonce.
     *
     * @value The nonce (or 0 if none).
     */
    public int getNonce() {
        return nonce;
    }
}

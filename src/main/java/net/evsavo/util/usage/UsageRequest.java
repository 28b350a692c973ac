package net.evsavo.util.usage;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB maps a usage to a "Usage" element; these element names must match the ones written by hand
 * in OfflineUsageClient, or stored files and posted bodies will differ.
 */
@XmlRootElement(name = "Usage")
public class UsageRequest {
    /**
     * A wrapper Integer, so an unset id unmarshals as null; the send methods call toString on it
     * and fail.
     */
    private Integer licenseId;
    private String username;
    private String version;
    private String macAddress;
    private String localIp;
    private Integer numPages;
    /**
     * Kept as text; the expiry check parses it with Instant.parse, so it must be an ISO-8601
     * instant like "2020-01-01T00:00:00Z".
     */
    private String dateTime;
    private String hash;

    /**
     * Constructor for the usage request object for the offline workflow of sending to the server.
     * The timestamp and hash must be set and checked before creating this object.
     * @param licenseID license id
     * @param username user identifier
     * @param version api or desktop version
     * @param macAddress mac address of the machine producing the report
     * @param localIP local ip address of the machine producing the report
     * @param numPages number of pages in the report
     * @param dateTime timestamp of the usage
     * @param hash of machine & time stamp
     */
    public UsageRequest(Integer licenseID, String username, String version, String macAddress, String localIP, Integer numPages, String dateTime, String hash) {
        this.licenseId = licenseID;
        this.username = username;
        this.version = version;
        this.macAddress = macAddress;
        this.localIp = localIP;
        this.numPages = numPages;
        this.dateTime = dateTime;
        this.hash = hash;
    }

    /**
     * Needed by JAXB to build instances when reading the local file.
     */
    public UsageRequest() {
    }

    @XmlElement(name = "licenseID")
    public Integer getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(Integer licenseID) {
        this.licenseId = licenseID;
    }

    @XmlElement(name = "username")
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @XmlElement(name = "version")
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @XmlElement(name = "macAddress")
    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @XmlElement(name = "localIP")
    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIP) {
        this.localIp = localIP;
    }

    @XmlElement(name = "numPages")
    public Integer getNumPages() {
        return numPages;
    }

    public void setNumPages(Integer numPages) {
        this.numPages = numPages;
    }

    @XmlElement(name = "dateTime")
    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    @XmlElement(name = "hash")
    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}

/*
 * Parses license keys into a license object that holds license-wide flags (demo, test, enterprise,
 * version, expiry, footer) and a list of per-product entries. load reads every byte of the input.
 * Input of 40 bytes or fewer becomes an API-key license with no entries. Longer input is
 * Base64-decoded, run through the static cipher and passed to the XML constructor, which builds
 * each entry with createEntry or createEntryWithClient and then adds IP ranges, host limits and
 * call-stack names. Callers pick an entry with findKey or findKeyForAddress; convertTo returns a
 * copy with one more entry derived for another product. buildLicenseXml and writeEncoded produce
 * the encoded text that load reads back.
 */
package net.evsavo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DebugException2;
import net.evsavo.env.LicenseLoader;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Both constructors that callers can use read their input directly: one takes an API key and the
 * other an XML stream. The no-argument and copy constructors are private, so outside code
 * otherwise gets an instance from load, loadFromFile, loadWithKey, defaultLicense or convertTo.
 */
public class LicenseKey2 {

    private boolean isAsp = false;
    private boolean isTest = false;
    private boolean isEnterprise = false;
    /**
     * if true we check the number of machines allowed.
     */
    private boolean checkNumMachines = true;
    /**
     * Starts as true. The API-key constructor clears it, and the XML constructor sets it from the
     * isDemo attribute. Only the old demo root format forces it on.
     */
    private boolean isDemo = true;
    private boolean isExpress = false;
    private boolean isOem = false;
    /**
     * Packed as major in bits 16-23, minor in bits 8-15 and build in bits 0-7, as parseVersion
     * builds it. A wildcard or a missing part fills that byte and every lower byte with 0xff.
     */
    private int version;
    /** if there is no convert version, this is same value as version */
    private int convertVersion;
    /**
     * if the license has an expiry (a date at which the licenses is no longer valid), this is the date at which
     * it expires. If it is null then this license does not expire.
     */
    private ZonedDateTime expires;
    private String company;
    private String contact;
    /**
     * Read from the id element. Licenses built from an API key use defaultId instead. isRevoked
     * hands this value to ErrorCodeChecker, and toKeyString writes it first.
     */
    private int id;
    /**
     * Holds one entry per key element that parsed, so it can be shorter than the key list in the
     * XML. It is empty for an API-key license. convertTo appends only to the copy's list, never to
     * this one.
     */
    private List<LicenseEntry> entries;
    /**
     * if the json key is used to unlock this, this is the key.
     */
    private String apiKey;
    /**
     * if the json key is used to unlock this, this is the ID of the LicenseServer instance.
     */
    private String licenseServerInstanceGuid;
    /**
     * Set from the isReportUsage attribute. The API-key constructor always sets it to true.
     */
    private boolean isReportUsage;
    /**
     * Set only by the API-key constructor, from the application name. The XML constructor leaves
     * it at 0 (unknownProduct), and the copy constructor carries it over.
     */
    private int product = 0;

    private boolean isStudent = false;
    private boolean isWedOff = false;

    /**
     * Uses the same packed form as version. It is 0 when the version element has no min attribute,
     * and toString prints it only when it is greater than 0.
     */
    private int minVersion = 0;

    /**
     * if not null, this is the footer text put on each page.
     */
    private String footer = null;

    private int schemaVersion = 1;


    /** the id given to a license created from an api key */
    private static int defaultId = Integer.MAX_VALUE;
    /**
     * Substrings that isRestfulCaller and isInRestfulStack look for in stack-frame class names.
     * addCallStackClasses copies them into an entry converted from the RESTful engine.
     */
    private static List<String> restfulClassNames = new ArrayList();
    /**
     * Holds the same Java controller names without the cli prefixes. Only isInRestfulWorkerStack
     * reads it, and the XML constructor uses that check to force the java platform.
     */
    static private List<String> restfulStackClassNames;
    /**
     * Read by isInAutoTagStack, and copied into entries by addCallStackClasses when the conversion
     * source is AutoTag or Artist.
     */
    private static List<String> autoTagClassNames = new ArrayList();

    /** scrambles the license file contents; the key material here is a placeholder. */
    private static final LicenseCipher cipher = new LicenseCipher(
            new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
                    25, 26, 27, 28, 29, 30, 31},
            new byte[]{0, 0, 0, 0});

    /**
     * This is a list of classes that are known to be in the call stack when Restful engine is doing its stuff.
     */
    static {
        // Frames are matched with String.contains, so each name also matches any nested class
        // whose name starts with it, such as Outer$Inner.
        restfulClassNames.add("net.evsavo.JavaRESTfulEngine.BuinessLogic.BackgroundWorkerJobHandler");
        restfulClassNames.add("net.evsavo.JavaRESTfulEngine.Controller.DocumentController");
        restfulClassNames.add("net.evsavo.JavaRESTfulEngine.Controller.MetricsController");
        restfulClassNames.add("net.evsavo.JavaRESTfulEngine.Controller.TagTreeController");
        restfulClassNames.add("net.evsavo.JavaRESTfulEngine.Controller.TemplateController");
        restfulClassNames.add("net.evsavo.JavaRESTfulEngine.Controller.VersionController");
        restfulClassNames.add("net.evsavo.JavaRESTfulEngine.Controller.ControllerBase");

        // These three are package prefixes rather than class names. Substring matching lets them
        // match any class beneath those packages.
        restfulClassNames.add("cli.RESTfulEngine.Controllers");
        restfulClassNames.add("cli.RESTfulEngine.BusinessLogic");
        restfulClassNames.add("cli.RESTfulEngine.WebApiApplication");
    }

    /**
     * This is a list of classes that are known to be in the call stack when Restful engine is doing its stuff
     * when called to do a report.
     */
    static {
        // The list is created inside this block rather than at its declaration, as the other two
        // lists are. Static initialisation order guarantees it exists before any static method
        // runs.
        restfulStackClassNames = new ArrayList();
        restfulStackClassNames.add("net.evsavo.JavaRESTfulEngine.BuinessLogic.BackgroundWorkerJobHandler");
        restfulStackClassNames.add("net.evsavo.JavaRESTfulEngine.Controller.DocumentController");
        restfulStackClassNames.add("net.evsavo.JavaRESTfulEngine.Controller.MetricsController");
        restfulStackClassNames.add("net.evsavo.JavaRESTfulEngine.Controller.TagTreeController");
        restfulStackClassNames.add("net.evsavo.JavaRESTfulEngine.Controller.TemplateController");
        restfulStackClassNames.add("net.evsavo.JavaRESTfulEngine.Controller.VersionController");
        restfulStackClassNames.add("net.evsavo.JavaRESTfulEngine.Controller.ControllerBase");
    }

    /**
     * This is a list of classes that are known to be in the call stack when Auto-Tag is used.
     */
    static {
        // Only isInAutoTagStack matches these when SystemWrapper reports .NET. addCallStackClasses
        // copies them regardless of platform.
        autoTagClassNames.add("cli.AutoTagServer.net.evsavo.autotag");
        autoTagClassNames.add("cli.AutoTagCore.net.evsavo.autotag");
        autoTagClassNames.add("cli.AutoTag.net.evsavo.autotag");
    }

    /**
     * Describes one licensed grant: what it covers (product, platform, modes, templates, output
     * formats, menus) and its limits (reports, pages, machines, CPUs, users, threads, address
     * ranges, call stack). The license object only fills entries through createEntry,
     * createEntryWithClient and the private copy constructor.
     */
    static public class LicenseEntry {
        /**
         * Product codes. Each value is also the index of that product in productNames and
         * productDisplayNames, so the order of those arrays must match these values.
         */
        public static final int unknownProduct = 0;
        public static final int engine = 1;
        public static final int autotag = 2;
        public static final int arrow = 3;
        public static final int javelin = 4;
        public static final int engineWeb = 5;
        public static final int autotagWeb = 6;
        public static final int restfulEngine = 7;
        public static final int artist = 8;
        public static final int manager = 9;

        // menu bit positions
        public static final int menuDesign = 0;
        public static final int menuUdt = 1;
        public static final int menuArrow = 2;
        public static final int menuUnknown = 3;
        /**
         * The Flag constants are 1 shifted left by the positions above. For example, menuArrowFlag
         * is 1 << 2 = 4. The menus field stores these flags ORed together.
         */
        private static final int menuDesignFlag = 1 << menuDesign;
        private static final int menuUdtFlag = 1 << menuUdt;
        private static final int menuArrowFlag = 1 << menuArrow;
        /**
         * Bit 4 skips position 3 (menuUnknown), matching menuNames, where index 4 is BI.
         */
        private static final int menuBiFlag = 1 << 4;

        /**
         * Mode bit n corresponds to modeNames[n]. createEntryWithClient and modesToString both
         * rely on this: for example, modeMax = 1 << 2 matches modeNames[2], which is max.
         */
        public static final int modeNone = 0;
        public static final int modeStandard = 1 << 0;
        public static final int modePodOnly = 1 << 1;
        public static final int modeMax = 1 << 2;

        public static final int modeJax = 1 << 3;

        public static final int modeBiDesign = 1 << 4;
        public static final int modeBiQuery = 1 << 5;


        /**
         * All six mode bits together, 0x3f = 63. defaultLicense passes this value for every entry.
         */
        public static final int modeAll = modeStandard | modePodOnly | modeMax | modeJax | modeBiDesign | modeBiQuery;

        private static final int defaultMode = modeNone;

        /**
         * createEntryWithClient stores the matched webModeNames index, and these constants equal
         * those indices: report is index 1 = 1 << 0, and device is index 2 = 1 << 1.
         */
        public static final int webUnknown = 0;
        public static final int webReport = 1 << 0;
        public static final int webDevice = 1 << 1;

        /**
         * License-type codes. Each one is the index of its name in productLookupNames, which
         * createEntry searches, so a new type needs a name at the same index.
         */
        public static final int reportEngine = 1;

        public static final int bear = 2;

        public static final int netReportEngine = 3;

        public static final int portal = 4;

        public static final int autoTagMax = 5;
        public static final int javelinProduct = 6;
        public static final int autoTagBi = 7;
        public static final int autoTagJavelin = 8;

        public static final int engineWebJava = 9;

        public static final int engineWebDotNet = 10;

        public static final int autoTagWeb2 = 11;

        public static final int javelinWeb = 12;

        public static final int managerProduct = 13;


        // these are bit fields
        public static final int wordTemplate = 1 << 0;
        /**
         * templateNames is indexed by this bit set. For example, word|powerpoint = 1|4 = 5 selects
         * Word & PowerPoint, so these three bits must keep their order.
         */
        public static final int excelTemplate = 1 << 1;
        public static final int powerPointTemplate = 1 << 2;
        public static final int allTemplates = wordTemplate | excelTemplate | powerPointTemplate;


        // these are bit fields
        public static final int formatCsv = 1 << 0;
        /**
         * Bits set by createEntryWithClient from the outputFormat tokens. formatAll (0xfff) is
         * used whenever no tokens are given, and toString prints the value in hex only when it is
         * narrower than that.
         */
        public static final int formatDocx = 1 << 1;
        public static final int formatSml = 1 << 2;
        public static final int formatHtml = 1 << 3;
        public static final int formatPdf = 1 << 4;
        public static final int formatPptx = 1 << 5;
        public static final int formatPrinter = 1 << 6;
        public static final int formatRtf = 1 << 7;
        public static final int formatTxt = 1 << 8;
        public static final int formatWml = 1 << 9;
        public static final int formatXls = 1 << 10;
        public static final int formatXlsx = 1 << 11;
        public static final int formatAll = formatCsv | formatDocx | formatSml | formatHtml | formatPdf | formatPptx | formatPrinter | formatRtf | formatTxt | formatWml | formatXls | formatXlsx;

        /**
         * Indexed by product code. createEntryWithClient searches it ignoring case, and
         * buildLicenseXml writes these names into the ex-product attribute.
         */
        private static String[] productNames = {"unknown", "engine", "autotag", "arrow", "javelin", "engineweb", "autotagweb", "RESTfulEngine", "artist", "manager"}; // unknown must be first
        /**
         * Platform codes 1 and 2 index java and dotnet. Code 3, which manager entries use to mean
         * both platforms, has no name here.
         */
        private static String[] platformNames = {"unknown", "java", "dotnet"}; // unknown must be first
        /**
         * Has no unknown slot, so index 0 (standard) is bit 0 and each index is the shift used for
         * that mode.
         */
        private static String[] modeNames = {"standard", "pod-only", "max", "jax", "bi-design", "bi-query"};
        private static String[] webModeNames = {"unknown", "report", "device"}; // unknown must be first

        /**
         * createEntry searches this list ignoring case. A name's position gives the entry's
         * licenseType, and index 0 is treated as no match.
         */
        private static String[] productLookupNames = {"unk", "ReportEngine", "Bear", "netReportEngine", "Portal", "AutoTagMax", "Javelin", "AutoTagBI", "AutoTagJavelin",
                "EngineWebJava", "EngineWebDotNet", "AutoTagWeb", "JavelinWeb", "Manager"}; // unknown must be first.
        /**
         * getProductName falls back to these names when the platform-specific arrays don't reach
         * the product code.
         */
        private static String[] productDisplayNames = {"UNKNOWN", "Engine", "Designer", "Arrow", "Javelin",
                "Engine(web)", "Designer(web)", "RESTful Engine", "Artist", "Manager"}; // unknown must be first
        /**
         * Holds only two names, so getProductName uses the platform-specific arrays just for
         * unknownProduct and engine.
         */
        private static String[] javaDisplayNames = {"UNKNOWN", "Java Engine"}; // unknown must be first
        private static String[] dotNetDisplayNames = {"UNKNOWN", ".NET Engine"}; // unknown must be first
        private static String[] templateNames = {"unk", "Word", "Excel", "Word & Excel", "PowerPoint",
                "Word & PowerPoint", "Excel & PowerPoint", "All"}; // index is template num & unk must be index #0!
        private static String[] menuNames = {"design", "udt", "arrow", "unk", "BI"}; // unk must be index #3

        private int product = unknownProduct;
        /** when engine is the focus and you switch from another product, this is set to the other product */
        private int previousProduct = unknownProduct;
        /**
         * 1 means java, 2 means .NET and 3 means both (manager). It stays 0 until a creator sets
         * it.
         */
        private int platform = 0;
        private int modes = 0;
        private int webMode = 0;
        /**
         * Defaults to true. Both creators overwrite it only when strDev is non-null, so an entry
         * built with a null isDev value stays a dev entry.
         */
        private boolean isDev = true;
        /**
         * The productLookupNames index for this entry. createEntry throws when it stays 0;
         * createEntryWithClient fills it through deriveLicenseType.
         */
        private int licenseType = 0;
        /** similar to previousProduct but with licenseType. */
        private int previousLicenseType = 0;
        private int templates = allTemplates;
        private int outputFormats = formatAll;
        private int menus = menuDesignFlag | menuUdtFlag;
        private int defaultMenu = menuUdt;
        /**
         * 0 means unlimited reports, as isUnlimitedReports shows. When no template list is given,
         * 0 also selects all templates; any other count selects Word only.
         */
        private int numReports = 0;
        private int numMachines = 1;
        private int numCpus = 2;
        private int numUsers = 0;
        /**
         * A raw list of IpRange. If it is empty, findKey accepts the entry on any machine. It is
         * filled from range elements and from a host element that names this machine.
         */
        private List ipRanges;
        private boolean isSite = true;
        /**
         * 0 means no threading.
         */
        private int numThreads = 0;
        /**
         * Built by the XML constructor as a semicolon-terminated list and shown by toString. The
         * restriction itself is enforced through ipRanges.
         */
        private String hostnames;
        /**
         * When non-null, checkCallStack requires at least one stack frame whose class name
         * contains one of these names. A null value turns the check off.
         */
        private List<String> callStackClassNames;
        private boolean allowMultipleUsers;
        private int maxPages = 0;
        private boolean isClient;
        private boolean isDevOrClient;
        private boolean forceLurkerOn;
        private String accountName;
        private String entryApiKey;
        /**
         * -1 means not set. Only the web license types in createEntry, and any entry from
         * createEntryWithClient that has the attribute, replace it.
         */
        private int numOfflineReports = -1;

        /**
         * offline reports allowed.
         * @return the number of reports that can be run before the json key is checked again; -1 if not set.
         */
        public int getNumOfflineReports() {
            return numOfflineReports;
        }

        /**
         * Leaves every field at its declared default. licenseType stays 0 and ipRanges stays null,
         * so addIpRange cannot be used on such an entry.
         */
        public LicenseEntry() {
        }

        /**
         * Changes the platform without re-deriving licenseType, even though deriveLicenseType
         * chooses the engine and engineWeb types by platform.
         */
        public void setPlatform(int plat) {
            platform = plat;
        }

        /**
         * Copies product data and limits, but not webMode, hostnames, accountName, entryApiKey,
         * numOfflineReports, allowMultipleUsers, isSite, isDevOrClient or forceLurkerOn. The first
         * branch of convertTo sets the first four of those by hand.
         */
        private LicenseEntry(LicenseEntry src) {
            product = src.product;
            previousProduct = src.previousProduct;
            platform = src.platform;
            modes = src.modes;
            isDev = src.isDev;
            licenseType = src.licenseType;
            previousLicenseType = src.previousLicenseType;
            templates = src.templates;
            outputFormats = src.outputFormats;
            menus = src.menus;
            defaultMenu = src.defaultMenu;
            numReports = src.numReports;
            numMachines = src.numMachines;
            numCpus = src.numCpus;
            numThreads = src.numThreads;
            numUsers = src.numUsers;
            if (src.ipRanges != null)
                ipRanges = new ArrayList(src.ipRanges);
            // The class-name list is shared rather than copied. addCallStackClasses replaces it
            // with a new list instead of changing it.
            callStackClassNames = src.callStackClassNames;
            maxPages = src.maxPages;
            isClient = src.isClient;
        }

        /**
         * Builds an entry from the older attribute set, where product names a license type in
         * productLookupNames and the switch below turns that type into a product code and
         * platform. A non-numeric count throws NumberFormatException, which escapes the XML
         * constructor's catch of LicenseException; load then wraps it as code 2.
         */
        private static LicenseEntry createEntry(String strDev, String strProduct, String strTemplate,
                                                String strMenu, String strDefMenu, String strNum, String strMach,
                                                String strCPUs, String strUsers, String strMaxPages, String strSite,
                                                String strNumThreads, String strAllowMultipleUsers,
                                                String strAccoutName, String strApiKey, String strNumOfflineReports) throws LicenseException {
            LicenseEntry rtn = new LicenseEntry();

            // isDevOrClient simply mirrors isDev here, because this attribute set has no client
            // flag.
            if (strDev != null)
                rtn.isDev = rtn.isDevOrClient = strDev.equalsIgnoreCase("true");
            if (strSite != null)
                rtn.isSite = strSite.equalsIgnoreCase("true");
            // A missing or empty product counts as ReportEngine, which gives a Java engine entry.
            if (StringUtils.isNullOrEmpty(strProduct))
                strProduct = "ReportEngine";
            for (int ind = 0; ind < productLookupNames.length; ind++)
                if (strProduct.equalsIgnoreCase(productLookupNames[ind]) ||
                        (strProduct.startsWith("ex") && strProduct.equalsIgnoreCase(productLookupNames[ind].substring(2)))) {
                    rtn.licenseType = ind;
                    break;
                }
            // For example, AutoTagMax matches index 5, so licenseType becomes autoTagMax. A name
            // not in the list leaves 0 and throws code 13.
            if (0 == rtn.licenseType)
                throw new LicenseException(13, "key is for " + strProduct);

            if (!StringUtils.isNullOrEmpty(strNum)) rtn.numReports = Integer.parseInt(strNum);
            if (!StringUtils.isNullOrEmpty(strMach)) rtn.numMachines = Integer.parseInt(strMach);
            if (!StringUtils.isNullOrEmpty(strCPUs)) rtn.numCpus = Integer.parseInt(strCPUs);
            if (!StringUtils.isNullOrEmpty(strUsers)) rtn.numUsers = Integer.parseInt(strUsers);
            if (!StringUtils.isNullOrEmpty(strMaxPages)) rtn.maxPages = Integer.parseInt(strMaxPages);
            if (!StringUtils.isNullOrEmpty(strNumThreads)) rtn.numThreads = Integer.parseInt(strNumThreads);
            if (!StringUtils.isNullOrEmpty(strAllowMultipleUsers)) rtn.allowMultipleUsers = strAllowMultipleUsers.toLowerCase().trim().equals("true");

            rtn.ipRanges = new ArrayList();

            if (StringUtils.isNullOrEmpty(strTemplate)) {
                // if template not supplied: all templates for unlimited reports, else word only
                rtn.templates = (rtn.numReports == 0 ? allTemplates : wordTemplate);
            } else {
                // Tokens are compared exactly, including case. Any unknown token throws code 18
                // naming the whole list. For example, word;excel gives 1|2 = 3, which
                // templateNames shows as Word & Excel.
                rtn.templates = 0;
                StringTokenizer tok = new StringTokenizer(strTemplate, ";");
                while (tok.hasMoreTokens()) {
                    String str = tok.nextToken();
                    if (str.equals("word")) rtn.templates |= wordTemplate;
                    else if (str.equals("excel")) rtn.templates |= excelTemplate;
                    else if (str.equals("powerpoint")) rtn.templates |= powerPointTemplate;
                    else if (str.equals("all")) rtn.templates |= allTemplates;
                    else throw new LicenseException(18, "unknown template type " + strTemplate);
                }
            }

            // Without a menu list, the defaults follow the license type already found: the BI type
            // gets all four menus, the Max and Javelin types get three, and every other type gets
            // design and udt.
            if (StringUtils.isNullOrEmpty(strMenu)) {
                if (rtn.licenseType == autoTagBi) {
                    rtn.menus = menuDesignFlag | menuUdtFlag | menuArrowFlag | menuBiFlag;
                } else if ((rtn.licenseType == autoTagMax) || (rtn.licenseType == autoTagJavelin)) {
                    rtn.menus = menuDesignFlag | menuUdtFlag | menuArrowFlag;
                } else {
                    rtn.menus = menuDesignFlag | menuUdtFlag;
                }
            } else {
                // Unknown menu tokens are skipped rather than rejected. Only a list containing no
                // known token throws code 18.
                rtn.menus = 0;
                StringTokenizer tok = new StringTokenizer(strMenu, ";");
                while (tok.hasMoreTokens()) {
                    String str = tok.nextToken();
                    if (str.equals("design")) rtn.menus |= menuDesignFlag;
                    else if (str.equals("udt")) rtn.menus |= menuUdtFlag;
                    else if (str.equals("arrow")) rtn.menus |= menuArrowFlag;
                    else if (str.equals("bi")) rtn.menus |= menuBiFlag;
                }
                if (rtn.menus == 0)
                    throw new LicenseException(18, "unknown menu " + strMenu);
            }

            // An empty value stores menuUdt, which is the position 1. A named value stores its
            // flag instead, so arrow gives 4 and bi gives 16.
            if (StringUtils.isNullOrEmpty(strDefMenu))
                rtn.defaultMenu = menuUdt;
            else if (strDefMenu.equals("design")) rtn.defaultMenu = menuDesignFlag;
            else if (strDefMenu.equals("udt")) rtn.defaultMenu = menuUdtFlag;
            else if (strDefMenu.equals("arrow")) rtn.defaultMenu = menuArrowFlag;
            else if (strDefMenu.equals("bi")) rtn.defaultMenu = menuBiFlag;
            else throw new LicenseException(18, "unknown default menu " + strDefMenu);

            // Every license type from 1 to 13 has a case. Platform 1 is Java, 2 is .NET and 3 is
            // both. Only the four web types keep the account name, API key and offline-report
            // count.
            switch (rtn.licenseType) {
                case reportEngine:
                    rtn.product = engine;
                    rtn.platform = 1;   // reflect java
                    break;
                case bear:
                    rtn.product = autotag;
                    rtn.platform = 2;   // reflect .NET
                    rtn.modes = (modeStandard | modePodOnly); // no max
                    break;
                case netReportEngine:
                    rtn.product = engine;
                    rtn.platform = 2;   // reflect .NET
                    break;
                case portal:
                    rtn.product = arrow;
                    rtn.platform = 2;   // reflect .NET
                    break;
                case autoTagMax:
                    rtn.product = autotag;
                    rtn.platform = 2;   // reflect .NET
                    rtn.modes = (modeStandard | modePodOnly | modeMax);
                    break;
                case javelinProduct:
                    DebugException2.breakIfDebug();
                    rtn.product = javelin;
                    rtn.platform = 2;   // reflect .NET
                    break;
                case autoTagBi:
                    rtn.product = autotag;
                    rtn.platform = 2;   // reflect .NET
                    rtn.modes = (modeStandard | modePodOnly | modeBiDesign | modeBiQuery);
                    break;
                case autoTagJavelin:
                    DebugException2.breakIfDebug();
                    rtn.product = autotag;
                    rtn.platform = 2;   // reflect .NET
                    rtn.modes = (modeStandard | modePodOnly | modeJax);
                    break;
                case engineWebJava:
                    rtn.product = engineWeb;
                    rtn.platform = 1;   // reflect Java
                    rtn.accountName = strAccoutName;
                    rtn.entryApiKey = strApiKey;
                    if (strNumOfflineReports != null && strNumOfflineReports.length() > 0)
                        rtn.numOfflineReports = Integer.parseInt(strNumOfflineReports);
                    break;
                case autoTagWeb2:
                    rtn.product = autotagWeb;
                    rtn.platform = 2;   // reflect .NET
                    rtn.accountName = strAccoutName;
                    rtn.entryApiKey = strApiKey;
                    if (strNumOfflineReports != null && strNumOfflineReports.length() > 0)
                        rtn.numOfflineReports = Integer.parseInt(strNumOfflineReports);
                    break;
                case engineWebDotNet:
                    rtn.product = engineWeb;
                    rtn.platform = 2;   // reflect .NET
                    rtn.accountName = strAccoutName;
                    rtn.entryApiKey = strApiKey;
                    if (strNumOfflineReports != null && strNumOfflineReports.length() > 0)
                        rtn.numOfflineReports = Integer.parseInt(strNumOfflineReports);
                    break;
                case javelinWeb:
                    rtn.product = engineWeb;
                    rtn.platform = 2;   // reflect .NET
                    rtn.accountName = strAccoutName;
                    rtn.entryApiKey = strApiKey;
                    if (strNumOfflineReports != null && strNumOfflineReports.length() > 0)
                        rtn.numOfflineReports = Integer.parseInt(strNumOfflineReports);
                    break;

                case managerProduct:
                    rtn.product = manager;
                    rtn.platform = 3;   // reflect both Java & .NET
                    break;
            }
            return rtn;
        }

        /**
         * Builds an entry from the ex- attribute set, which names product, platform and modes
         * directly; deriveLicenseType then fills licenseType from them. This set adds a client
         * flag, output formats, a web mode and a lurker switch that createEntry lacks.
         */
        private static LicenseEntry createEntryWithClient(String strDev, String strClient, String strProduct,
                                                          String strPlatform, String strModes, String strWebModes,
                                                          String strTemplate, String strOutFmt, String strNum,
                                                          String strMach, String strCPUs, String strUsers,
                                                          String strMaxPages, String strSite, String strNumThreads,
                                                          String strAllowMultipleUsers, String strAccountName, String strApiKey,
                                                          String strNumOfflineReports, String strForceLurker) throws LicenseException {
            LicenseEntry rtn = new LicenseEntry();

            if (strDev != null) rtn.isDev = strDev.equalsIgnoreCase("true");
            if (strClient != null) rtn.isClient = strClient.equalsIgnoreCase("true");
            if (rtn.isDev || rtn.isClient)
                rtn.isDevOrClient = true;
            if (strSite != null)
                rtn.isSite = strSite.equalsIgnoreCase("true");
            if (strForceLurker != null) rtn.forceLurkerOn = strForceLurker.equalsIgnoreCase("true");
            // Product must be present or code 11 is thrown. strPlatform must also be non-null,
            // because it is compared directly in the loop below.
            if (strProduct == null) {
                throw new LicenseException(11);
            }
            // Names are compared against productNames ignoring case. For example, Engine matches
            // index 1 (engine). unknown also matches index 0, but that leaves 0 and throws code
            // 13.
            for (int ind = 0; ind < productNames.length; ind++)
                if (strProduct.equalsIgnoreCase(productNames[ind])) {
                    rtn.product = ind;
                    break;
                }
            if (0 == rtn.product)
                throw new LicenseException(13, "key is for product " + strProduct);
            for (int ind = 0; ind < platformNames.length; ind++)
                if (strPlatform.equalsIgnoreCase(platformNames[ind])) {
                    rtn.platform = ind;
                    break;
                }
            if (0 == rtn.platform)
                throw new LicenseException(13, "key is for platform " + strPlatform);

            // Each count that is present must be a decimal integer, or Integer.parseInt throws
            // NumberFormatException. Absent counts keep the field defaults: 1 machine, 2 CPUs and
            // 0 (unlimited) for the rest.
            if (!StringUtils.isNullOrEmpty(strNum)) rtn.numReports = Integer.parseInt(strNum);
            if (!StringUtils.isNullOrEmpty(strMach)) rtn.numMachines = Integer.parseInt(strMach);
            if (!StringUtils.isNullOrEmpty(strCPUs)) rtn.numCpus = Integer.parseInt(strCPUs);
            if (!StringUtils.isNullOrEmpty(strUsers)) rtn.numUsers = Integer.parseInt(strUsers);
            if (!StringUtils.isNullOrEmpty(strMaxPages)) rtn.maxPages = Integer.parseInt(strMaxPages);
            if (!StringUtils.isNullOrEmpty(strNumThreads)) rtn.numThreads = Integer.parseInt(strNumThreads);
            if (!StringUtils.isNullOrEmpty(strAllowMultipleUsers)) rtn.allowMultipleUsers = strAllowMultipleUsers.toLowerCase().trim().equals("true");

            rtn.ipRanges = new ArrayList();

            if (StringUtils.isNullOrEmpty(strTemplate)) {
                // if template not supplied: all templates for unlimited reports, else word only
                rtn.templates = (rtn.numReports == 0 ? allTemplates : wordTemplate);
            } else {
                rtn.templates = 0;
                StringTokenizer tok = new StringTokenizer(strTemplate, ";");
                while (tok.hasMoreTokens()) {
                    String str = tok.nextToken();
                    if (str.equals("word")) rtn.templates |= wordTemplate;
                    else if (str.equals("excel")) rtn.templates |= excelTemplate;
                    else if (str.equals("powerpoint")) rtn.templates |= powerPointTemplate;
                    else if (str.equals("all")) rtn.templates |= allTemplates;
                    else throw new LicenseException(18, "unknown template type " + strTemplate);
                }
            }

            // With no list, every format is allowed. Otherwise only the listed formats are. Tokens
            // match exactly, and an unknown token throws code 25 naming the whole list.
            if (StringUtils.isNullOrEmpty(strOutFmt)) {
                // if output format not supplied, any option is okay
                rtn.outputFormats = formatAll;
            } else {
                rtn.outputFormats = 0;
                StringTokenizer tok = new StringTokenizer(strOutFmt, ";");
                while (tok.hasMoreTokens()) {
                    String str = tok.nextToken();
                    if (str.equals("csv")) rtn.outputFormats |= formatCsv;
                    else if (str.equals("docx")) rtn.outputFormats |= formatDocx;
                    else if (str.equals("sml")) rtn.outputFormats |= formatSml;
                    else if (str.equals("html")) rtn.outputFormats |= formatHtml;
                    else if (str.equals("pdf")) rtn.outputFormats |= formatPdf;
                    else if (str.equals("pptx")) rtn.outputFormats |= formatPptx;
                    else if (str.equals("printer")) rtn.outputFormats |= formatPrinter;
                    else if (str.equals("rtf")) rtn.outputFormats |= formatRtf;
                    else if (str.equals("txt")) rtn.outputFormats |= formatTxt;
                    else if (str.equals("wml")) rtn.outputFormats |= formatWml;
                    else if (str.equals("xls")) rtn.outputFormats |= formatXls;
                    else if (str.equals("xlsx")) rtn.outputFormats |= formatXlsx;
                    else if (str.equals("all")) rtn.outputFormats |= formatAll;
                    else throw new LicenseException(25, "unknown output format type " + strOutFmt);
                }
            }

            // Each token is lower-cased, trimmed and ORed in as 1 shifted by its modeNames index.
            // For example, standard;max gives 1|4 = 5. Unknown tokens are ignored; only a list
            // with no known token throws code 18.
            if (StringUtils.isNullOrEmpty(strModes)) {
                // if mode not supplied, off
                rtn.modes = modeNone;
            } else {
                StringTokenizer tok = new StringTokenizer(strModes, ";");
                while (tok.hasMoreTokens()) {
                    String str = tok.nextToken().toLowerCase().trim();
                    for (int index = 0; index < modeNames.length; index++) {
                        if (modeNames[index].equals(str)) {
                            rtn.modes |= (1 << index);
                        }
                    }
                }
                if (rtn.modes == 0)
                    throw new LicenseException(18, "unknown modes " + strModes);
            }

            // A web mode name that matches nothing leaves webMode at 0 (webUnknown) without
            // raising an error. Matching here is case-sensitive and the value is not trimmed.
            if (StringUtils.isNullOrEmpty(strWebModes)) {
                // if web mode not supplied, default to report
                rtn.webMode = webReport;
            } else {
                for (int index = 0; index < webModeNames.length; index++) {
                    if (webModeNames[index].equals(strWebModes)) {
                        rtn.webMode = index;
                    }
                }
            }

            // Both values are stored as given, possibly null. getAccountName and getEntryApiKey
            // trim them, so they need non-null values.
            rtn.accountName = strAccountName;
            rtn.entryApiKey = strApiKey;

            if (!StringUtils.isNullOrEmpty(strNumOfflineReports))
                rtn.numOfflineReports = Integer.parseInt(strNumOfflineReports);

            // Must run last. It reads product, platform and modes, and for AutoTag and Artist it
            // replaces the default menus and defaultMenu.
            deriveLicenseType(rtn);

            return rtn;
        }

        /**
         * Sets licenseType from product, platform and modes. For autotag, the first set bit wins
         * in the order BI design, jax, max, pod-only. For example, standard;pod-only;max (7) has
         * no BI or jax bit, so it becomes autoTagMax with the arrow menu as default.
         */
        private static void deriveLicenseType(LicenseEntry rtn) {
            switch (rtn.product) {
                case engine:
                    // Platform 1 gives reportEngine. Any other platform, including 3, gives
                    // netReportEngine.
                    rtn.licenseType = rtn.platform == 1 ? reportEngine : netReportEngine;
                    break;
                // Artist is stored as an autoTagMax license whatever its modes are, with three
                // menus and arrow as the default.
                case artist:
                    rtn.menus = menuDesignFlag | menuUdtFlag | menuArrowFlag;
                    rtn.defaultMenu = menuArrowFlag;
                    rtn.licenseType = autoTagMax;
                    break;
                case autotag:
                    if ((rtn.modes & modeBiDesign) != 0) {
                        rtn.menus = menuDesignFlag | menuUdtFlag | menuArrowFlag | menuBiFlag;
                        rtn.defaultMenu = menuBiFlag;
                        rtn.licenseType = autoTagBi;
                    } else if ((rtn.modes & modeJax) != 0) {
                        rtn.menus = menuDesignFlag | menuUdtFlag | menuArrowFlag;
                        rtn.defaultMenu = menuArrowFlag;
                        rtn.licenseType = autoTagJavelin;
                    } else if ((rtn.modes & modeMax) != 0) {
                        rtn.menus = menuDesignFlag | menuUdtFlag | menuArrowFlag;
                        rtn.defaultMenu = menuArrowFlag;
                        rtn.licenseType = autoTagMax;
                    } else if ((rtn.modes & modePodOnly) != 0) {
                        rtn.menus = menuUdtFlag;
                        rtn.defaultMenu = menuUdtFlag;
                        rtn.licenseType = bear;
                    } else {
                        // With no pod-only, max, jax or BI-design bit, including no modes at all,
                        // the result is bear with design and udt menus.
                        rtn.menus = menuDesignFlag | menuUdtFlag;
                        rtn.defaultMenu = menuUdt;
                        rtn.licenseType = bear;
                    }
                    break;
                case arrow:
                    rtn.licenseType = portal;
                    break;
                case javelin:
                    rtn.licenseType = javelinProduct;
                    break;
                case autotagWeb:
                    rtn.licenseType = autoTagWeb2;
                    break;
                case engineWeb:
                    rtn.licenseType = rtn.platform == 1 ? engineWebJava : engineWebDotNet;
                    break;
                case manager:
                    rtn.licenseType = manager;
                    break;
            }
        }


        /**
         * Relies on ipRanges being non-null. Both creators set it to an empty list before this can
         * be called.
         */
        private void addIpRange(String start, String end) {
            ipRanges.add(new IpRange(start, end));
        }

        public int getProduct() {
            return product;
        }

        /**
         * The platform arrays hold only unknown and engine, so platform-specific names apply only
         * to products 0 and 1. For example, engine on platform 2 gives .NET Engine, while autotag
         * on any platform falls through to Designer.
         */
        public String getProductName() {
            if (product < javaDisplayNames.length && platform == 1)
                return javaDisplayNames[product];
            if (product < dotNetDisplayNames.length && platform == 2)
                return dotNetDisplayNames[product];
            if (product < productDisplayNames.length)
                return productDisplayNames[product];
            return "Unknown product " + product;
        }

        public int getPreviousProduct() {
            return previousProduct;
        }

        public void setPreviousProduct(int exPrevProduct) {
            previousProduct = exPrevProduct;
        }

        public int getPlatform() {
            return platform;
        }

        public int getModes() {
            return modes;
        }

        public int getWebMode() {
            return webMode;
        }

        public boolean isDev() {
            return isDev;
        }

        public int getLicenseType() {
            return licenseType;
        }

        /**
         * True only for the four AutoTag-family license types (bear, BI, Javelin, Max). Engine
         * types such as reportEngine return false.
         */
        public boolean isEngineLicense() {
            return ((licenseType == bear) || (licenseType == autoTagBi) || (licenseType == autoTagJavelin) || (licenseType == autoTagMax));
        }

        public int getPreviousLicenseType() {
            return previousLicenseType;
        }

        public int getTemplates() {
            return templates;
        }

        public int getOutputFormats() {
            return outputFormats;
        }

        public int getMenus() {
            return menus;
        }

        public int getDefaultMenu() {
            return defaultMenu;
        }

        public int getNumReports() {
            return numReports;
        }

        public int getNumMachines() {
            return numMachines;
        }

        public int getNumCpus() {
            return numCpus;
        }

        public int getNumUsers() {
            return numUsers;
        }

        public boolean isUnlimitedReports() {
            return numReports == 0;
        }

        /** Printing is enabled by an entry whose output formats include the printer. */
        public boolean isPrintingEnabled() {
            return (outputFormats & formatPrinter) != 0;
        }

        public int getMaxPages() {
            return maxPages;
        }

        public boolean isUnlimitedPages() {
            return maxPages == 0;
        }

        public boolean isSite() {
            return isSite;
        }

        /**
         * Threading needs all of the following: a non-zero numThreads, neither this entry nor the
         * entry it was converted from being the RESTful engine, and more processors than numCpus.
         * For example, with numCpus 2, a 4-processor machine returns true and a 2-processor one
         * returns false.
         */
        public boolean isThreadingEnabled() {
            if (numThreads == 0)
                return false;
            if (getProduct() == LicenseEntry.restfulEngine)
                return false;
            if (getPreviousProduct() == LicenseEntry.restfulEngine)
                return false;
            return SystemWrapper.getNumProcessors() > numCpus;
        }

        public int getNumThreads() {
            return numThreads;
        }

        public boolean allowsMultipleUsers() {
            return allowMultipleUsers;
        }

        /**
         * If true, this key is marked as a client key.
         */
        public boolean isClient() {
            return isClient;
        }

        /**
         * If true, this key is a dev key or a client key.
         */
        public boolean isDevOrClient() {
            return isDevOrClient;
        }

        /**
         * If true, the lurker is forced on for this license.
         */
        public boolean isForceLurkerOn() {
            return forceLurkerOn;
        }

        /**
         * Walks the current thread's frames from the top and returns at the first frame whose
         * class name contains any listed name. If none does, it throws code 29 with every frame's
         * class name, each followed by a semicolon. LicenseException must be unchecked, since it
         * is thrown here without a throws clause.
         */
        public void checkCallStack() {
            if (callStackClassNames == null)
                return;
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            StringBuilder buf = new StringBuilder();
            for (int indStack = 0; indStack < stackTrace.length; indStack++) {
                String className = stackTrace[indStack].getClassName();
                for (int indList = 0; indList < callStackClassNames.size(); indList++) {
                    if (className.contains(callStackClassNames.get(indList)))
                        return;
                }
                buf.append(className).append(';');
            }
            throw new LicenseException(29, buf.toString());
        }

        /**
         * The platform is shown only for engine entries, and output formats only when narrower
         * than formatAll. templateNames is indexed directly by the template bits, which covers the
         * values 0 to 7.
         */
        public String toString() {
            StringBuffer rtn = new StringBuffer(
                    "  " + productNames[product] + (product == engine ? ", " + platformNames[platform] : "")
                            + ", Tmpl: " + templateNames[templates] + (isDev ? ", DEV" : "")
                            + (outputFormats == formatAll ? "" : ("OutFmt: 0x" + Integer.toHexString(outputFormats)))
                            + (isClient ? ", DCL" : "") + ", Modes: " + modesToString(modes) + ", Menus: " + modesToString(menus)
                            + ", def-menu: " + modesToString(defaultMenu) + ", Reports: " + (isUnlimitedReports() ? "unlimited" : Integer.toString(numReports))
                            + ", Pages: " + (maxPages == 0 ? "unlimited" : Integer.toString(maxPages))
                            + ", Machines: " + numMachines + ", CPUs: " + numCpus + ", Threads: " + numThreads
                            + ", allowMultipleUsers:" + allowMultipleUsers
                            + ", Users: " + numUsers + ", isSite: " + isSite + ", Hostnames: " + hostnames);
            return rtn.toString();
        }

        /**
         * Joins the modeNames of each set bit with semicolons. For example, 5 gives standard;max.
         * Bits above 5 are ignored, and 0 gives an empty string. buildLicenseXml writes ex-modes
         * with this, and createEntryWithClient parses it back.
         */
        static String modesToString(int mode) {
            StringBuffer buf = new StringBuffer();
            for (int index = 0; index < modeNames.length; index++)
                if ((mode & (1 << index)) != 0) {
                    if (buf.length() > 0)
                        buf.append(";");
                    buf.append(modeNames[index]);
                }
            return buf.toString();
        }

        /**
         * Trims on every call. The field must be non-null, so this is only meaningful for entries
         * whose account name was set.
         */
        public String getAccountName() {
            return accountName.trim();
        }

        public String getEntryApiKey() {
            return entryApiKey.trim();
        }
    }

    /**
     * An inclusive IPv4 range held as four octet values for the start and four for the end.
     */
    private static class IpRange {
        private short[] fromAddress;
        private short[] toAddress;

        IpRange(String strStart, String strEnd) {
            fromAddress = parseAddress(strStart);
            toAddress = parseAddress(strEnd);
        }

        /**
         * Splits on dots into up to four values. Missing octets stay 0, so 10.0 gives 10.0.0.0. A
         * fifth part throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
         * NumberFormatException.
         */
        private short[] parseAddress(String str) {
            StringTokenizer tok = new StringTokenizer(str, ".");
            short[] rtn = new short[4];
            int ind = 0;
            while (tok.hasMoreTokens()) {
                rtn[ind] = (short)Integer.parseInt(tok.nextToken());
                ind++;
            }
            return rtn;
        }

        /**
         * returns true if this entire range is 0-255 (anything goes)
         */
        boolean isAllAddresses() {
            for (int ind = 0; ind < 4; ind++)
                if (fromAddress[ind] != 0 || toAddress[ind] != 255)
                    return false;
            return true;
        }

        /**
         * True as soon as any one address falls inside the range. An empty array gives false.
         */
        boolean matchesAny(InetAddress[] addr) {
            for (int i = 0; i < addr.length; i++)
                if (matchesBytes(addr[i].getAddress()))
                    return true;
            return false;
        }


        boolean matches(InetAddress addr) {
            return matchesBytes(addr.getAddress());
        }

        boolean matchesBytes(byte[] addr) {
            for (int ind = 0; ind < 4; ind++) {
                // Masking with 0xff turns Java's signed byte into 0 to 255. For example, byte -1
                // becomes 255.
                short val = (short)(((short)addr[ind]) & 0xff);
                // the first octet that is not on a range boundary decides the match
                if (val != fromAddress[ind] && toAddress[ind] != val)
                    return val >= fromAddress[ind] && toAddress[ind] >= val;
            }
            return true;
        }

        public String toString() {
            return fromAddress[0] + "." + fromAddress[1] + "." + fromAddress[2] + "." + fromAddress[3]
                    + " - " + toAddress[0] + "." + toAddress[1] + "." + toAddress[2] + "." + toAddress[3];
        }
    }

    public boolean isAsp() {
        return isAsp;
    }

    public boolean isTest() {
        return isTest;
    }

    public boolean isEnterprise() {
        return isEnterprise;
    }

    public boolean isCheckNumMachines() {
        return checkNumMachines;
    }

    public boolean isDemo() {
        return isDemo;
    }

    public boolean isExpress() {
        return isExpress;
    }

    public boolean isOem() {
        return isOem;
    }

    public boolean isStudent() {
        return isStudent;
    }

    public boolean isWedOff() {
        return isWedOff;
    }

    /** A demo license produces reports that can't be printed. */
    public boolean allowsPrinting() {
        return !isDemo;
    }

    /** A demo license produces reports that screen readers can't read. */
    public boolean allowsScreenReaders() {
        return !isDemo;
    }

    /** True if the entry is one of this license's entries and the license has not expired. */
    public boolean isAuthorized(LicenseEntry entry) {
        // LicenseEntry does not override equals, so contains tests identity. An entry taken from
        // another LicenseKey2 object fails even when its fields are equal.
        return entries != null && entries.contains(entry) && !isExpired();
    }

    /**
     * Compares instants against the current time. A license with no expiry never expires.
     */
    public boolean isExpired() {
        if (this.expires == null) {
            return false;
        }

        ZonedDateTime now = ZonedDateTime.now();
        return this.expires.isBefore(now);
    }

    public boolean hasExpiry() {
        return expires != null;
    }

    public ZonedDateTime getExpires() {
        return expires;
    }

    public void setExpires(ZonedDateTime expires) {
        this.expires = expires;
    }

    public int getVersion() {
        return version;
    }

    public String getCompany() {
        return company;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getLicenseServerInstanceGuid() {
        return licenseServerInstanceGuid;
    }

    /**
     * Needs entries to be non-null. It is true only for a license with no entries and a non-empty
     * API key, which is the shape the API-key constructor builds.
     */
    public boolean isApiKeyOnly() {
        return entries.size() == 0 && hasApiKey();
    }

    public boolean hasApiKey() {
        return !StringUtils.isNullOrEmpty(apiKey);
    }

    public boolean isReportUsage() {
        return isReportUsage;
    }

    public int getProduct() {
        return product;
    }

    public String getContact() {
        return contact;
    }

    public String getFooter() {
        return footer;
    }

    public boolean hasFooter() {
        return !StringUtils.isNullOrEmpty(footer);
    }


    /** true if any entry is for the RESTful engine. */
    public boolean hasRestfulEntry() {
        // Scans the entries in order and stops at the first one whose product code is 7
        // (restfulEngine).
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i).getProduct() == LicenseEntry.restfulEngine)
                return true;
        return false;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public int getId() {
        return id;
    }

    /** the license id as text, as the usage client names its stored files. */
    public String getLicenseId() {
        return Integer.toString(id);
    }

    public boolean isRevoked() {
        // pass the id to ErrorCodeChecker which knows what it means to be revoked.
        return ErrorCodeChecker.isKnownCode(id);
    }

    /**
     * An API key takes priority. Otherwise the text is the id, the hex version and the company,
     * then product and platform for each entry, each followed by a semicolon. For example, id 7,
     * version 0x4ffff, company Co and one engine/java entry give 7;4ffff;Co;1;1;.
     */
    public String toKeyString() {
        if(!StringUtils.isNullOrEmpty(apiKey)){
            return apiKey;
        }

        StringBuilder buf = new StringBuilder(Integer.toString(id) + ';' + Integer.toString(version, 16) + ';' + company + ';');
        for (int index = 0; index < entries.size(); index++) {
            LicenseKey2.LicenseEntry key = entries.get(index);
            buf.append(Integer.toString(key.getProduct())).append(';');
            buf.append(Integer.toString(key.getPlatform())).append(';');
        }
        return buf.toString();
    }

    /**
     * Returns the first non-zero previousLicenseType. Only convertTo sets that value, so a license
     * that was never converted falls through to 0.
     */
    public int getLicenseType() {
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            LicenseEntry key = (LicenseEntry)it.next();
            if (key.previousLicenseType != 0)
                return key.previousLicenseType;
        }
        DebugException2.breakIfDebug();
        return 0;
    }

    /**
     * if false, we should never do a check on return.
     */
    public boolean isCheckRequired(LicenseEntry key) {
        // True when any of the express, demo, dev-entry, test or footer conditions holds. A footer
        // counts only if it is non-empty, because the XML constructor turns an empty footer into
        // null.
        return (isExpress() || isDemo() || key.isDev() || isTest() || hasFooter());
    }

    /**
     * This will return true if this is the Restful engine version of Engine.
     */
    public static boolean isRestfulCaller() {
        // Returns false at once unless running on .NET or the loader source is RESTfulEngine. Only
        // then does it scan every frame against restfulClassNames.
        if (!SystemWrapper.isDotNet() && !LicenseLoader.licenseSource.equals("RESTfulEngine"))
            return false;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (int indStack = 0; indStack < stackTrace.length; indStack++) {
            String className = stackTrace[indStack].getClassName();
            for (int indList = 0; indList < restfulClassNames.size(); indList++) {
                if (className.contains(restfulClassNames.get(indList)))
                    return true;
            }
        }
        return false;
    }

    /**
     * This will return true if this is in the Restful engine stack.
     */
    public static boolean isInRestfulStack() {
        // Same scan as isRestfulCaller, but without the platform and loader-source gate.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (int indStack = 0; indStack < stackTrace.length; indStack++) {
            String className = stackTrace[indStack].getClassName();
            for (int indList = 0; indList < restfulClassNames.size(); indList++) {
                if (className.contains(restfulClassNames.get(indList)))
                    return true;
            }
        }
        return false;
    }

    public static boolean isInRestfulWorkerStack() {
        // Matches only the Java controller names, not the cli prefixes.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (int indStack = 0; indStack < stackTrace.length; indStack++) {
            String className = stackTrace[indStack].getClassName();
            for (int indList = 0; indList < restfulStackClassNames.size(); indList++) {
                if (className.contains(restfulStackClassNames.get(indList)))
                    return true;
            }
        }
        return false;
    }

    public static boolean isInAutoTagStack() {
        // Always false off .NET, because the AutoTag names are cli packages.
        if (!SystemWrapper.isDotNet())
            return false;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (int indStack = 0; indStack < stackTrace.length; indStack++) {
            String className = stackTrace[indStack].getClassName();
            for (int indList = 0; indList < autoTagClassNames.size(); indList++) {
                if (className.contains(autoTagClassNames.get(indList)))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the first entry matching both product and platform, where 0 in either argument
     * matches anything. Platform 3 is first narrowed to 2 under J# and 1 otherwise. The result is
     * null when nothing matches.
     */
    public LicenseEntry findKey(int product, int platform) {
        if (platform == 3)
            platform = SystemWrapper.isJSharp() ? 2 : 1;
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            LicenseEntry key = (LicenseEntry)it.next();
            if ((key.getProduct() == product || (product == LicenseEntry.unknownProduct)) && (key.getPlatform() == platform || platform == LicenseEntry.unknownProduct)) {
                // make sure any restricted IPs or hostnames are setup correctly.
                if (key.ipRanges == null || key.ipRanges.size() == 0)
                    return key;
                // An entry with no ranges, or with the single all-addresses range, matches without
                // looking up local addresses. Any other entry needs one local address inside one
                // of its ranges.
                if (key.ipRanges.size() == 1 && ((IpRange)key.ipRanges.get(0)).isAllAddresses())
                    return key;
                InetAddress[] addr = SystemWrapper.getAllHostAddresses();
                Iterator ip = key.ipRanges.iterator();
                while (ip.hasNext()) {
                    IpRange ipRange = (IpRange)ip.next();
                    if (ipRange.matchesAny(addr))
                        return key;
                }
            }
        }
        return null;
    }

    /**
     * Unlike findKey, an entry with no ranges never matches here, and entry order decides which
     * matching entry is returned. ipRanges must be non-null on every entry.
     */
    public LicenseEntry findKeyForAddress(InetAddress addr) {
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            LicenseEntry key = (LicenseEntry)it.next();

            Iterator ip = key.ipRanges.iterator();
            while (ip.hasNext()) {
                IpRange ipRange = (IpRange)ip.next();
                if (ipRange.matches(addr))
                    return key;
            }
        }
        return null;
    }

    private LicenseKey2() {
    }

    /**
     * Copies the entry list but not the entries themselves, so both licenses share the same
     * LicenseEntry objects. convertTo adds only to the copy's list.
     */
    private LicenseKey2(LicenseKey2 src) {
        isAsp = src.isAsp;
        isTest = src.isTest;
        isEnterprise = src.isEnterprise;
        checkNumMachines = src.checkNumMachines;
        isDemo = src.isDemo;
        isExpress = src.isExpress;
        isOem = src.isOem;
        version = src.version;
        convertVersion = src.convertVersion;
        expires = src.expires;
        company = src.company;
        contact = src.contact;
        id = src.id;
        if (src.entries != null)
            entries = new ArrayList(src.entries);
        apiKey = src.apiKey;
        licenseServerInstanceGuid = src.licenseServerInstanceGuid;
        isReportUsage = src.isReportUsage;
        product = src.product;
        isStudent = src.isStudent;
        isWedOff = src.isWedOff;
        minVersion = src.minVersion;
        footer = src.footer;
        schemaVersion = src.schemaVersion;
    }

    /**
     * Builds an enterprise license with no entries that an API key alone unlocks. apiKey must be
     * non-null because it is trimmed. The version is the running major version with 0xffff in the
     * low bytes, matching parseVersion's wildcard form; major 4 gives 0x4ffff.
     */
    public LicenseKey2(String apiKey, String licenseServerInstanceGuid, String applicationName) {


        this.apiKey = apiKey.trim();
        this.licenseServerInstanceGuid = licenseServerInstanceGuid;
        id = defaultId;
        checkNumMachines = false;
        company = "";
        contact = "";
        expires = null;
        isDemo = false;
        isEnterprise = true;
        isReportUsage = true;
        version = convertVersion = (ProcessReport.getVersionMajor() << 16) | 0xffff;
        entries = new ArrayList<>();

        // Without a name, the caller is inferred from the stack: RESTful first, then AutoTag on
        // .NET, and otherwise the plain engine for the current platform.
        if (applicationName == null) {
            if (isRestfulCaller()) {
                applicationName = "restfulengine";
            } else if (isInAutoTagStack()) {
                applicationName = "autotag";
            } else {
                applicationName = SystemWrapper.isDotNet() ? "dotnetengine" : "javaengine";
            }
        }
        // Matching ignores case and surrounding spaces. Unrecognised names fall to the default
        // case and map to engine, just like javaengine and dotnetengine do.
        switch (applicationName == null ? "" : applicationName.toLowerCase().trim()) {
            case "javaengine":
            case "dotnetengine":
                product = LicenseEntry.engine;
                break;
            case "restfulengine":
                product = LicenseEntry.restfulEngine;
                break;
            case "autotag":
                product = LicenseEntry.autotag;
                break;
            case "artist":
                product = LicenseEntry.artist;
                break;
            default:
                product = LicenseEntry.engine;
        }
    }

    /**
     * Reads either the old demo root or the evsavo/license layout. Malformed XML throws code 7. In
     * the newer layout, a key element that fails a creator's checks is skipped, while in the demo
     * layout the same failure escapes the constructor.
     */
    public LicenseKey2(InputStream xml) throws LicenseException {
        XmlDocument xmlDoc;
        try {
            xmlDoc = XmlDocument.parse(xml);
        } catch (TinyException e) {
            throw new LicenseException("License key XML is malformed", e, 7);
        }

        if (xmlDoc.getRoot().getName().equals("demo")) {
            // old style format
            isDemo = true;
            id = Integer.parseInt(xmlDoc.selectValue("/demo/id"));
            contact = company = xmlDoc.selectValue("/demo/em");
            // Uses the running major version with wildcards, so any minor and build number pass.
            // For example, major 4 gives 0x04ffff.
            version = convertVersion = parseVersion("" + ProcessReport.getVersionMajor() + ".*");
            expires = parseExpiry(xmlDoc.selectValue("/demo/ex"));
            entries = new ArrayList<>();
            String products = xmlDoc.selectValue("/demo/pr");
            // Each token may start with a platform name, so javaengine splits into engine on java.
            // Without a prefix, the platform is dotnet.
            StringTokenizer tok = new StringTokenizer(products, ";");
            while (tok.hasMoreTokens()) {
                String product = tok.nextToken().toLowerCase().trim();
                String platform = "dotnet"; // default platform
                for (int index = 0; index < LicenseEntry.platformNames.length; index++)
                    if (product.startsWith(LicenseEntry.platformNames[index])) {
                        platform = LicenseEntry.platformNames[index];
                        product = product.substring(platform.length()).trim();
                        break;
                    }
                String menuModes;
                // AutoTag gets standard and pod-only, which deriveLicenseType turns into bear with
                // the udt menu. Artist gets three modes but always becomes autoTagMax. Other
                // products get no modes.
                switch (product) {
                    case "autotag":
                        menuModes = "standard;pod-only;";
                        break;
                    case "artist":
                        menuModes = "standard;pod-only;max;";
                        break;
                    default:
                        menuModes = null;
                        break;
                }
                // Demo entries share fixed limits: not dev or client, 10 machines, 64 CPUs, 64
                // threads, 0 users and 0 pages. With no report count they are unlimited and get
                // all templates and all output formats.
                LicenseEntry key = LicenseEntry.createEntryWithClient("false", "false", product, platform, menuModes, null, null, null, null,
                        "10", "64", "0", "0", null, "64", null, null, null, null, null);
                entries.add(key);
            }
            return;
        }

        // Each flag is true only for the text true, ignoring case, and selectValue's result is
        // used directly with no null check.
        isAsp = xmlDoc.selectValue("/evsavo/license/@isAsp").equalsIgnoreCase("true");
        isTest = xmlDoc.selectValue("/evsavo/license/@isTest").equalsIgnoreCase("true");
        isEnterprise = xmlDoc.selectValue("/evsavo/license/@isEnterprise").equalsIgnoreCase("true");
        // The inverse of the others: machine counting stays on unless the attribute is exactly
        // false, ignoring case.
        checkNumMachines = !xmlDoc.selectValue("/evsavo/license/@checkNumMachines").equalsIgnoreCase("false");
        isDemo = xmlDoc.selectValue("/evsavo/license/@isDemo").equalsIgnoreCase("true");
        isExpress = xmlDoc.selectValue("/evsavo/license/@isExpress").equalsIgnoreCase("true");
        isOem = xmlDoc.selectValue("/evsavo/license/@isOem").equalsIgnoreCase("true");
        isWedOff = xmlDoc.selectValue("/evsavo/license/@isWedOff").equalsIgnoreCase("true");
        isStudent = xmlDoc.selectValue("/evsavo/license/@isStudent").equalsIgnoreCase("true");
        isReportUsage = xmlDoc.selectValue("/evsavo/license/@isReportUsage").equalsIgnoreCase("true");
        // The id must be numeric. A bad value throws NumberFormatException, which load wraps as
        // code 2.
        id = Integer.parseInt(xmlDoc.selectValue("/evsavo/license/id"));
        company = xmlDoc.selectValue("/evsavo/license/company");
        contact = xmlDoc.selectValue("/evsavo/license/contact");
        footer = xmlDoc.selectValue("/evsavo/license/footer");
        // An empty footer element is treated as no footer, so hasFooter and isCheckRequired ignore
        // it.
        if(footer != null && footer.length() == 0)
            footer = null;
        String mVer = xmlDoc.selectValue("/evsavo/license/version/@min");
        if (mVer == null || mVer.length() == 0)
            minVersion = 0;
        else
            minVersion = parseVersion(mVer);
        // The version element's text is required. Empty text still parses, to 0xffffff.
        version = parseVersion(xmlDoc.selectValue("/evsavo/license/version"));
        mVer = xmlDoc.selectValue("/evsavo/license/version/@convert");
        // Without a convert attribute, convertVersion equals version. convertTo copies
        // convertVersion into both version fields of its result.
        if (mVer == null || mVer.length() == 0)
            convertVersion = version;
        else
            convertVersion = parseVersion(mVer);
        expires = parseExpiry(xmlDoc.selectValue("/evsavo/license/expire"));
        entries = new ArrayList<>();
        XmlNodeList nodeList = xmlDoc.selectNodes("/evsavo/license/key");
        Iterator itNode = nodeList.iterator();
        // The whole loop body is one try block. A LicenseException from either creator skips that
        // key only, and the remaining keys are still read.
        while (itNode.hasNext())

            try {
                XmlNode node = (XmlNode)itNode.next();
                String numPages = node.selectValue("./@maxPages");

                // Express licenses cap keys without maxPages at 10 pages. numPages must be
                // non-null here because its length is read.
                if (isExpress) {
                    if (numPages.length() == 0) {
                        numPages = "10";
                    }
                }

                String strExPlatform = node.selectValue("./@ex-platform");
                String strExProduct = node.selectValue("./@ex-product");
                // Inside the RESTful worker stack, the platform becomes java whatever the
                // attribute says. This affects only ex-product keys, because createEntry takes no
                // platform.
                if (LicenseKey2.isInRestfulWorkerStack()) {
                    strExPlatform = "java";
                }
                LicenseEntry key;
                // A non-empty ex-product selects the newer attribute set. Without it, the older
                // product and menu attributes apply.
                if (strExProduct == null || strExProduct.length() == 0)
                    key = LicenseEntry.createEntry(node.selectValue("./@isDev"), node.selectValue("./@product"),
                            node.selectValue("./@template"), node.selectValue("./@menu"), node.selectValue("./@defMenu"),
                            node.selectValue("./@numReports"), node.selectValue("./@numMachines"),
                            node.selectValue("./@numCPUs"), node.selectValue("./@numUsers"), numPages,
                            node.selectValue("./@isSite"), node.selectValue("./@numThreads"),
                            node.selectValue("./@allowMultipleUsers"), node.selectValue("./@accountName"),
                            node.selectValue("./@apiKey"), node.selectValue("./@numOfflineReports"));
                else
                    key = LicenseEntry.createEntryWithClient(node.selectValue("./@isDev"),
                            node.selectValue("./@isClient"), node.selectValue("./@ex-product"), strExPlatform,
                            node.selectValue("./@ex-modes"), node.selectValue("./@ex-webMode"),
                            node.selectValue("./@template"), node.selectValue("./@outputFormat"),
                            node.selectValue("./@numReports"), node.selectValue("./@numMachines"),
                            node.selectValue("./@numCPUs"), node.selectValue("./@numUsers"), numPages,
                            node.selectValue("./@isSite"), node.selectValue("./@numThreads"),
                            node.selectValue("./@allowMultipleUsers"), node.selectValue("./@accountName"),
                            node.selectValue("./@apiKey"), node.selectValue("./@numOfflineReports"),
                            node.selectValue("./@forceLurkerOn"));

                // The entry is added before its ranges and hosts are attached. That works because
                // addIpRange changes the same object the list holds.
                entries.add(key);
                XmlNodeList rangeList = node.selectNodes("./range");
                Iterator it = rangeList.iterator();
                while (it.hasNext()) {
                    XmlNode ip = (XmlNode)it.next();
                    key.addIpRange(ip.selectValue("./@start"), ip.selectValue("./@end"));
                }
                // The element holds semicolon-separated class names, and blank tokens are dropped.
                // A missing or empty element leaves the list null, so checkCallStack does nothing
                // for this entry.
                XmlNode nodeCallStack = node.selectSingleNode("./call-stack");
                String cs = nodeCallStack != null ? nodeCallStack.getText() : null;
                if (!StringUtils.isNullOrEmpty(cs)) {
                    key.callStackClassNames = new ArrayList<String>();
                    StringTokenizer tok = new StringTokenizer(cs, ";");
                    while (tok.hasMoreTokens()) {
                        String className = tok.nextToken();
                        if (className != null) {
                            className = className.trim();
                            if (className.length() > 0)
                                key.callStackClassNames.add(className);
                        }
                    }

                }
                // any specific hostnames allowed to run this key? note we must resolve these to IPs.
                try {
                    // Host names are compared with this machine's canonical name, both lower-cased
                    // and trimmed. On a match, the machine's own address is added as a
                    // single-address range and the scan stops, so names after the match don't
                    // appear in hostnames.
                    rangeList = node.selectNodes("./host");
                    if (rangeList.size() > 0) {
                        InetAddress addr = InetAddress.getLocalHost();
                        String hostname = addr.getCanonicalHostName().toLowerCase().trim();
                        Iterator it1 = rangeList.iterator();
                        while (it1.hasNext()) {
                            XmlNode ip = (XmlNode)it1.next();
                            String name = ip.getText().toLowerCase().trim();
                            if (key.hostnames == null)
                                key.hostnames = "";
                            key.hostnames += name + ';';
                            if (name.equals(hostname)) {
                                key.addIpRange(addr.getHostAddress(), addr.getHostAddress());
                                break;
                            }
                        }
                        // With no matching host and no range elements, this adds a fixed
                        // single-address range so the list is no longer empty and findKey no
                        // longer treats the entry as unrestricted. If range elements exist, a
                        // non-matching host list adds nothing.
                        if (key.ipRanges.size() == 0)
                            key.addIpRange("0.1.2.3", "0.1.2.3"); // never match
                    }
                } catch (UnknownHostException e) {
                    // this should never happen
                    DebugException2.breakIfDebug();
                }

            } catch (LicenseException e) {
                // entries that fail to parse are skipped
            }
    }

    /**
     * Packs up to three dot-separated parts into major<<16 | minor<<8 | build, each masked to 8
     * bits. A * or a missing part leaves 0xff in its own byte and every lower byte. For example,
     * 4.2 gives 0x0402ff, 4.* gives 0x04ffff, and empty text gives 0xffffff.
     */
    private int parseVersion(String ver) {
        int rtn = 0xffffff;
        StringTokenizer tok = new StringTokenizer(ver, ".");
        if (tok.hasMoreTokens()) {
            String num = tok.nextToken();
            if (!num.equals("*"))
                rtn = ((Integer.parseInt(num) & 0xff) << 16) | 0xffff;
            if (tok.hasMoreTokens()) {
                num = tok.nextToken();
                if (!num.equals("*"))
                    rtn = (rtn & 0xff0000) | ((Integer.parseInt(num) & 0xff) << 8) | 0xff;
                if (tok.hasMoreTokens()) {
                    num = tok.nextToken();
                    if (!num.equals("*"))
                        rtn = (rtn & 0xffff00) | (Integer.parseInt(num) & 0xff);
                }
            }
        }
        return rtn;
    }

    /**
     * Text longer than 10 characters is read with the ISO local date-time parser; shorter text is
     * read as month-day-year. Missing time fields default to midnight and the offset to zero.
     * Failures throw DateTimeParseException, which load wraps as code 2.
     */
    private ZonedDateTime parseExpiry(String str) throws LicenseException {
        // both formats (2017-12-01T00:00:00-00:00 and M-d-yyyy) are accepted
        if (str == null || str.length() == 0)
            return null;

        DateTimeFormatterBuilder formatterBuilder = new DateTimeFormatterBuilder();
        if (str.length() > 10) {
            //2017-12-01T00:00:00-00:00
            formatterBuilder.append(DateTimeFormatter.ISO_LOCAL_DATE_TIME.withResolverStyle(ResolverStyle.SMART));
        } else {
            formatterBuilder.append(DateTimeFormatter.ofPattern("M-d-yyyy"));
        }
        // These defaults let a date-only pattern produce a full ZonedDateTime. Without the offset,
        // ZonedDateTime.parse would have no zone to resolve.
        formatterBuilder.parseDefaulting(ChronoField.HOUR_OF_DAY, 0);
        formatterBuilder.parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0);
        formatterBuilder.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0);
        formatterBuilder.parseDefaulting(ChronoField.OFFSET_SECONDS, 0);

        DateTimeFormatter formatter = formatterBuilder.toFormatter();
        ZonedDateTime zdt = ZonedDateTime.parse(str, formatter);
        return zdt;
    }

    /**
     * The first line holds license-wide data, including REVOKED when ErrorCodeChecker knows the
     * id. Each entry then follows on its own indented line.
     */
    public String toString() {
        StringBuffer rtn = new StringBuffer(id + " Ver: " + Integer.toHexString(version)
                + ((convertVersion > 0 && convertVersion != version) ? " ConvertVer:" + Integer.toHexString(convertVersion) : "")
                + ((minVersion > 0) ? " MinVer:" + Integer.toHexString(minVersion) : "")
                + " Cmpy: " + company + " Email: " + contact
                + (footer != null ? " HAS-FOOTER" : "")
                + (isDemo ? " DEMO" : "") + (isTest ? " TEST" : "") + (isEnterprise ? " ENTERPRISE" : "") + (isExpress ? " EXPRESS" : "")
                + (isAsp ? " ASP" : "") + (isOem ? " OEM" : "") + (isStudent ? " STUDENT" : "") + (isWedOff ? " WED-OFF" : "")
                + (!checkNumMachines ? " DontCheck" : "") + (isRevoked() ? " REVOKED" : "")
                + (hasExpiry() ? " Expires: " + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z").format(expires) : "") + "\n");
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            LicenseEntry key = (LicenseEntry)it.next();
            rtn.append("  " + key.toString() + '\n');
        }
        return rtn.toString();
    }


    /**
     * Create a new LicenseKey2 by reading a file or other resource somewhere.
     *
     * If there is anything wrong with the path, we throw a LicenseException rather than an IOException.
     */
    public static LicenseKey2 loadFromFile(String location, String applicationName) throws LicenseException {
        // Any IOException, including a missing resource, becomes code 9 naming the location.
        // LicenseException from load passes through unchanged because it is unchecked.
        try {
            LoadStream license = SystemWrapper.loadResource(location, 31);
            if (license == null)
                throw new IOException(location);
            LicenseKey2 key = load(license.getStream(), applicationName);
            license.close();
            return key;
        } catch (IOException e) {
            throw new LicenseException(9, location);
        }

    }

    /**
     * Sets the API key and server instance id after loading, replacing what load set. For input of
     * 40 bytes or fewer, this replaces the key text read from the stream.
     */
    public static LicenseKey2 loadWithKey(String apiKey, String licenseServerInstanceGuid, InputStream license, String applicationName) throws LicenseException {
        LicenseKey2 licenseKey = load(license, applicationName);
        licenseKey.apiKey = apiKey;
        licenseKey.licenseServerInstanceGuid = licenseServerInstanceGuid;
        return licenseKey;
    }

    /**
     * Create a new LicenseKey2 by reading an InputStream.
     */
    public static LicenseKey2 load(InputStream license, String applicationName) throws LicenseException {
        try {
            byte[] buf = FileUtils2.readAllBytes(license);

            // Input of 40 bytes or fewer is taken as a bare API key, decoded with the platform
            // charset, and the rest of the pipeline is skipped.
            if (buf.length <= 40) {
                String key = new String(buf);
                return new LicenseKey2(key, null, applicationName);
            }

            // Base64 decoding happens first, then the cipher. This mirrors writeEncoded, which
            // applies the cipher first and then Base64-encodes.
            byte[] data = Base64Encoder.decode(buf);
            byte[] xml = cipher.decode(data);
            // Trailing zero bytes become spaces so that trim removes them. The loop stops at index
            // 1, so byte 0 is never changed.
            for (int ind = xml.length - 1; ind > 0 && xml[ind] == 0; ind--)
                xml[ind] = ' ';
            String xmlStr = new String(xml).trim();
            InputStream inputStream = new ByteArrayInputStream(xmlStr.getBytes());
            return new LicenseKey2(inputStream);
        } catch (LicenseException ex) {
            // rethrow so the error code is kept.
            throw ex;
        } catch (Exception ex) {
            // LicenseException is rethrown above with its own code. Every other failure, such as
            // bad Base64, a bad number or a bad date, becomes code 2 with the cause attached.
            throw new LicenseException("Error reading license key", ex, 2);
        }
    }

    /**
     * write out an encoded file given an unencoded one.
     */
    public static void writeEncoded(InputStream xml, OutputStream uue) throws IOException {
        // Sizes the buffer from available(), so the whole input is read only when the stream
        // reports its full length up front, as ByteArrayInputStream does. Each read requests only
        // the bytes still missing.
        int len = xml.available();
        byte[] file = new byte[len];
        for (int ind = 0; ind < len; ) {
            int rtn = xml.read(file, ind, len);
            if (rtn == -1)
                break;
            ind += rtn;
            len -= rtn;
        }
        // The cipher is applied before Base64 encoding, the reverse of load's order.
        byte[] data = cipher.encode(file);
        byte[] rtn = Base64Encoder.encode(data, true);
        uue.write(rtn);
        uue.flush();
    }

    /**
     * This builds a single entry license.
     */
    public static String buildLicenseXml(int certId, String company, String contact, String ver, String verConvert,
                                         Date expires, String minVer, String footer, boolean isDemo, boolean isExpress, boolean isAsp, boolean isTest,
                                         boolean isEnterprise, boolean isOem, boolean isDev, boolean isStudent, boolean isWedOff,
                                         boolean isReportUsage, int product, int platform, int modes, int numReports,
                                         int numMachines, int numCPUs, int numUsers, int maxPages) throws IOException {
        // Wraps each per-entry argument in a one-element array and delegates to the multi-entry
        // form.
        return buildLicenseXml(certId, company, contact, ver, verConvert,
                expires, minVer, footer, isDemo, isExpress, isAsp, isTest,
                isEnterprise, isOem, isStudent, isWedOff, isReportUsage,
                new boolean[]{isDev}, new int[]{product}, new int[]{platform}, new int[]{modes}, new int[]{numReports},
                new int[]{numMachines}, new int[]{numCPUs}, new int[]{numUsers}, new int[]{maxPages});
    }

        /**
         * isDev sets the entry count, so every other per-entry array must be at least that long.
         * Each key is written with ex- attributes and a range covering all addresses, so findKey
         * accepts it on any machine. The returned text is the encoded form that load reads.
         */
        public static String buildLicenseXml(int certId, String company, String contact, String ver, String verConvert,
                                         Date expires, String minVer, String footer, boolean isDemo, boolean isExpress, boolean isAsp, boolean isTest,
                                         boolean isEnterprise, boolean isOem, boolean isStudent, boolean isWedOff,
                                         boolean isReportUsage, boolean[] isDev, int[] product, int[] platform,
                                         int[] modes, int[] numReports, int[] numMachines, int[] numCPUs,
                                         int[] numUsers, int[] maxPages) throws IOException {

        // License flags are written only when true, matching the reader, which treats a missing
        // attribute as false. Company, contact and footer pass through XmlEscaper.
        String xml = "<?xml version='1.0' encoding='ISO-8859-1'?><evsavo><license"
                + (isDemo ? " isDemo=\"true\"" : "")
                + (isExpress ? " isExpress=\"true\"" : "")
                + (isAsp ? " isAsp=\"true\"" : "")
                + (isTest ? " isTest=\"true\"" : "")
                + (isEnterprise ? " isEnterprise=\"true\"" : "")
                + (isOem ? " isOem=\"true\"" : "")
                + (isStudent ? " isStudent=\"true\"" : "")
                + (isWedOff ? " isWedOff=\"true\"" : "")
                + (isReportUsage ? " isReportUsage=\"true\"" : "")
                + ">"
                + "<id>" + certId + "</id>"
                + "<company>" + XmlEscaper.escape(company, true) + "</company>"
                + "<contact>" + XmlEscaper.escape(contact, true) + "</contact>"
                + ((footer != null && footer.length() > 0) ? "<footer>" + XmlEscaper.escape(footer, true) + "</footer>" : "")
                + "<version" + ((minVer != null && minVer.length() > 0) ? " min='" + minVer + "'" : "") + ((verConvert != null && verConvert.length() > 0) ? " convert='" + verConvert + "'" : "") + ">" + ver + "</version>";
        // Expiry is written as month-day-year in the default time zone with no time part.
        // parseExpiry's short form reads it back as midnight at offset zero.
        if (expires != null) {
            Calendar cal = new GregorianCalendar();
            cal.setTime(new Date(expires.getTime()));
            xml += "<expire>" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + "-" + cal.get(Calendar.YEAR) + "</expire>";
        }
        // Report and page counts of zero are left out, so the reader's default of 0 (unlimited)
        // applies. Machines, CPUs and users are always written.
        for (int ind = 0; ind < isDev.length; ind++) {
            xml += "<key"
                    + (isDev[ind] ? " isDev=\"true\"" : "")
                    + " ex-product=\"" + LicenseEntry.productNames[product[ind]] + "\""
                    + " ex-platform=\"" + LicenseEntry.platformNames[platform[ind]] + "\""
                    + " ex-modes=\"" + LicenseEntry.modesToString(modes[ind]) + "\""
                    + (numReports[ind] > 0 ? " numReports=\"" + numReports[ind] + "\"" : "")
                    + (maxPages[ind] > 0 ? " maxPages=\"" + maxPages[ind] + "\"" : "")
                    + " numMachines=\"" + numMachines[ind] + "\""
                    + " numCPUs=\"" + numCPUs[ind] + "\""
                    + " numUsers=\"" + numUsers[ind] + "\">"
                    + "<range start=\"0.0.0.0\" end=\"255.255.255.255\"/>"
                    + "</key>";
        }
        xml += "</license></evsavo>";

        // The document goes through a ByteArrayInputStream so that writeEncoded's available()
        // sizing sees all of it. Both the bytes and the result use the platform charset.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LicenseKey2.writeEncoded(new ByteArrayInputStream(xml.getBytes()), out);

        return out.toString();
    }


    /**
     * Given a license from one product and a target product, give back a new key with the new product's info.
     */
    public LicenseKey2 convertTo(int fromType, int toType, boolean runDeamon) {
        // The copy keeps every entry and gains one more. The daemon flag becomes checkNumMachines,
        // and both version fields take convertVersion, which makes the copy carry the convert
        // version.
        LicenseKey2 rtn = new LicenseKey2(this);
        rtn.checkNumMachines = runDeamon;
        rtn.version = rtn.convertVersion = convertVersion;

        int platform;
        // AutoTag, Arrow, Javelin, AutoTag web and Artist targets are always .NET. Other targets
        // follow the J# check: 2 under J#, 1 otherwise.
        switch (toType) {
            case LicenseEntry.autotag:
            case LicenseEntry.arrow:
            case LicenseEntry.javelin:
            case LicenseEntry.autotagWeb:
            case LicenseEntry.artist:
                platform = 2; // .NET
                break;
            default:
                platform = SystemWrapper.isJSharp() ? 2 : 1;
                break;
        }
        LicenseEntry srcKey = null;
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            LicenseEntry key = (LicenseEntry)it.next();
            if (key.getProduct() == fromType) {
                srcKey = key;
                break;
            }

            // An AutoTag web entry can also serve as the source when AutoTag or Artist converts to
            // engine. The loop takes whichever qualifying entry comes first.
            if (key.getProduct() == LicenseEntry.autotagWeb && (fromType == LicenseEntry.autotag || fromType == LicenseEntry.artist) && toType == LicenseEntry.engine) {
                srcKey = key;
                break;
            }
        }
        if (srcKey == null) {
            // no match on the source product, look for the target product on this platform
            it = entries.iterator();
            while (it.hasNext()) {
                LicenseEntry key = (LicenseEntry)it.next();
                if (key.getProduct() == toType && key.getPlatform() == platform) {
                    srcKey = key;
                    break;
                }
            }
        }

        // The new entry copies the source's limits, then takes the target product and platform.
        // Account name, API key, offline count and web mode are set by hand because the copy
        // constructor skips them.
        if (srcKey != null) {
            LicenseEntry rtnKey = new LicenseEntry(srcKey);
            rtnKey.product = toType;
            if (srcKey.getProduct() == LicenseEntry.autotagWeb && (fromType == LicenseEntry.autotag || fromType == LicenseEntry.artist) && toType == LicenseEntry.engine) {
                // set to web engine
                rtnKey.product = LicenseEntry.engineWeb;
            }
            rtnKey.platform = platform;
            // previousProduct and previousLicenseType record the source, so getLicenseType and
            // isThreadingEnabled can see what the entry came from.
            rtnKey.previousProduct = srcKey.product;
            rtnKey.previousLicenseType = srcKey.licenseType;
            rtnKey.accountName = srcKey.accountName;
            rtnKey.entryApiKey = srcKey.entryApiKey;
            rtnKey.numOfflineReports = srcKey.numOfflineReports;
            rtnKey.webMode = srcKey.webMode;
            // Re-derived after product and platform change. For AutoTag and Artist targets this
            // also resets the menus.
            LicenseEntry.deriveLicenseType(rtnKey);
            addCallStackClasses(fromType, rtnKey);
            rtn.entries.add(rtnKey);
            return rtn;
        }

        // no matching entry, base the new entry on the first entry there is
        if (entries.size() == 0)
            return rtn;
        // The fallback uses the first entry when neither the source nor the target product is
        // found.
        DebugException2.breakIfDebug();
        LicenseEntry key = entries.get(0);
        // In this branch, non-.NET targets keep the first entry's platform. Account name, API key,
        // offline count and web mode are not carried over.
        LicenseEntry rtnKey = new LicenseEntry(key);
        rtnKey.product = toType;
        switch (toType) {
            case LicenseEntry.autotag:
            case LicenseEntry.arrow:
            case LicenseEntry.javelin:
            case LicenseEntry.autotagWeb:
            case LicenseEntry.artist:
                rtnKey.platform = 2; // .NET
                break;
            default:
                // leave as-is
                break;
        }
        rtnKey.previousProduct = key.product;
        rtnKey.previousLicenseType = key.licenseType;
        LicenseEntry.deriveLicenseType(rtnKey);
        addCallStackClasses(fromType, rtnKey);
        rtn.entries.add(rtnKey);
        return rtn;
    }

    /**
     * AutoTag and Artist sources get the AutoTag names, and RESTful sources get restfulClassNames.
     * Any other source keeps whatever list the copy constructor shared. The names are copied into
     * a new list, so the static lists and the entry don't share storage.
     */
    private void addCallStackClasses(int fromType, LicenseEntry key) {
        switch (fromType) {
            case LicenseEntry.autotag:
            case LicenseEntry.artist:
                key.callStackClassNames = new ArrayList();
                for (String classname : autoTagClassNames)
                    key.callStackClassNames.add(classname);
                break;
            case LicenseEntry.restfulEngine:
                key.callStackClassNames = new ArrayList();
                for (String classname : restfulClassNames)
                    key.callStackClassNames.add(classname);
                break;
        }
    }

    /**
     * Create a basic demo license that expires tomorrow.
     */
    public static LicenseKey2 defaultLicense() {
        // Builds four demo entries that expire a day from now: engine on java, engine on .NET, and
        // RESTful engine on .NET and on java. All have every mode bit (63), 1 machine, 256 CPUs
        // and no report, user or page limit. The XML goes through the same encoding as real keys
        // and is loaded back.
        try {
            Date tomorrow = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(tomorrow);
            c.add(Calendar.DATE, 1);
            tomorrow = c.getTime();
            String defaultKey = buildLicenseXml(0, "None", "support@vendor.example", "4000", "",
                    tomorrow, "", "", true, false, false, false, false, false,
                    false, false, false, new boolean[]{false, false, false, false},
                    new int[]{1, 1, 7, 7}, new int[]{1, 2, 2, 1}, new int[]{63, 63, 63, 63}, new int[]{0, 0, 0, 0},
                    new int[]{1, 1, 1, 1}, new int[]{256, 256, 256, 256}, new int[]{0, 0, 0, 0},
                    new int[]{0, 0, 0, 0});
            return load(new ByteArrayInputStream(defaultKey.getBytes()), null);
        } catch (IOException ioe) {
            // Only writeEncoded can raise the IOException that buildLicenseXml declares. It is
            // reported here as code 1.
            throw new LicenseException(1, "Failed to default license.");
        }
    }

    /**
     * This is for converting a file based on command line options.
     */
    public static void main(String[] args) throws IOException, LicenseException {
        // With one argument, it loads and prints a license the way the Java engine would. With
        // two, it encodes the first file, plain XML, into the second.
        if (args.length != 1 && args.length != 2) {
            System.out.println("usage: filename.uue");
            System.out.println("usage: filename.xml filename.uue");
            return;
        }
        if (args.length == 1) {
            System.out.println("Reading in license " + args[0]);
            LicenseKey2 key = loadFromFile(args[0], "javaengine");
            System.out.println(key);
            return;
        }
        writeEncoded(new FileInputStream(args[0]), new FileOutputStream(args[1]));
        System.out.println("uuencoded file = " + args[1]);
    }

}

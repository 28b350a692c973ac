package net.evsavo.util.AccessProviders;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.Log;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.LoadStream;

import org.apache.commons.io.IOUtils;

/**
 * An access to a web site, computer file system, database or other resource from which we can read files. The implementation of this class must handle all the
 * steps needed to transfer the files besides getting the data - for example, setting up and closing connections, doing authentication if needed, handling errors, etc. It
 * will normally consist of a Connection that is gotten from establishConnection() and fetch() done on the connection. The connection string for an object consists of a set of name=value
 * pairs such as: <br/> name1=value1;name2=value2;name3=value3 and the meaning of the names and values are defined by each BaseAccessProvider.
 */
public abstract class BaseAccessProvider implements Comparable {

    /**
     * Shared by all providers for debug logging in readImport.
     */
    private static Log log = Log.getLogger(BaseAccessProvider.class);

    public static final String CONNECTION_ACCESS_PROVIDER = "AccessProvider";

    public static final String CONNECTION_URL = "Url";

    public static final String CONNECTION_DOMAIN = "Domain";

    public static final String CONNECTION_USERNAME = "Username";

    public static final String CONNECTION_PASSWORD = "Password";

    public static final String CONNECTION_HEADER_KEY = "HKey";

    public static final String CONNECTION_HEADER_VALUE = "Password";

    public static final String CONNECTION_WINDOWS_IDENTITY = "WindowsIdentity";

    public static final String CONNECTION_SERVICEURL = "ServiceUrl";

    public static final String CONNECTION_CLIENTID = "ClientID";

    public static final String CONNECTION_REDIRECTURI = "RedirectUrl";

    public static final String CONNECTION_AUTHORITYURI = "AuthorityUrl";

    public static final String CONNECTION_TOKEN = "Token";

    public static final String CONNECTION_TRUST_ALL = "TrustAllCert";

    public static final String CONNECTION_RESOURCE = "Resource";

    public static final String CONNECTION_RESOURCE_ASSEMBLY = "AssemblyFilename";

    public static final String CONNECTION_PROTOCOL = "CommunicationProtocol";

    public static final String CONNECTION_ENCODING = "Encoding";

    public static final String CONNECTION_PRESERVE_WHITESPACE = "PreserveWhitespace";

    public static final String CONNECTION_VERSION = "Version";

    public static final String CONNECTION_HTTP_METHOD = "HttpMethod";

    public static final String HTTP_MARKER = "http.";

    public static final String HTTP_HEADER_MARKER = "http.header.";

    public static final String ACCESS_PROVIDER_ANONYMOUS = "Anonymous";

    public static final String ACCESS_PROVIDER_ONEDRIVE = "OneDrive";

    public static final String ACCESS_PROVIDER_BASIC = "Basic";

    public static final String ACCESS_PROVIDER_DIGEST = "Digest";

    public static final String ACCESS_PROVIDER_ALL_HTTP = "AllHttp";

    public static final String ACCESS_PROVIDER_NEGOTIATE = "Negotiate";

    public static final String ACCESS_PROVIDER_EMBEDDED_RESOURCE = "EmbeddedResource";

    public static final String ACCESS_PROVIDER_CLAIMS_BASED = "ClaimsBased";

    public static final String ACCESS_PROVIDER_SHAREPOINT_FBA = "SharePointFBA";

    public static final String ACCESS_PROVIDER_FILE_SYSTEM = "FileSystem";

    public static final String ACCESS_PROVIDER_ONE_DRIVE = "OneDrive";

    public static final String ACCESS_PROVIDER_GDRIVE = "GDrive";

    public static final String ACCESS_PROVIDER_DROPBOX = "DropBox";

    public static final String ACCESS_PROVIDER_OAUTH2 = "OAuth2";

    public static final String ACCESS_PROVIDER_WSTRUST = "WsTrust";

    public static final String ACCESS_PROVIDER_REQUEST_HEADER = "RequestHeader";

    public static final String RESOURCE_APP_CLASS = "app-class";

    public static final String RESOURCE_SYSTEM_CLASS = "system-class";

    public static final String RESOURCE_THREAD = "thread";

    public static final String RESOURCE_ASSEMBLY = "assembly";

    public static final String PROTOCOL_REST = "rest";

    public static final String PROTOCOL_WEB = "web";

    public static final String HTTP_METHOD_GET = "GET";

    public static final String HTTP_METHOD_POST = "POST";

    public static final String ENCODING_UTF8 = "utf-8";

    /**
     * The access provider name, e.g. "Basic", "FileSystem", "AllHttp" etc.
     *
     * @return the access provider name.
     */
    public abstract String getName();

    /**
     * Provide a description of the access provider.
     *
     * @return a string describing the access provider.
     */
    public abstract String getDescription();

    /**
     * A named stream returned by fetch. The caller closes it once it has read the data.
     */
    public static class Response extends LoadStream {

        /**
         * Create a Response.
         *
         * @param stream input stream of bytes to process
         * @param name   the filename
         */
        public Response(InputStream stream, String name) {
            super(stream, name);
        }
    }

    /**
     * The connection to a website or file system. This knows what the connection string means and normally is where we do authentication and/or logins. It has the last "thing" in getting it, and
     * normally that means fetching.
     */
    public abstract static class Connection {

        /**
         * Connect to a URL and get some bytes. Note that while some ConnectionParameters (such as file name, URL, etc.) are given when establishConnection() is called and can be set in the
         * connection object, others can be specified in the request. If the parameter doesn't need authentication or request information, it is better to do it in the creation so it will happen
         * when the connection is established.
         *
         * @param url connection url
         * @param connectionString connection attributes
         * @return the fetched URL response that has the stream of data, content type and possibly other connection-specific metadata.
         * @throws IOException
         */
        public abstract Response request(String url, String connectionString) throws IOException;

        /**
         * Get a human-readable name for the queue, data source or similar object that this is the connection to. Typically this is the connection host or similar, though it does not have to be.
         *
         * @return location of this connection, typically the connection string or host/database/etc., possibly with added queue or similar description for a web-based queue, such as
         * "http://mail.google.com/mail/u/0/#inbox".
         */
        public abstract String getBasePath();

        /**
         * Close the connection when you are done with it. If the server or database loses track of how many connections are open, it will eventually reset or otherwise cause
         * problems than can't be recovered from without a reset. Does nothing by default.
         *
         * @throws IOException
         */
        public void close() throws IOException {
            // Default is a no-op. Providers that hold sockets or sessions override this to release
            // them.
            return;
        }

    }

    /**
     * Create a connection object from the connection string. This must parse the connection string and make a
     * connection which can be used to fetch files.
     *
     * @param connectionString the connection string. The syntax of a connection string is a series of parameter=value pairs, e.g.
     * "url=http://www.google.com;user=name;password=secret;therest=the value". Some values may be encrypted.
     * @param baseDirectory The directory which relative files are relative to. For example, if the connection string specified a url of "images/file.png"
     * and the baseDirectory is "C:\tmp", then the file would be at "C:\tmp\images\file.png". If null, no base directory is used.
     * @return connection object (typically a Connection object specific to the type of network connection done by this access provider).
     */
    public abstract Connection establishConnection(String connectionString, String baseDirectory) throws IOException;

    /**
     * Create an import file object from the connection string. This is normally some data source, fetched and parsed
     * as XML or CSV.
     *
     * @param connectionString the connection string. The syntax of a connection string is a series of parameter=value pairs, e.g.
     * "url=http://www.google.com;user=name;password=secret;therest=the value". Some values may be encrypted.
     * @param baseDirectory The directory which relative files are relative to. For example, if the connection string specified a url of "images/file.png"
     * and the baseDirectory is "C:\tmp", then the file would be at "C:\tmp\images\file.png". If null, no base directory is used.
     * @return the response from the import, including the filename, stream of IO and response
     * @throws IOException
     */
    public Response readImport(String connectionString, String baseDirectory) throws IOException {

        // The connection string can carry a password, so it is scrubbed before being logged.
        if (log.isDebugEnabled())
            log.debug("readImport(" + StringUtils.scrubPassword(connectionString) + ", " + baseDirectory + ")");

        // The connection is made before the Url property is read. A provider can therefore fail on
        // bad credentials even when no Url is given.
        Connection conn = establishConnection(connectionString, baseDirectory);
        String filename = StringUtils.getConnectionStringProperty(connectionString, CONNECTION_URL);
        // The whole connection string goes with the request, so fetch can read per-request
        // parameters such as headers or the HTTP method.
        return conn.request(filename, connectionString);
    }


    /**
     * Get all the connection string properties in this connection string.
     *
     * @param connectionString the connection string. The syntax of a connection string is a series of parameter=value pairs, e.g.
     * "url=http://www.google.com;user=name;password=secret;therest=the value". Some values may be encrypted.
     * @return all the properties in this connection string, whether or not the BaseAccessProvider knows what to do with them.
     */
    public abstract Map<String, String> getConnectionStringProperties(String connectionString);

    /**
     * Create a connection string from all the connection string properties.
     *
     * @param connProperties a map of String name/value pairs.
     * @return the connection string.
     */
    public abstract String createConnectionString(Map<String, String> connProperties);

    @Override
    public int compareTo(Object obj) {
        // Orders providers by name, ignoring case. Passing anything but a BaseAccessProvider
        // throws ClassCastException.
        return getName().compareToIgnoreCase(((BaseAccessProvider) obj).getName());
    }


    /**
     * Read the resource of a connection string and print its content.
     *
     * @param args user launch parameters
     * @throws Exception if anything goes wrong
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("usage: BaseAccessProvider connection_string");
            return;
        }


        System.out.println("connection string:");
        System.out.println(args[0]);
        // The provider is chosen from the connection string itself, normally its AccessProvider
        // entry.
        BaseAccessProvider provider = AccessProviderFactory.getAccessProvider(args[0]);

        // A null base directory means a relative Url is not resolved against any directory.
        Response response = provider.readImport(args[0], null);
        // The bytes are decoded with the platform default charset, whatever the Encoding property
        // says.
        String urlContent = new String(IOUtils.toByteArray(response.getStream()));
        // Closed only after the whole stream has been copied into memory.
        response.close();

        System.out.println();
        System.out.println("url content:");
        System.out.println(urlContent);
    }

    /**
     * Uses a backslash separator, so it is written as a Windows-style relative path.
     */
    public static final String CACHE_DIRECTORY = "App_Data\\cache";
}

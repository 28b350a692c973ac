package net.evsavo.util.AccessProviders.protocols;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.StringUtils;

/**
 * This gives access to resources via the file system.
 *
 */
public class FileSystemAccessProvider extends BaseAccessProvider
{
    private static Log logger = Log.getLogger(FileSystemAccessProvider.class);

    @Override
    public String getName()
    {
        return "FileSystem";
    }

    @Override
    public String getDescription()
    {
        return "Accesses resources using the file system.";
    }

    /**
     * Pulls the FileSystem properties out of a connection string.
     *
     * @param connectionString connection string with data in it.
     * @return map of values - note only values that are present are in the map.
     */
    @Override
    public Map<String, String> getConnectionStringProperties(String connectionString)
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("AccessProvider", "FileSystem");
        String str = StringUtils.getConnectionStringProperty(connectionString, "Url");
        // Empty values are treated as absent, so the map never holds an empty string.
        // AccessProvider is always present.
        if ((str != null) && (str.length() > 0))
            map.put("Url", str);
        str = StringUtils.getConnectionStringProperty(connectionString, "Domain");
        if ((str != null) && (str.length() > 0))
            map.put("Domain", str);
        str = StringUtils.getConnectionStringProperty(connectionString, "Username");
        if ((str != null) && (str.length() > 0))
            map.put("Username", str);
        str = StringUtils.getConnectionStringProperty(connectionString, "Password");
        if ((str != null) && (str.length() > 0))
            map.put("Password", str);
        str = StringUtils.getConnectionStringProperty(connectionString, "WindowsIdentity");
        if ((str != null) && (str.length() > 0))
            map.put("WindowsIdentity", str);

        return map;
    }

    /**
     * Build a FileSystem connection string from the passed in settings.
     *
     * @param properties map of values - note that the only property names ones recognized by this Access Provider are included in the string.
     * @return FileSystem connection string.
     */
    @Override
    public String createConnectionString(Map<String, String> properties)
    {
        StringBuilder by = new StringBuilder("AccessProvider=FileSystem;");
        if (properties.containsKey("Url"))
            by.append("Url="+properties.get("Url")+';');
        // WindowsIdentity is written only when its value is exactly "true" (case-sensitive). In
        // that case Domain, Username and Password are left out; otherwise those are written and
        // WindowsIdentity is dropped.
        if (properties.containsKey("WindowsIdentity") && properties.get("WindowsIdentity").equals("true"))
            by.append("WindowsIdentity="+properties.get("WindowsIdentity")+';');
        else
        {
            if (properties.containsKey("Domain"))
                by.append("Domain="+properties.get("Domain")+';');
            if (properties.containsKey("Username"))
                by.append("Username="+properties.get("Username")+';');
            if (properties.containsKey("Password"))
                by.append("Password="+properties.get("Password")+';');
        }

        return by.toString();
    }

    /**
     * Establish a connection which we can use to get data from.
     *
     * @param connectionStr FileSystem connection string.
     * @param rootDir       root dir for this connection - relative paths are resolved against it.
     * @return the new connection
     */
    @Override
    public FileSystemConnectionUrl establishConnection(String connectionStr, String rootDir) throws IOException
    {
        if (logger.isDebugEnabled())
            logger.debug("establishConnection("+StringUtils.scrubPassword(connectionStr)+", "+rootDir+")");
        // Only rootDir is kept. The connection string is used just for the debug message.
        return new FileSystemConnectionUrl(rootDir);
    }

    /**
     * Connection that reads files, relative paths being resolved against a base directory.
     */
    private class FileSystemConnectionUrl extends Connection
    {
        private String baseDirectory;

        public FileSystemConnectionUrl(String rootDir)
        {
            baseDirectory = rootDir;
        }

        /**
         * Opens the file at the path given.
         *
         * @param url  path of the file to read.
         * @param requestParams request parameters to use.
         * @return the result
         */
        @Override
        public Response request(String url, String requestParams) throws IOException
        {
            try
            {
                if (logger.isDebugEnabled())
                    logger.debug("request("+url+", "+requestParams+")");
                File f = new File(url);
                // Relative paths are joined to the base directory only when one is set. With a
                // null or empty base they resolve against the process working directory.
                if (!StringUtils.isNullOrEmpty(baseDirectory))
                {
                    if (!f.isAbsolute())
                        f = new File(baseDirectory, url);
                }
                // The canonical path removes "." and ".." segments. It is both opened and passed
                // to the Response, so callers see the resolved location. If opening fails, the
                // warning logs this resolved path rather than the one passed in.
                url = f.getCanonicalPath();
                // The stream is opened here and handed to the Response unclosed.
                return new Response(new FileInputStream(url), url);
            }
            catch (IOException | RuntimeException ex)
            {
                // The failure is logged and rethrown unchanged, so callers still get the original
                // exception.
                logger.warn("request("+url+", "+requestParams+")", ex);
                throw ex;
            }
        }

        @Override
        public String getBasePath() { DebugException2.breakIfDebug(); return baseDirectory; }
    }
}

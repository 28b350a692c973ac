/*
 * Serves imports from the in-memory resource cache held in ProcessReport.cacheHandler. readImport
 * pulls a key out of the connection string, looks up the cached bytes and returns them as a stream
 * wrapped in a Response. Every connection-related member here returns null, so readImport is the
 * only usable operation.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.AccessProviders.models.CachedResource;
import net.evsavo.util.AccessProviders.models.ICacheHandler;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EvsavoCacheAccessProvider extends BaseAccessProvider {
    public static final String resourcesPrefix="file://resources/";
    public static final String  cacheFileExtension = ".resourceCache";

    @Override
    public String getName() {
        return "EvsavoCache";
    }

    @Override
    public String getDescription() {
        return null;
    }

    private static final Logger log = LogManager.getLogger(EvsavoCacheAccessProvider.class);

    @Override
    public BaseAccessProvider.Response readImport(String connectionString, String baseDirectory) throws IOException {
        // Only the first semicolon-separated segment is used, and the key is whatever follows its
        // first '='; for "Key=abc;Other=x" the key is "abc". With no '=' in the segment, indexOf
        // gives -1 and +1 makes it 0, so the whole segment becomes the key.
        String key = connectionString.split(";")[0];

        key = key.substring((key.indexOf('=') + 1), key.length());
        ICacheHandler cache = ProcessReport.cacheHandler;
        CachedResource rsrc = cache.getResourceFromCache(key, true);
        if (rsrc != null) {
            InputStream inStream = new ByteArrayInputStream(rsrc.Data);
            inStream.reset();
            return new Response(inStream, key);
        }
        // A cache miss returns null rather than throwing, so callers must check the result.
        return null;
    }

    @Override
    public Connection establishConnection(String connectionString, String baseDirectory) throws IOException {
        return null;
    }

    @Override
    public Map<String, String> getConnectionStringProperties(String connectionString) {
        return null;
    }

    @Override
    public String createConnectionString(Map<String, String> properties) {
        return null;
    }
}

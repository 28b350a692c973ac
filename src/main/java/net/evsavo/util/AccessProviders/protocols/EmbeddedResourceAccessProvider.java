/*
 * Serves resources loaded through SystemWrapper.loadResource instead of over the network.
 * establishConnection returns a connection that holds no settings. Each request reads a Resource
 * value from its own parameters, picks one of three load modes from it and wraps the loaded stream
 * in a Response. The converters handle only the Url and Resource keys, alongside the fixed
 * AccessProvider tag.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.SystemWrapper;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.LoadStream;

public class EmbeddedResourceAccessProvider extends BaseAccessProvider {

    private static Log log = Log.getLogger(EmbeddedResourceAccessProvider.class);

    @Override
    public String getName() {
        return "EmbeddedResource";
    }

    @Override
    public String getDescription() {
        return "Accesses resources embedded in the JAR file.";
    }

    @Override
    public Map<String, String> getConnectionStringProperties(final String connectionString) {
        final Map<String, String> map = new HashMap<>();
        // The AccessProvider entry is always present, while Url and Resource are added only when
        // non-empty.
        map.put("AccessProvider", "EmbeddedResource");

        String str = StringUtils.getConnectionStringProperty(connectionString, "Url");
        if ((str != null) && (str.length() > 0))
            map.put("Url", str);

        str = StringUtils.getConnectionStringProperty(connectionString, "Resource");
        if ((str != null) && (str.length() > 0))
            map.put("Resource", str);

        return map;
    }

    @Override
    public String createConnectionString(final Map<String, String> properties) {
        // For example, {Url=a/b.xml, Resource=thread} gives
        // "AccessProvider=EmbeddedResource;Url=a/b.xml;Resource=thread;". Keys other than Url and
        // Resource are ignored.
        final StringBuilder buf = new StringBuilder("AccessProvider=EmbeddedResource;");
        if (properties.containsKey("Url"))
            buf.append("Url=" + properties.get("Url") + ';');
        if (properties.containsKey("Resource"))
            buf.append("Resource=" + properties.get("Resource") + ';');
        return buf.toString();
    }

    @Override
    public EmbededResourceConnectionUrl establishConnection(final String connectionString, final String baseDirectory) throws IOException {
        if (log.isDebugEnabled())
            log.debug("establishConnection(" + StringUtils.scrubPassword(connectionString) + ", " + baseDirectory + ")");

        // The connection string and base directory appear only in the debug message, so the
        // returned connection carries nothing from them.
        return new EmbededResourceConnectionUrl();
    }

    /**
     * Each establishConnection call creates a new instance, and all per-request choices come from
     * the request parameters.
     */
    private class EmbededResourceConnectionUrl extends Connection {
        public EmbededResourceConnectionUrl() {
        }

        @Override
        public Response request(final String url, final String requestParams) throws IOException {
            try {
                if (log.isDebugEnabled())
                    log.debug("request(" + url + ", " + requestParams + ")");

                // Resource is read from the per-request parameters, not from the connection
                // string. Each recognised value maps to a numeric mode for loadResource: thread to
                // 1, app-class to 2, system-class to 4.
                String resource = StringUtils.getConnectionStringProperty(requestParams, "Resource");
                if (resource.equals("thread")) {
                    final LoadStream loadStream = SystemWrapper.loadResource(url, 1);
                    // If the load result or its stream is null, control falls through the
                    // remaining checks, which cannot match the same value, and reaches the
                    // exception below.
                    if (loadStream != null) {
                        final InputStream stream = loadStream.getStream();
                        if (stream != null)
                            return new Response(stream, url);
                    }
                }
                if (resource.equals("app-class")) {
                    final LoadStream loadStream = SystemWrapper.loadResource(url, 2);
                    if (loadStream != null) {
                        final InputStream stream = loadStream.getStream();
                        if (stream != null)
                            return new Response(stream, url);
                    }
                }
                if (resource.equals("system-class")) {
                    final LoadStream loadStream = SystemWrapper.loadResource(url, 4);
                    if (loadStream != null) {
                        final InputStream stream = loadStream.getStream();
                        if (stream != null)
                            return new Response(stream, url);
                    }
                }

                // This is reached both for an unrecognised Resource value and for a recognised one
                // whose stream could not be loaded, and the message names the value in either
                // case.
                throw new IllegalArgumentException("Does not support the " + resource + " resource.");
            }
            catch (final IOException | RuntimeException e) {
                // The failure is logged at warn and rethrown unchanged, including the
                // IllegalArgumentException raised just above.
                log.warn("request(" + url + ", " + requestParams + ")", e);
                throw e;
            }
        }

        /**
         * An empty base path means request urls are used as given, with no base added in front.
         */
        @Override
        public String getBasePath() {
            DebugException2.breakIfDebug();
            return "";
        }
    }
}

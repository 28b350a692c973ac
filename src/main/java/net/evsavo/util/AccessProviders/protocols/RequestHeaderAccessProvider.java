/*
 * Opens HTTP connections that authenticate with one custom request header. establishConnection
 * reads Url, HKey and Password from the connection string and adds a header named by HKey whose
 * value is the Password property. getConnectionStringProperties and createConnectionString convert
 * between these keys and the connection-string form, layered on the shared HTTP properties, so the
 * two round-trip.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.util.Map;

import net.evsavo.env.Log;
import net.evsavo.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;

public class RequestHeaderAccessProvider extends HttpAccessProvider {

    private static Log log = Log.getLogger(RequestHeaderAccessProvider.class);

    @Override
    public String getName() {
        return "RequestHeader";
    }


    @Override
    public String getDescription() {
        return "Access resources using a custom request header with the specified key and value.";
    }

    @Override
    public Connection establishConnection(String connectionString, String baseDirectory) throws IOException {
        try {
            if (log.isDebugEnabled())
                log.debug("establishConnection(" + StringUtils.scrubPassword(connectionString) + ", " + baseDirectory + ")");

            // baseDirectory is passed alongside Url both to resolve the host and to build the
            // connection's final URL.
            String url = StringUtils.getConnectionStringProperty(connectionString, "Url");

            HttpHost httpHost = getHttpHost(url, baseDirectory);
            String hKey = StringUtils.getConnectionStringProperty(connectionString, "HKey");
            // HKey supplies only the header name; its value is read from the Password property.
            String hVal = StringUtils.getConnectionStringProperty(connectionString, "Password");

            // LaxRedirectStrategy also follows redirects for POST and DELETE, not just GET and
            // HEAD; the retry handler and the response interceptor are nested classes of
            // HttpAccessProvider.
            CloseableHttpClient httpclient = getHttpClientBuilder(connectionString)
                    .setRedirectStrategy(new LaxRedirectStrategy())
                    .setRetryHandler(new HttpAccessProvider.ExponentialHttpRequestRetryHandler())
                    .addInterceptorFirst(new HttpAccessProvider.MyResponseInterceptor())
                    .build();

            HttpClientContext localContext = HttpClientContext.create();
            final HttpConnection conn = new HttpConnection(httpHost, httpclient, localContext, getUrl(url, baseDirectory));
            conn.addHeader(hKey, hVal);

            return conn;
        } catch (IOException | RuntimeException e) {
            // The connection string is logged with its password scrubbed, and the exception is
            // rethrown unchanged so callers still see its original type.
            log.warn("establishConnection(" + StringUtils.scrubPassword(connectionString) + ", " + baseDirectory + ")", e);
            throw e;
        }
    }

    @Override
    public Map<String, String> getConnectionStringProperties(String connectionString) {

        Map<String, String> map = getHttpConnStrProps(connectionString, "RequestHeader");
        String str;
        str = StringUtils.getConnectionStringProperty(connectionString, "HKey");
        // HKey and Password are added only when present and non-empty, so blank values stay out of
        // the map.
        if (str != null && str.length() > 0)
            map.put("HKey", str);
        str = StringUtils.getConnectionStringProperty(connectionString, "Password");
        if (str != null && str.length() > 0)
            map.put("Password", str);

        return map;
    }

    @Override
    public String createConnectionString(Map<String, String> properties) {

        StringBuilder connStr = new StringBuilder(createHttpConnStr(properties, "RequestHeader"));

        // Appended after the shared HTTP part in the "Key=value;" form that
        // getConnectionStringProperties reads back; HKey "X-Api-Key" with Password "s3" adds
        // "HKey=X-Api-Key;Password=s3;".
        if (properties.containsKey("HKey"))
            connStr.append("HKey=" + properties.get("HKey") + ';');

        if (properties.containsKey("Password"))
            connStr.append("Password=" + properties.get("Password") + ';');

        return connStr.toString();
    }
}

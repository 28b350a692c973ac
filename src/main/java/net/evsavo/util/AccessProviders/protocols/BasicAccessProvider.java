/*
 * Builds an HttpConnection that sends Basic credentials, taken from the connection string's
 * Username and Password, to the host named by its Url. The credentials sit in a provider on the
 * client. A context whose AuthCache holds a BasicScheme for that host is returned alongside, so
 * client and context work together for first-request authentication. The converters add the
 * credential keys on top of the inherited shared HTTP properties.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.util.Map;

import net.evsavo.env.Log;
import net.evsavo.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;

public class BasicAccessProvider extends HttpAccessProvider {

    private static Log log = Log.getLogger(BasicAccessProvider.class);

    @Override
    public String getName() {
        return "Basic";
    }

    @Override
    public String getDescription() {
        return "Accesses resources using the Basic protocol.";
    }

    @Override
    public HttpConnection establishConnection(final String connectionString, final String baseDirectory) throws IOException {
        try {
            if (log.isDebugEnabled())
                log.debug("establishConnection(" + StringUtils.scrubPassword(connectionString) + ", " + baseDirectory + ")");

            final String url = StringUtils.getConnectionStringProperty(connectionString, "Url");
            HttpHost httpHost = getHttpHost(url, baseDirectory);

            final String username = StringUtils.getConnectionStringProperty(connectionString, "Username");
            final String password = StringUtils.getConnectionStringProperty(connectionString, "Password");
            final CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // The scope limits these credentials to the configured host, so redirect targets
            // reached through LaxRedirectStrategy on other hosts are not offered them.
            credsProvider.setCredentials(new AuthScope(httpHost), new UsernamePasswordCredentials(username, password));

            // LaxRedirectStrategy follows redirects after POST and DELETE as well, while the
            // credentials set above stay tied to httpHost.
            final CloseableHttpClient httpclient = getHttpClientBuilder(connectionString)
                    .setDefaultCredentialsProvider(credsProvider)
                    .setRedirectStrategy(new LaxRedirectStrategy())
                    .setRetryHandler(new ExponentialHttpRequestRetryHandler())
                    .addInterceptorFirst(new MyResponseInterceptor())
                    .build();

            // Add AuthCache to the execution context
            final AuthCache authCache = new BasicAuthCache();
            // A BasicScheme cached for httpHost makes the client send the Authorization header on
            // the first request, not only after a 401 challenge. Basic needs no values from the
            // server, so no parameters are overridden, unlike the Digest setup.
            final BasicScheme basicAuth = new BasicScheme();
            authCache.put(httpHost, basicAuth);
            final HttpClientContext localContext = HttpClientContext.create();
            localContext.setAuthCache(authCache);

            // The context with the cache travels with the client inside the HttpConnection, and
            // without it the preloaded scheme would not be applied.
            return new HttpConnection(httpHost, httpclient, localContext, getUrl(url, baseDirectory));
        }
        catch (final IOException | RuntimeException e) {
            // The failure is logged at warn and rethrown unchanged, so callers still see the
            // original exception.
            log.warn("establishConnection(" + StringUtils.scrubPassword(connectionString) + ", " + baseDirectory + ")", e);
            throw e;
        }
    }

    @Override
    public Map<String, String> getConnectionStringProperties(final String connectionString) {
        // Username, Password and WindowsIdentity are added only when non-empty, so the map can go
        // back into createConnectionString without writing empty keys.
        final Map<String, String> map = getHttpConnStrProps(connectionString, "Basic");

        String str = StringUtils.getConnectionStringProperty(connectionString, "Username");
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

    @Override
    public String createConnectionString(final Map<String, String> properties) {
        final StringBuilder connStr = new StringBuilder(createHttpConnStr(properties, "Basic"));
        // Only the exact value "true" picks WindowsIdentity, and then Username and Password are
        // left out. For example, {Username=u, Password=p} yields the shared HTTP part followed by
        // "Username=u;Password=p;".
        if (properties.containsKey("WindowsIdentity") && properties.get("WindowsIdentity").equals("true"))
            connStr.append("WindowsIdentity=" + properties.get("WindowsIdentity") + ';');
        else {
            if (properties.containsKey("Username"))
                connStr.append("Username=" + properties.get("Username") + ';');
            if (properties.containsKey("Password"))
                connStr.append("Password=" + properties.get("Password") + ';');
        }
        return connStr.toString();
    }
}

/*
 * Builds an HttpConnection that authenticates with HTTP Digest, using the connection string's
 * Username and Password against the host named by its Url. The credentials go into a provider
 * scoped to that host and port. A per-connection context holds an AuthCache preloaded with a
 * DigestScheme whose realm and nonce are set in advance. The client also carries a cookie store
 * seeded with one cookie. Conversion between connection string and property map reuses the
 * inherited shared HTTP handling with the Digest tag.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import net.evsavo.env.Log;
import net.evsavo.util.StringUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.cookie.BasicClientCookie;

public class DigestAccessProvider extends HttpAccessProvider {

    private static Log log = Log.getLogger(DigestAccessProvider.class);

    @Override
    public String getName() {
        return "Digest";
    }

    @Override
    public String getDescription() {
        return "Accesses resources using the Digest protocol.";
    }

    @Override
    public HttpConnection establishConnection(final String connectionString, final String baseDirectory) throws IOException {
        try {
            if (log.isDebugEnabled())
                log.debug("establishConnection(" + StringUtils.scrubPassword(connectionString) + ", " + baseDirectory + ")");

            // The store holds one cookie bound to a fixed domain and the root path, so the client
            // sends it only on requests to that domain.
            final CookieStore cookieStore = new BasicCookieStore();
            final BasicClientCookie cookie = new BasicClientCookie("fake", "fake_value");
            cookie.setDomain("httpbin.org");
            cookie.setPath("/");
            cookieStore.addCookie(cookie);

            final String url = StringUtils.getConnectionStringProperty(connectionString, "Url");
            HttpHost httpHost = getHttpHost(url, baseDirectory);
            final String username = StringUtils.getConnectionStringProperty(connectionString, "Username");
            final String password = StringUtils.getConnectionStringProperty(connectionString, "Password");
            final CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // The scope is the exact host name and port from the Url, so a redirect to another
            // host or port does not receive these credentials.
            credsProvider.setCredentials(
                    new AuthScope(httpHost.getHostName(), httpHost.getPort()),
                    new UsernamePasswordCredentials(username, password));

            final CloseableHttpClient httpclient = getHttpClientBuilder(connectionString)
                    .setDefaultCookieStore(cookieStore)
                    .setDefaultCredentialsProvider(credsProvider)
                    .setRedirectStrategy(new LaxRedirectStrategy())
                    .setRetryHandler(new ExponentialHttpRequestRetryHandler())
                    .addInterceptorFirst(new MyResponseInterceptor())
                    .build();

            // Add AuthCache to the execution context
            final AuthCache authCache = new BasicAuthCache();
            // Caching a DigestScheme for httpHost lets the first request carry Digest credentials
            // without waiting for a 401 challenge. Realm and nonce are overridden here because no
            // challenge has supplied them yet.
            final DigestScheme digestAuth = new DigestScheme();
            digestAuth.overrideParamter("realm", "support@vendor.example");
            // Each establishConnection call computes its own nonce through createNonce.
            digestAuth.overrideParamter("nonce", createNonce());
            authCache.put(httpHost, digestAuth);
            final HttpClientContext localContext = HttpClientContext.create();
            localContext.setAuthCache(authCache);

            // The client and the context with its preloaded scheme are kept together in the
            // returned HttpConnection.
            return new HttpConnection(httpHost, httpclient, localContext, getUrl(url, baseDirectory));
        }
        catch (final IOException | RuntimeException e) {
            // The failure is logged at warn and rethrown unchanged, so the caller receives the
            // original exception.
            log.warn("establishConnection(" + StringUtils.scrubPassword(connectionString) + ", " + baseDirectory + ")", e);
            throw e;
        }
    }

    @Override
    public Map<String, String> getConnectionStringProperties(final String connectionString) {
        // Username, Password and WindowsIdentity are put in the map only when non-empty, on top of
        // the shared HTTP entries.
        final Map<String, String> map = getHttpConnStrProps(connectionString, "Digest");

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
        final StringBuilder connStr = new StringBuilder(createHttpConnStr(properties, "Digest"));
        // WindowsIdentity is written only for the exact value "true", and then Username and
        // Password are skipped. For example, {WindowsIdentity=false, Username=u} takes the else
        // branch and appends "Username=u;".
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

    /**
     * Joins the current time, formatted with colon separators, with a SecureRandom int that may be
     * negative, then hashes the result with md5Hex into a 32-character lowercase hex string.
     */
    private static String createNonce() {
        final Date d = new Date();
        final SimpleDateFormat f = new SimpleDateFormat("yyyy:MM:dd:hh:mm:ss");
        final String fmtDate = f.format(d);
        final Random rand = new SecureRandom();
        final Integer randomInt = rand.nextInt();
        return DigestUtils.md5Hex(fmtDate + randomInt.toString());
    }
}

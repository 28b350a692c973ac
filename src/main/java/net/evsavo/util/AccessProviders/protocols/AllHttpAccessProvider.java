/*
 * Turns an AllHttp connection string into an HttpConnection for the host named by its Url, and
 * picks the setup by whether a Username is given. Without one, it returns a plain client with a
 * null context. With one, it builds a client that holds a cookie store and host-scoped
 * credentials, plus a context whose AuthCache is preloaded with a DigestScheme carrying a fresh
 * nonce. The two converters move between the semicolon-separated connection string and a property
 * map, on top of the inherited shared HTTP properties.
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
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.cookie.BasicClientCookie;

public class AllHttpAccessProvider extends HttpAccessProvider {

    private static Log log = Log.getLogger(AllHttpAccessProvider.class);

    @Override
    public String getName() {
        return "AllHttp";
    }

    @Override
    public String getDescription() {
        return "Accesses resources trying all the standard http authentication protocols.";
    }

    @Override
    public HttpConnection establishConnection(final String connectionString, final String baseDirectory) throws IOException {
        try {
            // The guard skips building the message when debug logging is off, and the connection
            // string goes through scrubPassword before it is written.
            if (log.isDebugEnabled())
                log.debug("establishConnection(" + StringUtils.scrubPassword(connectionString) + ", " + baseDirectory + ")");

            final String username = StringUtils.getConnectionStringProperty(connectionString, "Username");
            // A null Username and an empty Username both lead here. This client comes from a fresh
            // HttpClientBuilder instead of getHttpClientBuilder, and only Url is read from the
            // connection string.
            if ((username == null) || (username.length() == 0)) {
                final CloseableHttpClient httpclient = HttpClientBuilder.create()
                        .setRedirectStrategy(new LaxRedirectStrategy())
                        .setRetryHandler(new ExponentialHttpRequestRetryHandler())
                        .addInterceptorFirst(new MyResponseInterceptor())
                        .build();

                final String url = StringUtils.getConnectionStringProperty(connectionString, "Url");
                HttpHost httpHost = getHttpHost(url, baseDirectory);
                // With a null context no AuthCache is attached, so no scheme is set up before a
                // server challenge arrives.
                return new HttpConnection(httpHost, httpclient, null, getUrl(url, baseDirectory));
            }

            // The store starts with one cookie bound to a fixed domain and the root path, so it
            // only goes out on requests to that domain.
            final CookieStore cookieStore = new BasicCookieStore();
            final BasicClientCookie cookie = new BasicClientCookie("fake", "fake_value");
            cookie.setDomain("httpbin.org");
            cookie.setPath("/");
            cookieStore.addCookie(cookie);

            final String url = StringUtils.getConnectionStringProperty(connectionString, "Url");
            HttpHost httpHost = getHttpHost(url, baseDirectory);
            final String password = StringUtils.getConnectionStringProperty(connectionString, "Password");
            final CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // These credentials match only this exact host name and port, so other hosts reached
            // by redirect are not offered them.
            credsProvider.setCredentials(
                    new AuthScope(httpHost.getHostName(), httpHost.getPort()),
                    new UsernamePasswordCredentials(username, password));

            // LaxRedirectStrategy also follows redirects after POST and DELETE, not only GET and
            // HEAD.
            final CloseableHttpClient httpclient = getHttpClientBuilder(connectionString)
                    .setDefaultCookieStore(cookieStore)
                    .setDefaultCredentialsProvider(credsProvider)
                    .setRetryHandler(new ExponentialHttpRequestRetryHandler())
                    .addInterceptorFirst(new MyResponseInterceptor())
                    .setRedirectStrategy(new LaxRedirectStrategy())
                    .build();

            // Add AuthCache to the execution context
            final AuthCache authCache = new BasicAuthCache();
            // Putting a scheme in the AuthCache for this host lets the client send Digest
            // credentials on the first request instead of waiting for a 401 challenge. The realm
            // and nonce overrides supply values that would otherwise come from that challenge.
            final DigestScheme digestAuth = new DigestScheme();
            digestAuth.overrideParamter("realm", "support@vendor.example");
            digestAuth.overrideParamter("nonce", createNonce());
            authCache.put(httpHost, digestAuth);
            final HttpClientContext localContext = HttpClientContext.create();
            localContext.setAuthCache(authCache);

            return new HttpConnection(httpHost, httpclient, localContext, getUrl(url, baseDirectory));
        }
        catch (final IOException | RuntimeException e) {
            // The failure is logged at warn and rethrown unchanged, so callers still get the
            // original exception type.
            log.warn("establishConnection(" + StringUtils.scrubPassword(connectionString) + ", " + baseDirectory + ")", e);
            throw e;
        }
    }

    @Override
    public Map<String, String> getConnectionStringProperties(final String connectionString) {
        // Username, Password and WindowsIdentity are added only when present and non-empty, so an
        // empty value leaves its key out of the map entirely.
        final Map<String, String> map = getHttpConnStrProps(connectionString, "AllHttp");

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
        final StringBuilder connStr = new StringBuilder(createHttpConnStr(properties, "AllHttp"));
        // Only the exact, case-sensitive value "true" picks this branch, and then Domain, Username
        // and Password are dropped. For example, {Username=u, Password=p} appends
        // "Username=u;Password=p;" after the shared HTTP part, while {WindowsIdentity=true,
        // Username=u} appends only "WindowsIdentity=true;".
        if (properties.containsKey("WindowsIdentity") && properties.get("WindowsIdentity").equals("true"))
            connStr.append("WindowsIdentity=" + properties.get("WindowsIdentity") + ';');
        else {
            if (properties.containsKey("Domain"))
                connStr.append("Domain=" + properties.get("Domain") + ';');
            if (properties.containsKey("Username"))
                connStr.append("Username=" + properties.get("Username") + ';');
            if (properties.containsKey("Password"))
                connStr.append("Password=" + properties.get("Password") + ';');
        }
        return connStr.toString();
    }

    /**
     * Formats the current time as six colon-separated fields, year down to second, and appends a
     * SecureRandom int, which may be negative and so start with a minus sign. md5Hex turns the
     * result into a 32-character lowercase hex string, so the nonce has a fixed length whatever
     * the inputs.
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

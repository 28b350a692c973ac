/*
 * Builds an HttpConnection with no credentials for the host named by the connection string's Url.
 * The client comes from the inherited getHttpClientBuilder, with redirect, retry and interceptor
 * settings added. Both converters only delegate to the inherited shared HTTP helpers with the
 * Anonymous tag, so no credential keys are read or written.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.util.Map;

import net.evsavo.env.Log;
import net.evsavo.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;

public class AnonymousAccessProvider extends HttpAccessProvider {

    private static Log log = Log.getLogger(AnonymousAccessProvider.class);

    @Override
    public String getName() {
        return "Anonymous";
    }

    @Override
    public String getDescription() {
        return "Accesses resources using anonymous (ie no) credentials.";
    }

    @Override
    public HttpConnection establishConnection(final String connectionString, final String baseDirectory) throws IOException {
        try {
            if (log.isDebugEnabled())
                log.debug("establishConnection(" + StringUtils.scrubPassword(connectionString) + ", " + baseDirectory + ")");

            // LaxRedirectStrategy also follows redirects after POST and DELETE. The retry handler
            // and interceptor are the same ones the other HTTP providers here attach.
            final CloseableHttpClient httpclient = getHttpClientBuilder(connectionString)
                    .setRedirectStrategy(new LaxRedirectStrategy())
                    .setRetryHandler(new ExponentialHttpRequestRetryHandler())
                    .addInterceptorFirst(new MyResponseInterceptor())
                    .build();

            final String url = StringUtils.getConnectionStringProperty(connectionString, "Url");
            HttpHost httpHost = getHttpHost(url, baseDirectory);
            // No credentials provider or AuthCache is set up, so the context slot is null.
            return new HttpConnection(httpHost, httpclient, null, getUrl(url, baseDirectory));
        }
        catch (final IOException | RuntimeException e) {
            // The failure is logged at warn and rethrown unchanged, so callers see the original
            // exception.
            log.warn("establishConnection(" + StringUtils.scrubPassword(connectionString) + ", " + baseDirectory + ")", e);
            throw e;
        }
    }

    @Override
    public Map<String, String> getConnectionStringProperties(final String connectionString) {
        return getHttpConnStrProps(connectionString, "Anonymous");
    }

    @Override
    public String createConnectionString(final Map<String, String> properties) {
        return createHttpConnStr(properties, "Anonymous");
    }
}

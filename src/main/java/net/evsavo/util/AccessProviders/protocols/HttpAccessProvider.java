/*
 * Shared HTTP plumbing for access providers built on Apache HttpClient. It reads and writes the
 * http-related part of semicolon-separated connection strings, builds a client builder that can
 * accept any server certificate, and resolves a target url against a root url or host.
 * HttpConnection.request turns a possibly relative url into an absolute one, builds a GET with
 * headers from setHeader, runs it and wraps a 200 response in HttpResponse, whose close also
 * releases the HttpClient response. ExponentialHttpRequestRetryHandler and MyResponseInterceptor
 * can be installed on a client builder to retry failed requests and to treat 5xx replies as I/O
 * failures.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.StringUtils;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;

/**
 * This gives access to resources via http.
 *
 */
public abstract class HttpAccessProvider extends BaseAccessProvider
{
    private static Log logger = Log.getLogger(HttpAccessProvider.class);

    /** add to every http request we do. */
    protected void setHeader(HttpGet httpGet, String url, String requestParams) throws IOException
    {
        // Passing null custom headers skips the last step of the full overload, so only extension
        // and connection-string headers are added.
        setHeader(httpGet, url, requestParams, null);
    }

    /** add to every http request we do. */
    protected void setHeader(HttpGet httpGet, String url, String requestParams, List<AbstractMap.SimpleEntry<String, String>> customHeaders)
            throws IOException
    {
        String extension = "";
        boolean isRestful = false;
        if ("rest".equals(StringUtils.getConnectionStringProperty(requestParams, "CommunicationProtocol")))
            isRestful = true;
        if (url != null)
        {
            int posPeriod = url.lastIndexOf('.');
            int posSlash = Math.max(url.lastIndexOf('\\'), url.lastIndexOf('/'));
            if ((posPeriod != -1) && (posPeriod > posSlash))
                extension = url.substring(posPeriod + 1);
        }

        {
            // With a null explicit type, the MIME type is looked up from the extension alone; when
            // nothing is found, no Accept or Content-Type header is set at this stage.
            String mimeType = FileUtils2.mimeType(null, extension);
            if (!StringUtils.isNullOrEmpty(mimeType))
            {
                httpGet.addHeader("Accept", mimeType);
                httpGet.addHeader("Content-Type", mimeType);
            }
        }

        // requestParams must not be null, since StringTokenizer throws on a null string. Tokens
        // are split on ';' only and not trimmed, so a token with a leading space never matches the
        // prefix.
        StringTokenizer tok =  new StringTokenizer(requestParams, ";");
        while (tok.hasMoreTokens())
        {
            String prop = tok.nextToken();
            if (!prop.startsWith("http.header."))
                continue;
            int index = prop.indexOf('=');
            if (index == -1)
                continue;
            // For "http.header.X-Key=abc" the key is "X-Key" and the value "abc"; addHeader
            // appends rather than replaces, so these may sit beside the extension-derived Accept
            // and Content-Type added above.
            String headerKey = prop.substring("http.header.".length(), index);
            String headerValue = prop.substring(index + 1);
            if (headerKey.equals("Accept") || headerKey.equals("Content-Type"))
                headerValue = FileUtils2.mimeType(headerValue, extension);
            httpGet.addHeader(headerKey, headerValue);
        }

        if (customHeaders != null)
        {
            // Custom headers from the connection are added last, after the extension and
            // request-parameter headers.
            for (AbstractMap.SimpleEntry<String, String> entry : customHeaders)
                httpGet.addHeader(entry.getKey(), entry.getValue());
        }
    }

    /** extract initialization paramaters from connection string. */
    protected static Map<String, String> getHttpConnStrProps(String connectionStr, String accessProvider)
    {
        // Url is kept only when non-empty, and CommunicationProtocol only when it is exactly
        // "rest" or "web"; any other value is dropped.
        Map<String, String> map = new HashMap<String, String>();
        map.put("AccessProvider", accessProvider);
        String str = StringUtils.getConnectionStringProperty(connectionStr, "Url");
        if ((str != null) && (str.length() > 0))
            map.put("Url", str);
        str = StringUtils.getConnectionStringProperty(connectionStr, "CommunicationProtocol");
        if ((str != null) && (str.length() > 0) && (str.equals("rest") || str.equals("web")))
            map.put("CommunicationProtocol", str);

        // Every token starting with "http." is copied whole, including "http.header.*" entries,
        // keyed by the text before the first '='. A later duplicate key overwrites an earlier one.
        StringTokenizer tok =  new StringTokenizer(connectionStr, ";");
        while (tok.hasMoreTokens())
        {
            String prop = tok.nextToken();
            if (!prop.startsWith("http."))
                continue;
            int index = prop.indexOf('=');
            if (index == -1)
                continue;
            map.put(prop.substring(0, index), prop.substring(index + 1));
        }

        return map;
    }

    /** build a connection string for these properties. */
    protected static String createHttpConnStr(Map<String, String> properties, String accessProvider)
    {
        // Output mirrors getHttpConnStrProps, so its properties can be written back:
        // AccessProvider first, then Url, then a "rest" or "web" protocol, then each "http." entry
        // in the map's iteration order, each ending with ';'.
        StringBuilder by = new StringBuilder("AccessProvider=" + accessProvider + ';');
        if (properties.containsKey("Url"))
            by.append("Url=").append(properties.get("Url")).append(';');
        if (properties.containsKey("CommunicationProtocol"))
        {
            String prot = properties.get("CommunicationProtocol");
            if (prot.equals("rest") || prot.equals("web"))
                by.append("CommunicationProtocol=").append(prot).append(';');
        }
        for (Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<String, String> entry = it.next();
            if (!entry.getKey().startsWith("http."))
                continue;
            by.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
        }
        return by.toString();
    }

    /** a http access provider response. */
    protected class HttpResponse extends Response
    {
        /**
         * The HttpClient response kept so the filename can be read from its headers and so close
         * can release it.
         */
        private CloseableHttpResponse response;

        public HttpResponse(CloseableHttpResponse response, InputStream stream, String filename)
        {
            super(stream, filename);
            this.response = response;
        }

        /** returns filename if known - it may not be! or it may be wrong. */
        @Override
        public String getFilename()
        {
            // Reads only the first Content-Disposition header and its first element. For
            // "attachment; filename=\"a.pdf\"" this returns "a.pdf"; a missing header, element or
            // parameter falls back to the name given at construction.
            Header[] headers = response.getHeaders("Content-Disposition");
            if (headers == null || headers.length == 0)
                return super.getFilename();

            HeaderElement[] elements = headers[0].getElements();
            if (elements == null || elements.length == 0)
                return super.getFilename();

            NameValuePair fileNameParam = elements[0].getParameterByName("filename");
            if (fileNameParam == null)
                return super.getFilename();

            return fileNameParam.getValue();
        }

        @Override
        public void close()
        {
            try
            {
                // The wrapped stream is closed before the HttpClient response. An IOException is
                // logged and not rethrown, so close never fails for the caller.
                super.close();
                response.close();
            } catch (IOException e)
            {
                DebugException2.breakIfDebug();
                logger.warn("Error closing HttpClient response", e);
            }
        }
    }

    /** if a request fails, retry it */
    protected class ExponentialHttpRequestRetryHandler implements HttpRequestRetryHandler {
        /**
         * Settings for the retry handler: at most ten executions, with a delay doubling from a
         * base of 100 ms.
         */
        int maxRetries = 10;
        int backOffBase = 2;
        int initialDelayMillis = 100;

        int retryCount = 0;

        public boolean retryRequest(IOException e, int executionCount, HttpContext httpContext)
        {
            // executionCount is HttpClient's count of attempts so far. The delay is 100 * 2^count
            // ms: after the first failure (count 1) it sleeps 200 ms, and after the ninth it
            // sleeps 51200 ms. At count 10 it stops, so nine retries are made at most.
            retryCount = executionCount;
            if (retryCount >= maxRetries)
                return false;
            long nextBackOffDelay = (long)(initialDelayMillis * Math.pow(backOffBase, retryCount));
            try
            {
                logger.info("Retrying connection after " + nextBackOffDelay + " milliseconds.");
                Thread.sleep(nextBackOffDelay);
            }
            catch (InterruptedException interruptedException)
            {
                interruptedException.printStackTrace();
            }

            return true;
        }
    }

    /** turns a 5xx server error into an IOException. */
    protected class MyResponseInterceptor implements HttpResponseInterceptor
    {
        public void process(org.apache.http.HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException
        {
            // Integer division picks out the 5xx class: 503 / 100 is 5. Throwing IOException makes
            // HttpClient treat the reply as a failed request.
            if (httpResponse.getStatusLine().getStatusCode() / 100 == 5)
                throw new IOException(httpResponse.getStatusLine().getReasonPhrase());
        }
    }

    /** creates the client builder, trusting all certificates if the connection string asks for it. */
    protected HttpClientBuilder getHttpClientBuilder(String connectionStr)
    {
        try
        {
            // do we need to trust all certificates (self-signed for instance)?
            String tac = StringUtils.getConnectionStringProperty(connectionStr, "TrustAllCert");
            // Only a value that lowercases to "true" turns this on; a missing property or any
            // other text leaves the default builder.
            boolean trustAllCert = tac == null ? false : Boolean.valueOf(tac.toLowerCase());

            HttpClientBuilder hcb = HttpClients.custom();
            if (!trustAllCert)
                return hcb;

            SSLContextBuilder builder = new SSLContextBuilder();
            try
            {
                // The trust strategy accepts every certificate chain, and the null keystore means
                // no extra trust material is loaded.
                builder.loadTrustMaterial(null, new TrustStrategy()
                {
                    public boolean isTrusted(X509Certificate[] x509Certificates, String s)
                    {
                        return true;
                    }
                });

                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());
                hcb.setSSLSocketFactory(sslsf);
                return hcb;
            }
            catch (Exception ex)
            {
                // Any checked or runtime failure while building the SSL context is logged with the
                // password removed, and the method then returns null instead of a builder.
                logger.warn("getHttpClientBuilder (" + StringUtils.scrubPassword(connectionStr) + ")", ex);
            }

            return null;
        }
        catch (RuntimeException ex)
        {
            // Failures outside the SSL block, such as reading the property, are logged and
            // rethrown unchanged.
            logger.warn("getHttpClientBuilder(" + StringUtils.scrubPassword(connectionStr) + ")", ex);
            throw ex;
        }
    }

    /**
     * get the HTTP server for this url. There may be a base url, if one of these is specified, we have to figure it out.
     * @param url Url for the target - may be relative to base or the root (if it begins with / or \ ).
     * @param baseDirectory root for this file/url.
     * @return HTTP host
     * @throws IOException
     */
    protected static HttpHost getHttpHost(String url, String baseDirectory) throws IOException
    {
        if ((url == null) || (url.length() == 0))
            throw new IOException("You must provide a Url");

        try
        {
            if (!FileUtils2.isUrl(url) && FileUtils2.isUrl(baseDirectory))
                return URIUtils.extractHost(new URI(baseDirectory));

            return URIUtils.extractHost(new URI(url));
        }
        catch (URISyntaxException oo)
        {
            throw new IOException(oo);
        }
    }

    /**
     * Get URL for this client.
     * @param url Url for the target - may be relative to base or the root (if it begins with / or \ ).
     * @param baseDirectory root for this file/url.
     * @return the URL
     * @throws IOException
     */
    protected static URL getUrl(String url, String baseDirectory) throws IOException
    {
        // An empty or null base leaves the url to be parsed alone; a non-URL base is joined with
        // the url by FileUtils2.joinPath before parsing.
        if ((baseDirectory == null) || (baseDirectory.length() == 0))
            return new URL(url);
        else if (FileUtils2.isUrl(baseDirectory))
            return new URL(baseDirectory);

        return new URL(FileUtils2.joinPath(baseDirectory, url));
    }

    /**
     * This gets data from a Http target.
     */
    protected class HttpConnection extends Connection
    {
        /**
         * The connection owns this client; close releases it.
         */
        protected CloseableHttpClient httpClient;
        protected HttpHost host;
        /**
         * When null, requests run without a context; otherwise each request is sent to host with
         * this context.
         */
        protected HttpClientContext clientContext;
        protected URL rootUrl;
        protected List<AbstractMap.SimpleEntry<String, String>> customHeaders;

        public HttpConnection(HttpHost httpHost, CloseableHttpClient httpclient, HttpClientContext localContext, URL root)
        {
            host = httpHost;
            httpClient = httpclient;
            clientContext = localContext;
            rootUrl = root;
            customHeaders = new ArrayList<>();
        }

        public void addHeader(String key, String value)
        {
            // Headers stored here are added to every later request made through this connection.
            customHeaders.add(new AbstractMap.SimpleEntry(key, value));
        }

        /**
         * Gets data from the url given.
         * Donot forget to close it.
         *
         * @param url   url for this request - may be a simple name, relative to base url, or a full url.
         * @param requestParams Http request parameters to use.
         * @return the result
         */
        @Override
        public HttpAccessProvider.Response request(String url, String requestParams) throws IOException
        {
            if (logger.isDebugEnabled())
                logger.debug("HttpConnection.connection(" + StringUtils.scrubPassword(url) + ", " + StringUtils.scrubPassword(requestParams) + ")");
            // Resolution runs in order: a relative url is first joined to the root url, and only
            // if the result is still not a URL is it resolved against the host, which then must be
            // set.
            if (!FileUtils2.isUrl(url))
                url = FileUtils2.joinPath(rootUrl.toString(), url);
            if (!FileUtils2.isUrl(url))
            {
                if (host == null)
                    throw new IOException("The url '" + url + "' does not include a domain.");
                url = FileUtils2.resolvePath(host.toURI(), url);
            }

            if (url.contains("./"))
            {
                try
                {
                    url = new URI(url).normalize().toString();
                }
                catch (URISyntaxException oo)
                {
                    throw new IOException(oo);
                }
            }

            CloseableHttpResponse response = null;
            try
            {
                if (clientContext == null)
                {
                    HttpGet httpGet = new HttpGet(url);

                    setHeader(httpGet, url, requestParams, this.customHeaders);
                    response = httpClient.execute(httpGet);
                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, is thrown as an IOException naming the status and url.
                    if (response.getStatusLine().getStatusCode() != 200)
                        throw new IOException("Error: " + response.getStatusLine() + ". Reading url " + url);

                    HttpEntity entity = response.getEntity();

                    // The caller owns the returned response and must close it, which releases the
                    // HttpClient response and its connection.
                    return (new HttpResponse(response, entity.getContent(), url));
                }
                else
                {
                    HttpGet httpGet = new HttpGet(url);

                    setHeader(httpGet, url, requestParams, this.customHeaders);
                    // The host and context are passed explicitly, so state held in the context is
                    // used with this request.
                    response = httpClient.execute(host, httpGet, clientContext);
                    if (response.getStatusLine().getStatusCode() != 200)
                        throw new IOException("Error: " + response.getStatusLine() + ". Reading url " + url);

                    HttpEntity entity = response.getEntity();
                    return (new HttpAccessProvider.HttpResponse(response, entity.getContent(), url));
                }
            }
            catch (IOException | UnsupportedOperationException ex)
            {
                // An UnsupportedOperationException from getContent is handled the same way as an
                // I/O failure. The response, if any, is closed before rethrowing, so a failed call
                // leaves nothing for the caller to release.
                logger.warn("request(" + StringUtils.scrubPassword(url) + ", " + StringUtils.scrubPassword(requestParams) + ")", ex);
                if (response != null)
                    response.close();
                throw ex;
            }
        }

        /** base path for this connection. */
        @Override
        public String getBasePath()
        {
            // Returns the root url's text, the same root that relative request urls are joined to.
            return rootUrl.toString();
        }

        @Override
        public void close() throws IOException
        {
            httpClient.close();
        }
    }
}

package net.evsavo.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding helpers.
 */
public class UrlUtils {

    /**
     * Encode a whole URL according to RFC 2396: the characters of the path, query and fragment
     * that may not stand in a URL are percent encoded (UTF-8); protocol, host and port are kept.
     * @param url the URL
     * @return the encoded URL
     * @throws MalformedURLException if the text is not a URL
     * @throws URISyntaxException if the URL cannot be encoded
     */
    public static String encodeUrl(String url) throws MalformedURLException, URISyntaxException {
        URL parsed = new URL(url);
        URI uri = new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(),
                parsed.getPath(), parsed.getQuery(), parsed.getRef());
        return uri.toASCIIString();
    }

    /**
     * Encode text for use as one part of a URL (UTF-8, application/x-www-form-urlencoded).
     * @param text the text
     * @return the encoded text
     */
    public static String encode(String text) {
        // Spaces become '+', which suits query values but not path segments.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}

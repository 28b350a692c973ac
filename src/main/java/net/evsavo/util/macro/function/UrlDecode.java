/*
 * Implements URLDECODE. The argument is parsed as a URL, its file part (path plus query) and
 * fragment are decoded as UTF-8, and a new URL is rebuilt from the protocol, host, port and
 * decoded text. Text that does not parse as a URL throws an EquationException.
 */
package net.evsavo.util.macro.function;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Apply the URL Decoding to a string.
 */
public class UrlDecode extends Function {
    public UrlDecode() {
        super(1);

        name = "URLDECODE";
        syntax = name + "(url)";
        description = "Decodes the URL according to RFC2396. Returns the decoded URL.";
        paramNames = new String[] {"url"};
        paramDescriptions = new String[] {"the URL to be decoded."};
        paramTypes = new String[] { "text"};
        paramCount = paramNames.length;
        category = "Text";
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException {
        checkParamCount();

        List<Object> params = evaluateAll(topNode, nodeStack, locale, reportProperties);
        // A parameter-count mismatch yields a one-element array holding "#N/A" instead of
        // throwing.
        if (params.size() != paramCount)
            return new Object[] {"#N/A"};
        String param = (String)params.get(0);

        String res = "";

        try {
            URL url = new URL(param);

            String enc = "UTF-8";
            // URLDecoder turns %XX escapes and '+' into characters. For example, "/a%20b?x=1+2"
            // becomes "/a b?x=1 2".
            String file = URLDecoder.decode(url.getFile(), enc);
            String ref = url.getRef();
            if (ref != null) {
                // The fragment is decoded separately and appended again after '#'.
                file += "#" + URLDecoder.decode(ref, enc);
            }

            // getPort returns -1 when the URL has no port, and the URL constructor then uses the
            // protocol's default.
            res = new URL(url.getProtocol(), url.getHost(), url.getPort(), file).toString();
        } catch (MalformedURLException mue) {
            throw new EquationException(mue.getMessage(), mue, 0);
        } catch (UnsupportedEncodingException uee) {
            throw new EquationException(uee.getMessage(), uee, 0);
        }
        return res;
    }
}

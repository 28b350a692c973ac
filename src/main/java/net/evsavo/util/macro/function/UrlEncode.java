/*
 * Supplies URLENCODE(url). The one text argument is evaluated and passed to UrlUtils.encodeUrl,
 * and its result is returned. A wrong argument count gives a one-element "#N/A" array, and a URL
 * that cannot be encoded gives a one-element "#NUM!" array.
 */
package net.evsavo.util.macro.function;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.Log;
import net.evsavo.util.UrlUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Apply the URL encoding to a string.
 */
public class UrlEncode extends Function {
    /**
     * Shared by all instances; here it only records URLs that fail to encode.
     */
    private static Log logger = Log.getLogger(UrlEncode.class);

    public UrlEncode() {
        super(1);

        name = "URLENCODE";
        syntax = name + "(url)";
        description = "Encodes the URL according to RFC2396. Returns the encoded URL.";
        paramNames = new String[] {"url"};
        paramDescriptions = new String[] {"the URL to be encoded."};
        paramTypes = new String[] { "text"};
        // paramCount is taken from the length of paramNames, so the two stay in step if a
        // parameter is added.
        paramCount = paramNames.length;
        category = "Text";
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException {
        checkParamCount();

        // The size of the evaluated list is checked against paramCount, which is 1 here.
        List<Object> params = evaluateAll(topNode, nodeStack, locale, reportProperties);
        if (params.size() != paramCount)
            return new Object[] {"#N/A"};
        // A non-String argument throws ClassCastException here.
        String param = (String)params.get(0);

        String res = "";

        try {
            // Only the two checked exceptions below are caught; any runtime exception from
            // encodeUrl goes to the caller.
            res = UrlUtils.encodeUrl(param);
        } catch (URISyntaxException | MalformedURLException mue) {
            // Unlike UrlDecode, a bad URL is logged and returned as a "#NUM!" error array instead
            // of thrown.
            logger.warn("url = " + param, mue);
            return new Object[]{"#NUM!"};
        }
        return res;
    }
}

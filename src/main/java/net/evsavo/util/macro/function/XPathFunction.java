/*
 * Runs an XPath select over XML text given as the first argument. The XML is loaded into a new
 * data source on every call. The select string is wrapped in an out tag, which the data source's
 * root node evaluates with the root as the only stack entry. The result is unboxed and returned as
 * text. Errors in either argument pass through, and non-text arguments give "#VALUE!".
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.OutTag;
import net.evsavo.xmlreport.ReportProperties;

/**
 * *****************************************************************************
 * "=XPATH(xml, xpath)" function.
 */
public class XPathFunction extends Function {
    public XPathFunction() {
        super(1);
        name = "XPath";
        syntax = "XPath(xml,xpath)";
        description = "Performs an XPath select.";
        paramCount = 2;
        paramNames = new String[]{"XML", "XPath"};
        paramDescriptions = new String[]{"the XML data", "the XPath select"};
        paramTypes = new String[]{"text", "text"};
        category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,
                   ReportProperties properties)
            throws EquationException {
        // Fewer than two children raises an exception rather than returning an error value.
        if (children.size() < 2)
            throw new EquationException("Missing parameter for XPath()", 1);

        Object xml = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object xpath = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);

        // Both arguments are evaluated first, so an error value in either is returned as-is before
        // any type check.
        Object rtn = firstError(xml, xpath);
        if (rtn != null)
            return rtn;
        if (!(xml instanceof String) || !(xpath instanceof String))
            return "#VALUE!";

        try {
            // this datasource has to be per-usage (NOT cached) as it can be different data (the xml passed in).
            DataSourceProvider datasource = EvsavoWrapper.createXml20Datasource((String) xml);
            // The stack passed to getOut holds only the root of the new document, so the select is
            // resolved against the passed-in XML and not the report's own data.
            DataSourceNode[] nodes = new DataSourceNode[1];
            nodes[0] = datasource.getRootNode();

            // escape quotes so the select fits in the tag attribute
            String select = ((String) xpath).replace("\"", "&quot;");
            // The tag is parsed from markup text, which is why the select has its double quotes
            // escaped first.
            OutTag tag = (OutTag) BaseTag.factory("<wr:out select=\"" + select + "\"/>", 0, true);
            Object value = datasource.getRootNode().getOut(tag, nodes, locale, macroState);
            // A select that yields nothing gives null rather than an empty string.
            if (value == null)
                return null;
            value = EvsavoWrapper.unbox(value);
            return value.toString();
        } catch (EvsavoException e) {
            // Failures while loading the XML or evaluating the select become equation errors with
            // code 1.
            throw new EquationException(e.getMessage(), 1);
        }
    }
}

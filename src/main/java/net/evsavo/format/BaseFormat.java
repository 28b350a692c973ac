/*
 * Holds what output formats share: the report properties given at construction, a settable content
 * type and an optional chart part loader. It also has static helpers for names and paths. A static
 * table maps XML namespace URIs to short prefixes, and qualifyName uses that table to turn a URI
 * and a local name into a prefixed name. fileNameOf and relsPathOf work on part paths written with
 * either kind of slash, and parseBoolean reads loose true/false settings. Subclasses call the
 * constructor and setContentType, and getProperties serves the ReportContext interface.
 */
package net.evsavo.format;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.chart.chartml.chartparts.ChartPartLoader;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.xmlreport.ReportProperties;

public abstract class BaseFormat implements ReportContext  {
    private final ReportProperties _properties;
    /**
     * The ChartPartLoader instance used by this renderer. May be null.
     */
    public ChartPartLoader chartRef;
    private String _contentType;

    private static final Log log=Log.getLogger(BaseFormat.class);

    /**
     * The table is keyed by namespace URI and filled once in the static block below. Several URIs
     * share one prefix, such as "w" for two word processing namespaces and "x" and "c" for two
     * URIs each, so a prefix does not identify a single URI. The map is package-visible and
     * mutable, so an entry added elsewhere in the package changes what qualifyName returns.
     */
    static Map<String, String> namespacePrefixes;
    static {
        namespacePrefixes = new HashMap<String, String>();
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/main", "a");
        namespacePrefixes.put("http://schemas.microsoft.com/aml/2001/core", "aml");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/chart", "c");
        namespacePrefixes.put("http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "cp");
        namespacePrefixes.put("http://purl.org/dc/elements/1.1/", "dc");
        namespacePrefixes.put("http://www.w3.org/TR/REC-html40", "html");
        namespacePrefixes.put("urn:schemas-microsoft-com:office:office", "o");
        namespacePrefixes.put("http://schemas.openxmlformats.org/presentationml/2006/main", "p");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/picture", "pic");
        namespacePrefixes.put("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "r");
        namespacePrefixes.put("urn:schemas-microsoft-com:vml", "v");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2003/wordml", "w");
        namespacePrefixes.put("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "wp");
        namespacePrefixes.put("http://schemas.microsoft.com/office/drawing/2017/decorative", "adec");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2003/auxHint", "wx");
        namespacePrefixes.put("urn:schemas-microsoft-com:office:word", "w10");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing", "xdr");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/diagram", "dgm");
        namespacePrefixes.put("http://schemas.openxmlformats.org/officeDocument/2006/extended-properties", "prop");
        namespacePrefixes.put("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "x");
        namespacePrefixes.put("http://schemas.openxmlformats.org/markup-compatibility/2006", "mc");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordprocessingCanvas", "wpc");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordml", "wp14");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordprocessingGroup", "wpg");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordprocessingInk", "wpi");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2006/wordml", "wne");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordprocessingShape", "wps");
        namespacePrefixes.put("http://schemas.microsoft.com/office/spreadsheetml/2009/9/ac", "x14ac");
        namespacePrefixes.put("uuid:C2F41010-65B3-11d1-A29F-00AA00C14882", "dt");
        namespacePrefixes.put("urn:schemas-microsoft-com:office:spreadsheet", "ss");
        namespacePrefixes.put("urn:schemas-microsoft-com:office:excel", "x");
        namespacePrefixes.put("http://schemas.microsoft.com/office/excel/2003/xml", "x2");
        namespacePrefixes.put("urn:schemas-microsoft-com:rowset", "rs");
        namespacePrefixes.put("uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882", "s");
        namespacePrefixes.put("#RowsetSchema", "z");
        namespacePrefixes.put("http://schemas.microsoft.com/data/udc", "udc");
        namespacePrefixes.put("http://schemas.microsoft.com/data/udc/soap", "udcs");
        namespacePrefixes.put("http://schemas.microsoft.com/data/udc/xmlfile", "udcxf");
        namespacePrefixes.put("urn:schemas-microsoft-com:office:component:spreadsheet", "c");
        namespacePrefixes.put("http://schemas.microsoft.com/office/drawing/2010/main", "a14");
        namespacePrefixes.put("http://schemas.microsoft.com/office/powerpoint/2010/main", "p14");
    }

    /**
     * A null URI triggers a debug break and gives back the bare local name, and so does a URI that
     * is not in the table. For example, the chart namespace URI with "chartSpace" gives
     * "c:chartSpace", while an unlisted URI with "chartSpace" gives just "chartSpace".
     */
    protected static String qualifyName(String uri, String lName) {
        if (uri == null) {
            DebugException2.breakIfDebug();
            return lName;
        }
        String prefix = namespacePrefixes.get(uri);
        if (prefix == null)
            return lName;
        return prefix + ':' + lName;
    }

    /**
     * Both kinds of slash are handled alike by first turning every '/' into '\', then returning
     * the text after the last one. So "word/media/image1.png" gives "image1.png", but a name with
     * no separator, such as "image1.png", gives null rather than the name itself.
     */
    public static String fileNameOf(String filename) {
        filename = filename.replace("/", "\\");
        int index = filename.lastIndexOf("\\");
        if (index != -1) {
            return filename.substring(index + 1);
        }
        return null;
    }

    /**
     * Builds the path of a part's relationships part by putting "_rels" before the part's name and
     * ".rels" after it. For "word/document.xml" the last '/' is at index 4, the format gives
     * "word\_rels/document.xml.rels", and replaceAll turns each backslash into '/', giving
     * "word/_rels/document.xml.rels". A backslash is looked for first, so it wins over a later
     * '/'. With neither separator, a debug break fires and the split point falls back to 0.
     */
    public static String relsPathOf(String path) {
        int i = path.lastIndexOf('\\');
        if (i == -1) {
            i = path.lastIndexOf('/');
            if (i == -1) {
                DebugException2.breakIfDebug();
                i = 0;
            }
        }
        return String.format("%s\\_rels%s.rels", path.substring(0, i), path.substring(i)).replaceAll("\\\\", "/");
    }

    /**
     * Case is ignored, so "ON", "1" and "True" give true. Any other text, including "yes" or "0",
     * gives false, and so does null.
     */
    public static boolean parseBoolean(String val) {
        if (val == null)
            return false;
        val = val.toLowerCase();
        return (val.equals("on") || val.equals("1") || val.equals("true"));
    }

    protected BaseFormat(ReportProperties properties) {
        _properties=properties;
    }

    protected void setContentType (String contentType) {
        _contentType=contentType;
    }

    protected String getContentType() {
        return (_contentType);
    }

    @Override
    public ReportProperties getProperties() { return (_properties); }

}

package net.evsavo.chart.chartml.plot;

import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.chart.chartml.ChartTypeMaps;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.drawingml.shape.ShapeProps;

/**
 * Marker settings of a series or of one data point; series-level objects also hold their data
 * point overrides.
 */
public class MarkerProps {

    /**
     * Cycle used for "auto" symbols; index is taken modulo its length of 8.
     */
    static final String[] MARKER_SYMBOLS = new String[]{"diamond", "square", "triangle", "x", "star", "circle", "plus", "dash"};

    /**
     * Symbol used to represent markers.
     * Calculating the correct marker symbol figure out what it really means.
     * symbol-symbol
     * circle-7
     * dash- 6
     * diamond- 2
     * dot- 7
     * plus- 8
     * square- 1
     * star- 9
     * triangle- 3
     * x- 9
     */
    private String symbol;

    /**
     * lookup in chart.xml.rels the path of the media/imageN.png
     * and find the actual file to load and render in the marker.
     */
    private String pictureRId;

    private int size;

    private ShapeProps shapeProps;

    //index of the data point this marker applies to.
    private int index;

    private ArrayList<MarkerProps> dataPointProps;

    public MarkerProps(XmlElement2 ndParent) {
        // The ".//" path finds a c:marker at any depth, so for a series it may match one inside a
        // c:dPt when the series has none of its own.
        XmlElement2 ndMarker = (XmlElement2) ndParent.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", ".//c:marker");
        if (ndMarker != null) {

            XmlElement2 ndSymbol = (XmlElement2) ndMarker.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:symbol");
            if (ndSymbol != null) {
                symbol = ndSymbol.getAttributeValue("val");
                // Only a picture symbol carries an image relationship id; other symbols leave
                // pictureRId null.
                if("picture".equals(symbol)) {
                    XmlElement2 ndRId = (XmlElement2) ndMarker.selectSingleNode(ChartTypeMaps.namespaces, "c:spPr/a:blipFill/a:blip");
                    if (ndRId != null && ndRId.hasAttribute("r:embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"))
                        pictureRId = ndRId.getAttributeValue("r:embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                }
            } else {
                symbol = "auto";
            }

            XmlElement2 ndSize = (XmlElement2) ndMarker.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:size");
            if (ndSize != null) {
                size = Integer.parseInt(ndSize.getAttributeValue("val"));
            } else {
                // Default size when c:marker exists but has no c:size.
                size = 5; //needs to be checked to see if the default size is 5 what is should do here.
            }

            XmlElement2 ndSpPr = (XmlElement2) ndMarker.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
            if (ndSpPr != null)
                shapeProps = ShapeProps.createFromXml(ndSpPr.asXml(), ShapeProps.class);
        } else {
            // Without c:marker, symbol is "auto", so hasMarker() is true and the series receives
            // an assigned symbol.
            symbol = "auto";
            size = 6; //this is the default size when the c:marker element does not exist.
        }

        // A data point stores its own c:idx and never gathers nested overrides, so recursion stops
        // at one level.
        if ("dPt".equals(ndParent.getName())) {
            XmlElement2 ndIdx = (XmlElement2) ndParent.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:idx");
            // Index stays 0 when c:idx or its val is missing, which makes the point look like data
            // point 0.
            if (ndIdx != null && ndIdx.hasAttribute("val"))
                index = Integer.valueOf(ndIdx.getAttributeValue("val"));
            //extracting details specific to a single data point
            return;
        }

        //These are series properties which override the chart level properties for a single point.
        XmlNodeList list = ndParent.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dPt");
        // dataPointProps stays null when there are no overrides; getDataPointProps handles that.
        if (list == null || list.size() == 0)
            return;
        //extract a details about a group of one or more data points
        dataPointProps = new ArrayList<MarkerProps>();
        for (Iterator<XmlElement2> it = list.iterator(); it.hasNext();) {
            XmlElement2 ndDPt = it.next();
            MarkerProps props = new MarkerProps(ndDPt);
            dataPointProps.add(props);
        }
    }

    public boolean hasMarker() {
        // A "none" series has no marker of its own; its data point overrides are looked up apart.
        return (symbol != null && !"none".equals(symbol));
    }

    public String getSymbol() {
        return symbol;
    }

    public String getPictureRId() {
        return pictureRId;
    }

    public int getSize() {
        return size;
    }

    public ShapeProps getShapeProps() {
        return shapeProps;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the last override whose index matches, or null.
     */
    public MarkerProps getDataPointProps(int index) {
        if (dataPointProps == null)
            return null;
        // the last definition for a data point takes precedence
        for (int i = dataPointProps.size() - 1; i >= 0; i--) {
            MarkerProps props = dataPointProps.get(i);
            if (props.index == index)
                return props;
        }
        return null;
    }

    /**
     * Numeric code per symbol name; several names share a code, e.g. "x" and "star" both give 9.
     * Unknown names give -1.
     */
    public int getSymbolCode() {
        // Switching on a null symbol throws NullPointerException.
        switch (symbol) {
            case "square":
                return 1;
            case "diamond":
                return 2;
            case "triangle":
                return 3;
            case "x":
                return 9;
            case "star":
                return 9;
            case "circle":
                return 7;
            case "plus":
                return 8;
            case "dot":
                return 7;
            case "dash":
                return 6;
            case "auto":
                return 1; //TO DO: make this work based on the line's color.
            default:
                DebugException2.breakIfDebug();
                return -1;
        }
    }

    /**
     * Replaces the symbol cyclically, e.g. counter 9 gives MARKER_SYMBOLS[1], "square".
     */
    public void assignAutoSymbol(int autoSymbolCounter) {
        symbol = MARKER_SYMBOLS[autoSymbolCounter % MARKER_SYMBOLS.length];
    }
}

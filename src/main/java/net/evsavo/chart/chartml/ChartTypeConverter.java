/*
 * Maps DrawingML chart-group elements such as c:barChart to "base:subtype" type strings, and maps
 * those strings back to default ChartML templates. resolveTypeParts looks up a resolver by the
 * element's name in the converters registry. Each resolver inspects children such as c:grouping,
 * c:barDir, c:shape or the first series and returns a {base, subtype} pair, which getFullChartType
 * joins with a colon. createDefaultChartml goes the other way: it looks the joined string up in
 * chartmlByFullType and parses the stored XML into a fresh element. Every lookup table is static
 * and filled once in a static initializer, so both directions share them with no per-call setup.
 */
package net.evsavo.chart.chartml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import net.evsavo.chart.ChartXmlSupport;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

/**
 * This class maps between ChartML chart elements and "base:subtype" type strings. It reads an
 * existing element to find its type, and it builds a default element for a given type.
 */
public class ChartTypeConverter
{

    /**
     * Checked exception that resolveTypeParts and getFullChartType throw when an element's name
     * has no registered resolver. The four constructors only pass their arguments on to Exception.
     */
    public static class ChartTypeException extends Exception
    {
        public ChartTypeException()
        {
        }

        public ChartTypeException(String message)
        {
            super(message);
        }

        public ChartTypeException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public ChartTypeException(Throwable cause)
        {
            super(cause);
        }
    }

    /**
     * Each resolver returns a two-element array of {baseType, subtype}, which getFullChartType
     * joins with ':'.
     */
    private static interface ChartTypeResolver
    {
        /**
         * Receives the chart-group element itself, for example c:areaChart, and every XPath
         * expression in the resolvers is evaluated relative to it. Returned arrays always have two
         * entries, but the second may be null when a looked-up value has no table entry.
         */
        String[] resolve(XmlElement2 ndChart);
    }

    /**
     * The keys are the local element names, without the "c:" prefix, as returned by getLocalName.
     */
    private static HashMap converters = new HashMap();

    /**
     * Resolves c:areaChart, and through ThreeDConverter also c:area3DChart. The subtype is the
     * grouping value passed through groupingSuffixes.
     */
    private static class AreaConverter implements ChartTypeResolver
    {
        /**
         * Translates the c:grouping val into the subtype. Only percentStacked is renamed, to
         * "100-stacked"; the other two keys pass through unchanged. The map is a raw HashMap, so
         * lookups need a String cast.
         */
        private static HashMap groupingSuffixes = new HashMap();

        /**
         * Runs once when AreaConverter is first loaded. The table is only read afterwards, so the
         * instance registered for areaChart and the one wrapped for area3DChart share it.
         */
        static
        {
            groupingSuffixes.put("standard", "standard");
            groupingSuffixes.put("stacked", "stacked");
            groupingSuffixes.put("percentStacked", "100-stacked");
        }

        @Override
        public String[] resolve(XmlElement2 ndChart)
        {
            String tagBaseType = "area";
            // Only a direct c:grouping child of the chart element is examined; a grouping nested
            // deeper is not found.
            XmlElement2 ndGrouping = (XmlElement2) ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
            // With no c:grouping element the chart is treated as "standard". A grouping value that
            // is not in the table gives a null subtype.
            String grouping = (ndGrouping == null) ? "standard" : ndGrouping.getAttributeValue("val");
            // Example: val="percentStacked" gives "100-stacked", so getFullChartType returns
            // "area:100-stacked".
            String tagSubtype = (String)groupingSuffixes.get(grouping);
            return new String[]{tagBaseType, tagSubtype};
        }
    }

    /**
     * Resolves c:barChart, and through ThreeDConverter also c:bar3DChart. The orientation picks
     * both the base type ("bar" or "column") and which grouping table is consulted.
     */
    private static class BarConverter implements ChartTypeResolver
    {
        /**
         * Grouping table for horizontal bars, keyed by the c:grouping val.
         */
        private static HashMap barGroupingSuffixes = new HashMap();
        private static HashMap columnGroupingSuffixes;
        /**
         * Keyed by the base type chosen from c:barDir. The lookup in resolve therefore only ever
         * asks for "bar" or "column", and both keys are filled in the static block below.
         */
        private static HashMap groupingSuffixesByBaseType;

        static
        {
            barGroupingSuffixes.put("clustered", "clustered");
            barGroupingSuffixes.put("stacked", "stacked");
            barGroupingSuffixes.put("percentStacked", "100-stacked");

            columnGroupingSuffixes = new HashMap();
            columnGroupingSuffixes.put("clustered", "clustered");
            columnGroupingSuffixes.put("stacked", "stacked");
            columnGroupingSuffixes.put("percentStacked", "100-stacked");

            groupingSuffixesByBaseType = new HashMap();
            groupingSuffixesByBaseType.put("bar", barGroupingSuffixes);
            groupingSuffixesByBaseType.put("column", columnGroupingSuffixes);
        }

        @Override
        public String[] resolve(XmlElement2 ndChart)
        {
            XmlElement2 ndBarDir = (XmlElement2) ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
            // c:barDir must be present; the next line dereferences it without a null check. Any
            // value other than "bar" is treated as a column chart.
            String barDir = ndBarDir.getAttributeValue("val");
            // Example: barDir "col" gives "column", and barDir "bar" gives "bar".
            String tagBaseType = "bar".equals(barDir) ? "bar" : "column";
            // The bar and column tables hold the same entries today. They are kept separate so
            // that one orientation's subtypes can change without touching the other.
            HashMap groupingSubtypeMap = (HashMap)groupingSuffixesByBaseType.get(tagBaseType);

            // Bar and column charts have no "standard" grouping; a missing grouping means clustered.
            XmlElement2 ndGrouping = (XmlElement2) ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
            // Trace: barDir "col" with no c:grouping selects the column table and "clustered",
            // producing "column:clustered".
            String grouping = (ndGrouping == null) ? "clustered" : ndGrouping.getAttributeValue("val");
            // Groupings outside clustered, stacked and percentStacked, including "standard", give
            // a null subtype.
            String tagSubtype = (String)groupingSubtypeMap.get(grouping);
            return new String[]{tagBaseType, tagSubtype};
        }
    }

    /**
     * Registered only for bubbleChart; bubble3DChart has its own fixed resolver.
     */
    private static class BubbleConverter implements ChartTypeResolver
    {
        @Override
        public String[] resolve(XmlElement2 ndChart)
        {
            // Bubble charts always resolve to "bubble:standard"; nothing in the element is
            // inspected.
            return new String[]{"bubble", "standard"};
        }
    }

    /**
     * Resolves c:doughnutChart, choosing "standard" or "exploded" from the first series'
     * explosion.
     */
    private static class DoughnutConverter implements ChartTypeResolver
    {
        @Override
        public String[] resolve(XmlElement2 ndChart)
        {
            String tagBaseType = "doughnut";
            int explosion;
            // Only the first series' explosion is read. The val must parse as an int, or
            // NumberFormatException is thrown. Any non-zero value, negative ones included, selects
            // "exploded".
            XmlElement2 ndExplosion = (XmlElement2) ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:explosion");
            // A missing explosion element counts the same as an explicit val of 0, so the chart is
            // standard.
            if (ndExplosion == null)
                explosion = 0;
            else
            {
                // Example: val="25" parses to 25, giving "doughnut:exploded"; val="0" gives
                // "doughnut:standard".
                explosion = Integer.parseInt(ndExplosion.getAttributeValue("val"));
            }
            String tagSubtype = (explosion == 0) ? "standard" : "exploded";
            return new String[]{tagBaseType, tagSubtype};
        }
    }

    /**
     * Resolves c:lineChart, and through ThreeDConverter also c:line3DChart. The subtype combines
     * the grouping with whether markers are shown.
     */
    private static class LineConverter implements ChartTypeResolver
    {
        /**
         * Groupings for lines drawn without markers; percentStacked is renamed "100-stacked".
         */
        private static HashMap straightGroupingSuffixes = new HashMap();
        /**
         * Groupings for lines drawn with markers. The standard grouping becomes "line-markers"
         * rather than "standard-markers", which matches the keys in chartmlByFullType.
         */
        private static HashMap markerGroupingSuffixes;

        static
        {
            straightGroupingSuffixes.put("standard", "standard");
            straightGroupingSuffixes.put("stacked", "stacked");
            straightGroupingSuffixes.put("percentStacked", "100-stacked");

            markerGroupingSuffixes = new HashMap();
            markerGroupingSuffixes.put("standard", "line-markers");
            markerGroupingSuffixes.put("stacked", "stacked-markers");
            markerGroupingSuffixes.put("percentStacked", "100-stacked-markers");
        }

        @Override
        public String[] resolve(XmlElement2 ndChart)
        {
            String tagBaseType = "line";

            // Stays false unless a top-level c:marker with val="1" is found. A val="0" marker, or
            // no marker element at all, leaves it false.
            boolean hasMarkers = false;

            // If there's a top-level <c:marker val="1"> then there might be markers.  Depends on the symbol, though.
            // Determine if the symbols for any series is something other than "none".  Only one symbol needs to be
            // found, and if is already non-none then no further checking is necessary.
            XmlElement2 element = (XmlElement2)ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:marker[@val = '1']");

            // The predicate compares the val attribute with the string '1', so only that exact
            // text qualifies; a value such as "true" does not match.
            if (element != null)
            {
                hasMarkers = true;
                // Only the first series' symbol found by the single-node select is checked. A
                // top-level marker flag with no symbol element keeps hasMarkers true.
                element = (XmlElement2)ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:ser/c:marker/c:symbol");

                if (element != null)
                {
                    String val = element.getAttributeValue("val");
                    // A symbol element with no val attribute counts as showing markers; only the
                    // symbol "none" turns them off.
                    hasMarkers = (val == null || !val.equals("none"));
                }
            }

            // The chart type includes the grouping as a suffix.

            XmlElement2 ndGrouping = (XmlElement2)ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping");
            // Same default as for areas: a missing c:grouping reads as "standard".
            String grouping = (ndGrouping == null) ? "standard" : ndGrouping.getAttributeValue("val");
            // The same grouping value maps to a different subtype in each table. For example,
            // "stacked" gives "stacked" without markers and "stacked-markers" with them.
            HashMap groupingSubtypeMap = hasMarkers ? markerGroupingSuffixes : straightGroupingSuffixes;
            // Trace: marker val="1", first symbol "circle" and grouping "percentStacked" give
            // "line:100-stacked-markers". With symbol "none", the same chart gives
            // "line:100-stacked".
            String tagSubtype = (String)groupingSubtypeMap.get(grouping);

            return new String[]{tagBaseType, tagSubtype};
        }
    }

    /**
     * Resolves c:pieChart only. pie3DChart and ofPieChart have their own resolvers, and all three
     * share the "pie" base type.
     */
    private static class PieConverter implements ChartTypeResolver
    {
        @Override
        public String[] resolve(XmlElement2 ndChart)
        {
            String tagBaseType = "pie";

            // Any explosion will trigger creation of the "exploded" variant of pies.
            int explosion;
            // Only the first series' explosion is read. A non-numeric val throws
            // NumberFormatException.
            XmlElement2 ndExplosion = (XmlElement2) ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:explosion");
            if (ndExplosion == null)
                explosion = 0;
            else
            {
                explosion = Integer.parseInt(ndExplosion.getAttributeValue("val"));
            }
            // Example: explosion val="10" yields "pie:exploded"; no c:explosion under the first
            // series yields "pie:standard".
            String tagSubtype = (explosion == 0) ? "standard" : "exploded";
            return new String[]{tagBaseType, tagSubtype};
        }
    }

    /**
     * Resolves c:pie3DChart. It is registered directly rather than wrapped in ThreeDConverter, so
     * a c:shape child has no effect on its subtype.
     */
    private static class Pie3DConverter implements ChartTypeResolver
    {
        @Override
        public String[] resolve(XmlElement2 ndChart)
        {
            String tagBaseType = "pie";

            // Any explosion will trigger creation of the "exploded" variant of 3d pies.
            int explosion;
            // The rule is the same as for flat pies, but the subtype carries the "3d-" prefix. The
            // base type is still "pie", so this reads back as "pie:3d-standard" or
            // "pie:3d-exploded".
            XmlElement2 ndExplosion = (XmlElement2) ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:explosion");
            if (ndExplosion == null)
                explosion = 0;
            else
            {
                explosion = Integer.parseInt(ndExplosion.getAttributeValue("val"));
            }
            // Example: an explosion of 0 gives "pie:3d-standard", and any other parsed value gives
            // "pie:3d-exploded".
            String tagSubtype = (explosion == 0) ? "3d-standard" : "3d-exploded";
            return new String[]{tagBaseType, tagSubtype};
        }
    }

    /**
     * Resolves c:scatterChart to the base type "xy". The subtype comes from c:scatterStyle and is
     * adjusted by how the series draw their lines and markers.
     */
    private static class ScatterConverter implements ChartTypeResolver
    {
        /**
         * Maps c:scatterStyle values to subtypes. The six styles map onto five distinct subtypes
         * because "none" and "marker" share one.
         */
        private static HashMap scatterStyleSuffixes = new HashMap();

        static
        {
            scatterStyleSuffixes.put("line", "straight");
            // The marker variants put "markers-" first, matching template keys such as
            // "xy:markers-smooth".
            scatterStyleSuffixes.put("lineMarker", "markers-straight");
            scatterStyleSuffixes.put("marker", "markers");
            // A style of "none" shares the "markers" subtype with "marker", so both build the same
            // full type.
            scatterStyleSuffixes.put("none", "markers");
            scatterStyleSuffixes.put("smooth", "smooth");
            scatterStyleSuffixes.put("smoothMarker", "markers-smooth");
        }

        @Override
        public String[] resolve(XmlElement2 ndChart)
        {
            // tagBaseType is used only on the final return; the early return below writes "xy"
            // directly.
            String tagBaseType = "xy";

            // If the first series' spPr has ln/noFill there is no line, so only markers are shown.
            XmlElement2 element = (XmlElement2)ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:ser/c:spPr");
            // Only the first c:ser and its c:spPr are examined. A chart with no series, or with no
            // spPr on its first series, skips this test.
            if (element != null)
            {
                // The line properties live in the DrawingML main namespace, so this query binds
                // prefix a to that namespace instead of the chart one.
                element = (XmlElement2)element.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:ln/a:noFill");
                // Returning here bypasses c:scatterStyle entirely. A chart whose style says
                // "smoothMarker" still reads as "xy:markers" once its first series hides its line.
                if (element != null)
                    return new String[]{"xy" , "markers" };
            }

            // A scatterStyle value that is not in the table yields a null subtype. Series that all have
            // the symbol "none" show no markers, so smoothMarker and lineMarker read as smooth and line.
            String scatterStyle = ChartXmlSupport.getChartAttribute(ndChart, "./c:scatterStyle", "val");
            // Two tests are combined: at least one series exists, and no series lacks a "none"
            // symbol. A series with no c:marker/c:symbol at all counts as lacking it, so one such
            // series leaves the style unchanged. The first test keeps a chart with no series from
            // being treated as marker-free.
            if (ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:ser") != null
                    && ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:ser[not(c:marker/c:symbol[@val = 'none'])]") == null)
                scatterStyle = scatterStyle.replace("Marker", "");
            // Trace: style "lineMarker" with every series at symbol "none" becomes "line" and maps
            // to "straight". "marker" has a lowercase m, so the replace leaves it alone and it
            // still maps to "markers".
            String tagSubtype = (String)scatterStyleSuffixes.get(scatterStyle);
            return new String[]{tagBaseType, tagSubtype};
        }
    }

    /**
     * Adapts a flat resolver for the 3-D chart elements: it runs the wrapped resolver on the same
     * element and puts a prefix in front of its subtype. It is used for area3DChart, bar3DChart
     * and line3DChart.
     */
    private static class ThreeDConverter implements ChartTypeResolver
    {
        /**
         * Each wrapper holds its own flat resolver instance, created in the registry block. The
         * flat resolvers have no instance fields, so one instance serves every call.
         */
        private ChartTypeResolver flatConverter;

        /**
         * Private, so only the outer class's registry block creates these wrappers.
         */
        private ThreeDConverter(ChartTypeResolver flatConverter)
        {
            this.flatConverter = flatConverter;
        }

        @Override
        public String[] resolve(XmlElement2 ndChart)
        {
            // The rule is the flat chart's, but the subtype carries the bar shape, or "3d" for
            // boxes and every other chart, as its prefix: "area:3d-stacked", "bar:cylinder-clustered".
            String shape = ChartXmlSupport.getChartAttribute(ndChart, "./c:shape", "val");
            // The flat resolver sees the 3-D element unchanged. For bar3DChart it still reads
            // c:barDir and c:grouping, so the 3-D bar templates must keep those children.
            String[] flatType = flatConverter.resolve(ndChart);
            // Trace: bar3DChart with barDir "col", grouping "stacked" and shape "pyramid" gives
            // {"column", "pyramid-stacked"}. Without c:shape the same chart gives {"column",
            // "3d-stacked"}. A null flat subtype becomes the text "null" after the prefix.
            return new String[]{flatType[0], ((shape == null || "box".equals(shape)) ? "3d" : shape) + "-" + flatType[1]};
        }
    }

    /**
     * Registered for bubble3DChart. Like the flat bubble resolver, it reads nothing from the
     * element and always gives "bubble:3d-standard".
     */
    private static class Bubble3DConverter implements ChartTypeResolver
    {
        @Override
        public String[] resolve(XmlElement2 ndChart)
        {
            return new String[]{"bubble", "3d-standard"};
        }
    }

    /**
     * Resolves c:ofPieChart under the base type "pie"; the secondary-plot kind from c:ofPieType
     * selects the subtype.
     */
    private static class OfPieConverter implements ChartTypeResolver
    {
        /**
         * Keys are c:ofPieType values. "pie" maps to "pie-pie", which keeps it distinct from the
         * plain pie subtypes; any value other than these two keys gives a null subtype.
         */
        private static HashMap ofPieTypeSuffixes = new HashMap();

        static
        {
            ofPieTypeSuffixes.put("pie", "pie-pie");
            ofPieTypeSuffixes.put("bar", "bar");
        }

        @Override
        public String[] resolve(XmlElement2 ndChart)
        {
            String ofPieType = ChartXmlSupport.getChartAttribute(ndChart, "./c:ofPieType", "val");
            // Example: c:ofPieType val="bar" gives {"pie", "bar"}, the key for OFPIE_BAR_XML.
            return new String[]{"pie", (String)ofPieTypeSuffixes.get(ofPieType)};
        }
    }

    /**
     * Resolves c:radarChart from its c:radarStyle; only "marker" is renamed, to "markers".
     */
    private static class RadarConverter implements ChartTypeResolver
    {
        private static HashMap radarStyleSuffixes = new HashMap();

        static
        {
            radarStyleSuffixes.put("standard", "standard");
            radarStyleSuffixes.put("marker", "markers");
            radarStyleSuffixes.put("filled", "filled");
        }

        @Override
        public String[] resolve(XmlElement2 ndChart)
        {
            String radarStyle = ChartXmlSupport.getChartAttribute(ndChart, "./c:radarStyle", "val");
            // A radarStyle outside the three table keys yields a null subtype.
            return new String[]{"radar", (String)radarStyleSuffixes.get(radarStyle)};
        }
    }

    /**
     * Resolves c:stockChart. The subtype spells out which price series are present: o for open,
     * hlc always, and v for volume.
     */
    private static class StockConverter implements ChartTypeResolver
    {
        @Override
        public String[] resolve(XmlElement2 ndChart)
        {
            // Up-down bars show the open; a series of more values than high, low, close (open) adds the volume.
            boolean open = ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:upDownBars") != null;
            // Counts the c:val children of the first series only; the [1] predicate selects the
            // first c:ser child of the chart element.
            int values = ndChart.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser[1]/c:val").size();
            // The threshold depends on open: with up-down bars, more than 4 values means volume,
            // and otherwise more than 3 does. Example: up-down bars and 5 values give "ohlcv", and
            // no up-down bars with 3 values give "hlc". With no series the count is 0, so the
            // result is "hlc" or "ohlc".
            return new String[]{"stock", (open ? "o" : "") + "hlc" + (values > (open ? 4 : 3) ? "v" : "")};
        }
    }

    /**
     * Registered for both surfaceChart and surface3DChart. The element name, not a child, decides
     * between the two views.
     */
    private static class SurfaceConverter implements ChartTypeResolver
    {
        @Override
        public String[] resolve(XmlElement2 ndChart)
        {
            // A 3-D surface is "standard", the top view "contour"; wireframe="1" adds "wireframe-".
            String wireframe = ChartXmlSupport.getChartAttribute(ndChart, "./c:wireframe", "val");
            // Compares the name returned by getName, the same name used as the registry key.
            // surface3DChart therefore gives "standard", and surfaceChart gives "contour".
            String view = "surface3DChart".equals(ndChart.getName()) ? "standard" : "contour";
            // Only the exact text "1" adds the prefix; any other value gives the plain view.
            // Example: surfaceChart with wireframe 1 gives "surface:wireframe-contour".
            return new String[]{"surface", ("1".equals(wireframe) ? "wireframe-" : "") + view};
        }
    }

    /**
     * Fills the registry once when the class loads. It runs after the converters field initializer
     * because static initializers execute in text order.
     */
    static
    {
        converters.put("areaChart", new AreaConverter());
        // The 3-D area resolver wraps a separate AreaConverter, so area3DChart reads c:grouping
        // exactly as areaChart does and only gains a shape prefix.
        converters.put("area3DChart", new ThreeDConverter(new AreaConverter()));
        converters.put("barChart", new BarConverter());
        // bar3DChart goes through the same barDir and grouping logic as barChart. Its c:shape
        // value, such as cylinder, becomes the subtype prefix, and a box or absent shape gives
        // "3d".
        converters.put("bar3DChart", new ThreeDConverter(new BarConverter()));
        converters.put("bubbleChart", new BubbleConverter());
        converters.put("bubble3DChart", new Bubble3DConverter());
        converters.put("doughnutChart", new DoughnutConverter());
        converters.put("lineChart", new LineConverter());
        converters.put("line3DChart", new ThreeDConverter(new LineConverter()));
        // ofPieChart, pieChart and pie3DChart all produce the base type "pie"; their subtypes keep
        // them apart.
        converters.put("ofPieChart", new OfPieConverter());
        converters.put("pieChart", new PieConverter());
        converters.put("pie3DChart", new Pie3DConverter());
        converters.put("radarChart", new RadarConverter());
        // scatterChart is the one entry whose base type, "xy", does not appear in its element
        // name.
        converters.put("scatterChart", new ScatterConverter());
        converters.put("stockChart", new StockConverter());
        // Both surface names share the same resolver logic, which branches on the element name
        // itself.
        converters.put("surfaceChart", new SurfaceConverter());
        converters.put("surface3DChart", new SurfaceConverter());
    }

    /**
     * The chart type is chosen by the element's local name. An element with no registered resolver
     * raises ChartTypeException rather than returning null.
     */
    public static String[] resolveTypeParts(XmlElement2 ndChart)
        throws ChartTypeException
    {
        // The name is used as-is for the registry lookup; the registry keys carry no namespace
        // prefix.
        String chartmlBaseType = ndChart.getName();

        ChartTypeResolver resolver = (ChartTypeResolver) converters.get(chartmlBaseType);
        // Reached for any element name outside the seventeen registered ones.
        if (resolver == null)
            throw new ChartTypeException("No chart type conversion resolver for " + chartmlBaseType);

        // Runtime exceptions from the resolver, such as NumberFormatException from an explosion
        // value, propagate unchanged and are not wrapped in ChartTypeException.
        return resolver.resolve(ndChart);
    }

    /**
     * Builds the "base:subtype" key used by chartmlByFullType. For example, a barChart with barDir
     * "col" and grouping "stacked" gives "column:stacked".
     */
    public static String getFullChartType(XmlElement2 ndChart)
        throws ChartTypeException
    {
        // Returns the resolver's array as it is; resolveTypeParts does no checking of the two
        // entries.
        String[] fullType = resolveTypeParts(ndChart);
        // A null subtype is joined as the text "null", giving for example "radar:null", which has
        // no entry in chartmlByFullType.
        return fullType[0] + ":" + fullType[1];
    }

    /**
     * Each template is a single chart-group element that declares the chart namespace itself, so
     * it parses as a standalone document whose root is that element.
     */
    private static final String AREA_STANDARD_XML = "<c:areaChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"standard\"/></c:areaChart>";
    private static final String AREA_STACKED_XML = "<c:areaChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"stacked\"/></c:areaChart>";
    private static final String AREA_PERCENT_STACKED_XML = "<c:areaChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"percentStacked\"/></c:areaChart>";
    private static final String AREA3D_STANDARD_XML = "<c:area3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"standard\"/></c:area3DChart>";
    private static final String AREA3D_STACKED_XML = "<c:area3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"stacked\"/></c:area3DChart>";
    private static final String AREA3D_PERCENT_STACKED_XML = "<c:area3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"percentStacked\"/></c:area3DChart>";
    /**
     * barDir "bar" with an explicit clustered grouping, which BarConverter reads back as
     * "bar:clustered".
     */
    private static final String BAR_CLUSTERED_XML = "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"clustered\"/></c:barChart>";
    /**
     * Stacked and percent-stacked 2D bars and columns carry overlap 100, while the clustered ones
     * carry no overlap element.
     */
    private static final String BAR_STACKED_XML = "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"stacked\"/><c:overlap val=\"100\"/></c:barChart>";
    private static final String BAR_PERCENT_STACKED_XML = "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"percentStacked\"/><c:overlap val=\"100\"/></c:barChart>";
    /**
     * The 3-D bar templates carry no c:shape, so ThreeDConverter reads them back with the "3d"
     * prefix, for example "bar:3d-clustered".
     */
    private static final String BAR3D_CLUSTERED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"clustered\"/></c:bar3DChart>";
    private static final String BAR3D_STACKED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"stacked\"/></c:bar3DChart>";
    private static final String BAR3D_PERCENT_STACKED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"percentStacked\"/></c:bar3DChart>";
    /**
     * The contents of the bubble template are not read back; BubbleConverter returns
     * "bubble:standard" for any bubbleChart.
     */
    private static final String BUBBLE_XML = "<c:bubbleChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:varyColors val=\"0\"/></c:bubbleChart>";
    private static final String BUBBLE3D_XML = "<c:bubble3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"></c:bubble3DChart>";
    /**
     * The column templates differ from the bar ones in barDir "col", which BarConverter turns into
     * the "column" base type.
     */
    private static final String COLUMN_CLUSTERED_XML = "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/></c:barChart>";
    private static final String COLUMN_STACKED_XML = "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"stacked\"/><c:overlap val=\"100\"/></c:barChart>";
    private static final String COLUMN_PERCENT_STACKED_XML = "<c:barChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"percentStacked\"/><c:overlap val=\"100\"/></c:barChart>";
    private static final String COLUMN3D_CLUSTERED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/></c:bar3DChart>";
    private static final String COLUMN3D_STACKED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"stacked\"/></c:bar3DChart>";
    private static final String COLUMN3D_PERCENT_STACKED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"percentStacked\"/></c:bar3DChart>";
    /**
     * holeSize 50 is the only doughnut-specific setting here. The subtype read back depends on a
     * series explosion, and the template holds no series.
     */
    private static final String DOUGHNUT_STANDARD_XML = "<c:doughnutChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:varyColors val=\"1\"/><c:holeSize val=\"50\"/></c:doughnutChart>";
    /**
     * This is the same XML as the standard doughnut; nothing in the template marks the explosion.
     */
    private static final String DOUGHNUT_EXPLODED_XML = "<c:doughnutChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:varyColors val=\"1\"/><c:holeSize val=\"50\"/></c:doughnutChart>";
    /**
     * marker val="0" makes LineConverter skip the symbol check, so this template reads back as
     * "line:standard".
     */
    private static final String LINE_STANDARD_XML = "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"standard\"/><c:varyColors val=\"0\"/><c:marker val=\"0\"/><c:smooth val=\"0\"/></c:lineChart>";
    private static final String LINE_STACKED_XML = "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"stacked\"/><c:varyColors val=\"0\"/><c:marker val=\"0\"/><c:smooth val=\"0\"/></c:lineChart>";
    private static final String LINE_PERCENT_STACKED_XML = "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"percentStacked\"/><c:varyColors val=\"0\"/><c:marker val=\"0\"/><c:smooth val=\"0\"/></c:lineChart>";
    /**
     * marker val="1" with no series leaves hasMarkers true, so this template reads back as
     * "line:line-markers".
     */
    private static final String LINE_MARKERS_STANDARD_XML = "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"standard\"/><c:varyColors val=\"0\"/><c:marker val=\"1\"/><c:smooth val=\"0\"/></c:lineChart>";
    private static final String LINE_MARKERS_STACKED_XML = "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"stacked\"/><c:varyColors val=\"0\"/><c:marker val=\"1\"/><c:smooth val=\"0\"/></c:lineChart>";
    private static final String LINE_MARKERS_PERCENT_STACKED_XML = "<c:lineChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:grouping val=\"percentStacked\"/><c:varyColors val=\"0\"/><c:marker val=\"1\"/><c:smooth val=\"0\"/></c:lineChart>";
    /**
     * An empty line3DChart reads back as "line:3d-standard". No grouping means standard, no marker
     * means no markers, and no shape means the "3d" prefix.
     */
    private static final String LINE3D_XML = "<c:line3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"></c:line3DChart>";
    private static final String PIE_STANDARD_XML = "<c:pieChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:varyColors val=\"1\"/></c:pieChart>";
    /**
     * This is identical to the standard pie template; the exploded variant adds no explosion
     * element here.
     */
    private static final String PIE_EXPLODED_XML = "<c:pieChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:varyColors val=\"1\"/></c:pieChart>";
    private static final String PIE3D_STANDARD_XML = "<c:pie3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:varyColors val=\"1\"/></c:pie3DChart>";
    private static final String PIE3D_EXPLODED_XML = "<c:pie3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:varyColors val=\"1\"/></c:pie3DChart>";
    /**
     * A surfaceChart element with wireframe 0 reads back as "surface:contour".
     */
    private static final String SURFACE_XML = "<c:surfaceChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:wireframe val=\"0\"/></c:surfaceChart>";
    /**
     * The cylinder, cone and pyramid templates add c:shape to the 3-D bar element. ThreeDConverter
     * puts that shape value in front of the grouping subtype, for example
     * "bar:cylinder-clustered".
     */
    private static final String BAR_CYLINDER_CLUSTERED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"clustered\"/><c:shape val=\"cylinder\"/></c:bar3DChart>";
    private static final String BAR_CYLINDER_STACKED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"stacked\"/><c:shape val=\"cylinder\"/></c:bar3DChart>";
    private static final String BAR_CYLINDER_PERCENT_STACKED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"percentStacked\"/><c:shape val=\"cylinder\"/></c:bar3DChart>";
    private static final String COLUMN_CYLINDER_CLUSTERED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/><c:shape val=\"cylinder\"/></c:bar3DChart>";
    private static final String COLUMN_CYLINDER_STACKED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"stacked\"/><c:shape val=\"cylinder\"/></c:bar3DChart>";
    private static final String COLUMN_CYLINDER_PERCENT_STACKED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"percentStacked\"/><c:shape val=\"cylinder\"/></c:bar3DChart>";
    private static final String BAR_CONE_CLUSTERED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"clustered\"/><c:shape val=\"cone\"/></c:bar3DChart>";
    private static final String BAR_CONE_STACKED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"stacked\"/><c:shape val=\"cone\"/></c:bar3DChart>";
    private static final String BAR_CONE_PERCENT_STACKED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"percentStacked\"/><c:shape val=\"cone\"/></c:bar3DChart>";
    private static final String COLUMN_CONE_CLUSTERED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/><c:shape val=\"cone\"/></c:bar3DChart>";
    private static final String COLUMN_CONE_STACKED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"stacked\"/><c:shape val=\"cone\"/></c:bar3DChart>";
    private static final String COLUMN_CONE_PERCENT_STACKED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"percentStacked\"/><c:shape val=\"cone\"/></c:bar3DChart>";
    private static final String BAR_PYRAMID_CLUSTERED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"clustered\"/><c:shape val=\"pyramid\"/></c:bar3DChart>";
    private static final String BAR_PYRAMID_STACKED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"stacked\"/><c:shape val=\"pyramid\"/></c:bar3DChart>";
    private static final String BAR_PYRAMID_PERCENT_STACKED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"bar\"/><c:grouping val=\"percentStacked\"/><c:shape val=\"pyramid\"/></c:bar3DChart>";
    private static final String COLUMN_PYRAMID_CLUSTERED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/><c:shape val=\"pyramid\"/></c:bar3DChart>";
    private static final String COLUMN_PYRAMID_STACKED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"stacked\"/><c:shape val=\"pyramid\"/></c:bar3DChart>";
    private static final String COLUMN_PYRAMID_PERCENT_STACKED_XML = "<c:bar3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:barDir val=\"col\"/><c:grouping val=\"percentStacked\"/><c:shape val=\"pyramid\"/></c:bar3DChart>";
    /**
     * The ofPieType val is the only part read back; "pie" gives "pie:pie-pie".
     */
    private static final String OFPIE_PIE_XML = "<c:ofPieChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:ofPieType val=\"pie\"/><c:varyColors val=\"1\"/></c:ofPieChart>";
    private static final String OFPIE_BAR_XML = "<c:ofPieChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:ofPieType val=\"bar\"/><c:varyColors val=\"1\"/></c:ofPieChart>";
    /**
     * radarStyle "marker" in the next template reads back as "radar:markers" through the renaming
     * table.
     */
    private static final String RADAR_STANDARD_XML = "<c:radarChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:radarStyle val=\"standard\"/><c:varyColors val=\"0\"/></c:radarChart>";
    private static final String RADAR_MARKERS_XML = "<c:radarChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:radarStyle val=\"marker\"/><c:varyColors val=\"0\"/></c:radarChart>";
    private static final String RADAR_FILLED_XML = "<c:radarChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:radarStyle val=\"filled\"/><c:varyColors val=\"0\"/></c:radarChart>";
    /**
     * There are no series here, so StockConverter counts 0 values and this template reads back as
     * "stock:hlc". The next template's c:upDownBars adds the "o".
     */
    private static final String STOCK_HLC_XML = "<c:stockChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:hiLowLines/></c:stockChart>";
    private static final String STOCK_OHLC_XML = "<c:stockChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:hiLowLines/><c:upDownBars/></c:stockChart>";
    /**
     * wireframe val="1" on a surfaceChart reads back as "surface:wireframe-contour".
     */
    private static final String SURFACE_WIREFRAME_XML = "<c:surfaceChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:wireframe val=\"1\"/></c:surfaceChart>";
    /**
     * surface3DChart is the 3-D view, "surface:standard". With wireframe 1, as in the next
     * template, it is "surface:wireframe-standard".
     */
    private static final String SURFACE3D_XML = "<c:surface3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:wireframe val=\"0\"/></c:surface3DChart>";
    private static final String SURFACE3D_WIREFRAME_XML = "<c:surface3DChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:wireframe val=\"1\"/></c:surface3DChart>";
    /**
     * Uses scatterStyle "lineMarker", the same as SCATTER_MARKERS_STRAIGHT_XML. With no series
     * present, ScatterConverter reads it back as "xy:markers-straight".
     */
    private static final String SCATTER_MARKERS_XML = "<c:scatterChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:scatterStyle val=\"lineMarker\"/><c:varyColors val=\"0\"/></c:scatterChart>";
    private static final String SCATTER_SMOOTH_MARKERS_XML = "<c:scatterChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:scatterStyle val=\"smoothMarker\"/><c:varyColors val=\"0\"/></c:scatterChart>";
    /**
     * ScatterConverter does not consult the c:marker child; the subtype comes from scatterStyle
     * "smooth" alone.
     */
    private static final String SCATTER_SMOOTH_XML = "<c:scatterChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:scatterStyle val=\"smooth\"/><c:varyColors val=\"0\"/><c:marker val=\"0\"/></c:scatterChart>";
    private static final String SCATTER_MARKERS_STRAIGHT_XML = "<c:scatterChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:scatterStyle val=\"lineMarker\"/><c:varyColors val=\"0\"/></c:scatterChart>";
    /**
     * scatterStyle "line" maps to the "straight" subtype.
     */
    private static final String SCATTER_STRAIGHT_XML = "<c:scatterChart  xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:scatterStyle val=\"line\"/><c:varyColors val=\"0\"/><c:marker val=\"0\"/></c:scatterChart>";

    /**
     * This holds the default ChartML text for each full type. The cylinder, cone and pyramid bars
     * carry their c:shape and the surfaces their view and wireframe, so resolveTypeParts tells
     * them apart.
     */
    private static final HashMap<String, String> chartmlByFullType = new HashMap<String, String>();

    /**
     * Runs after chartmlByFullType is created. The template constants it stores are compile-time
     * constant strings, so they are already set. Each key spells its subtype the way the resolvers
     * produce it.
     */
    static
    {
        chartmlByFullType.put("area:standard", AREA_STANDARD_XML);
        chartmlByFullType.put("area:stacked", AREA_STACKED_XML);
        chartmlByFullType.put("area:100-stacked", AREA_PERCENT_STACKED_XML);
        chartmlByFullType.put("area:3d-standard", AREA3D_STANDARD_XML);
        chartmlByFullType.put("area:3d-stacked", AREA3D_STACKED_XML);
        chartmlByFullType.put("area:3d-100-stacked", AREA3D_PERCENT_STACKED_XML);
        chartmlByFullType.put("bar:clustered", BAR_CLUSTERED_XML);
        chartmlByFullType.put("bar:stacked", BAR_STACKED_XML);
        chartmlByFullType.put("bar:100-stacked", BAR_PERCENT_STACKED_XML);
        chartmlByFullType.put("bar:3d-clustered", BAR3D_CLUSTERED_XML);
        chartmlByFullType.put("bar:3d-stacked", BAR3D_STACKED_XML);
        chartmlByFullType.put("bar:3d-100-stacked", BAR3D_PERCENT_STACKED_XML);
        // The shaped 3-D bar keys follow ThreeDConverter's spelling: the shape, a hyphen, then the
        // grouping subtype.
        chartmlByFullType.put("bar:cylinder-clustered", BAR_CYLINDER_CLUSTERED_XML);
        chartmlByFullType.put("bar:cylinder-stacked", BAR_CYLINDER_STACKED_XML);
        chartmlByFullType.put("bar:cylinder-100-stacked", BAR_CYLINDER_PERCENT_STACKED_XML);
        chartmlByFullType.put("bar:cone-clustered", BAR_CONE_CLUSTERED_XML);
        chartmlByFullType.put("bar:cone-stacked", BAR_CONE_STACKED_XML);
        chartmlByFullType.put("bar:cone-100-stacked", BAR_CONE_PERCENT_STACKED_XML);
        chartmlByFullType.put("bar:pyramid-clustered", BAR_PYRAMID_CLUSTERED_XML);
        chartmlByFullType.put("bar:pyramid-stacked", BAR_PYRAMID_STACKED_XML);
        chartmlByFullType.put("bar:pyramid-100-stacked", BAR_PYRAMID_PERCENT_STACKED_XML);
        chartmlByFullType.put("bubble:standard", BUBBLE_XML);
        chartmlByFullType.put("bubble:3d-standard", BUBBLE3D_XML);
        chartmlByFullType.put("column:clustered", COLUMN_CLUSTERED_XML);
        chartmlByFullType.put("column:stacked", COLUMN_STACKED_XML);
        chartmlByFullType.put("column:100-stacked", COLUMN_PERCENT_STACKED_XML);
        chartmlByFullType.put("column:3d-clustered", COLUMN3D_CLUSTERED_XML);
        chartmlByFullType.put("column:3d-stacked", COLUMN3D_STACKED_XML);
        chartmlByFullType.put("column:3d-100-stacked", COLUMN3D_PERCENT_STACKED_XML);
        chartmlByFullType.put("column:cylinder-clustered", COLUMN_CYLINDER_CLUSTERED_XML);
        chartmlByFullType.put("column:cylinder-stacked", COLUMN_CYLINDER_STACKED_XML);
        chartmlByFullType.put("column:cylinder-100-stacked", COLUMN_CYLINDER_PERCENT_STACKED_XML);
        chartmlByFullType.put("column:cone-clustered", COLUMN_CONE_CLUSTERED_XML);
        chartmlByFullType.put("column:cone-stacked", COLUMN_CONE_STACKED_XML);
        chartmlByFullType.put("column:cone-100-stacked", COLUMN_CONE_PERCENT_STACKED_XML);
        chartmlByFullType.put("column:pyramid-clustered", COLUMN_PYRAMID_CLUSTERED_XML);
        chartmlByFullType.put("column:pyramid-stacked", COLUMN_PYRAMID_STACKED_XML);
        chartmlByFullType.put("column:pyramid-100-stacked", COLUMN_PYRAMID_PERCENT_STACKED_XML);
        chartmlByFullType.put("doughnut:standard", DOUGHNUT_STANDARD_XML);
        chartmlByFullType.put("doughnut:exploded", DOUGHNUT_EXPLODED_XML);
        chartmlByFullType.put("line:standard", LINE_STANDARD_XML);
        chartmlByFullType.put("line:stacked", LINE_STACKED_XML);
        chartmlByFullType.put("line:100-stacked", LINE_PERCENT_STACKED_XML);
        // The marker keys use the values of LineConverter's markerGroupingSuffixes, so the key is
        // "line-markers" rather than "standard-markers".
        chartmlByFullType.put("line:line-markers", LINE_MARKERS_STANDARD_XML);
        chartmlByFullType.put("line:stacked-markers", LINE_MARKERS_STACKED_XML);
        chartmlByFullType.put("line:100-stacked-markers", LINE_MARKERS_PERCENT_STACKED_XML);
        // The only 3-D line key; the other 3-D line groupings have no template.
        chartmlByFullType.put("line:3d-standard", LINE3D_XML);
        chartmlByFullType.put("pie:standard", PIE_STANDARD_XML);
        chartmlByFullType.put("pie:exploded", PIE_EXPLODED_XML);
        chartmlByFullType.put("pie:3d-standard", PIE3D_STANDARD_XML);
        chartmlByFullType.put("pie:3d-exploded", PIE3D_EXPLODED_XML);
        // The of-pie entries share the "pie" base type with the flat and 3-D pies.
        chartmlByFullType.put("pie:pie-pie", OFPIE_PIE_XML);
        chartmlByFullType.put("pie:bar", OFPIE_BAR_XML);
        chartmlByFullType.put("radar:standard", RADAR_STANDARD_XML);
        chartmlByFullType.put("radar:markers", RADAR_MARKERS_XML);
        chartmlByFullType.put("radar:filled", RADAR_FILLED_XML);
        chartmlByFullType.put("stock:hlc", STOCK_HLC_XML);
        chartmlByFullType.put("stock:ohlc", STOCK_OHLC_XML);
        // The volume variants reuse the hlc and ohlc templates. StockConverter adds the "v" only
        // for a first series with more values, and these templates hold no series.
        chartmlByFullType.put("stock:hlcv", STOCK_HLC_XML);
        chartmlByFullType.put("stock:ohlcv", STOCK_OHLC_XML);
        // The 3-D surface is keyed as "standard" and the flat one as "contour", matching
        // SurfaceConverter's view names.
        chartmlByFullType.put("surface:standard", SURFACE3D_XML);
        chartmlByFullType.put("surface:wireframe-standard", SURFACE3D_WIREFRAME_XML);
        chartmlByFullType.put("surface:contour", SURFACE_XML);
        chartmlByFullType.put("surface:wireframe-contour", SURFACE_WIREFRAME_XML);
        // "xy:markers" and "xy:markers-straight" store templates with the same scatterStyle.
        chartmlByFullType.put("xy:markers", SCATTER_MARKERS_XML);
        chartmlByFullType.put("xy:markers-smooth", SCATTER_SMOOTH_MARKERS_XML);
        chartmlByFullType.put("xy:smooth", SCATTER_SMOOTH_XML);
        chartmlByFullType.put("xy:markers-straight", SCATTER_MARKERS_STRAIGHT_XML);
        chartmlByFullType.put("xy:straight", SCATTER_STRAIGHT_XML);
    }

    /**
     * The key is built as baseType + ":" + subtype. An unknown combination throws RuntimeException
     * rather than returning null. The same template string is parsed afresh on every call, so each
     * caller gets its own element tree.
     */
    public static XmlElement2 createDefaultChartml(String baseType, String subtype)
    {
        // Example: ("column", "cone-stacked") builds "column:cone-stacked" and returns a parsed
        // COLUMN_CONE_STACKED_XML. The caller must spell the subtype the way the resolvers produce
        // it.
        String fulltype = baseType + ":" + subtype;
        String sChartml = chartmlByFullType.get(fulltype);
        // An unknown key ends the call here, before any parsing.
        if (sChartml == null)
            throw new RuntimeException("Unknown chart type: " + fulltype);

        // Initialized to null so the variable is definitely assigned at the getRoot call. Both
        // catch blocks throw, so getRoot only runs after a successful parse.
        XmlDocument chartXml = null;
        try
        {
            // The templates are ASCII, so encoding them as UTF8 gives the bytes the parser
            // expects.
            chartXml = XmlDocument.parse(new ByteArrayInputStream(sChartml.getBytes("UTF8")));
        }
        catch (UnsupportedEncodingException ex)
        {
            // getBytes(String) declares this checked exception, so it must be handled. It is
            // rethrown unchecked, which lets createDefaultChartml have no throws clause.
            throw new RuntimeException("Internal error in ChartTypeConverter loading default chartml; encoding error.");
        }
        catch (TinyException ex)
        {
            // A parse failure on a fixed template is likewise turned into an unchecked
            // RuntimeException, so callers never see TinyException.
            throw new RuntimeException("Internal error in ChartTypeConverter loading default chartml; encoding error.");
        }

        // The root of the parsed document is the chart element itself, for example c:barChart.
        return chartXml.getRoot();
    }
}

/*
 * Sorts the axes of a DrawingML chart plot area into four slots that callers read back as first to
 * fourth: bottom, top, left and right. Each implementation is built from one chart-type node. Its
 * first and second c:axId values are each resolved to the plot-area child that carries the same
 * c:axId and a c:axPos. AxesPair handles charts whose first-id axis runs horizontally or
 * vertically depending on bar direction. ScatterAxes places the first-id axis at the top or bottom
 * and the second-id axis at the left or right. addAxes folds the axes of a further chart node into
 * the slots the constructor already filled, so it must be called on an already built object.
 */
package net.evsavo.chart.chartml;

import net.evsavo.chart.ChartXmlSupport;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.RichTextBody;
import net.evsavo.format.drawingml.text.TextProperties;

/**
 * A getter returns null when no axis was assigned to that side; AxesPair and ScatterAxes both use
 * first for bottom, second for top, third for left and fourth for right.
 */
public interface Axes {
    
    //API FOR AXES OWNER// <editor-fold defaultstate="collapsed">
    
    public void addAxes(XmlElement2 ndPlotArea, XmlElement2 ndChart, TextProperties globalTxPr);
    
    public ChartAxis getFirstAxis();
    
    public ChartAxis getSecondAxis();
    
    public ChartAxis getThirdAxis();
    
    public ChartAxis getFourthAxis();
    
    //</editor-fold>
    
    //API FOR DEPENDING AND INDEPENDING AXES ACCESSORS// <editor-fold defaultstate="collapsed">
    
    public static interface AxisOwner {
        
        public ChartAxis getAxis();
        
    }
    
    public static interface AxisProps extends AxisOwner {
        
        public boolean isBar();
        
    }
    
    /**
     * Holds an axis title's rich text, read from c:tx/c:rich under the given title node.
     */
    public static class AxisTitle  {
        
        private RichTextBody rich;
        
        public AxisTitle(XmlElement2 ndTitle) {
            XmlElement2 ndRich = (XmlElement2)ndTitle.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx/c:rich");
            
            if(ndRich!=null) {
                rich = RichTextBody.createFromXml(ndRich.asXml(), RichTextBody.class);
            }
            else {
                // With no rich text in the title, a placeholder body with the text "Axis Title" at
                // 10 points is built instead.
                TextRunProperties titleProps = new TextRunProperties();
                titleProps.setFontSizePts(10.0);
                rich = RichTextBody.createBodyWithText("Axis Title", titleProps);
            }
        }
        
        public RichTextBody getRich() {
            return rich;
        }
        
    }
    
    /**
     * Resolves the axis named by the chart node's first c:axId.
     */
    public static class IndAxisProps implements AxisProps {
        
        /**
         * Stays true for non-bar charts, so isBar reports false only for a bar chart whose
         * c:barDir val is not "col".
         */
        private boolean columnBars = true;
        
        private ChartAxis axis;
        
        public IndAxisProps(XmlElement2 ndPlotArea, XmlElement2 ndChart, TextProperties globalTxPr) {
            if(ChartXmlSupport.isBarChart(ndChart)) {
                // A bar chart node is expected to carry c:barDir; a missing element would leave
                // ndBarDir null here.
                XmlElement2 ndBarDir = (XmlElement2)ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
                String barDir = ndBarDir.getAttributeValue("val");
                columnBars = "col".equals(barDir);
            }
            
            XmlElement2 ndIndAxId = (XmlElement2)ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]");
            String idIndAx = ndIndAxId.getAttributeValue("val");
            // The c:axPos test selects an axis element rather than a chart-type sibling, since
            // chart-type nodes also carry c:axId but have no position.
            XmlElement2 ndIndAx = (XmlElement2)ndPlotArea.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='"+idIndAx+"' and c:axPos]");
            axis = new ChartAxis(ndIndAx,
                !ChartXmlSupport.isBarChart(ndChart),
                globalTxPr);
        }
        
        @Override
        public boolean isBar() {
            return columnBars;
        }
        
        public boolean isAtLeft() {
            return axis.isLeft();
        }
        
        public boolean isAtBottom() {
            return axis.isBottom();
        }

        public boolean isAtTop() {
            return axis.isTop();
        }
        
        @Override
        public ChartAxis getAxis()  {
            return axis;
        }
        
    }
    
    /**
     * Resolves the axis named by the chart node's second c:axId, always passing true as ChartAxis'
     * second argument.
     */
    public static class DepAxisProps implements AxisProps {
        
        /**
         * True only for a bar chart whose c:barDir val is "bar", which is the opposite sense to
         * IndAxisProps.columnBars; AxesPair never reads this flag.
         */
        private boolean barChart = false;
        
        private ChartAxis axis;
        
        public DepAxisProps(XmlElement2 ndPlotArea, XmlElement2 ndChart, TextProperties globalTxPr) {
            if(ChartXmlSupport.isBarChart(ndChart)) {
                XmlElement2 ndBarDir = (XmlElement2)ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
                String barDir = ndBarDir.getAttributeValue("val");
                barChart = "bar".equals(barDir);
            }
            
            XmlElement2 ndDepAxId = (XmlElement2)ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
            String idDepAx = ndDepAxId.getAttributeValue("val");
            XmlElement2 ndDepAx = (XmlElement2)ndPlotArea.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='"+idDepAx+"' and c:axPos]");
            axis = new ChartAxis(ndDepAx, true, globalTxPr);
        }

        @Override
        public boolean isBar() {
            return barChart;
        }
        
        public boolean isAtLeft() {
            return axis.isLeft();
        }
        
        public boolean isAtRight() {
            return axis.isRight();
        }

        public boolean isAtBottom() {
            return axis.isBottom();
        }
        
        public boolean isAtTop() {
            return axis.isTop();
        }
        
        @Override
        public ChartAxis getAxis()  {
            return axis;
        }
        
    }
    
    //</editor-fold>
    
    //DUAL AXES// <editor-fold defaultstate="collapsed">
    
    public static class AxesPair implements Axes {
        
        private ChartAxis primaryAxis;
        
        private ChartAxis secondaryAxis;
        
        private ChartAxis tertiaryAxis;
        
        private ChartAxis quaternaryAxis;
        
        /**
         * The independent axis's bar flag picks the layout. For column bars and non-bar charts,
         * the independent axis takes the bottom or top slot and the dependent axis takes left or
         * right; for horizontal bars the roles swap. Example: a c:barChart with barDir "bar", its
         * category axis at l and its value axis at b puts the value axis in primaryAxis and the
         * category axis in tertiaryAxis.
         */
        public AxesPair(XmlElement2 ndPlotArea, XmlElement2 ndChart, TextProperties globalTxPr) {
            IndAxisProps indAxProps = new IndAxisProps(ndPlotArea, ndChart, globalTxPr);
            DepAxisProps depAxProps = new DepAxisProps(ndPlotArea, ndChart, globalTxPr);
            
            // Without braces, the first else pairs with the inner isAtBottom test and the second
            // else pairs with this isBar test.
            if(indAxProps.isBar())
                if(indAxProps.isAtBottom()) {
                    primaryAxis      = indAxProps.getAxis();
                    
                    tertiaryAxis     = depAxProps.isAtLeft()?depAxProps.getAxis():null;
                    // Exactly one of tertiaryAxis and quaternaryAxis receives the dependent axis;
                    // any position other than left lands in the right slot, and one of primaryAxis
                    // and secondaryAxis stays null.
                    quaternaryAxis   = tertiaryAxis==null?depAxProps.getAxis():null;
                }
                else {//isAtTop
                    // Any independent-axis position other than bottom lands in the top slot.
                    secondaryAxis    = indAxProps.getAxis();
                    
                    tertiaryAxis     = depAxProps.isAtLeft()?depAxProps.getAxis():null;
                    quaternaryAxis   = tertiaryAxis==null?depAxProps.getAxis():null;
                }
            else {
                if(depAxProps.isAtBottom()) {
                    primaryAxis      = depAxProps.getAxis();
                    
                    tertiaryAxis     = indAxProps.isAtLeft()?indAxProps.getAxis():null;
                    quaternaryAxis   = tertiaryAxis==null?indAxProps.getAxis():null;
                }
                else {
                    secondaryAxis    = depAxProps.getAxis();
                    
                    tertiaryAxis     = indAxProps.isAtLeft()?indAxProps.getAxis():null;
                    quaternaryAxis   = tertiaryAxis==null?indAxProps.getAxis():null;
                }
            }
        }
        
        /**
         * Each slot follows the same precedence. An empty slot takes the new axis, even a deleted
         * one. A deleted occupant gives way to a non-deleted newcomer. A live occupant is kept,
         * and the newcomer is logged and ignored. Branches test the new node's own columnBars
         * flag, so a further chart with horizontal bars is placed by the swapped rules.
         */
        @Override
        public void addAxes(XmlElement2 ndPlotArea, XmlElement2 ndChart, TextProperties globalTxPr) {
            IndAxisProps addIndAxProps = new IndAxisProps(ndPlotArea, ndChart, globalTxPr);
            DepAxisProps addDepAxProps = new DepAxisProps(ndPlotArea, ndChart, globalTxPr);
            
            if(addIndAxProps.columnBars) {
                // Only isAtRight sends the dependent axis right; every other position goes to the
                // left slot.
                if(addDepAxProps.isAtRight()) {
                    if(quaternaryAxis==null) {
                        DebugException2.breakIfDebug();
                        quaternaryAxis = addDepAxProps.getAxis();
                    }
                    else 
                    if(!addDepAxProps.getAxis().isDeleted()) {
                        if(quaternaryAxis.isDeleted()) {
                            DebugException2.breakIfDebug();
                            quaternaryAxis = addDepAxProps.getAxis();
                        }
                        else {
                            DebugException2.breakIfDebug();
                            net.evsavo.env.Log.getLogger(Axes.class).info("chartml contains more than one vertical axes on the right. ignoring additional axis.");
                        }
                    }
                    else {
                        DebugException2.breakIfDebug();//ignore deleted axis
                    }
                }
                else {//c:axPos is 'l'
                    if(tertiaryAxis==null) {
                        tertiaryAxis = addDepAxProps.getAxis();
                    }
                    else 
                    if(!addDepAxProps.getAxis().isDeleted()) {
                        if(tertiaryAxis.isDeleted()) {
                            DebugException2.breakIfDebug();
                            tertiaryAxis = addDepAxProps.getAxis();
                        }
                        else {
                            net.evsavo.env.Log.getLogger(Axes.class).info("chartml contains more than one vertical axes on the left. ignoring additional axis.");
                        }
                    }
                    else {
                        DebugException2.breakIfDebug();//ignore deleted axis
                    }
                }
                
                // Independent axes not at the bottom are treated as top axes. When the slot is
                // taken and the newcomer is deleted, the axis is dropped silently, with no log
                // line.
                if(addIndAxProps.isAtBottom()) {
                    if(primaryAxis==null) {
                        DebugException2.breakIfDebug();
                        primaryAxis = addIndAxProps.getAxis();
                    }
                    else 
                    if(!addIndAxProps.getAxis().isDeleted()) {
                        if(   primaryAxis.isDeleted())
                            primaryAxis = addIndAxProps.getAxis();
                        else
                        // bottom is taken: move to the top if that side is free and the category axis belongs there
                        if((secondaryAxis==null
                        || secondaryAxis.isDeleted())
                        && "top".equals(ChartXmlSupport.getCategoryAxisSide(ndPlotArea, ndChart))
                        ) {
                            // Example: a second column chart whose category axis is also at b,
                            // with a live primary axis and no top axis, moves into secondaryAxis
                            // only when getCategoryAxisSide returns "top" for this plot area and
                            // chart.
                            DebugException2.breakIfDebug();
                            secondaryAxis = addIndAxProps.getAxis();
                        }
                        else {
                            net.evsavo.env.Log.getLogger(Axes.class).info("chartml contains more than one horizontal axes on the bottom. ignoring additional axis.");
                        }
                    }
                }
                else {
                    if(secondaryAxis==null) {
                        DebugException2.breakIfDebug();
                        secondaryAxis = addIndAxProps.getAxis();
                    }
                    else
                    if(!addIndAxProps.getAxis().isDeleted()) {
                        if(   secondaryAxis.isDeleted()) {
                            DebugException2.breakIfDebug();
                            secondaryAxis = addIndAxProps.getAxis();
                        }
                        else
                        // top is taken: move to the bottom if that side is free and the category axis belongs there
                        if((primaryAxis==null
                        || primaryAxis.isDeleted())
                        && "bottom".equals(ChartXmlSupport.getCategoryAxisSide(ndPlotArea, ndChart))
                        ) {
                            DebugException2.breakIfDebug();
                            primaryAxis = addIndAxProps.getAxis();
                        }
                        else {
                            DebugException2.breakIfDebug();
                            net.evsavo.env.Log.getLogger(Axes.class).info("chartml contains more than one horizontal axes on the top. ignoring additional axis.");
                        }
                    }
                }
            }
            else {
                // Here bars are horizontal, so the dependent axis is the horizontal one and the
                // independent axis is the vertical one.
                if(addIndAxProps.isAtLeft()) {
                    // The vertical independent axis goes left when isAtLeft is true, else right. A
                    // taken slot is replaced only when a non-deleted axis meets a deleted
                    // occupant, and nothing is logged here.
                    if(tertiaryAxis==null || (tertiaryAxis.isDeleted() && !addIndAxProps.getAxis().isDeleted()))
                        tertiaryAxis = addIndAxProps.getAxis();
                }
                else if(quaternaryAxis==null || (quaternaryAxis.isDeleted() && !addIndAxProps.getAxis().isDeleted()))
                    quaternaryAxis = addIndAxProps.getAxis();
                
                if(addDepAxProps.isAtTop()) {
                    if(secondaryAxis==null) {
                        DebugException2.breakIfDebug();
                        secondaryAxis = addDepAxProps.getAxis();
                    }
                    else
                    if(!addDepAxProps.getAxis().isDeleted()) {
                        if(   secondaryAxis.isDeleted()) {
                            DebugException2.breakIfDebug();
                            secondaryAxis = addDepAxProps.getAxis();
                        }
                        else {
                            DebugException2.breakIfDebug();
                            net.evsavo.env.Log.getLogger(Axes.class).info("chartml contains more than one horizontal axes on the top. ignoring additional axis.");
                        }
                    }
                    else {
                        DebugException2.breakIfDebug();//ignore deleted axis
                    }
                }
                else {//c:axPos is 'b'
                    if(primaryAxis==null) {
                        DebugException2.breakIfDebug();
                        primaryAxis = addDepAxProps.getAxis();
                    }
                    else 
                    if(!addDepAxProps.getAxis().isDeleted()) {
                        if(   primaryAxis.isDeleted()) {
                            DebugException2.breakIfDebug();
                            primaryAxis = addDepAxProps.getAxis();
                        }
                        else {
                            DebugException2.breakIfDebug();
                            net.evsavo.env.Log.getLogger(Axes.class).info("chartml contains more than one horizontal axes on the bottom. ignoring additional axis.");
                       }
                    }
                    else {
                        DebugException2.breakIfDebug();//ignore deleted axis
                    }
                }
            }
        }
        
        @Override
        public ChartAxis getFirstAxis() {
            return primaryAxis;
        }

        @Override
        public ChartAxis getSecondAxis() {
            return secondaryAxis;
        }

        @Override
        public ChartAxis getThirdAxis() {
            return tertiaryAxis;
        }

        @Override
        public ChartAxis getFourthAxis() {
            return quaternaryAxis;
        }
        
    }
    
    //</editor-fold>
    
    //SCATTER// <editor-fold defaultstate="collapsed">
    
    public static class ScatterAxes implements Axes {
        
        private ChartAxis xBottomAxis;
        
        private ChartAxis xTopAxis;
        
        private ChartAxis yLeftAxis;
        
        private ChartAxis yRightAxis;
        
        /**
         * The first c:axId names the X axis and the second names the Y axis. The X axis fills the
         * bottom slot when isBottom is true and the top slot otherwise; the Y axis fills left when
         * isLeft is true and right otherwise. One X slot and one Y slot are set.
         */
        public ScatterAxes(XmlElement2 ndPlotArea, XmlElement2 ndChart/*c:scatterChart*/, TextProperties globalTxPr) {
            {
                XmlElement2 ndXAxId = (XmlElement2)ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]");
                String idXAx = ndXAxId.getAttributeValue("val");
                XmlElement2 ndXAx = (XmlElement2)ndPlotArea.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='"+idXAx+"' and c:axPos]");
                ChartAxis xAx = new ChartAxis(ndXAx,
                    true,
                    globalTxPr);
                if(xAx.isBottom()) {
                    xBottomAxis = xAx;
                }
                else {//assume xAx.isTop()
                    xTopAxis = xAx;
                }
            }
            
            {
                XmlElement2 ndYAxId = (XmlElement2)ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
                String idYAx = ndYAxId.getAttributeValue("val");
                XmlElement2 ndYAx = (XmlElement2)ndPlotArea.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='"+idYAx+"' and c:axPos]");
                ChartAxis yAx = new ChartAxis(ndYAx, true, globalTxPr);
                if(yAx.isLeft())
                    yLeftAxis = yAx;
                else
                    yRightAxis = yAx;
            }
        }
        
        /**
         * Unlike AxesPair, a slot is filled only when it is empty and the axis reports exactly
         * that side; deleted state plays no part. Example: the constructor set xBottomAxis, and a
         * second scatter chart has its X axis at b. It finds the bottom taken, is not at the top,
         * and is logged and ignored.
         */
        @Override
        public void addAxes(XmlElement2 ndPlotArea, XmlElement2 ndChart, TextProperties globalTxPr) {
            {
                XmlElement2 ndXAxId = (XmlElement2)ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]");
                String idXAx = ndXAxId.getAttributeValue("val");
                XmlElement2 ndXAx = (XmlElement2)ndPlotArea.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='"+idXAx+"' and c:axPos]");
                ChartAxis xAx = new ChartAxis(ndXAx,
                    true,
                    globalTxPr);
                if(xBottomAxis==null && xAx.isBottom()) {
                    xBottomAxis = xAx;
                }
                else if(xTopAxis==null && xAx.isTop()) {
                    xTopAxis = xAx;
                }
                else {
                    net.evsavo.env.Log.getLogger(Axes.class).info("chartml contains multiple xaxis on the same side in scatter chart. ignoring additional axis.");
                    DebugException2.breakIfDebug();
                }
            }
            
            {
                XmlElement2 ndYAxId = (XmlElement2)ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
                String idYAx = ndYAxId.getAttributeValue("val");
                XmlElement2 ndYAx = (XmlElement2)ndPlotArea.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='"+idYAx+"' and c:axPos]");
                ChartAxis yAx = new ChartAxis(ndYAx, true, globalTxPr);
                if(yLeftAxis==null && yAx.isLeft()) {
                    yLeftAxis = yAx;
                }
                else if(yRightAxis==null && yAx.isRight()) {
                    yRightAxis = yAx;
                }
                else {
                    net.evsavo.env.Log.getLogger(Axes.class).info("chartml contains multiple yaxis on the same side in scatter chart. ignoring additional axis.");
                    DebugException2.breakIfDebug();
                }
            }
        }
        
        @Override
        public ChartAxis getFirstAxis() {
            return xBottomAxis;
        }

        @Override
        public ChartAxis getSecondAxis() {
            return xTopAxis;
        }

        @Override
        public ChartAxis getThirdAxis() {
            return yLeftAxis;
        }

        @Override
        public ChartAxis getFourthAxis() {
            return yRightAxis;
        }
        
    }
    
    //</editor-fold>
}

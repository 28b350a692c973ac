package net.evsavo.chart.chartml.series;

import java.util.HashMap;
import java.util.Iterator;

import net.evsavo.chart.chartml.ChartStyle;
import net.evsavo.chart.chartml.DataLabelProperties;
import net.evsavo.chart.chartml.LabelLayoutProperties;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.TextProperties;

public class PieChartProperties {
	// If null, this indicates that no data labels are to be displayed.
	private DataLabelProperties dataLabels;
	// Angle of first slice.
	private double firstSliceAngle;
	// Explosion amount.
	private int explosion;
	// Hole size for doughnut charts.
	private double holeSize;
	// Shape property overrides for individual points, keyed by the point's c:idx value.
	private HashMap<Integer, ShapeProps> pointOverrides = new HashMap<Integer, ShapeProps>();

    private LabelLayoutProperties labelLayout;

    public static class Extras {

	}

	public PieChartProperties(XmlElement ndPieChart, ChartStyle style, TextProperties globalTxPr) {
		XmlElement ndDLbls = (XmlElement) ndPieChart.selectSingleNode(
				"c",
				"http://schemas.openxmlformats.org/drawingml/2006/chart",
				"c:ser/c:dLbls");

		if (ndDLbls != null) {
			dataLabels = new DataLabelProperties(ndDLbls, style, globalTxPr);
		}

		XmlElement ndFirstSliceAng = (XmlElement) ndPieChart.selectSingleNode(
				"c",
				"http://schemas.openxmlformats.org/drawingml/2006/chart",
				"c:firstSliceAng");

		if (ndFirstSliceAng == null) {
			firstSliceAngle = 0;
		} else {
			firstSliceAngle = Double.parseDouble(ndFirstSliceAng.getAttribute("val"));
		}

		XmlElement ndExplosion = (XmlElement) ndPieChart.selectSingleNode(
				"c",
				"http://schemas.openxmlformats.org/drawingml/2006/chart",
				"c:ser/c:explosion");

		if (ndExplosion == null) {
			explosion = 0;
		} else {
			explosion = Integer.parseInt(ndExplosion.getAttribute("val"));
		}

		XmlElement ndHoleSize = (XmlElement) ndPieChart.selectSingleNode(
				"c",
				"http://schemas.openxmlformats.org/drawingml/2006/chart",
				"c:holeSize");

		if (ndHoleSize == null) {
			holeSize = 50.0;
		} else {
			holeSize = Integer.parseInt(ndHoleSize.getAttribute("val"));
		}

		/*
		 * Read point overrides - spPr elements appearing inside the
		 * dPt elements under the chart's ser may give us properties for
		 * the individual wedges, rather than for the series. Make note
		 * of these.
		 */
		XmlNodeList ndlsDPt = ndPieChart.selectNodes(
				"c",
				"http://schemas.openxmlformats.org/drawingml/2006/chart",
				"c:ser/c:dPt");
		readPointOverrides(ndlsDPt);

		XmlNodeList seriesDirectOverrideElements = ndPieChart.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser");
		readPointOverrides(seriesDirectOverrideElements);

        XmlElement dlblElement = (XmlElement) ndPieChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:dLbls");
        if (dlblElement != null)
            labelLayout = LabelLayoutProperties.createFromXml(dlblElement.getOuterXml(), LabelLayoutProperties.class);
	}

	private void readPointOverrides(XmlNodeList overrideElements) {
		if (overrideElements == null) {
			return;
		}

		for (Iterator itDPt = overrideElements.iterator(); itDPt.hasNext();) {
			XmlElement ndDPt = (XmlElement)itDPt.next();

			XmlElement ndSpPr = (XmlElement) ndDPt.selectSingleNode(
					"c",
					"http://schemas.openxmlformats.org/drawingml/2006/chart",
					"c:spPr");
			if (ndSpPr == null) {
				// todo: support c:marker elements as well?
				continue;
			}

			ShapeProps shapeProps = ShapeProps.createFromXml(ndSpPr.getOuterXml(), ShapeProps.class);
			XmlElement ndIdx = (XmlElement) ndDPt.selectSingleNode(
					"c",
					"http://schemas.openxmlformats.org/drawingml/2006/chart",
					"c:idx");
			Integer idx = Integer.parseInt(ndIdx.getAttribute("val"));
			if ((shapeProps != null) && (pointOverrides.get(idx) == null)) {
				pointOverrides.put(idx, shapeProps);
			}
		}
	}

	public HashMap<Integer, ShapeProps> getPointOverrides() {
		return pointOverrides;
	}

	public DataLabelProperties getDataLabels() {
		return dataLabels;
	}

	public double getFirstSliceAngle() {
		return firstSliceAngle;
	}

	public int getExplosion() {
		return explosion;
	}

	public double getHoleSize() {
		return holeSize;
	}

    public LabelLayoutProperties getLabelLayout() {
        return labelLayout;
    }
}

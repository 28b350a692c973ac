/*
 * Reads a pie or doughnut chart XML element into the values a renderer needs: data labels and
 * label layout from the series' c:dLbls, first slice angle, explosion, hole size and per-point
 * shape overrides. Missing elements fall back to an angle of 0, an explosion of 0 and a hole size
 * of 50, and a missing c:dLbls leaves both label fields null. Overrides are read first from c:dPt
 * entries, then from each c:ser's own c:spPr, and the first entry found for an index is kept.
 */
package net.evsavo.chart.chartml.series;

import java.util.HashMap;
import java.util.Iterator;

import net.evsavo.chart.chartml.ChartStyle;
import net.evsavo.chart.chartml.SeriesDataLabels;
import net.evsavo.chart.chartml.DataLabelsProps;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.TextProperties;

public class PieChartProperties {
	// If null, this indicates that no data labels are to be displayed.
	private SeriesDataLabels dataLabels;
	// Angle of first slice.
	private double firstSliceAngle;
	// Explosion amount.
	private int explosion;
	// Hole size for doughnut charts.
	private double holeSize;
	// Shape property overrides for individual points, keyed by the point's c:idx value.
	private HashMap<Integer, ShapeProps> pointOverrides = new HashMap<Integer, ShapeProps>();

    private DataLabelsProps labelLayout;

    public static class Extras {

	}

	public PieChartProperties(XmlElement2 ndPieChart, ChartStyle style, TextProperties globalTxPr) {
		XmlElement2 ndDLbls = (XmlElement2) ndPieChart.selectSingleNodeWithNamespace(
				"c",
				"http://schemas.openxmlformats.org/drawingml/2006/chart",
				"c:ser/c:dLbls");

		if (ndDLbls != null) {
			dataLabels = new SeriesDataLabels(ndDLbls, style, globalTxPr);
		}

		XmlElement2 ndFirstSliceAng = (XmlElement2) ndPieChart.selectSingleNodeWithNamespace(
				"c",
				"http://schemas.openxmlformats.org/drawingml/2006/chart",
				"c:firstSliceAng");

		if (ndFirstSliceAng == null) {
			firstSliceAngle = 0;
		} else {
			firstSliceAngle = Double.parseDouble(ndFirstSliceAng.getAttributeValue("val"));
		}

		XmlElement2 ndExplosion = (XmlElement2) ndPieChart.selectSingleNodeWithNamespace(
				"c",
				"http://schemas.openxmlformats.org/drawingml/2006/chart",
				"c:ser/c:explosion");

		if (ndExplosion == null) {
			explosion = 0;
		} else {
			explosion = Integer.parseInt(ndExplosion.getAttributeValue("val"));
		}

		XmlElement2 ndHoleSize = (XmlElement2) ndPieChart.selectSingleNodeWithNamespace(
				"c",
				"http://schemas.openxmlformats.org/drawingml/2006/chart",
				"c:holeSize");

		if (ndHoleSize == null) {
			holeSize = 50.0;
		} else {
			// The value is parsed as an integer though the field is a double, so a fractional val
			// throws NumberFormatException.
			holeSize = Integer.parseInt(ndHoleSize.getAttributeValue("val"));
		}

		/*
		 * Read point overrides - spPr elements appearing inside the
		 * dPt elements under the chart's ser may give us properties for
		 * the individual wedges, rather than for the series. Make note
		 * of these.
		 */
		XmlNodeList ndlsDPt = ndPieChart.selectNodesWithNamespace(
				"c",
				"http://schemas.openxmlformats.org/drawingml/2006/chart",
				"c:ser/c:dPt");
		readPointOverrides(ndlsDPt);

		XmlNodeList seriesDirectOverrideElements = ndPieChart.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser");
		// Series go through the same reader, so a series' c:spPr is stored under the series'
		// c:idx; since c:dPt entries were read first, a point with the same index keeps priority.
		// E.g. a dPt with idx 0 and a ser with idx 0, both with c:spPr, leave the dPt's shape
		// under key 0.
		readPointOverrides(seriesDirectOverrideElements);

        XmlElement2 dlblElement = (XmlElement2) ndPieChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:dLbls");
        if (dlblElement != null)
            labelLayout = DataLabelsProps.createFromXml(dlblElement.asXml(), DataLabelsProps.class);
	}

	/**
	 * A null list is ignored; elements without c:spPr are skipped, and a null ShapeProps or an
	 * index already in the map leaves the map unchanged.
	 */
	private void readPointOverrides(XmlNodeList overrideElements) {
		if (overrideElements == null) {
			return;
		}

		for (Iterator itDPt = overrideElements.iterator(); itDPt.hasNext();) {
			XmlElement2 ndDPt = (XmlElement2)itDPt.next();

			XmlElement2 ndSpPr = (XmlElement2) ndDPt.selectSingleNodeWithNamespace(
					"c",
					"http://schemas.openxmlformats.org/drawingml/2006/chart",
					"c:spPr");
			if (ndSpPr == null) {
				// todo: support c:marker elements as well?
				continue;
			}

			ShapeProps shapeProps = ShapeProps.createFromXml(ndSpPr.asXml(), ShapeProps.class);
			XmlElement2 ndIdx = (XmlElement2) ndDPt.selectSingleNodeWithNamespace(
					"c",
					"http://schemas.openxmlformats.org/drawingml/2006/chart",
					"c:idx");
			Integer idx = Integer.parseInt(ndIdx.getAttributeValue("val"));
			if ((shapeProps != null) && (pointOverrides.get(idx) == null)) {
				pointOverrides.put(idx, shapeProps);
			}
		}
	}

	/**
	 * Returns the field itself, so changes made by a caller affect this object.
	 */
	public HashMap<Integer, ShapeProps> getPointOverrides() {
		return pointOverrides;
	}

	public SeriesDataLabels getDataLabels() {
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

    public DataLabelsProps getLabelLayout() {
        return labelLayout;
    }
}

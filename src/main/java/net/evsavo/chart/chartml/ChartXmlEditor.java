/*
 * Parses a chart-space XML string into an XmlDocument, edits that one tree in place through its
 * public setters, and gives back the edited text from toXml. The setters cover chart title,
 * chart-space border and background, plot area fill, legend, axis titles and labels, axis scale
 * and gridlines, series colours, data labels, and bar gap and overlap. Nearly every setter follows
 * one pattern: look up the target element with a namespace-bound XPath, and if it is missing,
 * insert it at an index that counts the earlier siblings the schema puts before it, so new
 * elements land in schema order. Attributes are replaced by removing the old one and adding the
 * new value. All setters share the parsed document and the cached c:chart element, and their edits
 * add up until toXml is called.
 */
package net.evsavo.chart.chartml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import net.evsavo.chart.ChartXmlSupport;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.UnitConverter;

//TODO: Axis major tick, minor tick
//TODO: Axis show title, format as text?

/**
 * Edits the ChartML (DrawingML chart) XML of a chart.
 * <p>
 * Properties are written through their value attribute. Example:
 * <code>&lt;c:showVal val="1"/&gt;</code>
 * </p>
 */
public class ChartXmlEditor {
	/**
	 * Used only by setDataLabels, which logs a fatal message when the plot area holds no chart
	 * group of the requested type.
	 */
	private static Log log = Log.getLogger(ChartXmlEditor.class);
	/**
	 * The whole parsed chart space. The constructor builds it once and never replaces it, so every
	 * setter mutates this same tree and toXml serializes whatever they have left in it.
	 */
	XmlDocument document;
	/**
	 * The c:chart child of the root c:chartSpace, looked up once in the constructor. Title,
	 * legend, plot-area, axis, series and data-label setters all search relative to it. The border
	 * and background setters query c:chartSpace from the document instead, because their c:spPr is
	 * a child of the root and not of c:chart.
	 */
	private XmlElement2 chartNode;

	/**
	 * Immutable pair of namespace URI and local name. Both fields are set only in the constructor
	 * and exposed only through getters. NodeFinder uses it to list the child elements it may
	 * create.
	 */
	private static class QualifiedName {
		private String name;

		public QualifiedName(String uri, String name) {
			this.uri = uri;
			this.name = name;
		}

		private String uri;

		public String getUri() {
			return uri;
		}


		public String getName() {
			return name;
		}
	}

	/**
	 * Finds a child element of an axis by namespace and local name. When the child is missing, it
	 * creates the child only if the local name appears in requiredChildren, which holds just
	 * "delete" here. Any other missing name returns null. For example, asking for "delete" on an
	 * axis without one inserts a new c:delete at index 0, while asking for "title" on an axis
	 * without one returns null.
	 */
	private static class NodeFinder {
		// "inserter" object that either finds an existing node or inserts it into catAx.
		private QualifiedName[] requiredChildren = new QualifiedName[]{
				new QualifiedName("http://schemas.openxmlformats.org/drawingml/2006/chart", "delete")
		};

		public XmlElement2 getOrCreateChild(String uri, String name, XmlElement2 ndCatAx) {
			// Check for existing node.
			XmlElement2 nd = (XmlElement2) ndCatAx.selectSingleNodeWithNamespace("ns", uri, "ns:" + name);

			if (nd != null) {
				return nd;
			}

			int insertInd = 0; // TODO: Not necessarily first element.

			// The loop compares local names only, so the uri argument decides the namespace of the
			// new element but plays no part in whether creation is allowed. A name listed twice
			// would be inserted once per listing.
			for (int i = 0; i < requiredChildren.length; i++) {
				if (requiredChildren[i].getName().equals(name)) {
					nd = ndCatAx.insertElement(insertInd, uri, name);
				}
			}

			// Here nd is still the null from the failed lookup unless the loop inserted an
			// element.
			return nd;
		}

	}

	/**
	 * Encodes the string as UTF-8 bytes before parsing. The UnsupportedEncodingException comes
	 * from String.getBytes with a charset name. The c:chart lookup uses an absolute path from the
	 * root, so the input must have c:chartSpace as its root with a c:chart child. If it does not,
	 * chartNode stays null and the setters that start from it cannot be used.
	 */
	public ChartXmlEditor(final String sChartSpace) throws UnsupportedEncodingException, TinyException {
		document = XmlDocument.parse(new ByteArrayInputStream(sChartSpace.getBytes("UTF8")));
		//root element is chartSpace
		chartNode = (XmlElement2) document.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart");
	}

	/**
	 * Serializes the current tree, including every edit made so far. It does not reset anything,
	 * so it can be called between edits to take snapshots.
	 */
	public String toXml() throws TinyException {
		return document.toXmlString(false);
	}

	/**
	 * Sets chart title and title font.
	 */
	public void setTitle(String chartTitle, String fontFace, Float fontPts) {
		// Create node if need be.
		XmlElement2 ndChartTitle = (XmlElement2) chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title");
		// c:title is the first optional child of c:chart, so a new title always goes to index 0,
		// ahead of autoTitleDeleted, plotArea and legend. getOrCreateLegend counts an existing
		// c:title when it positions the legend, so calling setTitle later still keeps the two in
		// order.
		if (ndChartTitle == null) {
			ndChartTitle = chartNode.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "title");
		}

		// Remove existing child elements to guarantee template element ordering.
		{
			// Every element child of c:title is detached, not only the text. Each call therefore
			// rebuilds the title from scratch with just tx/rich, and any layout, overlay or shape
			// properties that were under the title before are dropped.
			XmlNodeList ndlsTitleChildren = ndChartTitle.getElements();
			for (Iterator itChildren = ndlsTitleChildren.iterator(); itChildren.hasNext(); ) {
				((XmlNode) itChildren.next()).detach();
			}
		}

		// <c:tx>\\<c:rich>
		XmlElement2 ndRich = ndChartTitle.addElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "tx").addElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "rich");

		// <c:tx>\\<c:rich>\\<a:bodyPr/>
		ndRich.addElement("http://schemas.openxmlformats.org/drawingml/2006/main", "bodyPr");

		// <c:tx>\\<c:rich>\\<a:p>\\<a:pPr>\\<a:defRPr> (<a:latin typeface> and sz (font size))
		XmlElement2 ndP = ndRich.addElement("http://schemas.openxmlformats.org/drawingml/2006/main", "p");
		{
			// Built fresh on every call, so unlike the legend and axis setters no sibling counting
			// or attribute removal is needed here. a:pPr is the first child of a:p, and a:defRPr
			// holds the default run properties that the title text below inherits.
			XmlElement2 ndDefRPr = ndP.addElement("http://schemas.openxmlformats.org/drawingml/2006/main", "pPr").addElement("http://schemas.openxmlformats.org/drawingml/2006/main", "defRPr");
			// A null font face leaves out a:latin entirely, so the typeface falls back to whatever
			// the chart style supplies.
			if (fontFace != null) {
				ndDefRPr.addElement("http://schemas.openxmlformats.org/drawingml/2006/main", "latin").addAttributeChecked("typeface", fontFace);
			}
			if (fontPts != null) {
				// sz is in hundredths of a point, and the cast truncates toward zero. For example,
				// 14.5f becomes 1450, and 10.256f becomes 1025.6 and then 1025. A null size leaves
				// out the attribute.
				ndDefRPr.addAttributeChecked("sz", new Integer((int) (fontPts * 100.0f)).toString());
			}
		}

		// <c:tx>\\<c:rich>\\<a:p>\\<a:r>\\<a:t>
		ndP.addElement("http://schemas.openxmlformats.org/drawingml/2006/main", "r").addElement("http://schemas.openxmlformats.org/drawingml/2006/main", "t").setText(chartTitle);
	}

	/**
	 * Sets the line width of the border around the whole chart space, at
	 * c:chartSpace/c:spPr/a:ln@w. It creates spPr and ln when they are missing. The twips value is
	 * converted by UnitConverter.twipsToEmu and written as a decimal string. setBorderColor and
	 * setBackgroundColor repeat the same spPr creation steps, so a change to the ordering rules
	 * has to be made in all three.
	 */
	public void setBorderWidth(int twips) {
		// chartSpace
		XmlElement2 ndChartSpace = (XmlElement2) document.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace");

		// <ch:chartSpace> \\ <ch:spPr>
		XmlElement2 ndSpPr = (XmlElement2) ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
		if (ndSpPr == null) {
			int indSpPr = 1; // spPr follows the required chart element.
			// Each optional chart-space child that the schema places before spPr moves the
			// insertion point one step later. For example, a root with date1904, lang,
			// roundedCorners and chart gives 1 + 3 = 4, which puts spPr right after chart. These
			// children occur at most once, so an existence test is enough.
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:date1904") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:lang") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:roundedCorners") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:style") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:clrMapOvr") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:pivotSource") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:protection") != null) {
				indSpPr++;
			}
			// The element is appended at the end only when no later siblings exist. Elements such
			// as txPr or externalData, which follow spPr, are not counted, so the new spPr lands
			// in front of them.
			ndSpPr = ndChartSpace.insertElement(indSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
		}

		XmlElement2 ndLn = (XmlElement2) ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
		if (ndLn == null) {
			// Counts the shape-property children that come before a:ln: the transform, at most one
			// geometry and at most one fill. For example, an spPr holding prstGeom and solidFill
			// gives index 2, so ln goes after the fill and before any effects.
			int indLn = 0;
			// xfrm (0..1) precedes the geometry choice.
			if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:xfrm") != null) {
				indLn++;
			}
			// Geometry choice: custGeom or prstGeom (0..1).
			if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:custGeom") != null) {
				indLn++;
			} else if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstGeom") != null) {
				indLn++;
			}
			// EG_FillProperties choice (0..1).
			if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill") != null) {
				indLn++;
			} else if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill") != null) {
				indLn++;
			} else if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:gradFill") != null) {
				indLn++;
			} else if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill") != null) {
				indLn++;
			} else if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pattFill") != null) {
				indLn++;
			} else if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:grpFill") != null) {
				indLn++;
			}
			ndLn = ndSpPr.insertElement(indLn, "http://schemas.openxmlformats.org/drawingml/2006/main", "ln");
		}

		// <a:ln> \\ @w="twips" (line width)
		if (ndLn.hasAttribute("w")) {
			ndLn.removeAttribute("w");
		}
		// The long result of the conversion is turned into a string by concatenation with the
		// empty string.
		ndLn.addAttributeChecked("w", "" + UnitConverter.twipsToEmu(twips));
	}

	/**
	 * @param color srgbClr value. E.g. "668E373B".
	 */
	public void setBorderColor(String color) {
		// chartSpace
		XmlElement2 ndChartSpace = (XmlElement2) document.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace");
		// Gets or creates c:chartSpace/c:spPr with exactly the same index rule as setBorderWidth.
		// The two methods therefore cooperate whichever runs first: the second finds the spPr and
		// ln created by the first and reuses them.
		XmlElement2 ndSpPr = (XmlElement2) ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
		if (ndSpPr == null) {
			int indSpPr = 1;
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:date1904") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:lang") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:roundedCorners") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:style") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:clrMapOvr") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:pivotSource") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:protection") != null) {
				indSpPr++;
			}
			ndSpPr = ndChartSpace.insertElement(indSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
		}
		// Reuses a line created by setBorderWidth if there is one, so the width and colour end up
		// on the same a:ln element.
		XmlElement2 ndLn = (XmlElement2) ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
		if (ndLn == null) {
			int indLn = 0;
			// xfrm (0..1) precedes the geometry choice.
			if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:xfrm") != null) {
				indLn++;
			}
			// Geometry choice: custGeom or prstGeom (0..1).
			if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:custGeom") != null) {
				indLn++;
			} else if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstGeom") != null) {
				indLn++;
			}
			// EG_FillProperties choice (0..1).
			if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill") != null) {
				indLn++;
			} else if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill") != null) {
				indLn++;
			} else if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:gradFill") != null) {
				indLn++;
			} else if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill") != null) {
				indLn++;
			} else if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pattFill") != null) {
				indLn++;
			} else if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:grpFill") != null) {
				indLn++;
			}
			ndLn = ndSpPr.insertElement(indLn, "http://schemas.openxmlformats.org/drawingml/2006/main", "ln");
		}
		// <a:ln> \\ <a:solidFill> \\ <a:srgbClr> @val="color" (border color)
		XmlElement2 ndSolidFill = (XmlElement2) ndLn.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill");
		if (ndSolidFill == null) {
			// The fill choice is the first child of a:ln, ahead of prstDash, join and the end
			// styles. A missing solidFill therefore goes to index 0.
			ndSolidFill = ndLn.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill");
		}
		XmlElement2 ndSrgbClr = (XmlElement2) ndSolidFill.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:srgbClr");
		if (ndSrgbClr == null) {
			// srgbClr is placed first inside solidFill. An existing srgbClr is reused, and only
			// its val is replaced below.
			ndSrgbClr = ndSolidFill.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "srgbClr");
		}
		if (ndSrgbClr.hasAttribute("val")) {
			ndSrgbClr.removeAttribute("val");
		}
		// The colour string is written exactly as given. No length or hex check happens here.
		ndSrgbClr.addAttributeChecked("val", color);
	}

	/**
	 * @param color srgbClr value. E.g. "CDDCB4".
	 */
	public void setBackgroundColor(String color) {
		// chartSpace
		XmlElement2 ndChartSpace = (XmlElement2) document.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace");
		// Same chart-space spPr lookup and insertion as the two border setters. The background
		// lives in the fill of that spPr, while the border lives in its a:ln child.
		XmlElement2 ndSpPr = (XmlElement2) ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
		if (ndSpPr == null) {
			int indSpPr = 1;
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:date1904") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:lang") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:roundedCorners") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:style") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:clrMapOvr") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:pivotSource") != null) {
				indSpPr++;
			}
			if (ndChartSpace.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:protection") != null) {
				indSpPr++;
			}
			ndSpPr = ndChartSpace.insertElement(indSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
		}
		XmlElement2 ndSolidFill = (XmlElement2) ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill");
		if (ndSolidFill == null) {
			// Fill comes straight after the transform and geometry in shape properties, so only
			// those two are counted. For example, an spPr holding prstGeom and ln gives index 1,
			// which puts solidFill in front of the line, where the schema requires it.
			int indSolidFill = 0;
			if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:xfrm") != null) {
				indSolidFill++;
			}
			if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:custGeom") != null) {
				indSolidFill++;
			} else if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstGeom") != null) {
				indSolidFill++;
			}
			// Inserted only when no solidFill exists. An existing solidFill keeps its other
			// children, and only the srgbClr value below changes.
			ndSolidFill = ndSpPr.insertElement(indSolidFill, "http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill");
		}
		// <a:solidFill> \\ <a:srgbClr> @val="color" (background color)
		XmlElement2 ndSrgbClr = (XmlElement2) ndSolidFill.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:srgbClr");
		if (ndSrgbClr == null) {
			ndSrgbClr = ndSolidFill.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "srgbClr");
		}
		if (ndSrgbClr.hasAttribute("val")) {
			ndSrgbClr.removeAttribute("val");
		}
		ndSrgbClr.addAttributeChecked("val", color);
	}

	/**
	 * Colours the plot area through c:plotArea/c:spPr/a:solidFill/a:srgbClr, creating each missing
	 * level. Lookups start from chartNode, so the chart must already contain a c:plotArea.
	 */
	public void setPlotAreaColor(String color) {
		// c:chartSpace/c:chart/c:plotArea
		XmlElement2 ndPlotArea = (XmlElement2) chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:plotArea");
		XmlElement2 ndSpPr = (XmlElement2) ndPlotArea.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
		if (ndSpPr == null) {
			// spPr follows the layout, every chart group, every axis and the data table inside the
			// plot area. For example, layout, barChart, lineChart, catAx, valAx, catAx and valAx
			// give 1 + 2 + 4 = 7 with no dTable, so spPr becomes the eighth child.
			int indSpPr = 0;
			if (ndPlotArea.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:layout") != null) {
				indSpPr++;
			}
			// The plot area can hold several chart groups, such as a bar and a line sharing axes,
			// so they are counted, not just tested for presence.
			indSpPr += countChartTypes(ndPlotArea); //1..n
			indSpPr += countAxes(ndPlotArea); //0..n
			if (ndPlotArea.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dTable") != null) {
				indSpPr++;
			}
			ndSpPr = ndPlotArea.insertElement(indSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
		}
		XmlElement2 ndSolidFill = (XmlElement2) ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill");
		if (ndSolidFill == null) {
			// Same rule as in setBackgroundColor: inside spPr the fill follows only the transform
			// and geometry. For example, an empty spPr created just above gives index 0.
			int indSolidFill = 0;
			if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:xfrm") != null) {
				indSolidFill++;
			}
			if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:custGeom") != null) {
				indSolidFill++;
			} else if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstGeom") != null) {
				indSolidFill++;
			}
			ndSolidFill = ndSpPr.insertElement(indSolidFill, "http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill");
		}
		XmlElement2 ndSrgbClr = (XmlElement2) ndSolidFill.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:srgbClr");
		if (ndSrgbClr == null) {
			ndSrgbClr = ndSolidFill.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "srgbClr");
		}
		if (ndSrgbClr.hasAttribute("val")) {
			ndSrgbClr.removeAttribute("val");
		}
		ndSrgbClr.addAttributeChecked("val", color);
	}

	/**
	 * Counts existing area, bar, bubble, doughnut, line, pie, radar, scatter, stock, surface charts.
	 */
	private int countChartTypes(XmlElement2 ndPlotArea) {
		// Matches any direct child whose qualified name is one of the sixteen chart-group element
		// names. XPath name() returns the prefix as written in the document, so these tests match
		// only when the chart namespace is bound to the prefix c in the parsed XML.
		XmlNodeList ndlsChart = ndPlotArea.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "*[name() = 'c:areaChart' or name() = 'c:area3DChart' or name() = 'c:barChart' or name() = 'c:bar3DChart' or name() = 'c:bubbleChart' or name() = 'c:doughnutChart' or name() = 'c:lineChart' or name() = 'c:line3DChart' or name() = 'c:ofPieChart' or name() = 'c:pieChart' or name() = 'c:pie3DChart' or name() = 'c:radarChart' or name() = 'c:scatterChart' or name() = 'c:stockChart' or name() = 'c:surfaceChart' or name() = 'c:surface3DChart']");
		// A null list is treated as zero groups, so the caller's index arithmetic always gets a
		// number.
		if (ndlsChart == null) {
			return 0;
		}
		return ndlsChart.size();
	}

	private int countAxes(XmlElement2 ndPlotArea) {
		// Counts category, date, series and value axes with the same prefix-sensitive name() test
		// as countChartTypes. Each axis present adds one to the plot-area spPr index.
		XmlNodeList ndlsAx = ndPlotArea.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "*[name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:serAx' or name() = 'c:valAx']");
		if (ndlsAx == null) {
			return 0;
		}
		return ndlsAx.size();
	}

	/**
	 * Sets c:legend/c:legendPos@val to pos, creating the legend itself when there is none. It does
	 * not create legendPos, so the legend must already contain that element.
	 */
	public void setLegendPosition(String pos) {
		// c:chartSpace/c:chart/c:legend
		XmlElement2 ndLegend = getOrCreateLegend();
		XmlElement2 ndLegendPos = (XmlElement2) ndLegend.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:legendPos");
		// Called without the hasAttribute check the other setters use, so this relies on
		// removeAttribute accepting an element whose val attribute is already present.
		ndLegendPos.removeAttribute("val");
		ndLegendPos.addAttributeChecked("val", pos);
	}

	/**
	 * Shared by the three legend setters, so each of them works on the same legend element,
	 * whether it existed before or was created by an earlier call.
	 */
	private XmlElement2 getOrCreateLegend() {
		// c:chartSpace/c:chart/c:legend
		XmlElement2 ndLegend = (XmlElement2) chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:legend");
		if (ndLegend == null) {
			// Starts at 1 for the required c:plotArea and adds one for each optional c:chart child
			// that the schema puts before the legend. For example, a chart holding title,
			// autoTitleDeleted and plotArea gives 1 + 2 = 3, so the legend follows plotArea.
			int indLegend = 1;
			if (chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title") != null) {
				indLegend++;
			}
			if (chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:autoTitleDeleted") != null) {
				indLegend++;
			}
			if (chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:pivotFmts") != null) {
				indLegend++;
			}
			if (chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:view3D") != null) {
				indLegend++;
			}
			if (chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:floor") != null) {
				indLegend++;
			}
			if (chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:sideWall") != null) {
				indLegend++;
			}
			if (chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:backWall") != null) {
				indLegend++;
			}
			// plotVisOnly, dispBlanksAs and any other later children are not counted, so the new
			// legend goes in front of them.
			ndLegend = chartNode.insertElement(indLegend, "http://schemas.openxmlformats.org/drawingml/2006/chart", "legend");
		}
		return ndLegend;
	}

	/**
	 * Detaches the legend if there is one and otherwise does nothing. A later legend setter calls
	 * getOrCreateLegend, which then inserts a new, empty legend.
	 */
	public void removeLegend() {
		// c:chartSpace/c:chart/c:legend
		XmlElement2 ndLegend = (XmlElement2) chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:legend");
		if (ndLegend != null) {
			ndLegend.detach();
		}
	}

	/**
	 * Sets the legend typeface at c:legend/c:txPr/a:p/a:pPr/a:defRPr/a:latin@typeface. It walks
	 * down that chain and creates each level that is missing, at its schema index.
	 */
	public void setLegendFontFace(String fontFace) {
		// c:chartSpace/c:chart/c:legend
		XmlElement2 ndLegend = getOrCreateLegend();
		// c:legend/c:txPr
		XmlElement2 ndTxPr = (XmlElement2) ndLegend.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
		if (ndTxPr == null) {
			// txPr comes after legendPos, any number of legendEntry elements, layout, overlay and
			// spPr. For example, legendPos, two legendEntry elements and overlay give 1 + 2 + 1 =
			// 4.
			int indTxPr = 0;
			if (ndLegend.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:legendPos") != null) {
				indTxPr++;
			}
			indTxPr += countChildren(ndLegend, "http://schemas.openxmlformats.org/drawingml/2006/chart", "legendEntry"); // 0..n
			if (ndLegend.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:layout") != null) {
				indTxPr++;
			}
			if (ndLegend.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:overlay") != null) {
				indTxPr++;
			}
			if (ndLegend.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr") != null) {
				indTxPr++;
			}
			ndTxPr = ndLegend.insertElement(indTxPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "txPr");
			// A new txPr gets a:bodyPr at once because bodyPr is its required first child. The a:p
			// index below, which starts at 1, depends on that bodyPr being there.
			ndTxPr.addElement("http://schemas.openxmlformats.org/drawingml/2006/main", "bodyPr");
		}
		// c:txPr/a:p
		XmlElement2 ndP = (XmlElement2) ndTxPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p");
		if (ndP == null) {
			// a:p follows bodyPr and an optional lstStyle. For example, bodyPr plus lstStyle gives
			// index 2.
			int indP = 1;
			if (ndTxPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lstStyle") != null) {
				indP++;
			}
			ndP = ndTxPr.insertElement(indP, "http://schemas.openxmlformats.org/drawingml/2006/main", "p");
		}
		// c:txPr/a:p/a:pPr
		XmlElement2 ndPPr = (XmlElement2) ndP.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pPr");
		if (ndPPr == null) {
			// a:pPr is the first child of a:p, ahead of runs and the end-paragraph properties.
			ndPPr = ndP.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "pPr");
		}
		// c:txPr/a:p/a:pPr/a:defRPr
		XmlElement2 ndDefRPr = (XmlElement2) ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:defRPr");
		if (ndDefRPr == null) {
			// defRPr follows the spacing elements, one element from each bullet choice group and
			// tabLst. For example, a pPr holding spcBef, buClr and buNone gives 3.
			int indDefRPr = 0;
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lnSpc") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcBef") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcAft") != null) {
				indDefRPr++;
			}
			// EG_TextBulletColor (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClrTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClr") != null) {
				indDefRPr++;
			}
			// EG_TextBulletSize (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPct") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPts") != null) {
				indDefRPr++;
			}
			// EG_TextBulletTypeface (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFontTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFont") != null) {
				indDefRPr++;
			}
			// EG_TextBullet choice (0...1)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buNone") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buAutoNum") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buChar") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buBlip") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:tabLst") != null) {
				indDefRPr++;
			}
			ndDefRPr = ndPPr.insertElement(indDefRPr, "http://schemas.openxmlformats.org/drawingml/2006/main", "defRPr");
		}
		// c:txPr/a:p/a:pPr/a:defRPr/a:latin (@typeface fontFace)
		XmlElement2 ndLatin = (XmlElement2) ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:latin");
		if (ndLatin == null) {
			// a:latin comes after the line, one fill, one effect element, highlight, the underline
			// line and the underline fill in a:defRPr. For example, solidFill plus uLnTx gives 2.
			// Existing ea, cs or sym elements follow latin, so they are not counted.
			int indLatin = 0;
			// EG_LineProperties/a:ln
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln") != null) {
				indLatin++;
			}
			// EG_Fill (0...1 choice)
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:gradFill") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pattFill") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:grpFill") != null) {
				indLatin++;
			}
			// EG_EffectProperties (0...1 choice)
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:effectLst") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:effectDag") != null) {
				indLatin++;
			}
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:highlight") != null) {
				indLatin++;
			}
			// EG_TextUnderlineLine (0...1 choice)
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uLnTx") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uLn") != null) {
				indLatin++;
			}
			// EG_TextUnderlineFill choice (0...1)
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uFillTx") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uFill") != null) {
				indLatin++;
			}
			ndLatin = ndDefRPr.insertElement(indLatin, "http://schemas.openxmlformats.org/drawingml/2006/main", "latin");
		}
		// Replacing just the typeface keeps any other attributes already on a:latin.
		if (ndLatin.hasAttribute("typeface")) {
			ndLatin.removeAttribute("typeface");
		}
		ndLatin.addAttributeChecked("typeface", fontFace);
	}

	/**
	 * @param pts In points.
	 */
	public void setLegendFontSize(float pts) {
		// c:chartSpace/c:chart/c:legend
		XmlElement2 ndLegend = getOrCreateLegend();
		// c:legend/c:txPr
		XmlElement2 ndTxPr = (XmlElement2) ndLegend.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
		// Builds the same txPr, a:p, a:pPr and a:defRPr chain as setLegendFontFace with the same
		// index rules. Either method can run first, and the second reuses what the first created,
		// so the typeface and size end up on one defRPr.
		if (ndTxPr == null) {
			int indTxPr = 0;
			if (ndLegend.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:legendPos") != null) {
				indTxPr++;
			}
			indTxPr += countChildren(ndLegend, "http://schemas.openxmlformats.org/drawingml/2006/chart", "legendEntry"); // 0..n
			if (ndLegend.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:layout") != null) {
				indTxPr++;
			}
			if (ndLegend.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:overlay") != null) {
				indTxPr++;
			}
			if (ndLegend.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr") != null) {
				indTxPr++;
			}
			ndTxPr = ndLegend.insertElement(indTxPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "txPr");
			ndTxPr.addElement("http://schemas.openxmlformats.org/drawingml/2006/main", "bodyPr");
		}
		// c:txPr/a:p
		XmlElement2 ndP = (XmlElement2) ndTxPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p");
		if (ndP == null) {
			int indP = 1;
			if (ndTxPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lstStyle") != null) {
				indP++;
			}
			ndP = ndTxPr.insertElement(indP, "http://schemas.openxmlformats.org/drawingml/2006/main", "p");
		}
		// c:txPr/a:p/a:pPr
		XmlElement2 ndPPr = (XmlElement2) ndP.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pPr");
		if (ndPPr == null) {
			ndPPr = ndP.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "pPr");
		}
		// c:txPr/a:p/a:pPr/a:defRPr
		XmlElement2 ndDefRPr = (XmlElement2) ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:defRPr");
		if (ndDefRPr == null) {
			int indDefRPr = 0;
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lnSpc") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcBef") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcAft") != null) {
				indDefRPr++;
			}
			// EG_TextBulletColor (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClrTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClr") != null) {
				indDefRPr++;
			}
			// EG_TextBulletSize (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPct") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPts") != null) {
				indDefRPr++;
			}
			// EG_TextBulletTypeface (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFontTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFont") != null) {
				indDefRPr++;
			}
			// EG_TextBullet choice (0...1)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buNone") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buAutoNum") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buChar") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buBlip") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:tabLst") != null) {
				indDefRPr++;
			}
			ndDefRPr = ndPPr.insertElement(indDefRPr, "http://schemas.openxmlformats.org/drawingml/2006/main", "defRPr");
		}
		if (ndDefRPr.hasAttribute("sz")) {
			ndDefRPr.removeAttribute("sz");
		}
		// Same hundredths-of-a-point encoding as the title: for example, 9f becomes 900. Only the
		// sz attribute changes, so a typeface set by setLegendFontFace survives.
		ndDefRPr.addAttributeChecked("sz", new Integer((int) (pts * 100.0f)).toString());
	}

	/**
	 * Returns the first category, date or value axis in the plot area whose axPos val equals
	 * axisSide. A series axis is never returned. axisSide is placed between single quotes in the
	 * XPath, so it must not contain a quote. The result is null when no axis sits on that side,
	 * and callers use it without a null check, so the side must exist.
	 */
	private XmlElement2 findAxis(String axisSide) {
		// c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='l')]
		return (XmlElement2) chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='" + axisSide + "')]");
	}

	/**
	 * Sets the axis title text by rebuilding the title's rich text with a single paragraph and a
	 * single run.
	 */
	public void setAxisTitle(String axisSide, String axisTitle) {
		XmlElement2 ndAxis = findAxis(axisSide);
		//Create node if need be.
		XmlElement2 ndTitle = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title");
		if (ndTitle == null) {
			int indNdTitle = 3; //axId, scaling, axPos are 1 each and required, put title after them.
			// Title comes after the three required children and the optional delete,
			// majorGridlines and minorGridlines. For example, an axis holding axId, scaling,
			// delete, axPos and majorGridlines gives 3 + 2 = 5.
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete") != null) {
				indNdTitle++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines") != null) {
				indNdTitle++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines") != null) {
				indNdTitle++;
			}
			ndTitle = ndAxis.insertElement(indNdTitle, "http://schemas.openxmlformats.org/drawingml/2006/chart", "title");
		}
		//title is 1 tx, 0..1 layout, 0..1 overlay, spPr.
		//<c:title>/<c:tx>/<c:rich>\\<a:bodyPr/>\\a:p[rPr][r[rPr,t]]
		XmlElement2 ndTx = (XmlElement2) ndTitle.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx");
		if (ndTx == null) {
			// tx is the first child of a title, ahead of layout, overlay and spPr.
			ndTx = ndTitle.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "tx");
		}
		// Replace any existing rich text or string reference.
		XmlElement2 ndRich = (XmlElement2) ndTx.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:rich");
		if (ndRich != null) {
			// The old rich text goes with its paragraph and run properties. A font face or size
			// set earlier by setAxisTitleFontFace or setAxisTitleFontSize is lost, so call this
			// method before those.
			ndRich.detach();
		}
		XmlNode ndStrRef = ndTx.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:strRef");
		if (ndStrRef != null) {
			ndStrRef.detach();
		}
		// Inserted at index 0 of a tx just emptied of both alternatives, so rich becomes its only
		// content child.
		ndRich = ndTx.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "rich");
		ndRich.addElement("http://schemas.openxmlformats.org/drawingml/2006/main", "bodyPr");
		XmlElement2 ndT =
				ndRich.addElement("http://schemas.openxmlformats.org/drawingml/2006/main", "p").addElement("http://schemas.openxmlformats.org/drawingml/2006/main", "r").addElement("http://schemas.openxmlformats.org/drawingml/2006/main", "t");
		ndT.setText(axisTitle);
	}

	/**
	 * Sets the typeface of an axis title at title/tx/rich/a:p/a:pPr/a:defRPr/a:latin, creating
	 * each missing level. The title and tx are created the same way as in setAxisTitle.
	 */
	public void setAxisTitleFontFace(String axisSide, String fontFace) {
		XmlElement2 ndAxis = findAxis(axisSide);
		//Create node if need be.
		XmlElement2 ndTitle = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title");
		if (ndTitle == null) {
			int indNdTitle = 3; //axId, scaling, axPos are 1 each and required, put title after them.
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete") != null) {
				indNdTitle++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines") != null) {
				indNdTitle++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines") != null) {
				indNdTitle++;
			}
			ndTitle = ndAxis.insertElement(indNdTitle, "http://schemas.openxmlformats.org/drawingml/2006/chart", "title");
		}
		//title is 1 tx, 0..1 layout, 0..1 overlay, spPr.
		//<c:title>/<c:tx>/<c:rich>\\<a:bodyPr/>\\a:p[rPr][r[rPr,t]]
		XmlElement2 ndTx = (XmlElement2) ndTitle.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx");
		if (ndTx == null) {
			ndTx = ndTitle.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "tx");
		}
		XmlElement2 ndRich = (XmlElement2) ndTx.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:rich");
		// Unlike setAxisTitle, an existing rich element and its first paragraph are kept, so the
		// title text is not touched. Only the first a:p is changed, so later paragraphs of a
		// multi-line title keep their own formatting.
		if (ndRich == null) {
			ndRich = ndTx.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "rich");
		}
		XmlElement2 ndP = (XmlElement2) ndRich.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p");
		if (ndP == null) {
			// a:p follows bodyPr and an optional lstStyle inside rich, the same rule the legend's
			// txPr uses.
			int indP = 1;
			if (ndRich.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lstStyle") != null) {
				indP++;
			}
			ndP = ndRich.insertElement(indP, "http://schemas.openxmlformats.org/drawingml/2006/main", "p");
		}
		// c:rich/a:p/a:pPr
		XmlElement2 ndPPr = (XmlElement2) ndP.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pPr");
		if (ndPPr == null) {
			ndPPr = ndP.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "pPr");
		}
		// c:rich/a:p/a:pPr/a:defRPr
		XmlElement2 ndDefRPr = (XmlElement2) ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:defRPr");
		// Same defRPr index rule as in the legend setters, applied to the pPr of the title's first
		// paragraph.
		if (ndDefRPr == null) {
			int indDefRPr = 0;
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lnSpc") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcBef") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcAft") != null) {
				indDefRPr++;
			}
			// EG_TextBulletColor (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClrTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClr") != null) {
				indDefRPr++;
			}
			// EG_TextBulletSize (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPct") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPts") != null) {
				indDefRPr++;
			}
			// EG_TextBulletTypeface (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFontTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFont") != null) {
				indDefRPr++;
			}
			// EG_TextBullet choice (0...1)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buNone") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buAutoNum") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buChar") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buBlip") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:tabLst") != null) {
				indDefRPr++;
			}
			ndDefRPr = ndPPr.insertElement(indDefRPr, "http://schemas.openxmlformats.org/drawingml/2006/main", "defRPr");
		}
		// c:rich/a:p/a:pPr/a:defRPr/a:latin (@typeface fontFace)
		XmlElement2 ndLatin = (XmlElement2) ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:latin");
		// Same latin index rule as for the legend. Any other attributes on an existing a:latin are
		// kept.
		if (ndLatin == null) {
			int indLatin = 0;
			// EG_LineProperties/a:ln
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln") != null) {
				indLatin++;
			}
			// EG_Fill (0...1 choice)
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:gradFill") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pattFill") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:grpFill") != null) {
				indLatin++;
			}
			// EG_EffectProperties (0...1 choice)
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:effectLst") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:effectDag") != null) {
				indLatin++;
			}
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:highlight") != null) {
				indLatin++;
			}
			// EG_TextUnderlineLine (0...1 choice)
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uLnTx") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uLn") != null) {
				indLatin++;
			}
			// EG_TextUnderlineFill choice (0...1)
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uFillTx") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uFill") != null) {
				indLatin++;
			}
			ndLatin = ndDefRPr.insertElement(indLatin, "http://schemas.openxmlformats.org/drawingml/2006/main", "latin");
		}
		if (ndLatin.hasAttribute("typeface")) {
			ndLatin.removeAttribute("typeface");
		}
		ndLatin.addAttributeChecked("typeface", fontFace);
	}

	/**
	 * @param fontPts In points.
	 */
	public void setAxisTitleFontSize(String axisSide, float fontPts) {
		// Walks the same title chain as setAxisTitleFontFace and ends by writing sz on defRPr, so
		// the title's face and size share one defRPr whichever setter runs first.
		XmlElement2 ndAxis = findAxis(axisSide);
		//Create node if need be.
		XmlElement2 ndTitle = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title");
		if (ndTitle == null) {
			int indNdTitle = 3; //axId, scaling, axPos are 1 each and required, put title after them.
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete") != null) {
				indNdTitle++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines") != null) {
				indNdTitle++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines") != null) {
				indNdTitle++;
			}
			ndTitle = ndAxis.insertElement(indNdTitle, "http://schemas.openxmlformats.org/drawingml/2006/chart", "title");
		}
		//title is 1 tx, 0..1 layout, 0..1 overlay, spPr.
		//<c:title>/<c:tx>/<c:rich>\\<a:bodyPr/>\\a:p[rPr][r[rPr,t]]
		XmlElement2 ndTx = (XmlElement2) ndTitle.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx");
		if (ndTx == null) {
			ndTx = ndTitle.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "tx");
		}
		XmlElement2 ndRich = (XmlElement2) ndTx.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:rich");
		if (ndRich == null) {
			ndRich = ndTx.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "rich");
		}
		XmlElement2 ndP = (XmlElement2) ndRich.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p");
		if (ndP == null) {
			int indP = 1;
			if (ndRich.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lstStyle") != null) {
				indP++;
			}
			ndP = ndRich.insertElement(indP, "http://schemas.openxmlformats.org/drawingml/2006/main", "p");
		}
		// c:rich/a:p/a:pPr
		XmlElement2 ndPPr = (XmlElement2) ndP.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pPr");
		if (ndPPr == null) {
			ndPPr = ndP.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "pPr");
		}
		// c:rich/a:p/a:pPr/a:defRPr
		XmlElement2 ndDefRPr = (XmlElement2) ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:defRPr");
		if (ndDefRPr == null) {
			int indDefRPr = 0;
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lnSpc") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcBef") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcAft") != null) {
				indDefRPr++;
			}
			// EG_TextBulletColor (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClrTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClr") != null) {
				indDefRPr++;
			}
			// EG_TextBulletSize (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPct") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPts") != null) {
				indDefRPr++;
			}
			// EG_TextBulletTypeface (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFontTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFont") != null) {
				indDefRPr++;
			}
			// EG_TextBullet choice (0...1)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buNone") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buAutoNum") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buChar") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buBlip") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:tabLst") != null) {
				indDefRPr++;
			}
			ndDefRPr = ndPPr.insertElement(indDefRPr, "http://schemas.openxmlformats.org/drawingml/2006/main", "defRPr");
		}
		if (ndDefRPr.hasAttribute("sz")) {
			ndDefRPr.removeAttribute("sz");
		}
		// Hundredths of a point, truncated: for example, 11.5f becomes 1150.
		ndDefRPr.addAttributeChecked("sz", new Integer((int) (fontPts * 100.0f)).toString());
	}

	/**
	 * Sets the typeface of the axis tick labels through the axis's own c:txPr, not its title, by
	 * walking txPr, a:p, a:pPr, a:defRPr and a:latin.
	 */
	public void setAxisFontFace(String axisSide, String fontFace) {
		XmlElement2 ndAxis = findAxis(axisSide);
		XmlElement2 ndTxPr = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
		if (ndTxPr == null) {
			// txPr follows the required axId, scaling and axPos plus up to nine optional elements
			// that precede it. For example, an axis holding axId, scaling, delete, axPos, numFmt,
			// majorTickMark, minorTickMark and tickLblPos gives 3 + 1 + 4 = 8, so txPr follows
			// tickLblPos and comes before crossAx.
			int indTxPr = 3; //axId, scaling, axPos are 1 each and required.
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete") != null) {
				indTxPr++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines") != null) {
				indTxPr++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines") != null) {
				indTxPr++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title") != null) {
				indTxPr++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt") != null) {
				indTxPr++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorTickMark") != null) {
				indTxPr++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorTickMark") != null) {
				indTxPr++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tickLblPos") != null) {
				indTxPr++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr") != null) {
				indTxPr++;
			}
			ndTxPr = ndAxis.insertElement(indTxPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "txPr");
			// bodyPr is required first in txPr, and the a:p index that starts at 1 below relies on
			// it.
			ndTxPr.addElement("http://schemas.openxmlformats.org/drawingml/2006/main", "bodyPr");
		}
		// c:txPr/a:p
		XmlElement2 ndP = (XmlElement2) ndTxPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p");
		if (ndP == null) {
			int indP = 1;
			if (ndTxPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lstStyle") != null) {
				indP++;
			}
			ndP = ndTxPr.insertElement(indP, "http://schemas.openxmlformats.org/drawingml/2006/main", "p");
		}
		// c:txPr/a:p/a:pPr
		XmlElement2 ndPPr = (XmlElement2) ndP.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pPr");
		if (ndPPr == null) {
			ndPPr = ndP.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "pPr");
		}
		// c:txPr/a:p/a:pPr/a:defRPr
		XmlElement2 ndDefRPr = (XmlElement2) ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:defRPr");
		if (ndDefRPr == null) {
			int indDefRPr = 0;
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lnSpc") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcBef") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcAft") != null) {
				indDefRPr++;
			}
			// EG_TextBulletColor (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClrTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClr") != null) {
				indDefRPr++;
			}
			// EG_TextBulletSize (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPct") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPts") != null) {
				indDefRPr++;
			}
			// EG_TextBulletTypeface (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFontTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFont") != null) {
				indDefRPr++;
			}
			// EG_TextBullet choice (0...1)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buNone") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buAutoNum") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buChar") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buBlip") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:tabLst") != null) {
				indDefRPr++;
			}
			ndDefRPr = ndPPr.insertElement(indDefRPr, "http://schemas.openxmlformats.org/drawingml/2006/main", "defRPr");
		}
		// c:txPr/a:p/a:pPr/a:defRPr/a:latin (@typeface fontFace)
		XmlElement2 ndLatin = (XmlElement2) ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:latin");
		if (ndLatin == null) {
			int indLatin = 0;
			// EG_LineProperties/a:ln
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln") != null) {
				indLatin++;
			}
			// EG_Fill (0...1 choice)
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:gradFill") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pattFill") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:grpFill") != null) {
				indLatin++;
			}
			// EG_EffectProperties (0...1 choice)
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:effectLst") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:effectDag") != null) {
				indLatin++;
			}
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:highlight") != null) {
				indLatin++;
			}
			// EG_TextUnderlineLine (0...1 choice)
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uLnTx") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uLn") != null) {
				indLatin++;
			}
			// EG_TextUnderlineFill choice (0...1)
			if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uFillTx") != null) {
				indLatin++;
			} else if (ndDefRPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uFill") != null) {
				indLatin++;
			}
			ndLatin = ndDefRPr.insertElement(indLatin, "http://schemas.openxmlformats.org/drawingml/2006/main", "latin");
		}
		if (ndLatin.hasAttribute("typeface")) {
			ndLatin.removeAttribute("typeface");
		}
		ndLatin.addAttributeChecked("typeface", fontFace);
	}

	public void setAxisColor(String axisSide, String color) {
		//TODO: implement.
	}

	/**
	 * @param pts In points.
	 */
	public void setAxisFontSize(String axisSide, float pts) {
		// Shares the tick-label txPr chain and its index rules with setAxisFontFace, and changes
		// only sz on the defRPr they both use.
		XmlElement2 ndAxis = findAxis(axisSide);
		XmlElement2 ndTxPr = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
		if (ndTxPr == null) {
			int indTxPr = 3; //axId, scaling, axPos are 1 each and required.
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete") != null) {
				indTxPr++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines") != null) {
				indTxPr++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines") != null) {
				indTxPr++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title") != null) {
				indTxPr++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt") != null) {
				indTxPr++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorTickMark") != null) {
				indTxPr++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorTickMark") != null) {
				indTxPr++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tickLblPos") != null) {
				indTxPr++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr") != null) {
				indTxPr++;
			}
			ndTxPr = ndAxis.insertElement(indTxPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "txPr");
			ndTxPr.addElement("http://schemas.openxmlformats.org/drawingml/2006/main", "bodyPr");
		}
		// c:txPr/a:p
		XmlElement2 ndP = (XmlElement2) ndTxPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p");
		if (ndP == null) {
			int indP = 1;
			if (ndTxPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lstStyle") != null) {
				indP++;
			}
			ndP = ndTxPr.insertElement(indP, "http://schemas.openxmlformats.org/drawingml/2006/main", "p");
		}
		// c:txPr/a:p/a:pPr
		XmlElement2 ndPPr = (XmlElement2) ndP.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pPr");
		if (ndPPr == null) {
			ndPPr = ndP.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "pPr");
		}
		// c:txPr/a:p/a:pPr/a:defRPr
		XmlElement2 ndDefRPr = (XmlElement2) ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:defRPr");
		if (ndDefRPr == null) {
			int indDefRPr = 0;
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lnSpc") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcBef") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcAft") != null) {
				indDefRPr++;
			}
			// EG_TextBulletColor (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClrTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClr") != null) {
				indDefRPr++;
			}
			// EG_TextBulletSize (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPct") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPts") != null) {
				indDefRPr++;
			}
			// EG_TextBulletTypeface (0...1 choice)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFontTx") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFont") != null) {
				indDefRPr++;
			}
			// EG_TextBullet choice (0...1)
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buNone") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buAutoNum") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buChar") != null) {
				indDefRPr++;
			} else if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buBlip") != null) {
				indDefRPr++;
			}
			if (ndPPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:tabLst") != null) {
				indDefRPr++;
			}
			ndDefRPr = ndPPr.insertElement(indDefRPr, "http://schemas.openxmlformats.org/drawingml/2006/main", "defRPr");
		}
		if (ndDefRPr.hasAttribute("sz")) {
			ndDefRPr.removeAttribute("sz");
		}
		// For example, 8f becomes 800.
		ndDefRPr.addAttributeChecked("sz", new Integer((int) (pts * 100.0f)).toString());
	}

	/**
	 * Sets the number format code of the axis on the given side.
	 */
	public void setAxisNumberFormat(String axisSide, String formatCode) {
		// numFmt follows the three required axis children plus delete, both gridline elements and
		// title. For example, an axis with delete and title gives 5. setAxisFontFace counts
		// numFmt, so a txPr added later still lands after it.
		XmlElement2 ndAxis = findAxis(axisSide);
		XmlElement2 ndNumFmt = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:numFmt");
		if (ndNumFmt == null) {
			int indNumFmt = 3; //axId, scaling, axPos are 1 each and required.
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete") != null) {
				indNumFmt++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines") != null) {
				indNumFmt++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines") != null) {
				indNumFmt++;
			}
			if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title") != null) {
				indNumFmt++;
			}
			ndNumFmt = ndAxis.insertElement(indNumFmt, "http://schemas.openxmlformats.org/drawingml/2006/chart", "numFmt");
		}
		// Only formatCode is replaced. Any other attribute already on the existing numFmt is left
		// as it was.
		if (ndNumFmt.hasAttribute("formatCode")) {
			ndNumFmt.removeAttribute("formatCode");
		}
		ndNumFmt.addAttributeChecked("formatCode", formatCode);
	}

	/**
	 * @see ChartXmlEditor#setAxisScale
	 */
	public static class AxisScale {
		/**
		 * The fields are boxed so that null means not set. setAxisScale skips every null field.
		 * The setters take primitives, so once a numeric field is set it cannot be turned back to
		 * null on the same instance. The date bounds are an alternative to the numeric min and max
		 * for date axes. The two time-unit strings are written only together with their matching
		 * unit.
		 */
		private Double majorUnit;
		private Double minorUnit;
		private Double min;
		private Double max;
		private EvsavoDateTime minDate;
		private EvsavoDateTime maxDate;
		private String majorUnitTimeUnit;
		private String minorUnitTimeUnit;

		public Double getMajorUnit() {
			return majorUnit;
		}

		public void setMajorUnit(double majorInc) {
			this.majorUnit = majorInc;
		}

		public Double getMinorUnit() {
			return minorUnit;
		}

		public void setMinorUnit(double minorInc) {
			this.minorUnit = minorInc;
		}

		public Double getMin() {
			return min;
		}

		public void setMin(double minNum) {
			this.min = minNum;
		}

		public Double getMax() {
			return max;
		}

		public void setMax(double maxNum) {
			this.max = maxNum;
		}

		public EvsavoDateTime getMinDate() {
			return minDate;
		}

		public void setMinDate(EvsavoDateTime minDate) {
			this.minDate = minDate;
		}

		public EvsavoDateTime getMaxDate() {
			return maxDate;
		}

		public void setMaxDate(EvsavoDateTime maxDate) {
			this.maxDate = maxDate;
		}

		public String getMajorUnitTimeUnit() {
			return majorUnitTimeUnit;
		}

		public void setMajorUnitTimeUnit(String majorIncDateUnit) {
			this.majorUnitTimeUnit = majorIncDateUnit;
		}

		public String getMinorUnitTimeUnit() {
			return minorUnitTimeUnit;
		}

		public void setMinorUnitTimeUnit(String minorIncDateUnit) {
			this.minorUnitTimeUnit = minorIncDateUnit;
		}
	}

	/**
	 * If scale is a field with a null value, it will not set it. This function does not unset values.
	 */
	public void setAxisScale(String axisSide, AxisScale scale) {
		//c:valAx or c:dateAx
		XmlElement2 ndAxis = findAxis(axisSide);
		//c:scaling 1
		XmlElement2 ndScaling = (XmlElement2) ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:scaling");

		//create new
		if (scale.getMax() != null) {
			// New c:max and c:min elements are appended to the end of c:scaling with addElement,
			// without looking for existing ones. Numeric and date bounds are handled separately,
			// so setting both max and maxDate appends two c:max elements. The scaling element must
			// already exist, because it is used without a null check.
			XmlElement2 ndMax = ndScaling.addElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "max");
			// Double.toString gives forms such as "100.0", and switches to scientific notation at
			// ten million and above: for example, 12500000.0 becomes "1.25E7".
			ndMax.addAttributeChecked("val", scale.getMax().toString());
		}
		if (scale.getMin() != null) {
			XmlElement2 ndMin = ndScaling.addElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "min");
			ndMin.addAttributeChecked("val", scale.getMin().toString());
		}

		//Time based.
		if (scale.getMaxDate() != null) {
			XmlElement2 ndMax = ndScaling.addElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "max");
			// A date bound is written as the double that EvsavoDateTime.getExcelDatetime(true)
			// returns, formatted by Double.toString.
			ndMax.addAttributeChecked("val", Double.toString(scale.getMaxDate().getExcelDatetime(true)));
		}
		if (scale.getMinDate() != null) {
			XmlElement2 ndMin = ndScaling.addElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "min");
			ndMin.addAttributeChecked("val", Double.toString(scale.getMinDate().getExcelDatetime(true)));
		}

		// c:majorUnit and optionally c:majorTimeUnit, c:minorUnit and optionally c:minorTimeUnit.
		if (scale.getMajorUnit() != null) {
			// majorUnit is appended as the last child of the axis element. When a time unit is
			// set, majorTimeUnit is appended directly after it. A time unit without a major unit
			// is ignored.
			XmlElement2 ndMajorUnit = ndAxis.addElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "majorUnit");
			ndMajorUnit.addAttributeChecked("val", Double.toString(scale.getMajorUnit()));
			if (scale.getMajorUnitTimeUnit() != null) {
				XmlElement2 ndMajorTimeUnit = ndAxis.addElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "majorTimeUnit");
				ndMajorTimeUnit.addAttributeChecked("val", scale.getMajorUnitTimeUnit());
			}
		}
		if (scale.getMinorUnit() != null) {
			// minorUnit, and optionally minorTimeUnit, are appended after whatever the major block
			// added, so the two units keep major-then-minor order within this call.
			XmlElement2 ndMinorUnit = ndAxis.addElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "minorUnit");
			ndMinorUnit.addAttributeChecked("val", Double.toString(scale.getMinorUnit()));
			if (scale.getMinorUnitTimeUnit() != null) {
				XmlElement2 ndMinorTimeUnit = ndAxis.addElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "minorTimeUnit");
				ndMinorTimeUnit.addAttributeChecked("val", scale.getMinorUnitTimeUnit());
			}
		}
	}

	/**
	 * Turns major and minor gridlines on or off independently. An off flag detaches an existing
	 * element, an on flag inserts a missing one, and an element already in the state asked for is
	 * left untouched.
	 */
	public void setAxisGridlines(String axisSide, boolean isMajorGridlineOn, boolean isMinorGridlineOn) {
		XmlElement2 ndAxis = findAxis(axisSide);
		{
			XmlNode ndMajorGridlines = ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines");
			if (isMajorGridlineOn) {
				// majorGridlines follows axId, scaling, the optional delete and axPos. For
				// example, an axis with delete gives index 4.
				if (ndMajorGridlines == null) {
				// axId, scaling, axPos are 1 each and required.
					int indMajorGridlines = 3;
					if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete") != null) {
						indMajorGridlines++;
					}
					ndAxis.insertElement(indMajorGridlines, "http://schemas.openxmlformats.org/drawingml/2006/chart", "majorGridlines");
				}
			} else {
				if (ndMajorGridlines != null) {
					ndMajorGridlines.detach();
				}
			}
		}
		{
			XmlNode ndMinorGridlines = ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines");
			if (isMinorGridlineOn) {
				if (ndMinorGridlines == null) {
					// minorGridlines goes after majorGridlines. When isMajorGridlineOn is true,
					// the major element is guaranteed to exist by this point, either from before
					// or from the block above, hence the extra step. For example, with delete
					// present and both flags on, major is at 4 and minor at 5.
					int indMinorGridlines = 3;
					if (ndAxis.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete") != null) {
						indMinorGridlines++;
					}
					if (isMajorGridlineOn) {
						indMinorGridlines++;
					}
					ndAxis.insertElement(indMinorGridlines, "http://schemas.openxmlformats.org/drawingml/2006/chart", "minorGridlines");
				}
			} else {
				if (ndMinorGridlines != null) {
					ndMinorGridlines.detach();
				}
			}
		}
	}

	public void setSeriesLineColor(int serNum, String lineColor) {

		// Obtain Ser for indicated series number.
		XmlElement2 ndSer;
		// The leading // makes the search absolute, so it covers the whole document, not only
		// chartNode. It returns the first c:ser, in document order, whose c:order val equals
		// serNum. That series must exist, because it is used without a null check.
		ndSer = (XmlElement2) chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:ser[c:order/@val='" + serNum + "']");
		// Obtain/create spPr.
		XmlElement2 ndSpPr = (XmlElement2) ndSer.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
		if (ndSpPr == null) {
			// In a series, spPr follows the required idx and order and an optional tx. For
			// example, a series with idx, order and tx gives 3, and one without tx gives 2.
			int indSpPr = ndSer.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx") == null ? 2 : 3;
			ndSpPr = ndSer.insertElement(indSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
		}

		// Obtain/create ln
        XmlElement2 ndLn;
		ndLn = (XmlElement2) ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
		if (ndLn == null) {
			// a:ln follows the transform, one geometry and one fill in shape properties. For
			// example, an spPr that holds only solidFill from setSeriesFillColor gives 1, so the
			// line follows the fill.
			int indNdLn = 0;
			// Test for /ser/spPr/xfrm (CT_Transform2D).
			if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:xfrm") != null) {
				indNdLn++;
			}
			// Test for /ser/spPr/(custGeom|prstGeom)
			if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:custGeom") != null || ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstGeom") != null) {
				indNdLn++;
			}
			// Test for /ser/spPr/EG_FillProperties
			final String[] EG_FillProperties = {"noFill", "solidFill", "gradFill", "blipFill", "pattFill", "grpFill"};
			// The break stops after the first fill type found, because the fill is a single choice
			// and counts once.
			for (int fillPri = 0; fillPri < EG_FillProperties.length; fillPri++) {
				if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:" + EG_FillProperties[fillPri]) != null) {
					indNdLn++;
					break;
				}
			}
			ndLn = ndSpPr.insertElement(indNdLn, "http://schemas.openxmlformats.org/drawingml/2006/main", "ln");
		}

		// Obtain/create ln\solidFill\srgbClr.
		XmlElement2 ndSolidFill = (XmlElement2) ndLn.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill");
		if (ndSolidFill == null) {
			ndSolidFill = ndLn.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill");
		}
		XmlElement2 ndSrgbClr = (XmlElement2) ndSolidFill.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:srgbClr");
		if (ndSrgbClr == null) {
			ndSrgbClr = ndSolidFill.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "a:srgbClr");
		}
		// Only val changes. Any colour modifiers inside srgbClr, such as alpha or tint children,
		// stay in place.
		if (ndSrgbClr.hasAttribute("val")) {
			ndSrgbClr.removeAttribute("val");
		}
		// Set @val to value of "lineColor" parameter.
		ndSrgbClr.addAttributeChecked("val", lineColor);
	}

	public void setSeriesFillColor(int serNum, String fillColor) {

		// Obtain Ser node for indicated series number.
		XmlElement2 ndSer;
		// Same document-wide search for the series by order value as setSeriesLineColor, so both
		// methods act on the same series and share its spPr.
		ndSer = (XmlElement2) chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:ser[c:order/@val='" + serNum + "']");
		// Obtain/create spPr.
		XmlElement2 ndSpPr = (XmlElement2) ndSer.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
		if (ndSpPr == null) {
			int indSpPr = ndSer.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx") == null ? 2 : 3; //spPr goes after tx
			ndSpPr = ndSer.insertElement(indSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
		}

		// Obtain/create /ser/spPr/solidFill.
		XmlElement2 ndSolidFill = (XmlElement2) ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill");
		if (ndSolidFill == null) {
			// The fill follows only the transform and geometry. If setSeriesLineColor already
			// added an a:ln, this index puts the fill in front of it, as the schema order
			// requires.
			int indNdSolidFill = 0;
			// Test for /ser/spPr/xfrm (CT_Transform2D).
			if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:xfrm") != null) {
				indNdSolidFill++;
			}
			// Test for /ser/spPr/(custGeom|prstGeom)
			if (ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:custGeom") != null || ndSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstGeom") != null) {
				indNdSolidFill++;
			}

			// insert fill
			ndSolidFill = ndSpPr.insertElement(indNdSolidFill, "http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill");

		}

		// Obtain/create solidFill\srgbClr.
		XmlElement2 ndSrgbClr = (XmlElement2) ndSolidFill.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:srgbClr");
		if (ndSrgbClr == null) {
			ndSrgbClr = ndSolidFill.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "a:srgbClr");
		}
		if (ndSrgbClr.hasAttribute("val")) {
			ndSrgbClr.removeAttribute("val");
		}
		// Set @val to value of "fillColor" parameter.
		ndSrgbClr.addAttributeChecked("val", fillColor);
	}

	/**
	 * Plain holder read by setDataLabels, which writes every field on each call. The booleans
	 * default to false, so any flag left unset is written as "0". position and separator start as
	 * null.
	 */
	public static class DataLabelSettings {
		private String position;
		private boolean showValue;
		private boolean showCategoryName;
		private boolean showPercent;
		private boolean showSeriesName;
		private String separator;

		public String getPosition() {
			return position;
		}

		public void setPosition(String labelPos) {
			this.position = labelPos;
		}

		public boolean getShowValue() {
			return showValue;
		}

		public void setShowValue(boolean showVal) {
			this.showValue = showVal;
		}

		public boolean getShowCategoryName() {
			return showCategoryName;
		}

		public void setShowCategoryName(boolean showCategory) {
			this.showCategoryName = showCategory;
		}

		public boolean getShowPercent() {
			return showPercent;
		}

		public void setShowPercent(boolean showPercent) {
			this.showPercent = showPercent;
		}

		public boolean getShowSeriesName() {
			return showSeriesName;
		}

		public void setShowSeriesName(boolean showSeries) {
			this.showSeriesName = showSeries;
		}

		public String getSeparator() {
			return separator;
		}

		public void setSeparator(String separator) {
			this.separator = separator;
		}
	}

	public void setDataLabels(String chartBaseType, String chartSubtype, String axSide, DataLabelSettings labelSettings) {
		// The base type is mapped through ChartXmlSupport.toChartMlType to the local name of the
		// chart-group element to search for, such as barChart. The same local name then picks the
		// dLbls index rule below.
		String chartNodeName = ChartXmlSupport.toChartMlType(chartBaseType);

		XmlElement2 ndGraph = null;
		// A plot area can hold several groups of the same kind, for example two barChart groups on
		// different axes. The loop below picks one of them.
		XmlNodeList ndlsCharts = chartNode.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:plotArea/c:" + chartNodeName);
		for (Iterator it = ndlsCharts.iterator(); it.hasNext(); ) {
			XmlElement2 ndGraphOn = (XmlElement2) it.next();
			boolean axSideMatches;
			// A pie group has no axes, so every pie group counts as matching the side.
			if ("pie".equals(chartBaseType)) {
				//Pie does not have an axis.
				axSideMatches = true;
			} else {
				// c:axId[2] is the group's second axis id. Its axis's axPos decides the side. For
				// example, a group with axIds 10 and 20, where the valAx with axId 20 has axPos
				// "r", matches axSide "r". The axis with that id must exist in the plot area.
				XmlElement2 ndAxId = (XmlElement2) ndGraphOn.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
				if (ndAxId != null) {
					String axId = ndAxId.getAttributeValue("val");
					// Check c:axId@val to determine axis position.
					XmlElement2 ndAx = (XmlElement2) chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axId/@val = '" + axId + "')]");
					XmlElement2 ndAxPos = (XmlElement2) ndAx.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axPos");
					axSideMatches = (axSide.equals(ndAxPos.getAttributeValue("val")));
				} else {
					//No second axis id: only the first chart found matches.
					axSideMatches = (ndGraph == null);
				}
			}

			//Check c:barDir@val and position.
			boolean subtypeMatches = true;
			// For barChart, a base type of "column" needs barDir "col", and any other base type
			// needs a barDir other than "col". So "bar" and "column" share one element name but
			// select different groups.
			if ("barChart".equals(chartNodeName)) {
				XmlElement2 ndBarDir = (XmlElement2) ndGraphOn.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
				String barDir = ndBarDir.getAttributeValue("val");
				if ("column".equals(chartBaseType)) {
					subtypeMatches = "col".equals(barDir);
				} else {
					subtypeMatches = !"col".equals(barDir);
				}
			}
			// A full match is taken at once and ends the loop. Otherwise the first group seen is
			// kept as a fallback and later groups can still replace it. For example, with groups A
			// and B where only B matches, ndGraph becomes A and then B. With no match at all, the
			// first group is used.
			if (axSideMatches && subtypeMatches || ndGraph == null) {
				ndGraph = ndGraphOn;
				if (axSideMatches && subtypeMatches) {
					break;
				}
			}
		}

		DebugException2.breakIf(ndGraph == null);

		if (ndGraph == null) {
			// Logged only when the plot area has no group with the mapped element name at all,
			// because any single group is enough to become the fallback.
			log.fatal("Found no matching chart type, subtype, side to set data labels. Looking for " + chartBaseType + ", " + chartSubtype + ", " + axSide + ".");
		}

		// c:xxxChart/c:dLbls  minOccurs="0" maxOccurs="1"
		XmlElement2 ndDLbls = (XmlElement2) ndGraph.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLbls");
		if (ndDLbls == null) {
			// dLbls follows the leading children of the group and all its series. For example, a
			// barChart with barDir, grouping, varyColors and three ser elements gives 1 + 1 + 1 +
			// 3 = 6. Element names outside the four branches keep index 0.
			int indDlbls = 0;
			// insert after (possibly 1) grouping, (1) varyColors, (n) series.
			if ("areaChart".equals(chartNodeName)) {
				if (ndGraph.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping") != null) {
					indDlbls++;
				}
				if (ndGraph.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors") != null) {
					indDlbls++;
				}
				indDlbls += countChildren(ndGraph, "http://schemas.openxmlformats.org/drawingml/2006/chart", "ser");
			} else if ("barChart".equals(chartNodeName)) {
				// Requires barDir (1, first)
				indDlbls = 1;
				if (ndGraph.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping") != null) {
					indDlbls++;
				}
				if (ndGraph.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors") != null) {
					indDlbls++;
				}
				indDlbls += countChildren(ndGraph, "http://schemas.openxmlformats.org/drawingml/2006/chart", "ser");
			} else if ("pieChart".equals(chartNodeName) || "doughnutChart".equals(chartNodeName)) {
				if (ndGraph.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors") != null) {
					indDlbls++;
				}
				indDlbls += countChildren(ndGraph, "http://schemas.openxmlformats.org/drawingml/2006/chart", "ser");
			} else if ("lineChart".equals(chartNodeName) || "scatterChart".equals(chartNodeName)) {
				// For line and scatter groups, 1 stands for the required first child (grouping in
				// a line chart, scatterStyle in a scatter chart), followed by varyColors and the
				// series.
				indDlbls = 1;
				if (ndGraph.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors") != null) {
					indDlbls++;
				}
				indDlbls += countChildren(ndGraph, "http://schemas.openxmlformats.org/drawingml/2006/chart", "ser");
			}

			ndDLbls = ndGraph.insertElement(indDlbls, "http://schemas.openxmlformats.org/drawingml/2006/chart", "dLbls");
		}

		// c:dLbls/c:dLblPos @val
		XmlElement2 ndDLblPos = (XmlElement2) ndDLbls.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLblPos");
		if (ndDLblPos == null) {
			// A missing dLblPos is placed first in dLbls. Its val is always replaced with the
			// position from the settings.
			ndDLblPos = ndDLbls.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "dLblPos");
		}
		if (ndDLblPos.hasAttribute("val")) {
			ndDLblPos.removeAttribute("val");
		}
		ndDLblPos.addAttributeChecked("val", labelSettings.getPosition());

		// c:dLbls/c:showVal @val (CT_Boolean)
		XmlElement2 ndShowVal = (XmlElement2) ndDLbls.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showVal");
		if (ndShowVal == null) {
			// Each show flag is inserted at index 0, or at 1 when showLegendKey exists, whenever
			// it is missing. Existing flag elements stay where they are and only get their val
			// rewritten.
			int indShowVal = 0;
			if (ndDLbls.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showLegendKey") != null) {
				indShowVal++;
			}
			ndShowVal = ndDLbls.insertElement(indShowVal, "http://schemas.openxmlformats.org/drawingml/2006/chart", "showVal");
		}
		if (ndShowVal.hasAttribute("val")) {
			ndShowVal.removeAttribute("val");
		}
		// Written as "1" or "0", the two forms this element's boolean val takes.
		ndShowVal.addAttributeChecked("val", labelSettings.getShowValue() ? "1" : "0");

		XmlElement2 ndShowCatName = (XmlElement2) ndDLbls.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showCatName");
		if (ndShowCatName == null) {
			int indShowCatName = 0;
			if (ndDLbls.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showLegendKey") != null) {
				indShowCatName++;
			}
			ndShowCatName = ndDLbls.insertElement(indShowCatName, "http://schemas.openxmlformats.org/drawingml/2006/chart", "showCatName");
		}
		if (ndShowCatName.hasAttribute("val")) {
			ndShowCatName.removeAttribute("val");
		}
		ndShowCatName.addAttributeChecked("val", labelSettings.getShowCategoryName() ? "1" : "0");

		XmlElement2 ndShowPercent = (XmlElement2) ndDLbls.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showPercent");
		if (ndShowPercent == null) {
			int indShowPercent = 0;
			if (ndDLbls.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showLegendKey") != null) {
				indShowPercent++;
			}
			ndShowPercent = ndDLbls.insertElement(indShowPercent, "http://schemas.openxmlformats.org/drawingml/2006/chart", "showPercent");
		}
		if (ndShowPercent.hasAttribute("val")) {
			ndShowPercent.removeAttribute("val");
		}
		ndShowPercent.addAttributeChecked("val", labelSettings.getShowPercent() ? "1" : "0");

		XmlElement2 ndShowSerName = (XmlElement2) ndDLbls.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showSerName");
		if (ndShowSerName == null) {
			int indShowSerName = 0;
			if (ndDLbls.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showLegendKey") != null) {
				indShowSerName++;
			}
			ndShowSerName = ndDLbls.insertElement(indShowSerName, "http://schemas.openxmlformats.org/drawingml/2006/chart", "showSerName");
		}
		if (ndShowSerName.hasAttribute("val")) {
			ndShowSerName.removeAttribute("val");
		}
		ndShowSerName.addAttributeChecked("val", labelSettings.getShowSeriesName() ? "1" : "0");

		XmlElement2 ndSeparator = (XmlElement2) ndDLbls.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:separator");
		if (ndSeparator == null) {
			ndSeparator = ndDLbls.addElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "separator");
		}
		// The separator is added as a CDATA section, so characters such as < or & in it need no
		// escaping. A separator element that already exists is reused.
		ndSeparator.addCData(labelSettings.getSeparator());
	}

	/**
	 * Sets c:gapWidth@val on the barChart group whose second axis sits on axSide and whose
	 * direction fits chartBaseType. There is no fallback: a full match is required, every barChart
	 * scanned must have a second axis id whose axis exists, and the value string is written
	 * unchanged.
	 */
	public void setBarGapWidth(String chartBaseType, String axSide, String gapWidthPercentage) {
		XmlElement2 ndBarChart = null;
		XmlNodeList ndlsCharts = chartNode.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:plotArea/c:barChart");
		for (Iterator it = ndlsCharts.iterator(); it.hasNext(); ) {
			XmlElement2 ndGraphOn = (XmlElement2) it.next();
			XmlElement2 ndAxId = (XmlElement2) ndGraphOn.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
			String axId = ndAxId.getAttributeValue("val");
			// Check c:axId@val to determine axis position.
			XmlElement2 ndAx = (XmlElement2) chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axId/@val = '" + axId + "')]");
			XmlElement2 ndAxPos = (XmlElement2) ndAx.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axPos");
			boolean axSideMatches = (axSide.equals(ndAxPos.getAttributeValue("val")));

			//Check c:barDir@val and position.
			boolean subtypeMatches = true;
			XmlElement2 ndBarDir = (XmlElement2) ndGraphOn.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
			String barDir = ndBarDir.getAttributeValue("val");
			if ("column".equals(chartBaseType)) {
				subtypeMatches = "col".equals(barDir);
			} else {
				subtypeMatches = !"col".equals(barDir);
			}
			if (axSideMatches && subtypeMatches) {
				ndBarChart = ndGraphOn;
				break;
			}
		}

		// c:barChart/c:gapWidth
		XmlElement2 ndGapWidth = (XmlElement2) ndBarChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:gapWidth");
		if (ndGapWidth == null) {
			// gapWidth follows barDir, grouping, varyColors, all series and dLbls. For example,
			// barDir, grouping, varyColors, two ser elements and dLbls give 1 + 1 + 1 + 2 + 1 = 6.
			// overlap is not counted, so if it already exists the new gapWidth lands in front of
			// it.
			int indGapWidth = 1; //barDir is 1 required.
			if (ndBarChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping") != null) {
				indGapWidth++;
			}
			if (ndBarChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors") != null) {
				indGapWidth++;
			}
			indGapWidth += countChildren(ndBarChart, "http://schemas.openxmlformats.org/drawingml/2006/chart", "ser");
			if (ndBarChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLbls") != null) {
				indGapWidth++;
			}
			ndGapWidth = ndBarChart.insertElement(indGapWidth, "http://schemas.openxmlformats.org/drawingml/2006/chart", "gapWidth");
		}
		if (ndGapWidth.hasAttribute("val")) {
			ndGapWidth.removeAttribute("val");
		}
		ndGapWidth.addAttributeChecked("val", gapWidthPercentage);
	}

	/**
	 * Uses the same group search as setBarGapWidth and writes c:overlap@val with the overlap
	 * string unchanged.
	 */
	public void setBarOverlap(String chartBaseType, String axSide, String overlap) {
		XmlElement2 ndBarChart = null;
		XmlNodeList ndlsCharts = chartNode.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:plotArea/c:barChart");
		for (Iterator it = ndlsCharts.iterator(); it.hasNext(); ) {
			XmlElement2 ndGraphOn = (XmlElement2) it.next();
			XmlElement2 ndAxId = (XmlElement2) ndGraphOn.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
			String axId = ndAxId.getAttributeValue("val");
			// Check c:axId@val to determine axis position.
			XmlElement2 ndAx = (XmlElement2) chartNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axId/@val = '" + axId + "')]");
			XmlElement2 ndAxPos = (XmlElement2) ndAx.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axPos");
			boolean axSideMatches = (axSide.equals(ndAxPos.getAttributeValue("val")));

			//Check c:barDir@val and position.
			boolean subtypeMatches = true;
			XmlElement2 ndBarDir = (XmlElement2) ndGraphOn.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
			String barDir = ndBarDir.getAttributeValue("val");
			if ("column".equals(chartBaseType)) {
				subtypeMatches = "col".equals(barDir);
			} else {
				subtypeMatches = !"col".equals(barDir);
			}
			if (axSideMatches && subtypeMatches) {
				ndBarChart = ndGraphOn;
				break;
			}
		}

		// c:barChart/c:overlap
		XmlElement2 ndOverlap = (XmlElement2) ndBarChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:overlap");
		if (ndOverlap == null) {
			// overlap comes right after gapWidth, so gapWidth is counted too. For example, the
			// six-child layout from setBarGapWidth plus gapWidth gives 7. With this rule and the
			// one in setBarGapWidth, the two setters keep gapWidth before overlap whichever runs
			// first.
			int indOverlap = 1;
			if (ndBarChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping") != null) {
				indOverlap++;
			}
			if (ndBarChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors") != null) {
				indOverlap++;
			}
			indOverlap += countChildren(ndBarChart, "http://schemas.openxmlformats.org/drawingml/2006/chart", "ser");
			if (ndBarChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLbls") != null) {
				indOverlap++;
			}
			if (ndBarChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:gapWidth") != null) {
				indOverlap++;
			}
			ndOverlap = ndBarChart.insertElement(indOverlap, "http://schemas.openxmlformats.org/drawingml/2006/chart", "overlap");
		}
		if (ndOverlap.hasAttribute("val")) {
			ndOverlap.removeAttribute("val");
		}
		ndOverlap.addAttributeChecked("val", overlap);
	}

	/**
	 * Binds the prefix "ns" to childUri inside the query, so children match whatever prefix the
	 * document uses, unlike the name() tests in countChartTypes and countAxes. A null list is
	 * counted as zero.
	 */
	private int countChildren(XmlElement2 ndParent, String childUri, String childName) {
		XmlNodeList ndlsSer = ndParent.selectNodesWithNamespace("ns", childUri, "ns:" + childName);
		if (ndlsSer == null) {
			return 0;
		}
		return ndlsSer.size();
	}

	public void applyChartType(String chartBaseType, String chartSubtype, String axSide) {
	}
}

/*
 * Parses a diagram drawing part's XML into a read-only object model. The constructor checks that
 * the root is dsp:drawing and builds a ShapeTree from its dsp:spTree, which wraps each dsp:sp in a
 * Shape. Each Shape looks up its dsp:spPr, dsp:txBody and dsp:txXfrm children once, at
 * construction, and those in turn build preset geometry, transform, outline, fill and text runs
 * from their DrawingML children. Nothing is read again later, and a getter returns null where its
 * element was absent. SolidFill reads the theme held statically by DrawingMLGraphics, so that
 * theme must be set before a Drawing is built for scheme colors to resolve.
 */
package net.evsavo.format.drawingml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;

/**
 * Corresponds to dsp:drawing.
 * 
 */
public class Drawing {

	/**
	 * Null when the root is not dsp:drawing or when no dsp:spTree is found; getShapes passes that
	 * on as null, not as an empty array.
	 */
	private ShapeTree shapeTree;

	/**
	 * Construct using the drawing part.
	 * 
	 * @param xml
	 *            drawing part XML
	 * @throws TinyException
	 */
	public Drawing(String xml) throws TinyException {
		// Parsed from UTF-8 bytes, so the caller must have decoded the part as UTF-8. Any root
		// other than dsp:drawing leaves shapeTree null, and getShapes then returns null.
		XmlDocument document = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		XmlElement2 rootElement = document.getRoot();

		// The qualified name is compared literally, so the root must carry the dsp prefix; the
		// same element under any other prefix is not recognised.
		if (rootElement.getQualifiedName().equals("dsp:drawing"))
			this.shapeTree = findShapeTree(rootElement);
	}

	/**
	 * @return extents around all shapes.
	 */
	public Transform2D.Extents getExtents() {
		// The bounds start at the opposite extremes, so the first shape that has both an offset
		// and extents sets all four.
		long minX = Long.MAX_VALUE;
		long minY = Long.MAX_VALUE;
		long maxX = Long.MIN_VALUE;
		long maxY = Long.MIN_VALUE;

		Object[] shapes = getShapes();
		// getShapes returns null when there is no shape tree, so this expects a drawing that has
		// one.
		for (int i = 0; i < shapes.length; i++) {
			Shape shape = (Shape) shapes[i];
			Transform2D.Offset offset = shape.getOffset();
			Transform2D.Extents extents = shape.getExtents();

			// A shape missing spPr, a:xfrm, a:off or a:ext is left out of the bounds instead of
			// being counted as zero.
			if (offset != null && extents != null) {
				long x1 = offset.getX();
				// The far edge is offset plus size; for example x 100 and cx 400 give x2 500, so
				// maxX becomes at least 500.
				long x2 = x1 + extents.getCx();
				if (minX > x1)
					minX = x1;
				if (maxX < x2)
					maxX = x2;

				long y1 = offset.getY();
				long y2 = y1 + extents.getCy();
				if (minY > y1)
					minY = y1;
				if (maxY < y2)
					maxY = y2;
			}
		}

		// Each axis's value is its minimum plus its maximum; with only the shape above, cx here is
		// 100 + 500 = 600. If no shape was measured, the starting values remain and add up to -1.
		return new Transform2D.Extents(minX + maxX, minY + maxY);
	}

	/**
	 * @return shapes in the drawing.
	 */
	public Object[] getShapes() {
		// The tree copies its list on every call, so the array can be changed without affecting
		// the drawing.
		if (shapeTree != null)
			return shapeTree.getShapes();
		return null;
	}

	/**
	 * This is called from the constructor, where this.shapeTree is still null, so the fallback
	 * yields null.
	 */
	private ShapeTree findShapeTree(XmlElement2 rootElement) {
		// We use the root element to find the shape tree, if there is one,
		// but if not, continue to use 'this.shapeTree'
		XmlNode node = rootElement.selectSingleNodeWithNamespace("dsp",
			"http://schemas.microsoft.com/office/drawing/2008/diagram", "dsp:spTree");
		if (node != null)
			return new ShapeTree((XmlElement2) node);
		else
			return this.shapeTree;
	}

	/**
	 * Holds the dsp:sp shapes in document order. getShapes returns a fresh array each call, so
	 * callers can't alter the list.
	 */
	private static class ShapeList {
		/**
		 * Holds Shape objects, filled once in the constructor and never changed afterwards.
		 */
		private ArrayList shapes;

		public ShapeList(XmlElement2 rootElement) {
			this.shapes = readShapes(rootElement);
		}

		public Object[] getShapes() {
			return this.shapes.toArray();
		}

		/**
		 * Wraps each dsp:sp node that the XML layer selects under the given element in a Shape, in
		 * the order the list yields them. A null list gives an empty result, so getShapes then
		 * returns an empty array.
		 */
		private ArrayList readShapes(XmlElement2 parentElement) {
			ArrayList shapes = new ArrayList();
			XmlNodeList list = parentElement.selectNodesWithNamespace("dsp",
				"http://schemas.microsoft.com/office/drawing/2008/diagram", "dsp:sp");

			if (list != null) {
				for (Iterator iterator = list.iterator(); iterator.hasNext();) {
					shapes.add(new Shape((XmlElement2) iterator.next()));
				}
			}
			return shapes;
		}
	}

	/**
	 * Adds no behaviour to ShapeList; it only marks that the list was read from a dsp:spTree
	 * element.
	 */
	private static class ShapeTree extends ShapeList {
		public ShapeTree(XmlElement2 rootElement) {
			super(rootElement);
		}
	}

	/**
	 * Defined in 'Diagram Drawing' namespace.
	 * 
	 */
	public static class Shape {
		/**
		 * Each field stays null when its child element is missing, and every getter that delegates
		 * to it then returns null.
		 */
		private ShapeProperties shapeProperties;
		private TextBody textBody;
		private Transform2D textTransform2D;

		public Shape(XmlElement2 parentElement) {
			this.shapeProperties = findShapeProperties(parentElement);
			this.textBody = findTextBody(parentElement);
			this.textTransform2D = findTextTransform2D(parentElement);
		}

		/**
		 * Return the preset shape, or null if not defined.
		 * 
		 * @return preset shape.
		 */
		public PresetGeometry.PresetShape getPresetShape() {
			// Null both when there is no spPr and when spPr has no recognised preset geometry.
			if (this.shapeProperties != null)
				return this.shapeProperties.getPresetShape();
			return null;
		}

		/**
		 * @return offset.
		 */
		public Transform2D.Offset getOffset() {
			if (this.shapeProperties != null)
				return this.shapeProperties.getOffset();
			return null;
		}

		/**
		 * @return extents.
		 */
		public Transform2D.Extents getExtents() {
			if (this.shapeProperties != null)
				return this.shapeProperties.getExtents();
			return null;
		}

		/**
		 * @return all the runs of text, by paragraph.
		 */
		public ArrayList getText() {
			// Each element of the returned list is itself an ArrayList of TextRun, one list per
			// a:p. The list is the TextBody's own, not a copy.
			if (this.textBody != null)
				return this.textBody.getParagraphs();
			return null;
		}

		/**
		 * Null when the shape has no dsp:txXfrm. This transform is kept separate from the one in
		 * spPr.
		 */
		public Transform2D getTextTransform2D() {
			return this.textTransform2D;
		}

		/**
		 * Return the defined outline.
		 * 
		 * @return outline, or null if not present.
		 */
		public Outline getOutline() {
			if (this.shapeProperties != null)
				return this.shapeProperties.getOutline();
			return null;
		}

		/**
		 * Return the defined fill.
		 * 
		 * @return fill, or null if not defined.
		 */
		public SolidFill getFill() {
			if (this.shapeProperties != null)
				return this.shapeProperties.getFill();
			return null;
		}

		private ShapeProperties findShapeProperties(XmlElement2 parentElement) {
			ShapeProperties shapeProperties = null;

			XmlNode node = parentElement.selectSingleNodeWithNamespace("dsp",
				"http://schemas.microsoft.com/office/drawing/2008/diagram", "dsp:spPr");
			if (node != null)
				shapeProperties = new ShapeProperties((XmlElement2) node);

			return shapeProperties;
		}

		private TextBody findTextBody(XmlElement2 parentElement) {
			TextBody textBody = null;

			XmlNode node = parentElement.selectSingleNodeWithNamespace("dsp",
				"http://schemas.microsoft.com/office/drawing/2008/diagram", "dsp:txBody");
			if (node != null)
				textBody = new TextBody((XmlElement2) node);

			return textBody;
		}

		private Transform2D findTextTransform2D(XmlElement2 parentElement) {
			XmlNode node = parentElement.selectSingleNodeWithNamespace("dsp",
				"http://schemas.microsoft.com/office/drawing/2008/diagram", "dsp:txXfrm");
			if (node != null)
				return new Transform2D((XmlElement2) node);
			return null;
		}
	}

	/**
	 * Reads the a:p paragraphs and their a:r runs once, at construction. Runs keep only their text
	 * and font size; other run properties are not read.
	 */
	private static class TextBody {
		private ArrayList paragraphs;

		public TextBody(XmlElement2 parentElement) {
			this.paragraphs = readParagraphs(parentElement);
		}

		public ArrayList getParagraphs() {
			return this.paragraphs;
		}

		private ArrayList readParagraphs(XmlElement2 parentElement) {
			ArrayList paragraphs = new ArrayList();
			XmlNodeList list = parentElement.selectNodesWithNamespace("a",
				"http://schemas.openxmlformats.org/drawingml/2006/main", "a:p");

			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				XmlElement2 paragraphElement = (XmlElement2) iterator.next();
				ArrayList runs = this.readRuns(paragraphElement);
				paragraphs.add(runs);
			}

			return paragraphs;
		}

		private ArrayList readRuns(XmlElement2 parentElement) {
			ArrayList runs = new ArrayList();
			XmlNodeList list = parentElement.selectNodesWithNamespace("a",
				"http://schemas.openxmlformats.org/drawingml/2006/main", "a:r");

			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				XmlElement2 textRunElement = (XmlElement2) iterator.next();

				// These are the defaults: a run without a:t gets empty text, and a run without
				// a:rPr or without an sz attribute gets 1200.
				String text = "";
				int sz = 1200;
				XmlNode node = textRunElement.selectSingleNodeWithNamespace("a",
					"http://schemas.openxmlformats.org/drawingml/2006/main", "a:t");
				if (node != null) {
					XmlElement2 textElement = (XmlElement2) node;
					text = textElement.getText();
				}

				// if there is a rPr element (Run Properties), read the font size
				node = textRunElement.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main",
					"a:rPr");
				// sz must be a decimal integer, or parseInt throws NumberFormatException out of
				// the Drawing constructor.
				if (node != null && ((XmlElement2) node).hasAttribute("sz"))
					sz = Integer.parseInt(((XmlElement2) node).getAttributeValue("sz"));

				runs.add(new TextRun(sz, text));
			}

			return runs;
		}

		private String readText(XmlElement2 parentElement) {
			StringBuffer buffer = new StringBuffer();
			XmlNodeList list = parentElement.selectNodesWithNamespace("a",
				"http://schemas.openxmlformats.org/drawingml/2006/main", "a:r");

			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				XmlElement2 textRunElement = (XmlElement2) iterator.next();
				XmlNode node = textRunElement.selectSingleNodeWithNamespace("a",
					"http://schemas.openxmlformats.org/drawingml/2006/main", "a:t");
				if (node != null) {
					XmlElement2 textElement = (XmlElement2) node;
					String text = textElement.getText();
					buffer.append(text);
				}
			}

			return buffer.toString();
		}
	}

	/**
	 * A run of text within a paragraph of text.
	 * 
	 */
	public static class TextRun {
		private String text;
		private int sz;

		/**
		 * Construct.
		 * 
		 * @param sz
		 *            font size
		 * @param text
		 */
		public TextRun(int sz, String text) {
			this.sz = sz;
			this.text = text;
		}

		/**
		 * @return font size
		 */
		public int getSize() {
			return this.sz;
		}

		/**
		 * @return the text for this run.
		 */
		public String getText() {
			return this.text;
		}
	}

	/**
	 * Wraps dsp:spPr and looks up a:prstGeom, a:xfrm, a:ln and a:solidFill once each; a missing
	 * child leaves its field null.
	 */
	private static class ShapeProperties {
		private PresetGeometry geometry;
		private Transform2D transform;
		private Outline outline;
		private SolidFill fill;

		public ShapeProperties(XmlElement2 parentElement) {
			this.geometry = findGeometry(parentElement);
			this.transform = findTransform(parentElement);
			this.outline = findOutline(parentElement);
			this.fill = findFill(parentElement);
		}

		/**
		 * Null when there is no a:prstGeom and also when its prst value is not one this parser
		 * maps.
		 */
		public PresetGeometry.PresetShape getPresetShape() {
			if (this.geometry != null)
				return this.geometry.getPresetShape();
			return null;
		}

		public Transform2D.Offset getOffset() {
			if (this.transform != null)
				return this.transform.getOffset();
			return null;
		}

		public Transform2D.Extents getExtents() {
			if (this.transform != null)
				return this.transform.getExtents();
			return null;
		}

		public Outline getOutline() {
			return this.outline;
		}

		public SolidFill getFill() {
			return this.fill;
		}

		private PresetGeometry findGeometry(XmlElement2 parentElement) {
			PresetGeometry presetGeometry = null;

			XmlNode node = parentElement.selectSingleNodeWithNamespace("a",
				"http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstGeom");
			if (node != null)
				presetGeometry = new PresetGeometry((XmlElement2) node);

			return presetGeometry;
		}

		private Transform2D findTransform(XmlElement2 parentElement) {
			Transform2D transform2D = null;

			XmlNode node = parentElement.selectSingleNodeWithNamespace("a",
				"http://schemas.openxmlformats.org/drawingml/2006/main", "a:xfrm");
			if (node != null)
				transform2D = new Transform2D((XmlElement2) node);

			return transform2D;
		}

		private Outline findOutline(XmlElement2 parentElement) {
			XmlNode node = parentElement.selectSingleNodeWithNamespace("a",
				"http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
			if (node != null)
				return new Outline((XmlElement2) node);
			return null;
		}

		private SolidFill findFill(XmlElement2 parentElement) {
			XmlNode node = parentElement.selectSingleNodeWithNamespace("a",
				"http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill");
			if (node != null)
				return new SolidFill((XmlElement2) node);
			return null;
		}
	}

	/**
	 * Defined in 'DrawingML' namespace.
	 * 
	 */
	public static class PresetGeometry {
		private PresetShape presetShape;

		public PresetGeometry(XmlElement2 parentElement) {
			this.presetShape = findPresetShape(parentElement);
		}

		public PresetShape getPresetShape() {
			return this.presetShape;
		}

		private PresetShape findPresetShape(XmlElement2 parentElement) {
			PresetShape shape = null;

			// Only rect and ellipse map to a shape object. Any other prst, or no prst at all,
			// returns null, so null here means the geometry is unknown.
			if (parentElement.hasAttribute("prst")) {
				String prst = parentElement.getAttributeValue("prst");
				if (prst.equals("rect"))
					shape = new RectangleShape();
				else if (prst.equals("ellipse"))
					shape = new EllipseShape();
			}

			return shape;
		}

		/**
		 * These classes carry no data; the subclass alone tells which preset the shape uses.
		 */
		public static class PresetShape {
		}

		public static class RectangleShape extends PresetShape {
		}

		public static class EllipseShape extends PresetShape {
		}

	}

	/**
	 * Defined in 'DrawingML' namespace.
	 * <p>
	 * The outline of a shape.
	 * 
	 */
	public static class Outline {
		/**
		 * Stays 0 when a:ln has no w attribute. A w that is not a decimal number makes parseLong
		 * throw NumberFormatException.
		 */
		private long lineWidth = 0;
		/**
		 * Null when a:ln has no a:solidFill child, which is separate from the shape's own fill.
		 */
		private SolidFill solidFill;

		public Outline(XmlElement2 parentElement) {
			if (parentElement.hasAttribute("w"))
				this.lineWidth = Long.parseLong(parentElement.getAttributeValue("w"));

			this.solidFill = findSolidFill(parentElement);
		}

		/**
		 * @return line width.
		 */
		public long getLineWidth() {
			return this.lineWidth;
		}

		/**
		 * @return outline's fill
		 */
		public SolidFill getFill() {
			return this.solidFill;
		}

		private SolidFill findSolidFill(XmlElement2 parentElement) {
			XmlNode node = parentElement.selectSingleNodeWithNamespace("a",
				"http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill");
			if (node != null)
				return new SolidFill((XmlElement2) node);
			return null;
		}
	}

	/**
	 * Defined in 'DrawingML' namespace.
	 * <p>
	 * A color to fill a shape.
	 * 
	 */
	public static class SolidFill {
		/**
		 * Never null: it starts as opaque black from RgbColor, and only a resolved scheme color or
		 * an alpha value overwrites it.
		 */
		private RgbColor color;

		public SolidFill(XmlElement2 parentElement) {
			this.color = new RgbColor();

			// We are interested in schemeClr with 'val', resolved through the
			// current theme's color scheme.
			XmlNode node = parentElement.selectSingleNodeWithNamespace("a",
				"http://schemas.openxmlformats.org/drawingml/2006/main", "a:schemeClr");
			if (node != null) {
				XmlElement2 schemeClrElement = (XmlElement2) node;
				if (schemeClrElement.hasAttribute("val")) {
					String schemeColor = schemeClrElement.getAttributeValue("val");

					// This is static state, the theme set by the most recent
					// DrawingMLGraphics.render call. With no theme set, the color stays black even
					// when val is present.
					Theme theme = DrawingMLGraphics.getTheme();
					if (theme != null) {
						// The scheme value is read as six hex digits, two per channel; for example
						// 4472C4 gives r 0x44 = 68, g 0x72 = 114 and b 0xC4 = 196. A string
						// shorter than six characters makes substring throw.
						String value = theme.getColorScheme().getColor(schemeColor).getValue();

						int r = Integer.decode("0x" + value.substring(0, 2));
						int g = Integer.decode("0x" + value.substring(2, 4));
						int b = Integer.decode("0x" + value.substring(4, 6));

						this.color.setR(r);
						this.color.setG(g);
						this.color.setB(b);
					}
				}

				// Alpha is read even when val or the theme is missing, so it can change the
				// opacity of the default black.
				String alpha = findColorValue("alpha", schemeClrElement);
				if (alpha != null) {
					// The alpha val is divided by 1000 here, and setA then scales it to 0-255.
					// For example, 50000 becomes 50 and then alpha 127.
					int a = Integer.parseInt(alpha) / 1000;
					this.color.setA(a);
				}
			}

		}

		public RgbColor getColor() {
			return this.color;
		}

		/**
		 * Looks up a:<value> under the given element and returns its val attribute, or null when
		 * either the element or the attribute is missing.
		 */
		private String findColorValue(String value, XmlElement2 parentElement) {
			XmlNode node = parentElement.selectSingleNodeWithNamespace("a",
				"http://schemas.openxmlformats.org/drawingml/2006/main", "a:" + value);
			if (node != null) {
				XmlElement2 valElement = (XmlElement2) node;
				if (valElement.hasAttribute("val"))
					return valElement.getAttributeValue("val");
			}
			return null;
		}
	}

	/**
	 * A color RGB colour value.
	 * <p>
	 * Note that our red, green, blue value are in the form 0-255.
	 * 
	 */
	public static class RgbColor {
		/**
		 * The fields are package-private, so classes in this package can set them without the
		 * setters. No setter limits its value to 0-255.
		 */
		int red, green, blue, alpha;

		public RgbColor() {
			this.blue = this.green = this.red = 0;
			// A default alpha of 255 is fully opaque, the same result setA(100) gives.
			this.alpha = 255;
		}

		/**
		 * @return red value (0-255)
		 */
		public int getR() {
			return this.red;
		}

		/**
		 * @return green value (0-255)
		 */
		public int getG() {
			return this.green;
		}

		/**
		 * @return blue value (0-255)
		 */
		public int getB() {
			return this.blue;
		}

		/**
		 * @return alpha value.
		 */
		public int getA() {
			return this.alpha;
		}

		public void setR(int value) {
			this.red = value;
		}

		public void setG(int value) {
			this.green = value;
		}

		public void setB(int value) {
			this.blue = value;
		}

		/**
		 * Scales a 0-100 percentage to the 0-255 range, so an input of 100 gives 255.
		 */
		public void setA(int percent) {
			// Integer arithmetic truncates; for example 33 gives 33 * 255 = 8415, and 8415 / 100 =
			// 84.
			this.alpha = percent * 255 / 100;
		}
	}

	/**
	 * Defined in 'DrawingML' namespace.
	 * 
	 */
	public static class Transform2D {
		private Offset offset;
		private Extents extents;

		/**
		 * A missing attribute counts as 0. A present attribute must parse as a long, or parseLong
		 * throws NumberFormatException.
		 */
		private static long getAttributeAsLongOrZero(XmlElement2 parentElement,
			String attributeName) {
			if (parentElement.hasAttribute(attributeName))
				return Long.parseLong(parentElement.getAttributeValue(attributeName));
			return 0;
		}

		/**
		 * Used for both a:xfrm in spPr and dsp:txXfrm; offset and extents stay null when a:off or
		 * a:ext is absent.
		 */
		public Transform2D(XmlElement2 parentElement) {
			this.offset = findOffset(parentElement);
			this.extents = findExtents(parentElement);
		}

		public Offset getOffset() {
			return this.offset;
		}

		public Extents getExtents() {
			return this.extents;
		}

		private Offset findOffset(XmlElement2 parentElement) {
			Offset offset = null;

			XmlNode node = parentElement.selectSingleNodeWithNamespace("a",
				"http://schemas.openxmlformats.org/drawingml/2006/main", "a:off");
			if (node != null)
				offset = new Offset((XmlElement2) node);

			return offset;
		}

		private Extents findExtents(XmlElement2 parentElement) {
			Extents extents = null;

			XmlNode node = parentElement.selectSingleNodeWithNamespace("a",
				"http://schemas.openxmlformats.org/drawingml/2006/main", "a:ext");
			if (node != null)
				extents = new Extents((XmlElement2) node);

			return extents;
		}

		/**
		 * Offset values.
		 * 
		 */
		public static class Offset {
			/**
			 * Read from the x and y attributes of a:off; each one missing becomes 0.
			 */
			private long x, y;

			public Offset(XmlElement2 parentElement) {
				this.x = getAttributeAsLongOrZero(parentElement, "x");
				this.y = getAttributeAsLongOrZero(parentElement, "y");
			}

			public long getX() {
				return this.x;
			}

			public long getY() {
				return this.y;
			}
		}

		/**
		 * Extent values.
		 * 
		 */
		public static class Extents {
			/**
			 * Read from the cx and cy attributes of a:ext; each one missing becomes 0.
			 */
			private long cx;
			private long cy;

			public Extents(XmlElement2 parentElement) {
				this.cx = getAttributeAsLongOrZero(parentElement, "cx");
				this.cy = getAttributeAsLongOrZero(parentElement, "cy");
			}

			/**
			 * Builds extents from computed values instead of XML, as getExtents does for the
			 * bounds of the whole drawing.
			 */
			public Extents(long cx, long cy) {
				this.cx = cx;
				this.cy = cy;
			}

			public long getCx() {
				return this.cx;
			}

			public long getCy() {
				return this.cy;
			}
		}
	}

}

/*
 * Builds a drawable model of a VML picture from its XML text, with the Picture as the Parser's
 * root handler. Each recognised element becomes a Shape, a Shape subclass or a ShapeType. Shape
 * types are filed by id in the DocHeader's map, which getShapeType later searches with the shape's
 * type reference. A ShapeType's path parameters resolve through its formulas and adjust values and
 * are scaled by its coordsize. Style and colour strings stay raw until a getter converts them.
 */
package net.evsavo.format.drawingml;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlElement2;

public class Picture implements Parsable {

	/**
	 * Implements a simple VML parser.
	 */
	public Picture(String s, DocHeader docHeader) throws TinyException {
		// Must be set before parsing, because handle stores every shapetype it meets in this
		// header's map.
		this.docHeader = docHeader;
		Parser parser = new Parser();
		parser.parse(s, this);
	}

	//
	// Public interface
	//

	public boolean hasPath() {
		ShapeType st = getShapeType();
		// False when there is no shape, the shape names no type, or the type is not in the
		// header's map.
		return (st != null) ? st.getPath().size() > 0 : false;
	}

	//
	// Implementation of Parsable
	//

	@Override
	public Parsable handle(Parser parser, XmlElement2 e, QualifiedName name) {
		// Only w:pict returns a handler in this namespace, so any other WordprocessingML element
		// is skipped together with everything under it.
		if (name.uri.equals(Namespace.WORDPROCESSINGML_MAIN)) {
			if (name.localName.equals("pict")) {
				return this;
			}
		} else if (name.uri.equals(Namespace.VML)) {
			if (name.localName.equals("shape")) {
				// Each matching element replaces the current shape; returning it sends child
				// elements such as v:stroke to Shape.handle.
				shape = new Shape();
				readCommonShapeAttrs(shape, e);
				if (e.hasAttribute("type")) {
					shape.setType(e.getAttributeValue("type"));
				}
				return shape;
			} else if (name.localName.equals("shapetype")) {
				String id = e.getAttributeValue("id");
				ShapeType sType = new ShapeType();
				if (e.hasAttribute("path")) {
					sType.setPath(e.getAttributeValue("path"));
				}
				if (e.hasAttribute("adj")) {
					sType.setAdjParams(e.getAttributeValue("adj"));
				}
				if (e.hasAttribute("coordsize")) {
					sType.setCoordSize(e.getAttributeValue("coordsize"));
				}
				if (e.hasAttribute("filled")) {
					// Only the exact value "f" turns fill off; any other value, "false" included,
					// sets noFill to false.
					sType.setNoFill(e.getAttributeValue("filled").equals("f"));
				}
				if (e.hasAttribute("fillcolor")) {
					DebugException2.breakIfDebug();
					sType.setFillColor(e.getAttributeValue("fillcolor"));
				}
				if (e.hasAttribute("stroked")) {
					DebugException2.breakIfDebug();
					sType.setNoStroke(e.getAttributeValue("stroked").equals("f"));
				}
				if (e.hasAttribute("strokecolor")) {
					DebugException2.breakIfDebug();
					sType.setStrokeColor(e.getAttributeValue("strokecolor"));
				}
				if (e.hasAttribute("strokeweight")) {
					DebugException2.breakIfDebug();
					sType.setStrokeWeight(e.getAttributeValue("strokeweight"));
				}
				// Filed in the header rather than in this picture, so a shape in any Picture that
				// shares the DocHeader can reach it by type.
				docHeader.getShapeTypes().put(id, sType);
				// Returning the type sends its v:formulas child, and through it each v:f, to
				// ShapeType.handle.
				return sType;
			} else if (name.localName.equals("roundrect")) {
				// These four shape kinds fall through to return null, so their children, stroke
				// arrows included, are never visited.
				shape = new RoundRectangle();
				readCommonShapeAttrs(shape, e);
				if (e.hasAttribute("arcsize")) {
					((RoundRectangle)shape).setArcSize(e.getAttributeValue("arcsize"));
				}
			} else if (name.localName.equals("rect")) {
				shape = new Rectangle();
				readCommonShapeAttrs(shape, e);
			} else if (name.localName.equals("oval")) {
				shape = new Oval();
				readCommonShapeAttrs(shape, e);
			} else if (name.localName.equals("line")) {
				shape = new Line();
				readCommonShapeAttrs(shape, e);
				if (e.hasAttribute("from")) {
					((Line)shape).setFrom(e.getAttributeValue("from"));
				}
				if (e.hasAttribute("to")) {
					((Line)shape).setTo(e.getAttributeValue("to"));
				}
			}
		}
		return null;
	}

	// Helper
	private void readCommonShapeAttrs(Shape shape, XmlElement2 e) {

		// An absent attribute leaves the shape's default: no style, default colours and weight,
		// with fill and stroke on.
		if (e.hasAttribute("style")) {
			shape.setStyle(e.getAttributeValue("style"));
		}
		if (e.hasAttribute("strokeweight")) {
			shape.setStrokeWeight(e.getAttributeValue("strokeweight"));
		}
		if (e.hasAttribute("strokecolor")) {
			shape.setStrokeColor(e.getAttributeValue("strokecolor"));
		}
		if (e.hasAttribute("fillcolor")) {
			shape.setFillColor(e.getAttributeValue("fillcolor"));
		}
		if (e.hasAttribute("filled")) {
			shape.setNoFill(e.getAttributeValue("filled").equals("f"));
		}
		if (e.hasAttribute("stroked")) {
			shape.setNoStroke(e.getAttributeValue("stroked").equals("f"));
		}
	}

	//
	// Properties
	//

	private Shape shape;

	/**
	 * Returns the width of the first shape within the
	 * v:picture element, or 0 if no such shape exists.
	 */
	public int getWidth() {
		if (shape == null) {
			return 0;
		} else {
			return (int)shape.getWidth();
		}
	}

	/**
	 * Returns the height of the first shape within the
	 * v:picture element, or 0 if no such shape exists.
	 */
	public int getHeight() {
		if (shape == null) {
			return 0;
		} else {
			return (int)shape.getHeight();
		}
	}

	public Shape getShape() {
		return shape;
	}

	public ShapeType getShapeType() {
		if (shape == null) {
			return null;
		}
		// The stored type has no leading '#', so "#t1" on the shape finds the shapetype filed
		// under id "t1"; a null or empty type gives null.
		String type = shape.getType();
		if (type != null && type.length() > 0) {
			return docHeader.getShapeTypes().get(type);
		}
		return null;
	}

	private DocHeader docHeader;

	/**
	 * Base for VML shapes: keeps style and paint attributes as raw strings and converts them to
	 * pixels or colours only when a getter runs.
	 */
	public static class Shape implements Parsable {

		public String getStartArrow() {
			return startArrow;
		}

		public boolean hasArrows() {
			return ((startArrow != null) && startArrow.length() > 0) || ((endArrow != null) && endArrow.length() > 0);
		}

		public String getEndArrow() {
			return endArrow;
		}

		public Shape() {
			super();
		}

		/*
		 * Parse shape content due to the existence of arrows.
		 */
		@Override
		public Parsable handle(Parser parser, XmlElement2 e, QualifiedName name) {
			// Only v:stroke children are read, and every child gets null back, so nothing deeper
			// is visited.
			if (name.uri.equals(Namespace.VML)) {
				if (name.localName.equals("stroke")) {
					if (e.hasAttribute("startarrow")) {
						startArrow = e.getAttributeValue("startarrow");
					}
					if (e.hasAttribute("endarrow")) {
						endArrow = e.getAttributeValue("endarrow");
					}
				}
			}
			return null;
		}

		public float getX() {
			return readCoordinate("margin-left");
		}

		public float getY() {
			return readCoordinate("margin-top");
		}

		public float getWidth() {
			return readCoordinate("width");
		}

		public float getHeight() {
			return readCoordinate("height");
		}

		public void setType(String type) {
			// A leading '#' marks a reference to a shapetype id and is dropped, so "#t1" becomes
			// "t1".
			if (type.startsWith("#")) {
				this.type = type.substring(1);
			} else {
				this.type = type;
			}
		}

		public String getType() {
			return type;
		}

		public void setStyle(String style) {
			this.style = new Style(style);
		}

		public void setStrokeColor(String value) {
			strokecolor = value;
		}

		public void setFillColor(String value) {
			fillcolor = value;
		}

		public void setStrokeWeight(String value) {
			strokeweight = value;
		}

		public float getStrokeWeight() {
			// Defaults to 1 pixel when unset; "1pt" gives about 1.33 pixels, and a value with no
			// known unit gives 0.
			if (strokeweight == null || strokeweight.length() == 0) {
				return 1.0f;
			} else {
				return (float)Length.parse(strokeweight).toPixels();
			}
		}

		public Color getStrokeColor() {
			return makeColor(strokecolor, Color.black);
		}

		public Color getFillColor() {
			return makeColor(fillcolor, Color.white);
		}

		/**
		 * Only the part before the first space is read, so "Red extra" is looked up as "red".
		 */
		public static Color makeColor(String s, Color defcolor) {
			if (s == null || s.length() == 0) {
				return defcolor;
			}

			int spos = 0;
			int epos = s.indexOf(' ');
			if (epos == -1) {
				epos = s.length();
			}

			// Hex form: "#FF0000" is decoded from "0xFF0000" as pure red; non-hex digits make
			// Color.decode throw NumberFormatException.
			if (s.charAt(0) == '#') {
				spos++;
				// Hex value
				return Color.decode("0x" + s.substring(spos, epos));
			}

			// Names are matched case-insensitively against the table; unknown names, and values
			// that start with any other character, fall back to defcolor.
			if (Character.isLetter(s.charAt(0))) {
				String name = s.substring(spos, epos).toLowerCase();
				if (namedColors.containsKey(name)) {
					return namedColors.get(name);
				}
			}

			return defcolor;
		}

		/**
		 * Sixteen basic colour names with lower-case keys, filled once when the class loads.
		 */
		private static final Map<String, Color> namedColors = new HashMap<String, Color>();
		static {
			namedColors.put("black", Color.decode("0x000000"));
			namedColors.put("silver", Color.decode("0xC0C0C0"));
			namedColors.put("gray", Color.decode("0x808080"));
			namedColors.put("white", Color.decode("0xFFFFFF"));
			namedColors.put("maroon", Color.decode("0x800000"));
			namedColors.put("red", Color.decode("0xFF0000"));
			namedColors.put("purple", Color.decode("0x800080"));
			namedColors.put("fuchsia", Color.decode("0xFF00FF"));
			namedColors.put("green", Color.decode("0x008000"));
			namedColors.put("lime", Color.decode("0x00FF00"));
			namedColors.put("olive", Color.decode("0x808000"));
			namedColors.put("yellow", Color.decode("0xFFFF00"));
			namedColors.put("navy", Color.decode("0x000080"));
			namedColors.put("blue", Color.decode("0x0000FF"));
			namedColors.put("teal", Color.decode("0x008080"));
			namedColors.put("aqua", Color.decode("0x00FFFF"));
		}

		public void setNoFill(boolean value) {
			nofill = value;
		}

		public boolean isNoFill() {
			return nofill;
		}

		public boolean isNoStroke() {
			return noStroke;
		}

		public void setNoStroke(boolean noStroke) {
			this.noStroke = noStroke;
		}

		public String getFlip() {
			// Needs a style to have been set; a missing flip key yields an empty string.
			String value = style.getValue("flip");

			// Trim value
			StringBuffer sb = new StringBuffer();
			// Every space is removed, not just those at the ends, so "x y" becomes "xy".
			for (int i = 0; i < value.length(); i++) {
				if (value.charAt(i) != ' ') {
					sb.append(value.charAt(i));
				}
			}
			return sb.toString();
		}

		private float readCoordinate(String key) {
			// No style, a missing key, or a value without a known unit all give 0; "10pt" gives
			// about 13.33 pixels.
			if (style == null) {
				return 0.0f;
			}
			String value = style.getValue(key);
			if (value.length() == 0) {
				return 0.0f;
			} else {
				return (float)Length.parse(value).toPixels();
			}
		}

		private String type;
		private Style style;
		private String strokecolor;
		private String fillcolor;
		private boolean nofill = false;
		private boolean noStroke = false;
		private String strokeweight;

		private String startArrow;
		private String endArrow;
	}

	/**
	 * One shapetype equation, evaluated on demand and cached as a rounded integer string, so each
	 * one is computed only once.
	 */
	private static class Formula {

		public Formula(String eqn, ShapeType st) {
			equation = eqn;
			shapeType = st;
		}

		public String evaluate() {
			if (result != null) {
				return result;
			}
			// Entering again while this formula is still evaluating means its operands lead back
			// to it, as "@0" would inside formula 0, so it throws instead of recursing forever.
			if (evaluating) {
				throw new IllegalStateException("Circular formula reference: " + equation);
			}
			evaluating = true;
			try {
				// The equation must hold an operator, a space, then space-separated operands;
				// without a space, substring throws.
				int pos = equation.indexOf(' ');
				String op = equation.substring(0, pos);
				String params = equation.substring(pos + 1);
				ArrayList operands = new ArrayList();
				ShapeType.split(params, ' ', operands);

				double res = 0.0d;
				if (op.equals("val")) {
					String first = (String)operands.get(0);
					res = Double.parseDouble(resolveOperand(first));
				} else if (op.equals("sum")) {
					String first = (String)operands.get(0);
					String second = (String)operands.get(1);
					String third = (String)operands.get(2);
					// sum is a + b - c, so with adjust value 0 at 5400, "sum #0 0 100" gives 5300.
					res = Double.parseDouble(resolveOperand(first)) + Double.parseDouble(resolveOperand(second)) - Double.parseDouble(resolveOperand(third));
				} else if (op.equals("prod")) {
					String first = (String)operands.get(0);
					String second = (String)operands.get(1);
					String third = (String)operands.get(2);
					// prod is a * b / c, so "prod @0 1 2" halves formula 0's result.
					res = Double.parseDouble(resolveOperand(first)) * Double.parseDouble(resolveOperand(second)) / Double.parseDouble(resolveOperand(third));
				}

				// An unknown operator leaves res at 0; Math.round rounds halves up, so 2.5 gives
				// "3".
				result = String.valueOf(Math.round(res));
				return result;
			} finally {
				// Cleared even when evaluation throws, so a failed formula can be tried again
				// without being reported as circular.
				evaluating = false;
			}
		}

		private String resolveOperand(String param) {
			if (param.startsWith("#")) {
				int idx = Integer.parseInt(param.substring(1));
				return shapeType.getAdjParam(idx);
			} else if (param.startsWith("@")) {
				int idx = Integer.parseInt(param.substring(1));
				return shapeType.getFormula(idx).evaluate();
			} else if (param.equals("height")) {
				return String.valueOf(shapeType.getCoordSizeY());
			} else if (param.equals("width")) {
				return String.valueOf(shapeType.getCoordSizeX());
			}

			return param;
		}

		private String equation;

		private ShapeType shapeType;

		private String result;

		private boolean evaluating = false;
	}

	/**
	 * One path command letter with its raw parameter tokens, which are resolved only when read.
	 */
	public static class PathCommand {

		public PathCommand(String c, ShapeType st) {
			command = c;
			this.st = st;
			params = new ArrayList();
		}

		public String getCommand() {
			return command;
		}

		public int getParamCount() {
			return params.size();
		}

		/**
		 * The token resolves like a formula operand and is divided by the coordsize on the chosen
		 * axis, so "10800" with a coordsize width of 21600 gives 0.5.
		 */
		public float getParam(int i, boolean isWidth) {
			String s = (String)params.get(i);
			String val;
			if (s.startsWith("@")) {
				int idx = Integer.parseInt(s.substring(1));
				Formula formula = st.getFormula(idx);
				val = formula.evaluate();
			} else if (s.startsWith("#")) {
				int idx = Integer.parseInt(s.substring(1));
				val = st.getAdjParam(idx);
			} else {
				val = s;
			}

			int coordSize = isWidth ? st.getCoordSizeX() : st.getCoordSizeY();
			// Float division, so a zero coordsize gives infinity or NaN rather than an exception.
			return Float.parseFloat(val) / coordSize;
		}

		public void addParam(String p) {
			params.add(p);
		}

		private String command;

		private ArrayList params;

		private ShapeType st;
	}

	/**
	 * Shape definition: path commands, adjust values, coordsize and formulas, plus paint settings
	 * that are read the same way as Shape's.
	 */
	public static class ShapeType implements Parsable {

		public ShapeType() {
			super();

			path = new ArrayList();
			formulas = new ArrayList();
			adjParams = new ArrayList();
			coordSize = new ArrayList();

			nofill = false;
			noStroke = false;
		}

		public void setCoordSize(String val) {
			// "21600,21600" gives entries for X and Y; without a coordsize attribute the getters
			// below throw on the empty list.
			split(val, ',', coordSize);
		}

		public int getCoordSizeX() {
			return Integer.parseInt((String)coordSize.get(0));
		}

		public int getCoordSizeY() {
			return Integer.parseInt((String)coordSize.get(1));
		}

		public void setAdjParams(String params) {
			split(params, ',', adjParams);
		}

		public String getAdjParam(int i) {
			return (String)adjParams.get(i);
		}

		/**
		 * Empty pieces inside the string are kept but a trailing one is not, so "a,,b" gives three
		 * entries and "a," gives one.
		 */
		private static void split(String s, char delim, ArrayList list) {
			while (true) {
				int pos = s.indexOf(delim);
				if (pos == -1) {
					if (s.length() > 0) {
						list.add(s);
					}
					return;
				}
				list.add(s.substring(0, pos));
				s = s.substring(pos + 1);
			}
		}

		/**
		 * Splits a path such as "m0,0l100,0xe" into m with 0 and 0, l with 100 and 0, then x and e
		 * with none; the string must begin with a command letter, since a separator before any
		 * command has nothing to add to.
		 */
		public void setPath(String path) {
			StringBuffer sb = new StringBuffer();
			boolean inParam = false;
			PathCommand cmd = null;
			for (int i = 0; i < path.length(); i++) {
				char ch = path.charAt(i);
				switch (ch) {
				case 'm':
				case 'l':
				case 'x':
				case 'e':
				case 'r':
					// A parameter still being read belongs to the previous command, so it is
					// flushed before the new command starts.
					if (inParam) {
						cmd.addParam(sb.length() > 0 ? sb.toString() : "0");
						sb = new StringBuffer();
					}
					cmd = new PathCommand(String.valueOf(ch), this);
					this.path.add(cmd);
					inParam = false;
					break;
				// These codes have their second letter skipped, then fall through to flush the
				// pending parameter; like c, v and t they start no command, so numbers after them
				// join the previous command.
				case 'n':
				case 'w':
				case 'a':
				case 'q':
					// Skip next character, then finish the pending parameter
					i++;
				case 'c':
				case 'v':
				case 't':
					if (inParam) {
						// Make sure to add last parameter
						cmd.addParam(sb.length() > 0 ? sb.toString() : "0");
						sb = new StringBuffer();
					}
					inParam = false;
					break;
				// An '@' ends any digits before it, so "5@1" gives "5" then "@1", and it starts a
				// new token that getParam resolves as a formula index.
				case '@':
					// Symbol for formula
					if (inParam && sb.length() > 0) {
						// Make sure to add last parameter
						cmd.addParam(sb.length() > 0 ? sb.toString() : "0");
						sb = new StringBuffer();
					}
					sb.append(ch);
					break;
				case ',':
				case ' ':
					// A separator always adds a parameter, using "0" when nothing was read, so in
					// "m,5l" the m command gets 0 and 5.
					cmd.addParam((sb.length() > 0) ? sb.toString() : "0");
					sb = new StringBuffer();
					inParam = true;
					break;
				default:
					sb.append(ch);
					inParam = true;
					break;
				}
			}
		}

		public ArrayList getPath() {
			return path;
		}

		@Override
		public Parsable handle(Parser parser, XmlElement2 element, QualifiedName name) {
			if (name.uri.equals(Namespace.VML)) {
				// v:formulas passes its children back here; each v:f with an eqn is appended in
				// document order, and @n refers to that index.
				if (name.localName.equals("formulas")) {
					return this;
				} else if (name.localName.equals("f")) {
					if (element.hasAttribute("eqn")) {
						formulas.add(new Formula(element.getAttributeValue("eqn"), this));
					}
				}
			}
			return null;
		}

		public void setStrokeColor(String value) {
			strokecolor = value;
		}

		public void setFillColor(String value) {
			fillcolor = value;
		}

		public void setStrokeWeight(String value) {
			strokeweight = value;
		}

		public float getStrokeWeight() {
			if (strokeweight == null || strokeweight.length() == 0) {
				return 1.0f;
			} else {
				return (float)Length.parse(strokeweight).toPixels();
			}
		}

		public Color getStrokeColor() {
			return Shape.makeColor(strokecolor, Color.black);
		}

		public Color getFillColor() {
			return Shape.makeColor(fillcolor, Color.white);
		}

		public Formula getFormula(int i) {
			return (Formula)formulas.get(i);
		}

		public void setNoFill(boolean value) {
			nofill = value;
		}

		public boolean isNoFill() {
			return nofill;
		}

		public boolean isNoStroke() {
			return noStroke;
		}

		public void setNoStroke(boolean noStroke) {
			this.noStroke = noStroke;
		}

		/**
		 * Commands.
		 */
		private ArrayList path;

		private ArrayList adjParams;

		private ArrayList formulas;

		private ArrayList coordSize;

		private String fillcolor;

		private String strokecolor;

		private String strokeweight;

		private boolean nofill;

		private boolean noStroke;
	}

	//
	// Shapes
	//

	public static class Line extends Shape {

		/**
		 * Line children are not visited, so a v:stroke under a line sets no arrows.
		 */
		@Override
		public Parsable handle(Parser parser, XmlElement2 e, QualifiedName name) {
			return null;
		}

		public void setFrom(String value) {
			fromValue = value;
		}

		public void setTo(String value) {
			toValue = value;
		}

		public float getFromX() {
			return readXValue(fromValue);
		}

		public float getFromY() {
			return readYValue(fromValue);
		}

		public float getToX() {
			return readXValue(toValue);
		}

		public float getToY() {
			return readYValue(toValue);
		}

		@Override
		public float getX() {
			return getFromX();
		}

		@Override
		public float getY() {
			return getFromY();
		}

		@Override
		public float getWidth() {
			// Signed span between the endpoints, negative when to lies left of from.
			return getToX() - getFromX();
		}

		@Override
		public float getHeight() {
			return getToY() - getFromY();
		}

		private float readXValue(String value) {
			// from and to hold "x,y" and must both be set before these run; a value without a
			// comma gives 0 on both axes, while "10pt,20pt" gives an x of about 13.33 pixels.
			int pos = value.indexOf(',');
			if (pos == -1) {
				return 0.0f;
			} else {
				return (float)Length.parse(value.substring(0, pos)).toPixels();
			}
		}

		private float readYValue(String value) {
			int pos = value.indexOf(',');
			if (pos == -1) {
				return 0.0f;
			} else {
				return (float)Length.parse(value.substring(pos + 1)).toPixels();
			}
		}

		private String fromValue;

		private String toValue;
	}

	public static class RoundRectangle extends Shape {

		@Override
		public Parsable handle(Parser parser, XmlElement2 e, QualifiedName name) {
			return null;
		}

		public float getArcSize() {
			return arcSize;
		}

		public void setArcSize(String value) {
			// The last character is always dropped as a suffix, so "20%" gives 20; an "f" suffix
			// marks 65536ths, and dividing by 655.36 turns them into a percentage, so "32768f"
			// gives 50.
			arcSize = Float.parseFloat(value.substring(0, value.length() - 1));
			if (value.endsWith("f")) {
				arcSize /= 655.36f;
			}
		}

		private float arcSize = DEFAULT_ARC_SIZE_PERCENTAGE;

		private static final float DEFAULT_ARC_SIZE_PERCENTAGE = 20.0f;
	}

	public static class Rectangle extends Shape {

		@Override
		public Parsable handle(Parser parser, XmlElement2 e, QualifiedName name) {
			return null;
		}
	}

	public static class Oval extends Shape {

		@Override
		public Parsable handle(Parser parser, XmlElement2 e, QualifiedName name) {
			return null;
		}
	}

	/**
	 * Parses a CSS-like style string such as "width:100pt;height:50pt" into key and value pairs.
	 */
	private static class Style {

		public Style(String value) {
			parse(value);
		}

		public String getValue(String key) {
			// Never null: an absent key gives an empty string, which the callers treat as unset.
			return properties.containsKey(key) ? (String)properties.get(key) : "";
		}

		private void parse(String value) {
			int prevIndex = 0;
			while (true) {
				int index = value.indexOf(';', prevIndex);
				if (index == -1) {
					parsePair(value.substring(prevIndex));
					break;
				}
				parsePair(value.substring(prevIndex, index));
				prevIndex = index + 1;
			}
		}

		private void parsePair(String pair) {
			if (pair == null || pair.length() == 0) {
				return;
			}

			// Splits at the first colon, so later colons stay in the value; nothing is trimmed, so
			// a key of " height" does not match "height".
			int index = pair.indexOf(':', 0);
			if (index == -1) {
				return;
			}
			String key = pair.substring(0, index);
			String value = pair.substring(index + 1);
			if (key.length() > 0 && value.length() > 0) {
				// A repeated key keeps its last value.
				properties.put(key, value);
			}
		}

		private HashMap properties = new HashMap();
	}
}

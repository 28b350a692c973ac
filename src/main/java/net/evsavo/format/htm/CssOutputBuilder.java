/*
 * Writes a document as HTML or XHTML whose formatting lives mostly in CSS: writeHeadExtras builds
 * a stylesheet from the default paragraph style, the named paragraph and table styles and the
 * content flags, then writes it inline, writes it to a separate CSS stream, or only links to it.
 * writeStyleSheet parses the finished sheet text back into parentStyles, a map from selector to
 * property and value. Later, when paragraphs, list items, characters, tables and cells are
 * written, many inline properties pass through isStyleChanged, which drops any property whose
 * value equals the sheet's value for the same tag. writePara, writeListItem and writeChar share
 * currentPara, currentChar and the inherited tag stack: each paragraph closes the previous one's
 * paragraph or list tags before opening its own, and each character is compared with currentChar
 * so that only the differing formatting is written.
 */
package net.evsavo.format.htm;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.IBorderProps;
import net.evsavo.document.IntProperty;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OutputBuilderRenderer;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessHtml;

import org.apache.commons.io.output.StringBuilderWriter;

/**
 * Handles writing a document to HTML or XHTML with a css stylesheet section.
 */
public class CssOutputBuilder extends BaseOutputBuilder {
    
    /**
     * Used only to warn about border styles that appendBorder has no CSS line style for.
     */
    private static final Log LOG = Log.getLogger(CssOutputBuilder.class);
    
    private int dpi = 96;

    private static final int[] sizeCodes = new int[] {1, 5, 2};

    /** A hashmap containing the attributes of each style we have created as a map -- used to eliminate repeats. 
     *  First key is element name (p, td, li, etc.), second is attribute name (font-size, etc.), last is 
     *  attribute value (12pt, etc.). */
    private Map<String, Map<String, String>> parentStyles = new HashMap<String, Map<String, String>>();

    /**
     * One such object for each paragraph style type.
     */
    private static class ParaType {
        /**
         * styleName is compared case-insensitively with an element's style name, tagName is the
         * element written as "<" + tagName, and htmTag is what gets pushed on the tag stack so the
         * element can be closed later.
         */
        String styleName;
        HtmTag htmTag;
        String tagName;

        ParaType(String styleName, HtmTag htmTag, String tagName) {
            this.styleName = styleName;
            this.htmTag = htmTag;
            this.tagName = tagName;
        }
    }

    /** Data on all the special paragraph types (styles) that may be handled differently. */
    private ParaType[] paraTypes = new ParaType[] {
        new ParaType(null, PARAGRAPH_TAG, "p")
        , new ParaType(null, HEADING1_TAG, "h1")
        , new ParaType(null, HEADING2_TAG, "h2")
        , new ParaType(null, HEADING3_TAG, "h3")
        , new ParaType(null, HEADING4_TAG, "h4")
        , new ParaType(null, HEADING5_TAG, "h5")
        , new ParaType(null, HEADING6_TAG, "h6")
        , new ParaType(null, HEADING7_TAG, "h7")
        , new ParaType(null, HEADING8_TAG, "h8")
        , new ParaType(null, HEADING9_TAG, "h9")
    };

    /**
     * Besides storing the output through the base constructor, the builder checks its CSS mode and
     * only then runs the base initialization.
     */
    public CssOutputBuilder(Document document, OutputStream file, ProcessHtml process)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException,
            InvalidImportException {
        super(document, file, process);
        // CSS type 0 is rejected here, before super.initialize() runs; writeHeadExtras treats 2
        // and 3 specially and every other value as an inline sheet.
        AssertException._assert(process.getCssType() != 0);
        super.initialize();
    }

    /**
     * Any extra writes needed in the head section.
     * @param bldr - the buffer to write to
     * @throws IOException
     */
    @Override
    protected void writeHeadExtras(StringBuilder bldr) throws IOException {

        // A fragment (fullFile false) has no head of its own, so its style block is marked scoped
        // to keep its rules local to where the fragment is placed.
        String scoped = "";
        if (!fullFile)
            scoped = " scoped";

        // With no style values, the else branch writes only the #container rule and never calls
        // writeStyleSheet, so parentStyles stays as it was and every inline property is kept.
        if (document3.getHeader().getStyleValues().size() > 0) {
            switch (getProcessHtml().getCssType()) {
                // stylesheet written to its own stream and referenced
                case 2: {
                    // A full file can link the sheet from its head; a fragment instead imports the
                    // same file from inside a possibly scoped style block.
                    if (fullFile)
                        bldr.append("<link rel=stylesheet type=\"text/css\" href=\"" + getProcessHtml().getCssFilename() + "\">\r\n");
                    else
                        bldr.append("<style type=\"text/css\"" + scoped + ">\r\n" +
                            "@import url(\"" + getProcessHtml().getCssFilename() + "\");\r\n" +
                            "</style>\r\n");

                    // No charset is given, so the CSS stream is encoded with the platform default
                    // charset.
                    OutputStreamWriter buf = new OutputStreamWriter(getProcessHtml().getCssStream());
                    writeStyleSheet(buf);
                    // Flushed but not closed: the stream comes from getProcessHtml() and is left
                    // open for its owner.
                    buf.flush();
                    break;
                }

                // stylesheet only referenced; the rules are built unwritten so the body names the
                // same styles as case 2
                case 3:
                    // The sheet is built into a throwaway StringWriter only for its side effect of
                    // filling parentStyles, so the inline styles in the body are reduced against
                    // the same rules the linked file holds.
                    writeStyleSheet(new StringWriter());
                    if (fullFile)
                        bldr.append("<link rel=stylesheet type=\"text/css\" href=\"" + getProcessHtml().getCssFilename() + "\">\r\n");
                    else
                        bldr.append("<style type=\"text/css\"" + scoped + ">\r\n" +
                            "@import url(\"" + getProcessHtml().getCssFilename() + "\");\r\n" +
                            "</style>\r\n");
                    break;

                // stylesheet written inline
                default: {
                    // Inline mode puts the generated rules and the #container rule into one style
                    // element inside the head text being built.
                    bldr.append("<style type=\"text/css\"" + scoped + ">\r\n");
                    // StringBuilderWriter appends straight into bldr, so the rules land between
                    // the opening style tag and the #container rule.
                    writeStyleSheet(new StringBuilderWriter(bldr));

                    // The container width is the page's text width: paper width minus right and
                    // left margins, all in twips. For example, a 12240-twip page with two
                    // 1440-twip margins leaves 9360 twips, which UnitConverter turns into pixels
                    // at cssDpi.
                    bldr.append("#container {\r\n" + "\twidth:" + UnitConverter.twipsToPixels(document3.getHeader().getSection().getPaperWidth().getValue() - document3.getHeader().getSection().getMarginRight() - document3.getHeader().getSection().getMarginLeft(), cssDpi) + "px;\r\n" +
                        "\tmargin:0px auto;\r\n" +
                        "}\r\n" +
                        "</style>\r\n");
                    break;
                }
            }
        } else {
            // The same #container width rule as in the inline case is written here, so
            // writeBodyExtras' container div gets its width even when the document has no styles.
            bldr.append("<style type=\"text/css\"" + scoped + ">\r\n");

            bldr.append("#container {\r\n");
            bldr.append("width:" + UnitConverter.twipsToPixels(document3.getHeader().getSection().getPaperWidth().getValue() - document3.getHeader().getSection().getMarginRight() - document3.getHeader().getSection().getMarginLeft(), cssDpi) + "px;\r\n");
            bldr.append("margin:0px auto;}\r\n" +
                "</style>\r\n");
        }
    }


    /**
     * Write the body section start. For a full file with headers and footers, the first page header is rendered too.
     */
  @Override
  protected void writeBodyStart(StringBuilder bldr) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
      // The base body start is written first; only then, in a full file with headers and footers
      // enabled, is the page header rendered into the body.
      super.writeBodyStart(bldr);
      if (fullFile && getProcessHtml().getHeadersFooters()) {
          // Only the header at index 0 of the section is rendered, through an
          // OutputBuilderRenderer that calls back into this builder for each element.
          PageHeader header = document3.getHeader().getSection().getHeader(0);
          OutputBuilderRenderer renderer = new OutputBuilderRenderer(header.getBody(), this, null);
          renderer.renderAll(true);
      }

  }

  /**
   * Write any attributes in the body element (e.g. color for the whole body).
   */
  @Override
  protected void writeBodyAttributes(StringBuilder bldr) throws IOException {
          // The background color is resolved against the document theme and written as a hex value
          // after "#"; fragments never get a body style because they have no body element of their
          // own.
          if (fullFile && document3.getHeader().getBackground() != null) {
              bldr.append(" style=\"background-color:#" + document3.getHeader().getBackground().resolve(document3.getHeader().getTheme()).getValue());
              bldr.append("\"");
          }
      }

      /**
       * Any extra writes needed at the start of the body section.
       * @param bldr - the buffer to write to
       * @throws IOException
       */
      @Override
      protected void writeBodyExtras(StringBuilder bldr) throws IOException {

          // The container div is opened only in a full file that asks for the template page width;
          // its width comes from the #container rule written in the head.
          if (fullFile) {
              if (getProcessHtml().getUseTemplatePageWidth())
                  bldr.append("<div id=\"container\">\r\n");            
          }
      }


    /**
     * Write out the header section.
     */
    @Override
    public void writeHeader(ElementHeader elem) throws IOException, OutputLimitationException {
        super.writeHeader(elem);
    }

    @Override
    public void writeHeaderEnd(ElementHeaderEnd elem) throws IOException, OutputLimitationException {
        super.writeHeaderEnd(elem);
    }

	/**
	 * Write out the style sheet for the paragraphs, lists, tables and pictures and remember the written styles
	 * in parentStyles.
	 */
	private void writeStyleSheet(Writer file) throws IOException {
        // each split page writes its sheet again: its rules are built against no sheet written before.
        parentStyles.clear();
        // The default paragraph style (type 1) supplies both the bare "p" rule and the list rules.
        ParaStyle sty;
        sty = document3.getHeader().getDefaultStyle(1);
        // Entry 0 is the only ParaType that ever receives a style name, so the special-tag loops
        // in writePara and writeChar can only ever select a plain "p" and skip every heading
        // entry.
        paraTypes[0].styleName = sty.getDisplayName();
        String finalStyle="";

        // content flags: 1 = paragraphs, 2 = bullet lists, 4 = numbered lists, 8 = tables, 16 = pictures
        if ((contentFlags & 1) == 1) {
            // The plain "p" rule is written only when the document contains paragraphs, so a
            // document made only of tables writes no "p" rule.
            finalStyle += buildParaStyle(sty, new StringBuilder(), "p");
        }
        // The three branches pick the selector list so that it names only the list kinds that
        // occur; with no lists at all, no list rule is written.
        if ((contentFlags & 2) == 2 && (contentFlags & 4) == 4) {
        	finalStyle += buildListStyle(sty, new StringBuilder(), "ul, ol, li");
        }
        else if ((contentFlags & 2) == 2 && (contentFlags & 4) != 4) {
        	finalStyle += buildListStyle(sty, new StringBuilder(), "ul, li");
        }
        else if ((contentFlags & 2) != 2 && (contentFlags & 4) == 4) {
        	finalStyle += buildListStyle(sty, new StringBuilder(), "ol, li");
        }

        // Each named style adds rules by its type: type 1 becomes "p.sN" and type 3 becomes a
        // table rule and a cell rule; styles of any other type add nothing.
        for (Iterator iter = document3.getHeader().getStyleValues().iterator(); iter.hasNext(); ) {
            sty = (ParaStyle) iter.next();
            switch (sty.getType()) {
            case 1: // paragraph style
                // The selector "p.s" + index matches the class='sN' that writePara puts on
                // paragraphs of this style.
                finalStyle += buildParaStyle(sty, new StringBuilder(), "p." + "s" + sty.getIndex());
                break;
            case 3: // table style
                // Table rules are written only when tables occur; writeTable's class='sN'
                // attribute selects "table.sN", and "table.sN td" styles every cell inside it.
                if ((contentFlags & 8) == 8) {
                	finalStyle += buildTableStyle(sty, new StringBuilder(), "table.s" + sty.getIndex());
                	finalStyle += buildCellStyle(sty, new StringBuilder(), "table.s" + sty.getIndex() + " td");
                }
                break;
            }
        }
        // Set up everything for handling pictures that have the align set.
        if ((contentFlags & 0x10) == 16) {
        	// These three classes match the class attribute writePict writes for centered, left
        	// and right aligned images.
        	finalStyle += "IMG.centered{\r\n" +
        			"\tdisplay: block;\r\n"   +
        			"\tmargin-left: auto;\r\n"   +
        			"\tmargin-right: auto\r\n" +
        			"}" +
        			"IMG.right{\r\n"   +
        			"\tfloat:right;\r\n"   +
        			"}" +
        			"IMG.left{\r\n"   +
        			"\tfloat:left;\r\n"   +
        			"}\r\n";
        }
        // The whole sheet is written at once, after every rule has been built.
        file.write(finalStyle);
        
        // The map is rebuilt from exactly the text just written, so the inline comparisons that
        // follow see the same rules the browser will.
        parentStyles = parseStyleMap(finalStyle);
    }
    
    /**
     * Parses the generated CSS text into a map from each selector to its property-to-value map. It
     * relies on the simple shape of the rules built here: one "}" per rule, one "{" between
     * selector and body, ";" between properties, and ":" between name and value.
     */
    private Map<String, Map<String, String>> parseStyleMap(String style) {
    	// Line breaks and triple spaces are removed first so that splitting on "}" yields one rule
    	// per piece.
    	String oneLine = style.replaceAll("\r\n", "");
    	oneLine = oneLine.replace("   ", "");
    	// The text after the last "}" is empty or blank, and pieces without a "{" are skipped by
    	// the length check below.
    	String[] elems = oneLine.split("}");
    	Map<String, Map<String, String>> styleAttrMap = new HashMap<String, Map<String, String>>();
    	for (String elem : elems) {
    		elem = elem.replaceAll("\n", "");
    		elem = elem.replaceAll("\t", "");
    		Map<String, String> attrMap = new HashMap<String, String>();
    		// Split the single style into name and main property map
    		String[] nameProp = elem.split("\\{");
    		if (nameProp.length >= 2) {
    			String tagType = nameProp[0].trim();
    			// A selector list like "ul, ol, li" is split so each selector gets an entry; all
    			// of them share the same attribute map object.
    			String[] tags = tagType.split(",");
    			//Break up the properties
    			String[] attrSplit = nameProp[1].trim().split(";");
    			for (String attr : attrSplit) {
        			String[] nameVal = attr.split(":");
        			attrMap.put(nameVal[0].trim(), nameVal[1].trim());
    			}
    			for (String tag : tags) {
    				styleAttrMap.put(tag.trim(), attrMap);
    			}
    		}
    	}
    	return styleAttrMap;
    }
    
    /**
     * Returns false only when the sheet's rule for tag already holds the same property with the
     * same value; a missing tag, a missing property or a different value all return true.
     */
    private boolean isStyleChanged(String tag, StringBuilder builtStyle) {
    	String style = builtStyle.toString();
		// Only the first property in builtStyle is examined, which is why callers clear their
		// temporary buffer after each property. For example, "margin-top:6pt;\n" gives propName
		// "margin-top" and propVal "6pt".
		String[] styleSplit = style.split(":");
		String propName = styleSplit[0].trim();
		String propVal = styleSplit[1].split(";")[0].trim();
    	// Keys are whole selectors as written in the sheet, such as "p", "li", "p.s3" or "table.s2
    	// td", so a lookup by tag succeeds only on an exact selector match.
    	if (parentStyles.containsKey(tag)) {
			Map<String, String> attrs = parentStyles.get(tag);
			if (attrs.containsKey(propName)) {
				String parentVal = attrs.get(propName);
				// currentStyle already contains this, so we don't need to write it. 
				if (propVal.equals(parentVal)) {
					return false;
				}
			}
    	}
    	return true;
    }

    /**
     * Build the style for a list.
     * @param sty - the style to build from (we take the paraprops and charprops)
     * @param identifier - the selector the style applies to
     * @return the completed style sheet.
     */
    private String buildListStyle(ParaStyle sty, StringBuilder styleBuf, String identifier)  {
    	// Builds one rule for the list selectors using the default paragraph style's character
    	// formatting plus fixed list values: bullets inside the text, zero margin and padding, and
    	// a 4pt top margin.
    	boolean lineBreaks = true;
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
    	styleBuf.append(identifier).append(" {").append(br);
    	appendCharStyle(sty.getCharProps(), styleBuf, lineBreaks);
    	styleBuf.append("list-style-position:inside;").append(br);
    	styleBuf.append("margin:0;").append(br);
    	styleBuf.append("margin-top:4.0pt;").append(br);
    	styleBuf.append("padding-left:0;").append(br);
    	appendParaProps(sty.getParaProps(), styleBuf, lineBreaks);
    	styleBuf.append("}\n");
    	return styleBuf.toString();
    }
    
	private void appendParaProps(ElementParaProps paraProps, StringBuilder styleBuf, boolean lineBreaks) {
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
	}

	/**
	 * Writes a list-style-type for a list's ol or ul tag. Ordered lists map their number format
	 * code to a CSS counter style; unordered lists map the first character of the bullet text.
	 */
	private void appendListBullet(ElementPara para, ParaSubList sublist, StringBuilder styleBuf, boolean ordered, boolean lineBreaks) {
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
		String bulletType = "";
		
		if (ordered) {
			// Number format codes not listed below leave bulletType empty, so no list-style-type
			// is written and the browser's default for ol applies.
			switch(sublist.getNumFormat().getValue()) {
			case 2:
				bulletType = "decimal";
				break;
			case 3:
				bulletType = "decimal-leading-zero";
				break;
			case 4:
				bulletType = "lower-alpha";
				break;
			case 5:
				bulletType = "lower-roman";
				break;
			case 6:
				bulletType = "none";
				break;
			case 7:
				bulletType = "upper-alpha";
				break;
			case 8:
				bulletType = "upper-roman";
				break;
			default:
				break;
			}
		} else {
			// An empty bullet text gives "none"; "o" gives circle; the private-use character in
			// the second case gives square; any other character gives disc.
			if (sublist.getText(false).isEmpty())
				bulletType = "none";
			else
				switch(sublist.getText(false).charAt(0)) {
				case 'o':
					bulletType = "circle";
					break;
				case '\uf0a7':
					bulletType = "square";
					break;
				default:
					bulletType = "disc";
				}
		}
		// The property is written only when a type was chosen, so an ordered list with an unlisted
		// number format writes nothing here.
		if (!bulletType.isEmpty())
			styleBuf.append("list-style-type:").append(bulletType).append(";").append(br);
		appendParaProps(para.getParaProps(), styleBuf, lineBreaks);
	}

	/**
     * Build the style for a list item.
     * @param sty - the style to build from (we take the paraprops)
     * @param identifier - the selector the style applies to
     * @return the completed style sheet.
     */
    private String buildLiStyle(ParaStyle sty, StringBuilder styleBuf, String identifier)  {
    	boolean lineBreaks = true;
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
    	styleBuf.append(identifier).append(" {").append(br);
        appendParaSpacing(sty.getParaProps(), null, styleBuf, lineBreaks, "li");
    	styleBuf.append("}").append(br);

        return styleBuf.toString();
    }

    /**
     * Add in the spacing of a list item and its left margin, placed halfway between the first line and the left
     * indent.
     * @param para  paragraph to take the properties from
     * @param state  paragraph holding the previous properties
     * @param styleBuf  where to apply to.
     * @param lineBreaks    if line breaks should be added for readability.
     */
    private void appendLiMargin(ElementPara para, ElementPara state, ParaSubList sublist, StringBuilder styleBuf, boolean lineBreaks) {
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";

        // Spacing is compared against state and checked against the sheet's "li" rule, so only
        // values that differ from both are written.
        appendParaSpacing(para.getParaProps(), state.getParaProps(), styleBuf, lineBreaks, "li");
        styleBuf.append("list-style-position: outside;");
        
        // A missing left indent counts as 0, while the first-line value is taken as the effective
        // one supplied by the indent object.
        Integer srcLeftIndentProp = para.getParaProps().getIndent().getLeft();
        int srcFirstIndentProp = para.getParaProps().getIndent().getEffectiveFirstLine();
        int srcLeftIndent =  (srcLeftIndentProp != null ? srcLeftIndentProp : 0);
        int srcFirstIndent =  srcFirstIndentProp;
        styleBuf.append("margin-left:").append(UnitConverter.twipsToPointString(srcFirstIndent + (srcLeftIndent - srcFirstIndent)/2)).append(";").append(br);

    }
    
    /**
     * Write the padding of a list item, which is always zero.
     * @param para
     * @param sublist
     * @param styleBuf
     * @param lineBreaks
     */
    private void appendListPadding(ElementPara para, ParaSubList sublist, StringBuilder styleBuf, boolean lineBreaks) {
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
        int firstIndent = para.getParaProps().getIndent().getEffectiveFirstLine();
        sublist.getTabs().getTabOrDefault(firstIndent);
        
        // The padding is fixed at zero, so the bullet's position depends only on the margin
        // written by appendLiMargin.
        styleBuf.append("padding-left:").append(0).append(";").append(br);
    }

    /**
     * Build the style for a paragraph.
     * @param sty - the style to build from (we take the paraprops and charprops)
     * @param identifier - the tag (with class="xx") or table (td with class="xx")
     * @return the completed style sheet.
     */
    private String buildParaStyle(ParaStyle sty, StringBuilder styleBuf, String identifier)  {
    	// Builds a complete rule: selector, character formatting, then paragraph spacing with no
    	// previous state, so every spacing value is written.
    	boolean lineBreaks = true;
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
    	styleBuf.append(identifier).append(" {").append(br);
        appendCharStyle(sty.getCharProps(), styleBuf, lineBreaks);
        // The four-argument appendParaSpacing checks against the sheet's "p" rule, but
        // writeStyleSheet clears parentStyles before building, so nothing written into the sheet
        // itself is dropped.
        appendParaSpacing(sty.getParaProps(), null, styleBuf, lineBreaks);
    	styleBuf.append("}").append(br);

        return styleBuf.toString();
    }

    /**
     * Build the layout style (spacing, indent, alignment, borders) for a paragraph.
     * @param sty - the style to build from (we take the paraprops)
     * @param identifier - the tag (with class="xx") or table (td with class="xx")
     * @return the completed style sheet.
     */
    private String buildParaLayoutStyle(ParaStyle sty, StringBuilder styleBuf, String identifier)  {
    	boolean lineBreaks = true;
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
    	styleBuf.append(identifier).append(" {").append(br);
        appendParaSpacing(sty.getParaProps(), null, styleBuf, lineBreaks);
    	styleBuf.append("}").append(br);

        return styleBuf.toString();
    }

    /**
     * Build the character style for a paragraph.
     * @param sty - the style to build from (we take the charprops)
     * @param identifier - the tag (with class="xx") or table (td with class="xx")
     * @return the completed style sheet.
     */
    private String buildParaCharStyle(ParaStyle sty, StringBuilder styleBuf, String identifier)  {
    	boolean lineBreaks = true;
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
    	styleBuf.append(identifier).append(" {").append(br);
        appendCharStyle(sty.getCharProps(), styleBuf, lineBreaks);
    	styleBuf.append("}").append(br);

        return styleBuf.toString();
    }

    /**
     * Add in the spacing set to the properties. This includes the before and after spacing as 'margin-top' &
     * 'margin-bottom', line spacing as 'line-height', the right indent as 'margin-right', borders, background and the
     * alignment as 'text-align'. These are only applied if their value differs from the previous one.
     * @param paraProps the properties to write
     * @param stateProps the previous properties, null to write all
     * @param styleBuf the buffer to write to
     * @param lineBreaks true to separate the properties with line breaks instead of spaces (only for readability).
     * @param tag the element the style is for
     */
    private void appendParaSpacing(ElementParaProps paraProps, ElementParaProps stateProps, StringBuilder styleBuf, boolean lineBreaks, String tag) {
    	String br = " ";
    	StringBuilder tempStyleBuf = new StringBuilder();
    	if (lineBreaks)
    		br = "\n";

		// With no state, every property is written; with a state, a property is written only when
		// its value differs from the state's, and then only if it differs from the sheet's rule
		// for tag.
		if (stateProps == null || paraProps.getSpacing().getBefore().intValue() != stateProps.getSpacing().getBefore().intValue()) {
			String spacing;
			// Auto spacing is used only when the props know their paragraph and the auto-before
			// flag is true; otherwise the explicit twips value is written, made positive with
			// Math.abs.
			if (paraProps.getElementPara() != null && paraProps.getSpacing().getAutoBefore() != null && paraProps.getSpacing().getAutoBefore()) {
				// Auto spacing before becomes 0em for a paragraph that has no previous sibling, or
				// whose ancestor of type 15 exists and whose previous sibling is not a paragraph;
				// every other auto case gets 1em.
				if ((paraProps.getElementPara().getParentOfType(15) != null && paraProps.getElementPara().getPrev() instanceof ElementPara == false) || paraProps.getElementPara().getPrev() == null)
					spacing = "0em";
				else
					spacing = "1em";
			}
			else
				spacing = UnitConverter.twipsToPointString(Math.abs(paraProps.getSpacing().getBefore()));
			tempStyleBuf.append("margin-top:").append(spacing).append(";").append(br);
			if (isStyleChanged(tag, tempStyleBuf))
    			styleBuf.append(tempStyleBuf);
			tempStyleBuf.setLength(0);
		}
		if (stateProps == null || paraProps.getSpacing().getAfter().intValue() != stateProps.getSpacing().getAfter().intValue()) {
			String spacing;
			// Auto spacing after does not require the props to know their paragraph; without one,
			// the result is 1em.
			if (paraProps.getSpacing().getAutoAfter() != null && paraProps.getSpacing().getAutoAfter()) {
				// Only the ancestor-of-type-15 case with a non-paragraph previous sibling gives
				// 0em after; unlike the before case, a paragraph with no previous sibling is not
				// singled out here.
				if (paraProps.getElementPara() != null && (paraProps.getElementPara().getParentOfType(15) != null) && (paraProps.getElementPara().getPrev() instanceof ElementPara == false))
					spacing = "0em";
				else
					spacing = "1em";
			}
			else
				spacing = UnitConverter.twipsToPointString(Math.abs(paraProps.getSpacing().getAfter()));
			tempStyleBuf.append("margin-bottom:").append(spacing).append(";").append(br);
			if (isStyleChanged(tag, tempStyleBuf))
				styleBuf.append(tempStyleBuf);
			tempStyleBuf.setLength(0);
		}
		// Line height is written as a unitless multiple of 12pt and does not pass through
		// isStyleChanged, so it appears whenever it differs from the state.
		if (stateProps == null || paraProps.getSpacing().getLine() != stateProps.getSpacing().getLine()) {
			// The point string has its "pt" suffix removed so it can be parsed as a number.
			String linePt = UnitConverter.twipsToPointString(Math.abs(paraProps.getSpacing().getLine())).replace("pt", "");
			// US symbols keep the decimal separator a dot whatever the default locale. For
			// example, a converted value of "18pt" gives 18 / 12 = 1.5, written "1.5"; the ".##"
			// pattern keeps at most two decimals.
			String lineHeight = new DecimalFormat(".##", new DecimalFormatSymbols(Locale.US)).format(Double.parseDouble(linePt)/12);
			styleBuf.append("line-height:").append(lineHeight).append(";").append(br);
		}
		// The right indent is compared by intValue, so the Integer values must be non-null both
		// here and in the state.
		if (stateProps == null || paraProps.getIndent().getRight().intValue() != stateProps.getIndent().getRight().intValue()) {
			tempStyleBuf.append("margin-right:").append(UnitConverter.twipsToPointString(paraProps.getIndent().getRight())).append(";").append(br);
			if (isStyleChanged(tag, tempStyleBuf))
				styleBuf.append(tempStyleBuf);
			tempStyleBuf.setLength(0);
		}
        // Borders go through appendBorders with the same state, so only changed sides are written;
        // since the props are not table props, they are checked against the sheet's "td" rule
        // there.
        appendBorders(paraProps, stateProps, styleBuf, lineBreaks);
		// The && binds tighter than ||: with a state, the background is written when the colors
		// differ; without one, it is written only when the background is not empty.
		if (stateProps != null && !java.util.Objects.equals(paraProps.getBackground().getColorValue(), stateProps.getBackground().getColorValue()) || (stateProps == null && !paraProps.getBackground().isEmpty())) {
			tempStyleBuf.append("background: #").append(paraProps.getBackground().resolve(document3.getHeader().getTheme()).getValue()).append(";").append(br);
			if (isStyleChanged(tag, tempStyleBuf))
				styleBuf.append(tempStyleBuf);
			tempStyleBuf.setLength(0);
		}
        // Alignment codes "*" and "l" give left, "c" gives center, "d" and "j" give justify, and
        // "r" gives right; any other code writes no text-align.
        if (stateProps == null || paraProps.getAlignment() != stateProps.getAlignment())
            switch (paraProps.getAlignment().getValue()) {
            case '*':
            case 'l':
                tempStyleBuf.append("text-align:left;").append(br);
    			if (isStyleChanged(tag, tempStyleBuf))
    				styleBuf.append(tempStyleBuf);
    			tempStyleBuf.setLength(0);
                break;
            case 'c':
                tempStyleBuf.append("text-align:center;").append(br);
    			if (isStyleChanged(tag, tempStyleBuf))
    				styleBuf.append(tempStyleBuf);
    			tempStyleBuf.setLength(0);
                break;
            case 'd':
            case 'j':
                tempStyleBuf.append("text-align:justify;").append(br);
    			if (isStyleChanged(tag, tempStyleBuf))
    				styleBuf.append(tempStyleBuf);
    			tempStyleBuf.setLength(0);
                break;
            case 'r':
                tempStyleBuf.append("text-align:right;").append(br);
    			if (isStyleChanged(tag, tempStyleBuf))
    				styleBuf.append(tempStyleBuf);
    			tempStyleBuf.setLength(0);
                break;
            }
    }

    /**
     * Add in the spacing of a paragraph (see the method above) plus the first line indent as 'text-indent'.
     * The indent is only applied if it differs from the previous one.
     * @param paraProps the properties to write
     * @param stateProps the previous properties, null to write all
     * @param styleBuf the buffer to write to
     * @param lineBreaks true to separate the properties with line breaks instead of spaces (only for readability).
     */
    private void appendParaSpacing(ElementParaProps paraProps, ElementParaProps stateProps, StringBuilder styleBuf, boolean lineBreaks) {
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
            
        // Paragraph spacing is always checked against the sheet's "p" rule, including when it is
        // called for an inline paragraph style.
        appendParaSpacing(paraProps, stateProps, styleBuf, lineBreaks, "p");

        boolean write = true;
        int left =(paraProps.getIndent().getLeft() != null ? paraProps.getIndent().getLeft() : 0);
        int first = (paraProps.getIndent().getFirstLine() != null ? paraProps.getIndent().getFirstLine() : 0);
        int paraIndent = (first - left);
        // With a state, text-indent is written only when the raw first-minus-left difference has
        // changed, and this decision is made before the zeroing below.
        if (stateProps != null) {
            write = false;
            int statLeft = (stateProps.getIndent().getLeft() != null ? stateProps.getIndent().getLeft() : 0);
            int stateFirst = (stateProps.getIndent().getFirstLine() != null ? stateProps.getIndent().getFirstLine() : 0);           
            int stateIndent = (stateFirst - statLeft);
            if (stateIndent != paraIndent)
                write = true;
        }
        if (Math.abs(paraIndent) == left && paraProps.getIndent().getHanging() == null)
            paraIndent = 0;
        if (write) {
            styleBuf.append("text-indent:").append(UnitConverter.twipsToPointString(paraIndent)).append(";").append(br);
        }

    }


    /**
     * Appends the properties of the table style.
     * @param tableProps the table properties (width, background, indent, spacing, borders)
     * @param styleBuf the buffer to write to
     * @param lineBreaks true to separate the properties with line breaks instead of spaces (only for readability).
     */
    private void appendTableProps(ElementTableProps tableProps, StringBuilder styleBuf, boolean lineBreaks) {
    	// Table properties are checked against a rule keyed by plain "table".
    	String tag = "table";
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
    	StringBuilder tempBuf = new StringBuilder();

		// Width is written only when it is set and positive. Type "d" takes getTwipsWidth() in
		// pixels at cssDpi; type "p" divides by 50 with integer division, so 5000 becomes 100% and
		// 2525 becomes 50%.
		if (tableProps.widthSpec.getWidth() != null && tableProps.widthSpec.getWidth() > 0) {
			if (tableProps.widthSpec.getType() == 'd') {
				tempBuf.append("width:").append(UnitConverter.twipsToPixels(tableProps.getTwipsWidth(), cssDpi)).append("px;").append(br);
    			if (isStyleChanged(tag, tempBuf))
    				styleBuf.append(tempBuf);
    			tempBuf.setLength(0);
			} else if (tableProps.widthSpec.getType() == 'p') {
				tempBuf.append("width:").append(tableProps.widthSpec.getWidth()/50).append("%;").append(br);
    			if (isStyleChanged(tag, tempBuf))
    				styleBuf.append(tempBuf);
    			tempBuf.setLength(0);
			}
		}
        // The background is written only when set directly on the table, but the value comes from
        // getBackground() resolved against the theme.
        if (tableProps.getDirectBackground() != null) {
    	    tempBuf.append("background-color:#").append(tableProps.getBackground().resolve(document3.getHeader().getTheme()).getValue()).append(";").append(br);
			if (isStyleChanged(tag, tempBuf))
				styleBuf.append(tempBuf);
			tempBuf.setLength(0);
        }
        // A zero left margin writes nothing, so the browser's default margin applies.
        if (tableProps.getLeftMarginValue() != 0) {
            tempBuf.append("margin-left:").append(UnitConverter.twipsToPointString(tableProps.getLeftMarginValue())).append(";").append(br);
        	if (isStyleChanged(tag, tempBuf))
        		styleBuf.append(tempBuf);
			tempBuf.setLength(0);
        }
        // Zero cell spacing collapses the cell borders into one line; any other spacing separates
        // them and writes the gap as border-spacing.
        if (tableProps.getCellSpacingValue() == 0) {
        	tempBuf.append("border-collapse:collapse;").append(br);
        	if (isStyleChanged(tag, tempBuf))
        		styleBuf.append(tempBuf);
			tempBuf.setLength(0);
        } else {
        	tempBuf.append("border-collapse:separate;").append(br);
        	if (isStyleChanged(tag, tempBuf))
        		styleBuf.append(tempBuf);
			tempBuf.setLength(0);
        	tempBuf.append("border-spacing:").append(UnitConverter.twipsToPointString(tableProps.getCellSpacingValue())).append(";").append(br);
        	if (isStyleChanged(tag, tempBuf))
        		styleBuf.append(tempBuf);
			tempBuf.setLength(0);
        }

        // Borders are written without a previous state, so every side is compared against null and
        // written unless the sheet's matching rule already has it.
        appendBorderProps(tableProps, styleBuf, lineBreaks);
    }

    /**
     * Build the style for a table (applied to the "table ..." element).
     * @param sty - the style to build from (we take the table props)
     * @param identifier - the tag (with class="xx") or table (td with class="xx")
     * @return the completed style sheet.
     */
    private String buildTableStyle(ParaStyle sty, StringBuilder styleBuf, String identifier)  {
    	boolean lineBreaks = true;
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
    	styleBuf.append(identifier).append(" {").append(br);
        // The cast requires every style passed in to be a TableStyle; writeStyleSheet calls this
        // only for styles of type 3.
        appendTableProps(((TableStyle) sty).getTableProps(), styleBuf, lineBreaks);
    	styleBuf.append("}").append(br);

        return styleBuf.toString();
    }

    /**
     * Build the style for a cell (applied to the "td" element).
     * @param sty - the style to build from (we take the cell props)
     * @param identifier - the tag (with class="xx") or table (td with class="xx")
     * @return the completed style sheet.
     */
    private String buildCellStyle(ParaStyle sty, StringBuilder styleBuf, String identifier) {
    	boolean lineBreaks = true;
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
    	styleBuf.append(identifier).append(" {").append(br);
        appendCellProps(((TableStyle) sty).getCellProps(), styleBuf, lineBreaks);
    	styleBuf.append("}").append(br);

        return styleBuf.toString();
    }

    /**
     * Write the given cell properties as a style.
     * @param cellProps the holder of the cell properties
     * @param styleBuf  the buffer (stylesheet) to write to
     * @param lineBreaks if line breaks should be used.
     */
    private void appendCellProps(ElementCellProps cellProps, StringBuilder styleBuf, boolean lineBreaks) {
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
        // A width is written only when a width type is set: "p" as hundredths-of-fifty percent
        // like the table width, and "d" as the twips width minus left and right padding in points,
        // when that width is positive.
        if (cellProps.widthSpec.getType() != null) {
        	if (cellProps.widthSpec.getType() == 'p')
        		styleBuf.append("width:").append(cellProps.widthSpec.getWidth()/50).append("%;").append(br);
        	else if (cellProps.widthSpec.getType() == 'd' && cellProps.getTwipsWidth() > 0)
        		styleBuf.append("width:").append(UnitConverter.twipsToPointString(cellProps.getTwipsWidth() - cellProps.resolvePadding().getLeft() - cellProps.resolvePadding().getRight())).append(";").append(br);
        }
        // Height is written only while a row is being written; the row height minus top and bottom
        // padding is converted to a point string.
        if (currentRow != null) {
            String height = UnitConverter.twipsToPointString(currentRow.getRowProps().getRowHeight() - cellProps.resolvePadding().getTop() - cellProps.resolvePadding().getBottom());
            // Removing the minus sign turns a negative height into its size, and the value is
            // written only when the number parsed after dropping "pt" is above zero.
            if (height.contains("-"))
                height = height.replace("-", "").trim();
            if (Double.parseDouble(height.replace("pt", ""))>0)
        		styleBuf.append("height:").append(height).append(";").append(br);
        }
        appendBorderProps(cellProps, styleBuf, lineBreaks);
        // Rotated text writes the plain transform plus "-ms-" and "-webkit-" prefixed copies of
        // the same declaration.
        if (cellProps.resolveTextDirection().getAngle() != 0) {
        	int angle = cellProps.resolveTextDirection().getAngle();
            String transform = "transform:rotate(" + angle + "deg);" + br;
            styleBuf.append(transform)
            .append("-ms-").append(transform)
            .append("-webkit-").append(transform);
        }
        // Four equal paddings collapse into one shorthand, skipped when zero; otherwise each side
        // goes through appendTwipsProperty, which also skips zero sides.
        if (cellProps.resolvePadding().getLeft() == cellProps.resolvePadding().getTop() && cellProps.resolvePadding().getLeft() == cellProps.resolvePadding().getRight() && cellProps.resolvePadding().getLeft() == cellProps.resolvePadding().getBottom()) {
        	if (cellProps.resolvePadding().getLeft() != 0)
                appendTwipsProperty(styleBuf, "padding:", cellProps.resolvePadding().getLeft(), br);
        } else {
        	appendTwipsProperty(styleBuf, "padding-left:", cellProps.resolvePadding().getLeft(), br);
        	appendTwipsProperty(styleBuf, "padding-top:", cellProps.resolvePadding().getTop(), br);
        	appendTwipsProperty(styleBuf, "padding-right:", cellProps.resolvePadding().getRight(), br);
        	appendTwipsProperty(styleBuf, "padding-bottom:", cellProps.resolvePadding().getBottom(), br);
        }

        // Vertical alignment is always written: "b" gives bottom, "c" gives middle, and every
        // other code gives top.
        styleBuf.append("vertical-align:");
        switch (cellProps.resolveVerticalAlignment().getValue()) {
        case 'b':
            styleBuf.append("bottom;").append(br);
            break;
        case 'c':
            styleBuf.append("middle;").append(br);
            break;
        default:
            styleBuf.append("top;").append(br);
            break;
        }
        
        // Horizontal alignment is written only for the codes "c", "j", "l" and "r".
        switch (cellProps.resolveAlignment().getValue()) {
        case 'c':
            styleBuf.append("text-align:center;").append(br);
        	break;
        case 'j':
            styleBuf.append("text-align:justify;").append(br);
        	break;
        case 'l':
            styleBuf.append("text-align:left;").append(br);
        	break;
        case 'r':
            styleBuf.append("text-align:right;").append(br);
        	break;
        }
        // A visible background is written only when the props know their cell, because the color
        // is resolved with the cell's first character as context.
        if (cellProps.getBackground() != null && !cellProps.getBackground().isTransparent()) {
        	if (cellProps.getElementCell() != null) {
        		ElementChar firstChar = Element.getFirstChar(cellProps.getElementCell());
        		styleBuf.append("background-color: #").append(cellProps.getBackground().resolve(document3.getHeader().getTheme(), firstChar).getValue()).append(";").append(br);
        	}
        }
    }
    
    /**
     * Build the styles for a table style map.
     * @param styles - the TableStyles object as found in the ParaStyle class.
     * @param styleId - a string used as the base class name for all tags associated with this table style.
     * @return the completed style sheet.
     */
    private String buildTableStylesCss (TableStyles styles, StringBuilder styleBuf, String styleId) {
    	boolean lineBreaks = true;
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
    	
    	if (styles.getBand1Horz() != null) {
    		String selectorBase = "table." + styleId + ".band1Horz>tbody>tr:nth-child(";
    		StringBuilder selector = new StringBuilder();
    		if (styles.getRowBandSize() == 1) {
    			selector.append(selectorBase + "even)");
    		} else {
    			int step = 2 * styles.getRowBandSize();
    			for (int band = 1; band <= styles.getRowBandSize(); band++) {
    				selector.append(selectorBase).append(step).append("n+").append(band).append(")");
    				if (band < styles.getRowBandSize())
    					selector.append(",").append(br);
    			}
    		}
        	appendTableStyleRule(styles.getBand1Horz(), styleBuf, selector.toString(), true);
    	}
    	
    	if (styles.getBand2Horz() != null) {
    		String selectorBase = "table." + styleId + ".band2Horz>tbody>tr:nth-child(";
    		StringBuilder selector = new StringBuilder();
    		if (styles.getRowBandSize() == 1) {
    			selector.append(selectorBase + "odd)");
    		} else {
    			int step = 2 * styles.getRowBandSize();
    			for (int band = styles.getRowBandSize() + 1; band <= styles.getRowBandSize() * 2; band++) {
    				selector.append(selectorBase).append(step).append("n+").append(band).append(")");
    				if (band < styles.getRowBandSize() * 2)
    					selector.append(",").append(br);
    			}
    		}
        	appendTableStyleRule(styles.getBand2Horz(), styleBuf, selector.toString(), true);
    	}
    	if (styles.getBand1Vert() != null) {
    		String selectorBase = "table." + styleId + ".band1Vert>tbody>tr>td:nth-child(";
    		StringBuilder selector = new StringBuilder();
    		if (styles.getColBandSize() == 1) {
    			selector.append(selectorBase + "even)");
    		} else {
    			int step = 2 * styles.getColBandSize();
    	    	for (int band = 1; band <= styles.getColBandSize(); band++) {
    				selector.append(selectorBase).append(step).append("n+").append(band).append(")");
    				if (band < styles.getColBandSize())
    					selector.append(",").append(br);
    			}
    		}
        	appendTableStyleRule(styles.getBand1Vert(), styleBuf, selector.toString(), true);
    	}
    	
    	if (styles.getBand2Vert() != null) {
    		String selectorBase = "table." + styleId + ".band2Vert>tbody>tr>td:nth-child(";
    		StringBuilder selector = new StringBuilder();
    		if (styles.getColBandSize() == 1) {
    			selector.append(selectorBase + "odd)");
    		} else {
    			int step = 2 * styles.getColBandSize();
    			for (int band = styles.getColBandSize() + 1; band <= styles.getColBandSize() * 2; band++) {
    				selector.append(selectorBase).append(step).append("n+").append(band).append(")");
    				if (band < styles.getColBandSize() * 2)
    					selector.append(",").append(br);
    			}
    		}
        	appendTableStyleRule(styles.getBand2Vert(), styleBuf, selector.toString(), true);
    	}

    	if (styles.getFirstCol() != null) {
    		String selectorBase = "table." + styleId + ".firstCol>tbody>tr>td:first-child";
        	appendTableStyleRule(styles.getFirstCol(), styleBuf, selectorBase, true);
    	}
    	
    	if (styles.getLastCol() != null) {
    		String selectorBase = "table." + styleId + ".lastCol>tbody>tr>td:last-child";
        	appendTableStyleRule(styles.getLastCol(), styleBuf, selectorBase, true);
    	}
    	
    	if (styles.getFirstRow() != null) {
    		String selectorBase = "table." + styleId + ".firstRow>tbody>tr:first-child>td";
        	appendTableStyleRule(styles.getFirstRow(), styleBuf, selectorBase, true);
    	}
    	
    	if (styles.getLastRow() != null) {
    		String selectorBase = "table." + styleId + ".lastRow>tbody>tr:last-child>td";
        	appendTableStyleRule(styles.getLastRow(), styleBuf, selectorBase, true);
    	}
    	
    	if (styles.getNeCell() != null) {
    		String selectorBase = "table." + styleId + ".neCell>tbody>tr:first-child>td:last-child";
        	appendTableStyleRule(styles.getNeCell(), styleBuf, selectorBase, true);
    	}
    	
    	if (styles.getNwCell() != null) {
    		String selectorBase = "table." + styleId + ".nwCell>tbody>tr:first-child>td:first-child";
        	appendTableStyleRule(styles.getNwCell(), styleBuf, selectorBase, true);
    	}
    	
    	if (styles.getSeCell() != null) {
    		String selectorBase = "table." + styleId + ".seCell>tbody>tr:last-child>td:last-child";
        	appendTableStyleRule(styles.getSeCell(), styleBuf, selectorBase, true);
    	}
    	
    	if (styles.getSwCell() != null) {
    		String selectorBase = "table." + styleId + ".swCell>tbody>tr:last-child>td:first-child";
        	appendTableStyleRule(styles.getSwCell(), styleBuf, selectorBase, true);
    	}
    	
    	if (styles.getWholeTable() != null) {
    		String selectorBase = "table." + styleId + ".wholeTable>tbody>tr>td";
        	appendTableStyleRule(styles.getWholeTable(), styleBuf, selectorBase, true);
    	}
    	
        return styleBuf.toString();
    }
    
    private void appendTableStyleRule(TableStyle sty, StringBuilder styleBuf, String selector, boolean lineBreaks) {    	
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
    	styleBuf.append(selector).append(" {").append(br);
    	if (sty.getBackground() != null)
            styleBuf.append("background-color:#").append(sty.getBackground().resolve(document3.getHeader().getTheme()).getValue()).append(";").append(br);
        appendBorderProps(sty, styleBuf, lineBreaks);
        appendCharStyle(sty.getCharProps(), styleBuf, lineBreaks);
        if (sty.getParaProps().getAlignmentOverride() != null)
        	styleBuf.append("text-align: ").append(sty.getParaProps().getAlignment().getValue()).append(";").append(br);

    	styleBuf.append("}").append(br);
        // Apply the text alignment to the paragraphs and list items in the selected cells as well.
    	String textSelector = selector + " p," + selector + " li";
    	appendTableTextAlign(sty, styleBuf, textSelector, true);
    }

    private void appendTableTextAlign(TableStyle sty, StringBuilder styleBuf, String selector, boolean lineBreaks) {    	
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
    	styleBuf.append(selector).append(" {").append(br);
        if (sty.getParaProps().getAlignmentOverride() != null)
        	styleBuf.append("text-align: ").append(sty.getParaProps().getAlignment().getValue()).append(";").append(br);
       	styleBuf.append("}").append(br);
    }

    /**
     * Add in the character style. This includes the font name & size, color, bold, italic, underlines, etc.
     * @param chr the character for the style
     * @param styleBuf the buffer to write to
     * @param lineBreaks true to separate the properties with line breaks instead of spaces (only for readability).
     */
    private void appendCharStyle(ElementChar chr, StringBuilder styleBuf, boolean lineBreaks) {
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
        // Font, size and color are written by appendStyle; the rest below is written
        // unconditionally whenever the character sets it, with no comparison to the sheet.
        appendStyle(chr, styleBuf, lineBreaks);
        if (chr.isBoldForCharset())
            styleBuf.append("font-weight:bold;").append(br);
        if (chr.isItalicForCharset())
            styleBuf.append("font-style:italic;").append(br);
        // Underline and strike-through share one text-decoration value; with both set, the value
        // is "underline line-through ".
        StringBuilder txtDec = new StringBuilder();
        if (chr.getUnderline() != null && chr.getUnderline().getType() != 0)
            txtDec.append("underline ");
        if (chr.getStrikeThrough() != null && chr.getStrikeThrough() != 0)
            txtDec.append("line-through ");
        if (txtDec.length() > 0)
            styleBuf.append("text-decoration:").append(txtDec.toString()).append(";").append(br);
        if (chr.getBackground() != null)
            styleBuf.append("background-color:#").append(chr.getBackground().resolve(document3.getHeader().getTheme(), null).getValue()).append(";").append(br);
        if (chr.isSmallCaps())
            styleBuf.append("font-variant:small-caps;").append(br);
        if (chr.isAllCaps())
            styleBuf.append("text-transform:uppercase;").append(br);
        if (chr.getSpacing() != null)
            styleBuf.append("letter-spacing:").append(UnitConverter.twipsToPointString(chr.getSpacing().intValue())).append(";").append(br);
        // Like the font size, the position is multiplied by 10 before the twips-to-point
        // conversion.
        if (chr.getPosition() != null)
            styleBuf.append("vertical-align:").append(UnitConverter.twipsToPointString(chr.getPosition().intValue() * 10))
                    .append(";").append(br);
    }

    /**
     * Add in some or all of the character style. This includes the font name & size, and color. These are
     * only applied if their value differs from the parent style.
     * @param chr the character for the style
     * @param styleBuf the buffer to write to
     * @param lineBreaks true to separate the properties with line breaks instead of spaces (only for readability).
     * @param skipStyles bit flag that is true to skip according to mask: 1=font name, 2=font size, 4=color
     */
    @Override
    protected void appendStyleSkipping(ElementChar chr, StringBuilder styleBuf, boolean lineBreaks, int skipStyles) {
    	StringBuilder tempStyle = new StringBuilder();
    	// Only a character directly inside a paragraph is checked against the "p" rule; for any
    	// other parent, the empty tag matches no selector in the sheet, so every requested
    	// property is kept.
    	String tag = "";
    	if (chr.getParent() instanceof ElementPara)
    		tag = "p";
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";
        // Each skipStyles bit that is set suppresses one property. For example, 6 (2 + 4) writes
        // only font-family, and 0 writes all three.
        if ((skipStyles & 1) == 0) {
            tempStyle.append("font-family:").append(chr.getFontName()).append(";").append(br);
			if (isStyleChanged(tag, tempStyle))
				styleBuf.append(tempStyle);
			tempStyle.setLength(0);
        }
        if ((skipStyles & 2) == 0) {
            // The effective size is multiplied by 10 before conversion, the same scale used for
            // font sizes elsewhere in this class.
            tempStyle.append("font-size:").append(UnitConverter.twipsToPointString(chr.getEffectiveFontSize() * 10)).append(";").append(br);
			if (isStyleChanged(tag, tempStyle))
				styleBuf.append(tempStyle);
			tempStyle.setLength(0);
        }
        if ((skipStyles & 4) == 0) {
            tempStyle.append("color:#").append(chr.getForeColorRgb().getValue()).append(";").append(br);
			if (isStyleChanged(tag, tempStyle))
				styleBuf.append(tempStyle);
			tempStyle.setLength(0);
        }
    }

    /**
     * Writes all four borders with no previous state, so each side is compared against null.
     */
    private void appendBorderProps(IBorderProps sty, StringBuilder styleBuf, boolean lineBreaks) {
        appendBorders(sty, null, styleBuf, lineBreaks);

    }


    private void appendBorders(IBorderProps sty, IBorderProps state, StringBuilder styleBuf, boolean lineBreaks) {
        StringBuilder tempBuf = new StringBuilder(0);
        String tag;
        // Table props are checked against a rule keyed by plain "table"; any other props,
        // including paragraph and cell props, against one keyed by "td".
        if (sty instanceof ElementTableProps)
        	tag = "table";
        else
        	tag = "td";
    	String br = " ";
    	if (lineBreaks)
    		br = "\n";

        BorderProperty border = sty.getBorderProperty();
        // Without a state, every previous side is null, so each side differs from it and is
        // considered for writing.
        BorderProperty sBorder = (state != null ? state.getBorderProperty() : null);
        Border left = border.getLeft();
        Border top = border.getTop();
        Border right = border.getRight();
        Border bottom = border.getBottom();
        Border sLeft = (sBorder != null ? sBorder.getLeft() : null);
        Border sTop = (sBorder != null ? sBorder.getTop() : null);
        Border sRight = (sBorder != null ? sBorder.getRight() : null);
        Border sBottom = (sBorder != null ? sBorder.getBottom() : null);

        // double borders (type 3) are written with separated borders
        if (left.getStyle() == 3 || right.getStyle() == 3 || top.getStyle() == 3 || bottom.getStyle() == 3) {
            // Any double side (style 3) switches to separated borders, because a double line needs
            // room that collapsed borders do not leave; this declaration is appended without a
            // separator.
            tempBuf.append("border-collapse: separate;");
			if (isStyleChanged(tag, tempBuf))
				styleBuf.append(tempBuf);
			tempBuf.setLength(0);
        }

        // When all four sides are equal, one "border" shorthand is written, but only if the left
        // side differs from the state's left side.
        if (left.equals(top) && left.equals(right) && left.equals(bottom)) {
        	if (!left.equals(sLeft)) {
        		appendBorder(tempBuf, "border:", left, br);
    			if (isStyleChanged(tag, tempBuf))
    				styleBuf.append(tempBuf);
    			tempBuf.setLength(0);
        	}
        } else {
        	// Unequal sides are written one by one, each only when it differs from the matching
        	// side of the state.
        	if (!left.equals(sLeft)) {
        		appendBorder(tempBuf, "border-left:", left, br);
    			if (isStyleChanged(tag, tempBuf))
    				styleBuf.append(tempBuf);
    			tempBuf.setLength(0);
        	}

        	if (!top.equals(sTop)) {
        		appendBorder(tempBuf, "border-top:", top, br);
    			if (isStyleChanged(tag, tempBuf))
    				styleBuf.append(tempBuf);
    			tempBuf.setLength(0);
        	}

        	if (!right.equals(sRight)) {
        		appendBorder(tempBuf, "border-right:", right, br);
    			if (isStyleChanged(tag, tempBuf))
    				styleBuf.append(tempBuf);
    			tempBuf.setLength(0);
        	}

        	if (!bottom.equals(sBottom)) {
        		appendBorder(tempBuf, "border-bottom:", bottom, br);
    			if (isStyleChanged(tag, tempBuf))
    				styleBuf.append(tempBuf);
    			tempBuf.setLength(0);
        	}
        }
    }


    private void appendBorder(StringBuilder styleBuf, String propName, Border border, String br) {
        styleBuf.append(propName);

        // A "none" border writes "0 none" and stops, with no width, line style or color.
        if (border.isNone()) {
            styleBuf.append("0 none;").append(br);
            return;
        }

        // The width is written in points before the line style keyword.
        styleBuf.append(UnitConverter.twipsToPointString(border.getWidth())).append(" ");

        // a spreadsheet's lines: 19 thin, 57 thick, 29 any other named style, and its double by name (read as 3)
        switch ("double".equals(border.getName()) ? Border.STYLE_DOUBLE : border.getStyle()) {
            case 1:
            case 2:
            case 19:
            case 27:
            case 29:
            case 33:
            case 57:
                styleBuf.append("solid ");
                break;
            case 3:
            case 8:
                styleBuf.append("double ");
                break;
            case 4:
                styleBuf.append("dotted ");
                break;
            case 5:
            case 20:
                styleBuf.append("dashed ");
                break;
            case 24:
                styleBuf.append("outset ");
                break;
            case 25:
                styleBuf.append("inset ");
                break;
            default: // no line style is written for this border type
                // For an unhandled style, the width and color are still written without a line
                // style keyword.
                LOG.warn("Ignored an unhandled border type: " + border.getStyle());
                break;
        }

        // A border without a color falls back to black.
        if (border.getColor() != null)
            styleBuf.append("#").append(border.getColor().resolve(document3.getHeader().getTheme(), null).getValue());
        else
            styleBuf.append("#000000");
        styleBuf.append(";").append(br);
    }

    /**
     * A zero twips value writes nothing, leaving that property to its default.
     */
    private void appendTwipsProperty(StringBuilder buf, String style, int twips, String br) {
        if (twips != 0)
            buf.append(style).append(UnitConverter.twipsToPointString(twips)).append(";").append(br);
    }



    /**
     * Close the open span tags and reopen the named font tags that were closed with them.
     * @throws IOException
     */
    private void configureCharset() throws IOException {
        HtmTag lastTag = ((TagChairPair) tagStack.peekTail()).tag;

        // find the last span; nothing is done if there is none or if it is a list item span.
        ListIterator li = tagStack.listIterator(tagStack.size());
        // The scan starts at the top of the tag stack and stops at the nearest type-10 tag, which
        // is the innermost open span.
        boolean gotSpan = false;
        while (li.hasPrevious()) {
            TagChairPair tcpOn = (TagChairPair) li.previous();
            if (tcpOn.tag.type != 10)
                continue;
            gotSpan = true;
            if (tcpOn.tag.startTag.contains("lispan"))
                return;
            break;
        }

        if (gotSpan) {
            // closeTagsOfType returns the tags it closed; all of them are dropped except those of
            // type 19, and only those are reopened, so every span is closed while those tags
            // continue.
            ListWrapper l = closeTagsOfType(10, false);
            for (li = l.listIterator(); li.hasNext(); ) {
                TagChairPair pair = (TagChairPair) li.next();
                switch(pair.tag.type) {
                    case 19:
                        break;
                    default:
                        li.remove();
                }
            }
            // Nothing is reopened when none of the closed tags was of type 19.
            if (!l.isEmpty())
                reopenTags(l);
        }
    }

    @Override
    public void writeTable(ElementTable elem) throws IOException {
        // The style named as the table's parent supplies the class, so the table picks up the
        // "table.sN" rules from the sheet.
        ParaStyle sty = document3.getHeader().getStyleByName(elem.getProps().getParentName());

        // An open paragraph must be closed before the table starts. For a list paragraph, the item
        // tags (type 7) are closed first, then one list tag per level from its level down to 0,
        // chosen by whether that level's sublist is ordered.
        if (currentPara != null) {
            if (currentPara.getParaProps().hasListIndex()) {
                closeTagsOfType(7, false);

                int endLevel = -1;
                for (int levelOn = currentPara.getParaProps().getListLevel(); levelOn > endLevel; levelOn--) {
                    boolean ordered = document3.getHeader().getParaSubList(currentPara.getParaProps().getNumbering().getListId(), levelOn).hasPositions();
                    if (ordered) {
                        closeTagsOfType(8, false);
                    } else {
                        closeTagsOfType(17, false);
                    }
                }
            }
            // The paragraph tag (type 9) is closed and currentPara cleared, so the next writePara
            // does not try to close it again.
            closeTagsOfType(9, false);
            writer.write("\r\n");
            currentPara = null;
        }

        StringBuilder tag = new StringBuilder("<table ");
        if (sty != null)
            tag.append("class='s").append(sty.getIndex()).append("' ");

        // An explicit horizontal alignment on the table element takes precedence over the
        // alignment from its props.
        if (elem.horzAlign != null) {
            tag.append("align=\"").append(elem.horzAlign.getValue()).append("\"");
        } else if (elem.getProps().getAlignment() != null) {
            tag.append("align=\"").append(elem.getProps().getAlignment().getValue()).append("\"");
        }


        StringBuilder styleBuf = new StringBuilder();
        // Default borders must be set before the props are turned into CSS, so a table with no
        // borders anywhere still gets the default border in its inline style.
        resetTableBorders(elem);
        appendTableProps(elem.getProps(), styleBuf, false);
        // The inline style is built with spaces instead of line breaks because it sits inside an
        // attribute.
        if (styleBuf.length() > 0)
            tag.append("style='").append(styleBuf.toString()).append("'");
        
        // A dir attribute is written only for documents with right-to-left content, and then on
        // every table.
        if (!document3.getHeader().isRtlContent())
            tag.append(">");
        else if (elem.getProps().ltr)
            tag.append(" dir='LTR'>");
        else
            tag.append(" dir='RTL'>");

        writer.write(tag.toString());
        // The full start tag is pushed so the tag stack can close the table, and reopen it if
        // needed, later.
        pushTag(new HtmTag(TABLE_TAG, tag.toString()));

        // getTableDepth() reads this depth when a cell decides whether to buffer its output.
        tableDepth++;
        tableStack.push(elem);
    }

    /**
     * Give the table the default border when neither it nor its style sets a border and none of its cells has a border.
     * @param table the table
     */
    private void resetTableBorders(ElementTable table) {
        ElementTableProps tableProps = table.getProps();
        // Nothing changes when the table sets a border or its border property has any border.
        if (tableProps.getBorder() != null || !tableProps.getBorderProperty().hasNoBorders())
            return;
        boolean hasBorder = false;
        // A single bordered cell anywhere in the table is enough to keep the table without a
        // border; break leaves only the inner cell loop.
        for(int i = 0; i < table.getRowCount(); i++)  {
            for(int j = 0; j < table.getRow(i).getCellCount(); j++)  {
                ElementCellProps cellProps =  table.getRow(i).getCell(j).getProps();
                if (cellProps.getBorder() != null && !cellProps.getBorder().hasNoBorders()) {
                    hasBorder = true;
                    break;
                }
            }
        }
        
        // Setting the default border changes the table's props, not only the output written now.
        if (!hasBorder)
            tableProps.setBorder(BorderProperty.DEFAULT);
    }




    /**
     * Write out a cell.
     */
    @Override
    public void writeCell(ElementCell elem) throws IOException {
        // A cell covered by a vertical merge is skipped entirely; writePara and writeChar skip its
        // content the same way, so the merge's first cell spans the rows through rowspan.
        if (elem.getVertMergeParent() != null)
            return;

        writer.write("\r\n");
        StringBuilder tag = new StringBuilder("<td ");
        // colspan is written only for spans other than 1, and rowspan only when the merge covers
        // further rows.
        if (elem.getColSpan() != 1)
            tag.append(" colspan=\"").append(elem.getColSpan()).append("\"");
        if (elem.getVertMergeSpan() > 0)
            tag.append(" rowspan=\"").append(elem.getVertMergeSpan()).append("\"");
        StringBuilder styleBuf = new StringBuilder();
        // Inline cell style reuses appendCellProps; its height uses currentRow, so it reflects the
        // row that is currently open.
        appendCellProps(elem.getProps(), styleBuf, false);
        if (styleBuf.length() > 0)
            tag.append("style='").append(styleBuf.toString()).append("'");
        tag.append(">");
        writer.write(tag.toString());
        pushTag(new HtmTag(CELL_TAG, tag.toString()));

        // Marks that body content has begun.
        bodyStarted = true;
        // a top level cell is written to a temporary buffer.
        if (options.getWriteTags() != 0 && getTableDepth() == 1) {
            // The current writer is kept in cellWriter while the cell's content goes into
            // cellBuffer; nested cells keep writing into the same buffer.
            cellWriter = writer;
            cellBuffer = new StringWriter();
            writer = new BufferedWriter(cellBuffer);
        }
    }

    /**
     * Write out a picture.
     */
    @Override
    public void writePict(ElementPict pict) throws IOException {
        // An SVG picture is written as inline XML and never becomes an img tag.
        if (pict.getSvg() != null) {
            try {
                String svg = pict.getSvg().toXmlString(true);
                writer.write(svg);
            } catch (TinyException e) {
                // The XML conversion error is wrapped so callers see only IOException.
                throw new IOException("Error converting image SVG to XML to write out", e);
            }
            return;
        }

        String imgSrc = getImageSrc(pict);
    	writer.write("<img src=\"");
        writer.write(imgSrc + "\"");
    
        // These classes select the IMG rules written in the sheet when picture content is flagged;
        // any other alignment gets no class.
        switch (pict.getHorzAlign().getValue()) {
        case 'c':
            writer.write("class=\"centered\"");
        	break;
        case 'l':
            writer.write("class=\"left\"");
            break;
        case 'r':
            writer.write("class=\"right\"");
            break;
        }

        RectangleInt rect = pict.getBounds();
        // Width and height are the picture bounds in twips, converted to pixels at cssDpi.
        writer.write(" width=\"" + UnitConverter.twipsToPixels(rect.getWidth(), cssDpi) + "\" height=\""
                + UnitConverter.twipsToPixels(rect.getHeight(), cssDpi) + "\" />");
    }





    /**
     * Write out a character portion of a paragraph.
     * Will open/close any tags needed that are different from this element and the last one.
     * @param elem the character
     * @throws IOException
     */
    @Override
    public void writeChar(ElementChar elem) throws IOException {

        // Characters inside a cell covered by a vertical merge are skipped, matching writeCell.
        ElementCell cellParent = (ElementCell) elem.getParentOfType(2);
        if (cellParent != null && cellParent.getVertMergeParent() != null)
            return;

        // The tag decides which sheet rule the inline properties are checked against: "li" for a
        // list paragraph, "p" for other paragraphs, and the empty tag otherwise, which matches no
        // rule.
        String tag = "";
        if (elem.getParent() instanceof ElementPara) {
        	tag = "p";
        	if (((ElementPara)elem.getParent()).getParaProps().hasListIndex()) {
        		tag = "li";
        	}
        }

        // currentChar holds the formatting of the last written character; it gets a parent on
        // first use so comparisons with it have a paragraph context.
        if (currentChar.getParent() == null)
            currentChar.setParent(elem.getParent());
        
        // Character tags that differ from the new element are closed first, then the open spans,
        // so the new formatting starts from a clean span state.
        closeCharTags(elem);

        StringBuilder style = new StringBuilder();
        StringBuilder attr = new StringBuilder();
        StringBuilder tempStyle = new StringBuilder();
        configureCharset();

        // A character with a named style opens either a special tag or a span with class sN before
        // any inline differences are written.
        ParaStyle sty = document3.getHeader().getStyleByName(elem.getStyle());
        if (sty != null) {
            int indSpecial = -1;
            // Only entry 0 has a style name, so a match writes "<p"; a character whose style is
            // null also matches it.
            for (int ind = 0; ind < paraTypes.length; ind++)
                if (paraTypes[ind].styleName != null && (elem.getStyle() == null || elem.getStyle().toLowerCase().equals(paraTypes[ind].styleName.toLowerCase()))) {
                    indSpecial = ind;
                    writer.write('<' + paraTypes[ind].tagName);
                    break;
                }
            if (indSpecial == -1) {
            	writer.write("<span class='s" + sty.getIndex() +"'");
            }

            if (sty != null) {
                // The style's font name and size become the character state, so the comparisons
                // below write only what the character changes from its style.
                currentChar.setFontNames(sty.getCharProps().resolveFont().getName(), null, null, null, null, null, null,
                        null, null);
                currentChar.setFontSize(Integer.valueOf(sty.getCharProps().getEffectiveFontSize()));
            }

            // The start tag is closed here, with a dir attribute only in right-to-left documents.
            if (!document3.getHeader().isRtlContent())
                writer.write(">");
            else
                writer.write(elem.ltr.booleanValue() ? " dir='LTR'>" : " dir='RTL'>");

            if (indSpecial == -1) {
                pushTag(SPAN_TAG);
            } else {
                pushTag(paraTypes[indSpecial].htmTag);
            }
        }

        // Font size is written only when the character sets one itself, and only if it differs
        // from the sheet rule for the tag.
        if (elem.getFontSize() != null) {
            tempStyle.append("font-size:").append(UnitConverter.twipsToPointString(elem.getEffectiveFontSize() * 10)).append("; ");
			if (isStyleChanged(tag, tempStyle))
				style.append(tempStyle);
			tempStyle.setLength(0);
        }

        // The font family is written when the resolved font name differs from the one in the
        // character state, without checking the sheet.
        FontProperty elemFont = elem.resolveFont();
        FontProperty charStateFont = currentChar.resolveFont();

        if (!elemFont.getName().equals(charStateFont.getName())) {

            FontAttributes font = document3.getHeader().findFontByName(
                    elemFont.getName());
            // The family code picks a generic fallback: 3 monospace, 4 sans-serif, 5 cursive, 6
            // serif, 7 fantasy; any other code writes only the named font.
            style.append("font-family:'").append(font.getDisplayName()).append("'");
            // generic family to fall back on
            switch(font.getFamily()) {
	            case 3:
	                style.append(", monospace; ");
	                break;
	            case 4:
	                style.append(", sans-serif; ");
	                break;
	            case 5:
	                style.append(", cursive; ");
	                break;
	            case 6:
	                style.append(", serif; ");
	                break;
	            case 7:
	                style.append(", fantasy; ");
	                break;
	            default:
	                style.append("; ");
	                break;
            }
        }

        // A set foreground color is written unless the sheet rule for the tag holds the same
        // value.
        if (elem.getForeColorRgb() != null) {
			tempStyle.append("color: #").append(elem.getForeColorRgb().getValue()).append("; ");
			if (isStyleChanged(tag, tempStyle))
				style.append(tempStyle);
			tempStyle.setLength(0);
		}
        RgbColor clrElem = elem.getHighlightColor();
        RgbColor clrState = currentChar.getHighlightColor();
        // Precedence makes the first part (clrElem == null) ^ (clrState == null), true when
        // exactly one color is null; together with the second part, any change in highlight
        // triggers a background.
        if (clrElem == null ^ clrState == null || (clrElem != null && !clrElem.equals(clrState))) {
            RgbColor clr = null;
            // Without a highlight of its own, the character falls back to the current paragraph's
            // background and then to the current cell's background, each resolved with this
            // character as context.
            if (elem.getHighlightColor() != null)
                clr = elem.getHighlightColor();
            else if (currentPara != null && currentPara.getParaProps().getBackground() != null && currentPara.getParaProps().getBackground().getColorValue() != null)
                clr = currentPara.getParaProps().getBackground().resolve(document3.getHeader().getTheme(), elem);
            else if (hasTables() && getCell().getProps().getBackground().getColorValue() != null)
                clr = getCell().getProps().getBackground().resolve(document3.getHeader().getTheme(), elem);
            if (clr != null) {
				// The color is written as six hex digits built from its red, green and blue bytes.
				tempStyle.append("background-color: #").append(toHexByte(clr.getRed())).append(toHexByte(clr.getGreen())).append(toHexByte(clr.getBlue())).append("; ");
				if (isStyleChanged(tag, tempStyle))
					style.append(tempStyle);
				tempStyle.setLength(0);
			}
        }

        // Small caps and all caps write a turning-on value or an explicit "normal" or "none", so a
        // span can undo a setting that an outer element turned on.
        if (elem.isSmallCaps() != currentChar.isSmallCaps()) {
        	if (elem.isSmallCaps()) {
        		tempStyle.append("font-variant: small-caps; ");
    			if (isStyleChanged(tag, tempStyle))
    				style.append(tempStyle);
    			tempStyle.setLength(0);
        	}
        	else {
        		tempStyle.append("font-variant: normal; ");
    			if (isStyleChanged(tag, tempStyle))
    				style.append(tempStyle);
    			tempStyle.setLength(0);
        	}
        }
        if (elem.isAllCaps() != currentChar.isAllCaps()) {
        	if (elem.isAllCaps()) {
        		tempStyle.append("text-transform: uppercase; ");
    			if (isStyleChanged(tag, tempStyle))
    				style.append(tempStyle);
    			tempStyle.setLength(0);
        	}
        	else {
        		tempStyle.append("text-transform: none; ");
    			if (isStyleChanged(tag, tempStyle))
    				style.append(tempStyle);
    			tempStyle.setLength(0);
        	}
        }

        // Letter spacing is written when it differs from the character state, converted from twips
        // to points.
        if (elem.getSpacing() != currentChar.getSpacing()) {
            tempStyle.append("letter-spacing: " + UnitConverter.twipsToPointString(elem.getSpacing().intValue()) + "; ");
			if (isStyleChanged(tag, tempStyle))
				style.append(tempStyle);
			tempStyle.setLength(0);
        }

        // The vertical position is scaled by 10 before conversion, matching appendCharStyle.
        if (elem.getPosition() != currentChar.getPosition()) {
            tempStyle.append("vertical-align: " + UnitConverter.twipsToPointString(elem.getPosition().intValue() * 10) + "; ");
			if (isStyleChanged(tag, tempStyle))
				style.append(tempStyle);
			tempStyle.setLength(0);
        }
        // All collected properties go into one style attribute; trim removes the trailing space
        // left by the "; " separators.
        if (style.length() > 0) {
            attr.append("style=\"" + style.toString().trim() +  "\"");
        }
        // A dir attribute is added when the character's direction opposes the paragraph's: for
        // example, a left-to-right character in a right-to-left paragraph gets dir='LTR'.
        if (currentPara != null && elem.ltr.booleanValue() == currentPara.getParaProps().isRtl())
            attr.append(" dir='").append(elem.ltr.booleanValue() ? "LTR" : "RTL" ).append("'");

        // A span is opened only when there is a style or direction to carry; it is pushed before
        // writing so closeCharTags can close it for the next character.
        if (attr.length() > 0) {
            pushTag(new HtmTag(SPAN_TAG, "<span " + attr.toString() +  ">"));
            writer.write("<span " + attr.toString() +  ">");
        }

        // A blank paragraph after the first writes a line break; after a left or right aligned
        // table, two more breaks are written.
        if (elem.getElementPara().isBlankAfterFirst()) {
            writer.write("<br/>");
            if (elem.getElementPara().getPrev() instanceof ElementTable) {
                ElementTable table = (ElementTable) elem.getElementPara().getPrev();
                if (table.horzAlign != null) {
                    char alignment = table.horzAlign.getValue();
                    if (alignment == 'l' || alignment == 'r')
                        writer.write("<br/>\r\n<br/>");
                }
            }
        }

        // Tags for the character's own formatting are opened last, inside any style span written
        // above.
        openCharTags(elem);
    }

    /**
     * Write out an ElementPara.
     *
     * @param elem     the paragraph to write
     * @param nextChar the first character in the next paragraph (null if this is the last).
     */
    @Override
    public void writePara(ElementPara elem, ElementChar nextChar) throws IOException {
        // Paragraphs inside a cell covered by a vertical merge are skipped, matching writeCell.
        ElementCell cellParent = (ElementCell) elem.getParentOfType(2);
        if (cellParent != null && cellParent.getVertMergeParent() != null)
            return;

        // A paragraph in no list with both auto spacings explicitly false writes nothing.
        // Both auto flags must be non-null for this to apply.
        if (!elem.getParaProps().hasListIndex() && 
        		elem.getParaProps().getSpacing().getAutoBefore() != null && elem.getParaProps().getSpacing().getAutoBefore() == false && 
        		elem.getParaProps().getSpacing().getAutoAfter() != null && elem.getParaProps().getSpacing().getAutoAfter() == false)
        	return;

        // The paragraph's parent style supplies the class name and the baseline that inline
        // spacing is compared against.
        ParaStyle sty = document3.getHeader().getStyleByName(elem.getParaProps().getParentName());

        // The previous paragraph is closed before this one opens. For a previous list paragraph,
        // its item tags (type 7) are closed, then list tags from its level down to just above
        // endLevel.
        if (currentPara != null) {
            if (currentPara.getParaProps().hasListIndex()) {
                closeTagsOfType(7, false);

                int endLevel = -1;
                // Continuing the same list keeps levels up to one above the new level open, so
                // endLevel is the new level + 1; a different list or a non-list paragraph keeps
                // endLevel at -1, closing every level down to 0.
                if (elem.getParaProps().hasListIndex() &&
                    currentPara.getParaProps().getNumbering().getListId() == elem.getParaProps().getNumbering().getListId()) {
                        endLevel = elem.getParaProps().getListLevel() + 1;
                }
                for (int levelOn = currentPara.getParaProps().getListLevel(); levelOn > endLevel; levelOn--) {
                    boolean ordered = document3.getHeader().getParaSubList(currentPara.getParaProps().getNumbering().getListId(), levelOn).hasPositions();
                    if (ordered) {
                        closeTagsOfType(8, false);
                    } else {
                        closeTagsOfType(17, false);
                    }
                }
                writer.write("\r\n");
            }
            else {
                // A previous plain paragraph closes only its paragraph tag.
                closeTagsOfType(9, false);
            }
            writer.write("\r\n");
        }

        boolean newRow = false;
        boolean startPara = false;

        if (elem.getParaProps().hasListIndex()) {
            if (currentPara != null && (currentPara.getParaProps().hasListIndex())) {
                // For a list paragraph following another, unrollNum counts further list tags to
                // close: for a different list, the previous level minus the new level plus one (1
                // to 0 gives 2); for the same list at a shallower level, the difference (2 to 0
                // gives 2).
                int unrollNum = 0;
                if (currentPara.getParaProps().getNumbering().getListId() != elem.getParaProps().getNumbering().getListId()) {
                    unrollNum = currentPara.getParaProps().getListLevel() - elem.getParaProps().getListLevel() + 1;
                } else if (currentPara.getParaProps().getListLevel() > elem.getParaProps().getListLevel()) {
                    unrollNum = currentPara.getParaProps().getListLevel() - elem.getParaProps().getListLevel();
                }

                // Each round searches from the top of the tag stack for the nearest unordered (17)
                // or ordered (8) list tag and closes it; an empty stack ends the loop early.
                for (;unrollNum > 0 && tagStack.size() > 0; unrollNum--) {
                    for (int ind = tagStack.size() - 1; ind >= 0; ind--) {
                        TagChairPair tcpOn = (TagChairPair) tagStack.get(ind);
                        if (tcpOn.tag.type == 17) {
                            closeTagsOfType(17, false);
                            break;
                        } else if (tcpOn.tag.type == 8) {
                            closeTagsOfType(8, false);
                            break;
                        }
                    }
                }
            }

            // Ids and levels default to -1 when there is no list on that side, so a paragraph
            // outside any list compares lower than any real level.
            int prevIndex = (currentPara != null && (currentPara.getParaProps().hasListIndex())) ?
                    currentPara.getParaProps().getNumbering().getListId() : -1;
            int elemIndex = elem.getParaProps().hasListIndex() ? elem.getParaProps().getNumbering().getListId() : -1;

            int prevLevel = (currentPara != null && (currentPara.getParaProps().hasListIndex())) ?
                    currentPara.getParaProps().getListLevel() : -1;
            int elemLevel = elem.getParaProps().hasListIndex() ? elem.getParaProps().getListLevel() : -1;

            // New list tags are opened when there is no previous paragraph, the previous one was
            // not in a list, the list changed, or the level increased.
            if (currentPara == null || prevIndex == -1 || prevIndex != elemIndex || prevLevel < elemLevel) {
                // in a new list or new level.
                int diff = 1;
                boolean isDiff = false;

                // When the level increases, one list tag is opened for each level in between. For
                // example, going from level 0 to 2 opens levels 1 and 2; a first list paragraph at
                // level 2 (prevLevel -1) opens levels 0, 1 and 2.
                if (prevLevel < elemLevel) {
                    diff = elemLevel - prevLevel;
                    isDiff = true;
                }
                for (int i = 0; i < diff; i++) {
                    ParaSubList sublist = document3.getHeader().getParaSubList(elemIndex, isDiff ? (prevLevel + 1 + i) :
                                                    elemLevel);
                    // A sublist with number positions is written as an ordered list, any other as
                    // an unordered list.
                    boolean ordered = sublist.hasPositions();
                    StringBuilder tag = new StringBuilder();
                    StringBuilder styleBuf = new StringBuilder();
                    HtmTag baseTag;
                    if (ordered) {
                        tag.append("<ol");
                        baseTag = ORDERED_LIST_TAG;
                        // The start attribute is written only when the paragraph's line property
                        // is set to something other than 1, so numbering that starts at 1 keeps
                        // the browser default.
                        IntProperty startat = elem.getLineProperty();
                        if (startat.isSet() && startat.getValue() != 1)
                            tag.append(String.format(" start=\"%s\"", startat.getValue()));
                    } else {
                        tag.append("<ul");
                        baseTag = UNORDERED_LIST_TAG;
                    }
                    // The bullet style is built with spaces, not line breaks, because it goes into
                    // an attribute.
                    appendListBullet(elem, sublist, styleBuf, ordered, false);
                    if (styleBuf.length() > 0)
                        tag.append(" style=\"").append(styleBuf.toString()).append("\"");
                    tag.append(">");
                    writer.write(tag.toString());
                    // The complete start tag is pushed so the list can be closed by type later.
                    pushTag(new HtmTag(baseTag, tag.toString()));
                }
            }
            // The comparison state for the list item is built from the default paragraph style
            // with the sublist's border, so the item's inline style holds only what differs from
            // that.
            ElementPara liPara = new ElementPara(document3.getHeader().getDefaultStyle(1).getParaProps());
            ParaSubList sublist = document3.getHeader().getParaSubList(elem.getParaProps().getNumbering().getListId(), elem.getParaProps().getListLevel());
            liPara.getParaProps().setBorder(sublist.getParaProps().getBorderProperty());
            writeListItem(liPara, elem, sublist);
        } else {
            // Only a paragraph outside any list gets a p or special tag; list paragraphs are
            // represented by their li alone.
            startPara = true;
        }

        if (startPara || newRow) {
            // The paragraph's text starts in the paragraph's own bold and italic (its style's, written in its rule).
            currentChar.setBold(null);
            currentChar.setItalic(null);
            currentChar.setParent(elem);
            // Only entry 0 has a style name, so a match writes "<p"; a paragraph whose style is
            // null also matches it.
            int indSpecial = -1;
            for (int ind = 0; ind < paraTypes.length; ind++)
                if (paraTypes[ind].styleName != null && (elem.getParaProps().getStyle() == null || elem.getParaProps().getStyle().toLowerCase().equals(paraTypes[ind].styleName.toLowerCase()))) {
                    indSpecial = ind;
                    writer.write('<' + paraTypes[ind].tagName);
                    break;
                }
            if (sty != null) {
                // The class attribute is written only when no special tag was chosen and the
                // document does not use legacy styles.
                if (indSpecial == -1 && !document3.getHeader().isLegacyStyles()) {
                    writer.write("<p class='s" + sty.getIndex() +"'");
                }

                StringBuilder styleBuf = new StringBuilder();
                // Inline spacing is compared against the parent style's own props, so only the
                // paragraph's differences from its style are written.
                appendParaSpacing(elem.getParaProps(), sty.getParaProps(), styleBuf, false);
                if (styleBuf.length() > 0) {
                    writer.write(" style='" + styleBuf.toString() + "'");
                }
                // The style's font and size become the character state, so writeChar writes only
                // what characters change from the paragraph style.
                currentChar.setFont(new FontProperty(sty.getCharProps().resolveFont().getName()));
                currentChar.setFontSize(Integer.valueOf(sty.getCharProps().getEffectiveFontSize()));
            }


            // The direction attribute here follows the paragraph's own direction, unlike
            // writeChar, which writes one only when a character opposes it.
            if (!document3.getHeader().isRtlContent())
                writer.write(">");
            else
                writer.write(elem.getParaProps().isRtl() ? " dir='RTL'>" : " dir='LTR'>");
            
            // The pushed tag matches what was opened, so closeTagsOfType can close it when the
            // next paragraph or a table starts.
            if (indSpecial == -1) {
                pushTag(PARAGRAPH_TAG);
            } else {
                pushTag(paraTypes[indSpecial].htmTag);
            }
        }

        // currentPara now names this paragraph, so the next writePara or writeTable knows which
        // tags to close.
        currentPara = elem;
        bodyStarted = true;
    }

    /**
     * Write out a list item (paragraph that is part of a list).
     *
     * @param state
     * @param src
     * @param sublist
     * @throws IOException
     */
    private void writeListItem(ElementPara state, ElementPara src, ParaSubList sublist) throws IOException {
        document3.getHeader().getStyleByName(src.getParaProps().getParentName());
        StringBuilder tag = new StringBuilder();
        tag.append("<li");

        // Write out indent data.
        StringBuilder styleBuf = new StringBuilder();
        // The inline style holds the margin halfway between first line and left indent, spacing
        // that differs from the state, and zero padding.
        appendLiMargin(src, state, sublist, styleBuf, false);
        appendListPadding(src, sublist, styleBuf, false);
        if (styleBuf.length() > 0) {
            tag.append(" style='" + styleBuf.toString() + "'");
        }
        tag.append(">\r\n");
        writer.write(tag.toString());
        // The li start tag is pushed so the next paragraph or table can close it as a list item
        // tag.
        pushTag(new HtmTag(LIST_ITEM_TAG, tag.toString()));
    }

}

package net.evsavo.document.element.field;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.UnitConverter;
import net.evsavo.xmlreport.FontMeasurer;
import net.evsavo.xmlreport.TextMetrics;

/**
 * A check box in a .docx or .pptx file that was a Word form or older .doc. This element holds the text
 * in the body.
 */
public class ElementFieldFormCheckBox extends ElementFieldForm implements IElementFormCheckBox {

    public static final int STATE_UNCHECKED = 0, STATE_CHECKED = 1, STATE_DEFAULT = 2; 

	
    /**
     * The checked state. Use this to set, instead of the lower level ffData.
     */
    private int checkedState = STATE_DEFAULT;

    /**
     * The default checked state, used when the checked state is STATE_DEFAULT.
     */
    private boolean defaultChecked = false;

    /**
     * Size if not autosized.
     */
    private int size = 20;

    /**
     * True if the check box is autosized.
     */
    private boolean sizeAuto = true;

    /**
     * Create a field element.
     */
    protected ElementFieldFormCheckBox(String ffData, ElementChar charField, String instrText, ListBody body)
            throws TemplateParseException, TinyException {
        // The base class keeps the body and charField; everything below only adds to that body.
        super(ffData, charField, instrText, body);
        try {
            if (ffData != null) {
                XmlDocument xml = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));

                // The default is read first so it can serve as the fallback when w:checked has no
                // usable value.
                defaultChecked = readBoolSetting(xml, "/w:ffData/w:checkBox/w:default", defaultChecked);

                XmlNode element = (XmlElement2)xml.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:checkBox/w:checked");
                // Without a w:checked element the state stays STATE_DEFAULT, so isChecked follows
                // defaultChecked.
                if (element!=null) {
	                boolean on = readBoolSetting(xml, "/w:ffData/w:checkBox/w:checked", defaultChecked);
	                checkedState = on ? STATE_CHECKED : STATE_UNCHECKED;
                }
                
                XmlNode node = xml.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:checkBox/w:size/@w:val");
                // An empty or missing w:val leaves size at 20; a non-numeric value throws
                // NumberFormatException out of the constructor.
                if (node != null && node.getText() != null && node.getText().length() > 0) {
                    size = Integer.parseInt(node.getText());
                    sizeAuto = false;
                }

                // A w:sizeAuto element overrides the value set above; when it is absent, sizeAuto
                // keeps that value.
                sizeAuto = readBoolSetting(xml, "/w:ffData/w:checkBox/w:sizeAuto", sizeAuto);
            }
        } catch (UnsupportedEncodingException e) {
            //should never happen
            throw new TemplateParseException(e, 2, ffData, 0);
        }

        // If the body has a text element, keep the text.
        // If NOT, we need to create the text char to represent the check box and stuff it in the body.
        boolean hasText = false;
        // Any ElementText in the body counts; the run properties in ElementChar elements do not.
        for (Object elem : body) {
            if (elem instanceof ElementText) {
                hasText = true;
                break;
            }
        }
        // Existing text is kept as is and pseudoText stays false, so no symbol is added.
        if (hasText) {
            DebugException2.breakIfDebug();
            return;
        }

        // The original run properties are kept so they can be appended after the symbol and
        // restore the font for what follows.
        ElementChar origCharField = charField;
        charField = new ElementChar(charField);
        
        // The copy is switched to Wingdings so the two private-use characters below draw as box
        // glyphs.
        charField.setFontNames("Wingdings", "Wingdings", null, null, null, null, null, null, null);
        charField.clearCache();
        
        // If not autosized, use the fixed size.
        if (!isEnabled())
            charField.setFontSize(size);
            
        // Order matters: symbol font run, then the glyph, then the original run, so only the glyph
        // uses Wingdings.
        body.append(charField);
        // The glyph is chosen once, at construction; later calls to setChecked do not change the
        // body text.
        body.append(new ElementText(isChecked() ? "\uf078" : "\uf06f"));
        body.append(origCharField);
        // Marks that the body text was created here rather than read from the document.
        pseudoText = true;
    }

    /**
     * Create the object from the fields.
     */
    private ElementFieldFormCheckBox(boolean isSimple, ElementChar charField, String instrText, ListBody body,
                                     boolean enabled, String name, String ffData, boolean pseudoText, int checked, boolean defaultState, int size, boolean sizeAuto) {
        super(isSimple, charField, instrText, body, enabled, name, ffData, pseudoText);
        this.checkedState = checked;
        this.defaultChecked = defaultState;
        this.size = size;
        this.sizeAuto = sizeAuto;
    }

    /**
     * Copy constructor.
     */
    public ElementFieldFormCheckBox(ElementFieldFormCheckBox src, int copyMode) {
        super(src, copyMode);
        this.checkedState = src.checkedState;
        this.defaultChecked = src.defaultChecked;
        this.size = src.size;
        this.sizeAuto = src.sizeAuto;
    }

    /**
     * Make a copy of this field.
     *
     * @param copyProps Unused.
     * @param copyBody  The copy mode passed to the copy constructor.
     * @return The new copy of this node and its children.
     */
    public ElementFieldFormCheckBox copyField(int copyProps, int copyBody) {
        return new ElementFieldFormCheckBox(this, copyBody);
    }


    /**
     * Returns the rectangle of the check box symbol in the line, made square.
     */
    @Override
    public RectangleInt layoutOn(ElementLine line) throws IOException, OutputLimitationException
    {
        RectangleInt rect = null;   
        ElementChar charOn = null;   
        // If the body holds several text elements, the last one wins; charOn is the most recent
        // ElementChar before it.
        for (DocIterator it = new DocIterator(body); it.hasNext(); )
        {
        	Element element = it.advance();
            if (element instanceof ElementChar)
                charOn = (ElementChar)element;  
            
        	if (element instanceof ElementText)
            {
                ElementText pos = (ElementText)element;
                FontMeasurer formatter = new FontMeasurer(0, null);
                DocHeader docHeader = element.findDocHeader();
                // charOn must already be set when text is reached, otherwise this throws a
                // NullPointerException.
                TextMetrics textBlockLayout = formatter.layoutText(pos.getText(), 
                		docHeader.findFontByName(charOn.getFontName()).getDisplayName(), charOn.getEffectiveFontSize(), 0);

                // Half the ascent in points, converted to twips, gives the symbol height; e.g. an
                // ascent of 10 pt gives 5 pt, which is 100 twips.
                int height = UnitConverter.pointsToTwips(textBlockLayout.getAscent() / 2.0F);
                int width = height;

                // The box sits on the line bottom and rises by its height.
                rect = new RectangleInt(pos.getPosX(), line.getBottom() - height, width, height);
          }   	
        }
        
        if (rect==null)
        	return null; // just text
        
        // Width equals height here, so xtra is 0 and the rectangle is already square; the
        // adjustment only matters if the width is computed differently.
        int xtra = rect.width - rect.height;
        rect.y -= xtra/2; rect.height += xtra;	// square
        return rect;
        
    }



    /**
     * Returns true if the checkbox is checked.
     */
    @Override
    public boolean isChecked() {
        // Only breaks in the debugger; it does not change the result.
        DebugException2.breakIf(checkedState == STATE_UNCHECKED);
        if (checkedState == STATE_CHECKED)
            return true;
        else if (checkedState == STATE_UNCHECKED)
            return false;
        else // default state, return the underlying default
        if (defaultChecked)
            return true;
        return false;
    }

    /**
     * Set the check box as on or off and write it to the ffData default.
     */
    @Override
    public void setChecked(boolean isChecked) {
        // The in-memory state changes first, so it holds even if rewriting ffData fails below.
        checkedState = isChecked ? STATE_CHECKED : STATE_UNCHECKED;
        try {
            // A null ffData throws here; the catch below swallows it and ffData stays unchanged.
            XmlDocument xml = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));

            // update the document level setting
            XmlElement2 elemFfData = (XmlElement2)xml.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData");
            XmlElement2 elemCheckBox = (XmlElement2)elemFfData.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:checkBox");
            // Missing w:checkBox or w:default elements are created so the value can always be
            // written.
            if (elemCheckBox == null) {
                DebugException2.breakIfDebug();
                elemCheckBox = elemFfData.addElement("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:checkBox");
            }
            XmlElement2 elemDefault = (XmlElement2)elemCheckBox.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:default");
            if (elemDefault == null) {
                DebugException2.breakIfDebug();
                elemDefault = elemCheckBox.addElement("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:default");
            } else if (elemDefault.hasAttribute("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"))
                elemDefault.removeAttribute("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            // The value is written to w:default, and to w:checked when that element is present.
            elemDefault.addAttribute("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", isChecked ? "1" : "0");
            XmlElement2 elemChecked = (XmlElement2)elemCheckBox.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:checked");
            if (elemChecked != null) {
                if (elemChecked.hasAttribute("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"))
                    elemChecked.removeAttribute("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                elemChecked.addAttribute("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", isChecked ? "1" : "0");
            }

            // If any step above throws, ffData keeps its previous text while checkedState already
            // holds the new value.
            ffData = xml.toXmlString(false);
        } catch (Exception ex) {
            DebugException2.breakIfDebug();
        }
    }

    /**
     * The size of a fixed-size check box.
     */
    @Override
    public int getSize() {
        return size;
    }

    /**
     * True if the check box is autosized.
     */
    @Override
    public boolean isEnabled() {
        // Returns sizeAuto, so the constructor applies the fixed size only when the check box is
        // not autosized.
        return sizeAuto;
    }

    public ElementFieldForm duplicateForm(int copyProps, int copyBody) {
        return copyField(copyProps, copyBody);
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copyField(copyProps, copyBody);
    }
}

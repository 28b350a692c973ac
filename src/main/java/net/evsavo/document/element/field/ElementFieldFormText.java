package net.evsavo.document.element.field;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ListIterator;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.TemplateParseException;

/**
 * A text box in a .docx or .pptx file that was a Word form or older .doc. This element holds the text
 * in the body.
 */
public class ElementFieldFormText extends ElementFieldForm implements IElementFormText {
	  
    /**
     * The default text of the field.
     */
    private String defaultText;

    /**
     * The format setting, trimmed and lower case.
     */
    private String format;
	
    /**
     * The max length of the data a user can enter.
     */
    private int maxLength;
    
    /**
     * The input type, trimmed and lower case.
     */
    private String fieldType;

    /**
     * Create a field element.
     */
    protected ElementFieldFormText(String ffData, ElementChar charField, String instrText, ListBody body)
            throws TemplateParseException, TinyException {
        super(ffData, charField, instrText, body);
        // With no ffData all settings keep their Java defaults: null strings and a maxLength of 0.
        if (ffData==null)
        	return;
    	
        try {
            XmlDocument xml = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));
            XmlNode attr = xml.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:textInput/w:default/@w:val");
            // Unlike the other settings, the default text is taken even when it is empty.
            if (attr != null)
                defaultText = attr.getText();

            // There are many settings on textInput. Checking for some here.
            attr = xml.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:textInput/w:format/@w:val");
            if (attr != null && attr.getText()!=null && attr.getText().length() > 0) {
                // Format and type are stored trimmed and in lower case, so comparisons must use
                // lower-case values.
                format = attr.getText().trim().toLowerCase();
            }

            attr = xml.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:textInput/w:maxLength/@w:val");
            if (attr != null && attr.getText()!=null && attr.getText().length() > 0) {
                DebugException2.breakIfDebug();
                // A non-numeric value throws NumberFormatException out of the constructor.
                maxLength = Integer.parseInt(attr.getText());
            }

            attr = xml.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:textInput/w:type/@w:val");
            if (attr != null && attr.getText()!=null)
                fieldType = attr.getText().trim().toLowerCase();
            
        } catch (UnsupportedEncodingException e) {
            //should never happen
            throw new TemplateParseException(e, 2, ffData, 0);
        }
    }

    /**
     * Create the object from the fields.
     */
    private ElementFieldFormText(boolean isSimple, ElementChar charField, String instrText, ListBody body,
                            boolean enabled, String name, String ffData, boolean pseudoText, String defaultText, String format, int maxLength, String fieldType) {
        super(isSimple, charField, instrText, body, enabled, name, ffData, pseudoText);
        this.defaultText = defaultText;
        this.format = format;
        this.maxLength = maxLength;
        this.fieldType = fieldType;
    }

    /**
     * Copy constructor.
     */
    public ElementFieldFormText(ElementFieldFormText src, int copyMode) {
        super(src, copyMode);
        this.defaultText = src.defaultText;
        this.format = src.format;
        this.maxLength = src.maxLength;
        this.fieldType = src.fieldType;
    }

    /**
     * Make a copy of this field.
     * @param copyProps Unused.
     * @param copyBody The copy mode passed to the copy constructor.
     * @return The new copy of this node and its children.
     */
    public ElementFieldFormText copyField(int copyProps, int copyBody) {
        return new ElementFieldFormText(this, copyBody);
    }


    /**
     * The default text of the field.
     * @return The text.
     */
    @Override
    public String getValue() {
        return defaultText;
    }

	/**
	 * Set the default text in the ffData and in the body.
	 */
	@Override
	public void setValue(String str){
        // With no ffData only the body and the default text change.
        try {
          if (ffData != null) {
            XmlDocument xml = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));
            XmlElement2 elemFfData = (XmlElement2)xml.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData");
            XmlElement2 elemTextInput = (XmlElement2)elemFfData.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:textInput");
            if (elemTextInput==null)
            {
                DebugException2.breakIfDebug();
                elemTextInput = elemFfData.addElement("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:textInput");
            }
            XmlElement2 elemDefault = (XmlElement2)elemTextInput.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:default");
            if (elemDefault == null) {
                elemDefault = elemTextInput.addElement("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:default");
            }
            else if (elemDefault.hasAttribute("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"))
                elemDefault.removeAttribute("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            // Any old w:val is removed first, so the element carries only the new value.
            elemDefault.addAttribute("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", str);
            ffData = xml.toXmlString(false);
          }
            
            // The first text element gets the text, the elements after it are deleted.
            boolean setBody = false;
            // Only the first text element gets the new value; elements after it are removed so the
            // old text does not remain.
            for (ListIterator it = body.listIterator(); it.hasNext(); ) {  
                Element elemOn = (Element)it.next();
                if (!(elemOn instanceof ElementText))
                    continue;
                ((ElementText)elemOn).setText(str);
                // nextIndex is already past the current element, so removal starts right after
                // the text.
                int index = it.nextIndex();
                DebugException2.breakIf(body.size() > index);
                // removeAt(index) needs size > index, so the loop stops when size equals index.
                while (body.size() > index)
                    body.removeAt(index);
                setBody = true;
                break;
            }
            
 			// A body with no text element gets one appended with the new value.
 			if (!setBody)
			{
 				DebugException2.breakIfDebug();
                body.append(new ElementText(str));
			}
            defaultText = str;
           
        } catch (Exception ex) {
            DebugException2.breakIfDebug();
        }
	}    

	@Override
	public String getDefaultValue()
	{
	  return defaultText;
	}
	
    /**
     * The most chars that can be typed.
     */
	@Override
	public int getMaxLength()
	{
		return maxLength;
	}


	/**
	 * Hint for "text edit control".
	 * @see IElementFormText
	 */
	@Override
	public String getPlaceholder()
	{
		// This returns the input type from w:type, not a placeholder string.
		return fieldType;
	}

	/**
	 * A simple one line input field.
	 */
	@Override
	public int getMode()
	{
		return 0;
	}

    public ElementFieldForm duplicateForm(int copyProps, int copyBody) {
        return copyField(copyProps, copyBody);
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copyField(copyProps, copyBody);
    }
}

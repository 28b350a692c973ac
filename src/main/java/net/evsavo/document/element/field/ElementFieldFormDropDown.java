package net.evsavo.document.element.field;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.TemplateParseException;

/**
 * A drop down box in a .docx or .pptx file that was a Word form or older .doc. This element holds the text
 * in the body.
 */
public class ElementFieldFormDropDown extends ElementFieldForm implements IElementFormDropDown {
	  
    /**
     * The index of the default item. This is NOT the selection.
     */
    private int defaultIndex;

    /**
     * The index of the selected item.
     */
    private int resultIndex;
    
   /**
     * The list box items, in order.
     */
    private String[] listEntries;
    

    /**
     * Create a field element.
     */
    protected ElementFieldFormDropDown(String ffData, ElementChar charField, String instrText, ListBody body)
               throws TemplateParseException, TinyException {
    	super(ffData, charField, instrText, body);
    	// With no ffData the list is empty and the body is left untouched.
    	if (ffData==null)
    	{
    		listEntries = new String[0];
    		return;
    	}	
    	
        try {
            XmlDocument xml = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));
            
            XmlNode attr = xml.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:ddList/w:default/@w:val");
            if (attr != null && attr.getText()!=null && attr.getText().length() > 0) {
                // Missing or empty values leave both indexes at 0; non-numeric ones throw
                // NumberFormatException.
                defaultIndex = Integer.parseInt(attr.getText());
            }
            
            attr = xml.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:ddList/w:result/@w:val");
            if (attr != null && attr.getText()!=null && attr.getText().length() > 0) {
               resultIndex = Integer.parseInt(attr.getText());
            }

            // This list entries will tell us how long the resulting text needs to be.
            XmlNodeList list = xml.selectNodesWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:ddList/w:listEntry");
            if (list!=null)
            {
            	listEntries = new String[list.size()];
            	int index = 0;
            	for (Iterator it = list.iterator(); it.hasNext(); )
            	{
                	XmlElement2 element = (XmlElement2) it.next();
                	// An entry with no w:val is stored as null, which the length loop below would
                	// dereference.
                	listEntries[index++] = element.getAttributeValue("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            	}
            }
            else
            {
            	DebugException2.breakIfDebug();
            	listEntries = new String[0];
            }
        } catch (UnsupportedEncodingException e) {
            //should never happen
            throw new TemplateParseException(e, 2, ffData, 0);
        }
		// An out-of-range selection keeps the body as read; a negative index is not guarded and
		// would throw when indexing listEntries.
		if (resultIndex >= listEntries.length)
			return;
        
        // If the body has no text, create the text of the selected item.
        boolean hasChar = false;
        // Run properties are skipped; any existing text means the body already shows the choice,
        // so nothing is added.
        for (Object elem : body) {
            if (elem instanceof ElementChar)
            {
            	hasChar = true;
                continue;
            }
            if (elem instanceof ElementText)
            {
                DebugException2.breakIfDebug();
            	return;
            }
        }

        // A run is added first so the generated text has formatting to use.
        if (!hasChar)
      	  body.append(new ElementChar(charField));
      	
        int len = 0;
    	for (int ind = 0; ind < listEntries.length; ++ind)
    		len = Math.max(len, listEntries[ind].length());
    	// The width comes from the longest entry plus 8; e.g. entries "Yes" and "Maybe" give 5 + 8
    	// = 13 chars.
    	len += 8;  // guess at some padding

    	// The selected item is padded with spaces to that width, so the field keeps the same width
    	// whichever item is selected.
    	StringBuffer text = new StringBuffer(listEntries[resultIndex]);
    	while (text.length()<len)
    		text.append(' ');
    	
          body.append(new ElementText(text.toString()));  
          pseudoText = true;
    }

    /**
     * Create the object from the fields.
     */
    private ElementFieldFormDropDown(boolean isSimple, ElementChar charField, String instrText, ListBody body,
                            boolean enabled, String name, String ffData, int indexDefault, int indexResult, String[] entries, boolean pseudoText) {
    	super(isSimple, charField, instrText, body, enabled, name, ffData, pseudoText);
    	defaultIndex = indexDefault;
    	resultIndex = indexResult;
    		listEntries = entries;
    }

    /**
     * Copy constructor.
     */
    public ElementFieldFormDropDown(ElementFieldFormDropDown src, int copyMode) {
        super(src, copyMode);
        defaultIndex = src.defaultIndex;
    	resultIndex = src.resultIndex;
    	// The entries array is shared with the source, not copied.
    	listEntries = src.listEntries;
    }

    /**
     * Make a copy of this field.
     * @param copyProps Unused.
     * @param copyBody The copy mode passed to the copy constructor.
     * @return The new copy of this node and its children.
     */
    public ElementFieldFormDropDown copyField(int copyProps, int copyBody) {
        return new ElementFieldFormDropDown(this, copyBody);
    }

  	/*
  	 * Returns the index of the selected item.
  	 */
    @Override
    public int getSelectedIndex()
    {
      return resultIndex;
    }


    /**
     * Returns the index of the selected item.
     */
    @Override
    public int getItemCount()
    {
        // This returns resultIndex, not the number of entries.
        return resultIndex;
    }
    
    @Override
    public String[] getItems()
    {
        return listEntries;
    }
    
    @Override
    public void setItems(String[] entries)
    {
    	// The field changes first, so it holds even if rewriting ffData fails below.
    	listEntries = entries;
        try {
            XmlDocument xml = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));
            XmlElement2 elemFfData = (XmlElement2)xml.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData");
            XmlElement2 elemDdList = (XmlElement2)elemFfData.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:ddList");
            if (elemDdList==null)
            {
                DebugException2.breakIfDebug();
                elemDdList = elemFfData.addElement("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:ddList");
            }

            // remove entries
            XmlNodeList list = elemDdList.getElements();
        	// Every existing listEntry child is detached before the new entries are added, so old
        	// and new lists never mix.
        	for (Iterator it = list.iterator(); it.hasNext(); )
        	{
            	XmlNode node = (XmlNode) it.next();
            	if (node.getName().equals("listEntry"))
            		node.detach();
        	}
        	
        	// The entries are written in array order; a null entries array throws here and is
        	// swallowed by the catch.
        	for (int ind = 0; ind < entries.length; ++ind) {
                XmlElement2 elemListEntry = elemDdList.addElement("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:listEntry");
                elemListEntry.addAttribute("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", entries[ind]);
        	}
            // ffData is replaced only when every step above succeeded.
            ffData = xml.toXmlString(false);
        } catch (Exception ex) {
            DebugException2.breakIfDebug();
        }
    }

    /**
     * True if user can select multiple items.
     */
    @Override
    public boolean isMultiSelect()
    {
    	return true; // allow multiple select of these.
    }

    public ElementFieldForm duplicateForm(int copyProps, int copyBody) {
        return copyField(copyProps, copyBody);
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copyField(copyProps, copyBody);
    }
}

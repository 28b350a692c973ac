package net.evsavo.format.htm.convert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of parsed style attributes; null entries are never stored, so every index below
 * size() returns a non-null attribute.
 */
class AttributeList2
    implements Serializable
{
  private List<HtmlAttribute3> attributes;


  public AttributeList2()
  {
    init();
  }

  public int size()
  {
    return attributes.size();
  }

  public HtmlAttribute3 getAttribute(int i)
  {
    return attributes.get(i);
  }

  /**
   * Case-insensitive match on the name; returns the first match when names repeat, or null if none
   * matches.
   */
  public HtmlAttribute3 findAttribute(String name)
  {
    for(int i=0; i<size(); i++)
    {
      if( getAttribute(i).getName().equalsIgnoreCase(name) )
      {
        return getAttribute(i);
      }
    } // end for
    return null;
  } // end method findAttribute()

  private void init()
  {
    attributes = new ArrayList<HtmlAttribute3>();
  } // end method init()

  public void add(HtmlAttribute3 attribute)
  {
    if( attribute != null )
    {
      attributes.add(attribute);
    }
  } // end method add(HtmlAttribute3)
} // end class AttributeList2

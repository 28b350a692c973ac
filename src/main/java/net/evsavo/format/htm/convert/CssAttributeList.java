/*
 * Holds parsed CSS attributes in the order they were added and looks them up by name, ignoring
 * case.
 */
package net.evsavo.format.htm.convert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class CssAttributeList
    implements Serializable
{
  private List<CssAttribute> attributes;


  public CssAttributeList()
  {
    init();
  }

  public int size()
  {
    return attributes.size();
  }

  public CssAttribute getAttribute(int i)
  {
    return attributes.get(i);
  }

  public CssAttribute findAttribute(String name)
  {
    // A linear scan. When names are duplicated, the attribute added first wins; null comes back
    // when nothing matches.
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
    attributes = new ArrayList<CssAttribute>();
  } // end method init()

  public void add(CssAttribute attribute)
  {
    // Null attributes are skipped, so findAttribute can call getName on every stored entry.
    if( attribute != null )
    {
      attributes.add(attribute);
    }
  } // end method add(CssAttribute)
} // end class CssAttributeList

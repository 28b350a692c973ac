/*
 * Lets an element carry a BaseTag along with a tagged flag.
 */
package net.evsavo.document;

import net.evsavo.tags.BaseTag;

public interface IElementWithTag
{
  BaseTag getTag();
  void setTag(BaseTag tag);

	boolean isTagged();
  void setTagged(boolean tagged);

}

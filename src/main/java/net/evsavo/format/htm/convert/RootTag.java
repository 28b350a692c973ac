package net.evsavo.format.htm.convert;

/*Artificial root element that acts as a container for the topmost element(s) of the parsed
  document. If there is an &lt;html&gt; element, then it appears under here.
*/
class RootTag extends AttributedTag {
    public RootTag() {
        // Attributes are null here, unlike the empty string used by GenericStartTag.
        super("#root", null);
    }
}

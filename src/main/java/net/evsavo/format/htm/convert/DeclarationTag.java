/*
 * Tag for text starting with "!", kept by name with no attributes.
 */
package net.evsavo.format.htm.convert;

class DeclarationTag extends TagElement {

    public DeclarationTag(String tagName) {
        super(tagName, null);
    }

}

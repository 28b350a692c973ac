/*
 * Named attribute fixed to the name "rowspan" for its owning tag.
 */
package net.evsavo.format.htm.convert;

class RowspanAttribute extends NamedAttribute {

    public RowspanAttribute(String value, TagElement tag) {
        super("rowspan", value, tag);
    }

}

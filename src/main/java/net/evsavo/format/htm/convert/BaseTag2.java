package net.evsavo.format.htm.convert;

/**
 * Adds nothing to HtmlTag2; it exists only as a shared parent type.
 */
abstract class BaseTag2 extends HtmlTag2 {

    protected BaseTag2(String tagName, String tagAttrs) {
        super(tagName, tagAttrs);
    }

}

package net.evsavo.format.htm.convert;

/**
 * Line break tag built on EmptyTag with its raw attribute string.
 */
class BrTag extends EmptyTag {

    public BrTag(String tagAttrs) {
        super("br", tagAttrs);
    }
}

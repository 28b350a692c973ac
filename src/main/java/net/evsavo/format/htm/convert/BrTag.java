package net.evsavo.format.htm.convert;

/**
 * Line break tag built on BaseTag2 with its raw attribute string.
 */
class BrTag extends BaseTag2 {

    public BrTag(String tagAttrs) {
        super("br", tagAttrs);
    }
}

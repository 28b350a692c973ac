package net.evsavo.format.htm.convert;

/**
 * Image tag built on EmptyTag with its raw attribute string.
 */
class ImgTag extends EmptyTag {

    public ImgTag(String tagAttrs) {
        super("img", tagAttrs);
    }
}

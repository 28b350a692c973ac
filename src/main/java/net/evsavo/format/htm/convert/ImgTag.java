package net.evsavo.format.htm.convert;

/**
 * Image tag built on BaseTag2 with its raw attribute string.
 */
class ImgTag extends BaseTag2 {

    public ImgTag(String tagAttrs) {
        super("img", tagAttrs);
    }
}

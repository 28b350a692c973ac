package net.evsavo.document.element;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.evsavo.document.BorderProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.PointInt;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.StringProperty;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.drawing.RelativeFrom;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.drawing.HorizontalRelativeFrom;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Log;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.pptx.SpTreeWrapper;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.FileUtils2;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.layout.BlockLayout;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A picture in the document. Pictures keep an index into the
 * DocHeader picture cache instead of storing the bytes themselves,
 * so several logical copies can share a single physical picture.
 */
public class ElementPict extends ElementBlock implements IElementWithTag {

    private float scaleX;
    private float scaleY;

    /** How the image is cropped. Negative values pad instead of crop. */
    protected EdgeInsets crop = null;

    /** The mode for cropping. 0 = no cropping, 1 = fit within the container, 2 = fill the container. */
    protected int cropMode = 0;

    /** Name of the picture. */
    protected StringProperty nameProperty; // = null;

    /** Index into the DocHeader cache for this picture or -1 if none. */
    private int cacheIndex = -1;

    /** Relationship id of the picture. */
    private String relId;

    /** Picture number. */
    private int picNum;

    /** picture name or null to use the picture number. */
    private String name;

    /** picture description. */
    private String description;

    /** picture is decorative. */
    private boolean decorative;

    /** The width of the picture in pixels. */
    private int pixelWidth;

    /** The height of the picture in pixels. */
    private int pixelHeight;

    /** Whether this picture is legitimate (should leave on the child list). */
    private boolean legit;

    /** The picture should be flipped horizontally. */
    protected Boolean flipH;

    /** The picture should be flipped vertically. */
    protected Boolean flipV;

    /** The pptx picture definition or null if not a pptx picture. */
    private SpTreeWrapper spTree;

    /** The raw version of the svg. */
    private XmlDocument svg;

    /** The raw version of the pdf. */
    private byte[] pdf;

    /** The tag for this picture. */
    private BaseTag tag;

    /** Whether the tag has been used to populate the contents. */
    private boolean populated;

    /** Picture flag. */
    private boolean pictFlag;

    /** True once the picture holds image data. */
    private boolean hasImage;

    /** Default dpi for images. */
    private int defaultDpi;

    /** Whether to make a special check for an OLE header. */
    private boolean checkOleImages;

    /** For bitmaps, the stretch settings or null. */
    private ElementStretch stretch;

    /** Whether to unshift the parent textbox. */
    private boolean unshiftTextbox;

    private static final String EMPTY = "";
    private static final String[] headerPrefixes = {
            "",
    };
    private static final String[] bitmapHeaders = {
            "",
            "", "",
            "", "",
            ""
    };

    private static final int[] emptyInts = {
    };
    public PointInt origin;
    public PointInt offset;
    public PointInt anchor;
    private static Log logger = Log.getLogger(ElementPict.class);

    /**
     * Whether the picture is a watermark.
     */
    private boolean watermark;
    private static boolean defaultsLogged;

    public ElementPict() {
        loadDefaults();
        scaleX = 1.0f;
        scaleY = 1.0f;
        crop = new EdgeInsets();
        nameProperty = new StringProperty();
        pictFlag = false;
    }

    /**
     * Marks whether the picture holds image data.
     */
    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    private void loadDefaults() {
        ReportProperties properties = new ReportProperties();
        defaultDpi = properties.getInt("default.image.dpi");
        checkOleImages = properties.getBoolean("check.for.ole.images");
        if (!defaultsLogged && logger.isInfoEnabled()) {
            logger.info("check.for.ole.images set to " + checkOleImages);
            logger.info("default.image.dpi set to " + defaultDpi);
            defaultsLogged = true;
        }
    }

    /**
     * Create a copy of this object.
     */
    public ElementPict(ElementPict src, boolean deepCopy) {
        super(src, deepCopy);
        loadDefaults();

        scaleX = src.scaleX;
        scaleY = src.scaleY;
        crop = src.crop;
        cropMode = src.cropMode;
        nameProperty = new StringProperty(src.nameProperty);

        cacheIndex = src.cacheIndex;
        relId = src.relId;
        picNum = src.picNum;
        name = src.name;
        description = src.description;
        decorative = src.decorative;
        pixelWidth = src.pixelWidth;
        pixelHeight = src.pixelHeight;
        legit = src.legit;
        flipH = src.flipH;
        flipV = src.flipV;

        spTree = src.spTree;
        tag = src.tag;
        populated = src.populated;
        pictFlag = src.pictFlag;

        stretch = src.stretch;
        svg = src.svg;
        pdf = src.pdf;

        watermark = src.watermark;
        unshiftTextbox = src.unshiftTextbox;

        if (src.origin != null)
            origin = new PointInt(src.origin);
        if (src.offset != null)
            offset = new PointInt(src.offset);
        if (src.anchor != null)
            anchor = new PointInt(src.anchor);
    }

    /** Standard constructor for image stream. */
    public ElementPict(DocHeader destHdr, InputStream stream, int imageFormat) throws DataSourceException, IOException, TinyException {
        this();
        loadImage(destHdr, stream, imageFormat, EMPTY);
    }

    /**
     * Standard constructor for image stream with tag data.
     */
    public ElementPict(DocHeader destHdr, InputStream stream, BaseTag tag, int imageFormat) throws DataSourceException, IOException, TinyException {
        this();
        this.tag = tag;
        if (tag != null && tag.getData() instanceof ElementPict)
            copyFrom((ElementPict) tag.getData());
        loadImage(destHdr, stream, imageFormat, EMPTY);
        if (tag != null)
            fitToContainer(0, 0);
    }

    /** Constructor for image stream with ElementPict as model. */
    public ElementPict(DocHeader destHdr, InputStream stream, ElementPict picture, int imageFormat) throws DataSourceException, IOException, TinyException {
        this(picture, false);
        loadImage(destHdr, stream, imageFormat, EMPTY);
    }

    /** Constructor for image stream with ElementPict as model and specified type.
     * @param encodedTagType The encoded type of the image, such as SVG.
     */
    public ElementPict(DocHeader destHdr, InputStream stream, ElementPict picture, String encodedTagType)
            throws DataSourceException, IOException, TinyException {
        this(picture, false);
        loadImage(destHdr, stream, -1, encodedTagType);
    }

    /**
     * Read the picture from the stream and set its size and position from the tag.
     */
    private void loadImage(DocHeader destHdr, InputStream stream, int imageFormat, String encodedTagType) throws DataSourceException, IOException, TinyException {
        byte[] buf = null;

        // svg and pdf streams are read in the switch below
        if (imageFormat != 10 && imageFormat != 11) {
            buf = FileUtils2.readAllBytes(stream);
        }

        // check for an OLE header
        if (checkOleImages && buf != null) {
            String strCheck = new String(buf, 0, Math.min(180, buf.length));
            boolean isEmbeddedImageType = true;
            for (String headerOn : headerPrefixes) {
                if (strCheck.startsWith(headerOn)) {
                    isEmbeddedImageType = false;
                    break;
                }
            }

            if (!strCheck.contains("Exif") && isEmbeddedImageType) {
                // check if it is actually bitmap rather than OLE header
                boolean noOLE = false;
                for (String bitmapHeader : bitmapHeaders) {
                    if (strCheck.startsWith(bitmapHeader)) {
                        noOLE = true;
                        break;
                    }
                }

                if (!noOLE) {
                    // try to remove OLE header
                    for (String bitmapHeader : bitmapHeaders) {
                        int pos = strCheck.indexOf(bitmapHeader);
                        if (pos > 0) {
                            if (bitmapHeader.equals(EMPTY)) {
                                int length = (buf[pos + 2] & 0xFF) + ((buf[pos + 3] & 0xFF) << 8) + ((buf[pos + 4] & 0xFF) << 16) + ((buf[pos + 5] & 0xFF) << 24);
                                // check length but with a bit of tolerance
                                int diff = Math.abs(length + pos - buf.length);
                                if (diff > 128) {
                                    continue;
                                    // the loop may find another match ahead
                                }
                            }
                            byte[] tmp = new byte[buf.length - pos];
                            System.arraycopy(buf, pos, tmp, 0, tmp.length);
                            buf = tmp;
                            break;
                        }
                    }
                }
            }
        }

        Map attrs = tag != null ? tag.getAttributes() : null;

        boolean setPictSize;
        boolean positionSet;
        if (tag != null && tag.getData() instanceof ElementPict) {
            setRelId(null);
            setPictSize = false;
            positionSet = true;
        } else {
            setPictSize = true;
            positionSet = false;
        }

        setHasImage(true);
        int xDPI = defaultDpi;
        int yDPI = defaultDpi;
        switch (imageFormat) {
            case 10:
                buf = FileUtils2.readAllBytes(stream);
                setSvg(XmlDocument.parse(new ByteArrayInputStream(buf)));
                int ind = destHdr.addPicture(null, 10, buf, false/*doCompress*/);
                setCacheIndex(ind);
                int[] widthHeight = ImageHandler.getSvgWidthHeight(buf);
                setPixelWidth(widthHeight[0]);
                setPixelHeight(widthHeight[1]);
                break;
            case 11:
                byte[] data = FileUtils2.readAllBytes(stream);
                setPdf(data);
                break;
            default:
                boolean useImageInfo = true;
                try {
                    switch (encodedTagType) {
                        case "SVG":
                            int imgInd = destHdr.addPicture(null, 10, buf, false/*doCompress*/);
                            setCacheIndex(imgInd);
                            useImageInfo = false;
                            break;
                        default:
                            break;
                    }

                    if (useImageInfo) {
                        ImageInfo ii = ImageHandler.readBitmapHeader(buf, imageFormat, defaultDpi, defaultDpi);
                        int imgInd = destHdr.addPicture(null, ii.getFormat(), buf, false/*doCompress*/);
                        setCacheIndex(imgInd);

                        setPixelWidth(ii.getSizeX());
                        setPixelHeight(ii.getSizeY());

                        xDPI = (ii.getDpiX() == -1 ? defaultDpi : ii.getDpiX());
                        yDPI = (ii.getDpiY() == -1 ? defaultDpi : ii.getDpiY());
                        float scale = getExtent().getWidth() / 1440.0F * ((float) xDPI / ii.getSizeX());
                        setScaleX(scale);
                        scale = getExtent().getHeight() / 1440.0F * ((float) yDPI / ii.getSizeY());
                        setScaleY(scale);

                    }
                } catch (Exception e) {
                    throw new DataSourceException("ReadBitmapHeader error", tag == null ? "" : tag.safeToText(), e, 6);
                }
                break;
        }

        setPicNum(destHdr.nextId());
        setLegit(true);

        if (setPictSize) {
            int width = (attrs != null && attrs.containsKey("width") ? Integer.parseInt((String) attrs.get("width")) : Math.max(
                    getPixelWidth() * 1440 / xDPI, getExtent().getWidth()));
            int height = (attrs != null && attrs.containsKey("height") ? Integer.parseInt((String) attrs.get("height")) : Math.max(
                    getPixelHeight() * 1440 / yDPI, getExtent().getHeight()));
            setExtent(new Extent((Integer.valueOf(Math.max(1, width))), Integer.valueOf(Math.max(1, height))));
        }
        if (attrs != null) {
            String imageSize = (String) attrs.get("image-size");
            if (imageSize != null && !(imageSize.equals("specified"))) {
                if (imageSize.equals("specified-width")) {
                    int height = getPixelHeight() * getWidth() / getPixelWidth();
                    // preserve width even if zero height
                    setExtent(new Extent((Integer.valueOf(getExtent().getWidth())), Integer.valueOf(Math.max(height, 1))));
                } else if (imageSize.equals("specified-height")) {
                    int width = getPixelWidth() * getHeight() / getPixelHeight();
                    // preserve height even if zero length
                    setExtent(new Extent((Integer.valueOf(Math.max(width, 1))), Integer.valueOf(getExtent().getHeight())));
                } else if (imageSize.equals("container")) {
                    // sized to the container in fitToContainer
                } else {
                    setExtent(new Extent((Integer.valueOf(Math.max(getPixelWidth() * 1440 / xDPI, 1))), Integer.valueOf(Math.max(
                            getPixelHeight() * 1440 / yDPI, 1))));
                }
            }
            if (!positionSet) {
                if (attrs.containsKey("wrap")) {
                    if (attrs.get("wrap").equals("FRONT")) {
                        setZIndex(1L);
                        msoWrap = new TextWrap(TextWrap.NONE);
                    } else if (attrs.get("wrap").equals("BEHIND")) {
                        setZIndex(-1L);
                        msoWrap = new TextWrap(TextWrap.NONE);
                    } else if (attrs.get("wrap").equals("SQUARE")) {
                        msoWrap = new TextWrap(TextWrap.SQUARE);
                    }
                }
                if (attrs.containsKey("horz-align")) {
                    String val = (String) attrs.get("horz-align");
                    if (val.equals("left"))
                        horzAlign = new HorzAlignProperty('l');
                    else if (val.equals("center"))
                        horzAlign = new HorzAlignProperty('c');
                    else if (val.equals("right"))
                        horzAlign = new HorzAlignProperty('r');
                }
                if (attrs.containsKey("vert-align")) {
                    String val = (String) attrs.get("vert-align");
                    if (val.equals("top"))
                        vertAlign = new VertAlignProperty('t');
                    else if (val.equals("center"))
                        vertAlign = new VertAlignProperty('c');
                    else if (val.equals("bottom"))
                        vertAlign = new VertAlignProperty('b');
                }
                if (attrs.containsKey("horz-position")) {
                    String val = (String) attrs.get("horz-position");
                    if (val.equals("column")) {
                        horzRelativeFrom = new HorizontalRelativeFrom(HorizontalRelativeFrom.COLUMN);
                    } else if (val.equals("inline")) {
                        horzRelativeFrom = new HorizontalRelativeFrom((byte) 0);
                    } else if (val.equals("margin")) {
                        horzRelativeFrom = new HorizontalRelativeFrom((byte) 1);
                    } else if (val.equals("page")) {
                        horzRelativeFrom = new HorizontalRelativeFrom((byte) 2);
                    }
                }
                if (attrs.containsKey("vert-position")) {
                    String val = (String) attrs.get("vert-position");
                    if (val.equals("inline")) {
                        vertRelativeFrom = new RelativeFrom((byte) 0);
                    } else if (val.equals("line")) {
                        vertRelativeFrom = new RelativeFrom(RelativeFrom.LINE);
                    } else if (val.equals("margin")) {
                        vertRelativeFrom = new RelativeFrom((byte) 1);
                    } else if (val.equals("page")) {
                        vertRelativeFrom = new RelativeFrom((byte) 2);
                    } else if (val.equals("para")) {
                        vertRelativeFrom = new RelativeFrom(RelativeFrom.TEXT);
                    }
                }
            }
            if (tag instanceof ChartTag) {
                // position a chart relative to the page unless already set
                if (horzRelativeFrom == null)
                    horzRelativeFrom = new HorizontalRelativeFrom((byte) 2);
                if (vertRelativeFrom == null)
                    vertRelativeFrom = new RelativeFrom((byte) 2);
            }
        }
    }

    /** Force copy. */
    public ElementPict deepCopy(int copyProps, int copyBody) {
        return new ElementPict(this, true);
    }

    /** Copies the data from the source element into 'this' element.
     * @param src The source element.
     */
    public void copyFrom(ElementPict src) {
        //noinspection Duplicates
        super.assignFrom(src);
        scaleX = src.scaleX;
        scaleY = src.scaleY;
        crop = src.crop;
        cropMode = src.cropMode;
        nameProperty.assign(src.nameProperty, 47);

        cacheIndex = src.cacheIndex;
        relId = src.relId;
        picNum = src.picNum;
        name = src.name;
        description = src.description;
        decorative = src.decorative;
        pixelWidth = src.pixelWidth;
        pixelHeight = src.pixelHeight;
        legit = src.legit;
        flipH = src.flipH;
        flipV = src.flipV;

        spTree = src.spTree;
        tag = src.tag;
        populated = src.populated;
        pictFlag = src.pictFlag;

        stretch = src.stretch;
        svg = src.svg;
        pdf = src.pdf;
        unshiftTextbox = src.unshiftTextbox;

        if (src.origin != null)
            origin = new PointInt(src.origin);
        if (src.offset != null)
            offset = new PointInt(src.offset);
        if (src.anchor != null)
            anchor = new PointInt(src.anchor);
    }

    /** Copy the scaling, crop and flip data from the source element into 'this' element.  */
    public void copyScaleFrom(ElementPict src) {
        setExtent(src.getExtent());
        scaleX = src.scaleX;
        scaleY = src.scaleY;
        crop = src.crop;
        cropMode = src.cropMode;
        flipH = src.flipH;
        flipV = src.flipV;
    }

    @Override
    public int getType() {
        return 7;
    }

    /**
     * Get the picture x-scale. .5=half size, 1=normal.
     *
     * @return The scale.
     */
    public float getScaleX() {
        return this.scaleX;
    }

    /**
     * Set the picture x-scale. .5=half size, 1=normal.
     * Values below 0.1 become 0.1 and values close to 1 become 1.
     *
     * @param xScale The scale.
     */
    public void setScaleX(float xScale) {
        this.scaleX = checkScale(xScale);
    }

    /**
     * Get the picture y-scale. .5=half size, 1=normal.
     *
     * @return The scale.
     */
    public float getScaleY() {
        return this.scaleY;
    }

    /**
     * Set the picture y-scale. .5=half size, 1=normal.
     * Values below 0.1 become 0.1 and values close to 1 become 1.
     *
     * @param yScale The scale.
     */
    public void setScaleY(float yScale) {
        this.scaleY = checkScale(yScale);
    }

    private float checkScale(float scale) {
        scale = Math.max(scale, 0.1f);
        if (0.99 < (double) scale && (double) scale < 1.01)
            scale = 1;
        return scale;
    }

    public EdgeInsets getCrop() {
        return crop;
    }

    /** Set the crop insets. Positive values crop, negative values pad.
     *
     * @param left The left inset.
     * @param top The top inset.
     * @param right The right inset.
     * @param bottom The bottom inset.
     */
    public void setCropInsets(Integer left, Integer top, Integer right, Integer bottom) {
        if (crop == null) {
            crop = new EdgeInsets(left, top, right, bottom);
        } else {
            crop = crop.copyWith(left, top, right, bottom);
        }
    }

    /** Crop mode. 0 = no cropping, 1 = fit within the container, 2 = fill the container.
     *
     * @return The mode.
     */
    public int getCropMode() {
        return cropMode;
    }

    public void setCropMode(int mode) {
        cropMode = mode;
    }

    public void setCrop(EdgeInsets edge) {
        crop = edge;
    }

    /**
     * Get the name property of the picture.
     *
     * @return The picture name.
     */
    public StringProperty getNameProperty() {
        return nameProperty;
    }

    /**
     * Set the picture number.
     *
     * @param pict The picture number.
     */
    public void setPicNum(int pict) {
        picNum = pict;
    }

    public int getPicNum() {
        return picNum;
    }

    public String getRelId() {
        return relId;
    }

    public void setRelId(String rId) {
        relId = rId;
    }

    /**
     * Set the width of the picture.
     *
     * @param pixels The width.
     */
    public void setPixelWidth(int pixels) {
        pixelWidth = pixels;
    }

    public int getPixelWidth() {
        return pixelWidth;
    }

    /**
     * Set the height of the picture.
     *
     * @param pixels The height.
     */
    public void setPixelHeight(int pixels) {
        pixelHeight = pixels;
    }

    public int getPixelHeight() {
        return pixelHeight;
    }

    /**
     * Get the bounds but taking the crop into account.
     *
     * @return The bounds.
     */
    @Override
    public RectangleInt getBounds() {
        int x = getPosX() + ((crop.hasLeft() && crop.getLeft() < 0) ? -crop.getLeft() : 0);
        int y = getPosY() + ((crop.hasTop() && crop.getTop() < 0) ? -crop.getTop() : 0);
        int width = getExtent().getWidth() - ((crop.hasLeft() && crop.getLeft() < 0) ? -crop.getLeft() : 0) -
                ((crop.hasRight() && crop.getRight() < 0) ? -crop.getRight() : 0);
        int height = getExtent().getHeight() - ((crop.hasTop() && crop.getTop() < 0) ? -crop.getTop() : 0) -
                ((crop.hasBottom() && crop.getBottom() < 0) ? -crop.getBottom() : 0);

        if (getRotationUnits() == 0) {
            return new RectangleInt(x, y, width, height);
        } else {
            // handle rotations
            double rads = Math.toRadians((double) getRotationUnits() / 60000);
            double sin = Math.abs(Math.sin(rads));
            double cos = Math.abs(Math.cos(rads));
            int rotatedWidth = (int) Math.floor(width * cos + height * sin);
            int rotatedHeight = (int) Math.floor(height * cos + width * sin);

            return new RectangleInt(x, y, rotatedWidth, rotatedHeight);
        }
    }

    /**
     * Get the picture data of this picture, from the picture cache of its document header.
     *
     * @return the picture data.
     */
    public DocHeader.PictData getPicture() {
        return findDocHeader().getPicture(cacheIndex);
    }

    /**
     * Get a cropped version of the picture.
     *
     * @param docHeader The print layout header.
     * @return The bitmap.
     * @throws IOException if error reading image.
     */
    public FullImage getCroppedImage(final DocHeader docHeader) throws IOException {
        final DocHeader.PictData pict = docHeader.getPicture(cacheIndex);

        int ew = getExtent().getWidth();
        int eh = getExtent().getHeight();

        if (ew == 0 || eh == 0) {
            // no cropping
            return transform(pict, 1, 1, 0, 0, 0, 0);
        }

        float widthTwips = ew + Math.max(0, crop.getLeft()) + Math.max(0, crop.getRight());
        float heightTwips = eh + Math.max(0, crop.getTop()) + Math.max(0, crop.getBottom());

        // crop in pixels of the source image
        int left = (int) ((float) getPixelWidth() * Math.max(0, crop.getLeft()) / widthTwips);
        int top = (int) ((float) getPixelHeight() * Math.max(0, crop.getTop()) / heightTwips);
        int right = (int) ((float) getPixelWidth() * Math.max(0, crop.getRight()) / widthTwips);
        int bottom = (int) (getPixelHeight() * Math.max(0.0F, crop.getBottom() / heightTwips));

        // scale is % of new image
        widthTwips = ew + crop.getLeft() + crop.getRight();
        heightTwips = eh + crop.getTop() + crop.getBottom();
        float scaleX = widthTwips / getPixelWidth();
        float scaleY = heightTwips / getPixelHeight();

        if (scaleX != 1) {
            // put in 1 then scale the other
            scaleY *= 1 / scaleX;
            scaleX = 1;
        }
        if (scaleY < 1) {
            // put in 1 then scale the other
            scaleX *= 1 / scaleY;
            scaleY = 1;
        }
        if (Math.abs(scaleX - scaleY) < 0.01) {
            scaleX = scaleY = 1;
        }

        return transform(pict, scaleX, scaleY, left, top, right, bottom);
    }

    private FullImage transform(DocHeader.PictData pict, float scaleX, float scaleY, int cropL, int cropT, int cropR, int cropB)
            throws IOException {
        return ImageHandler.transformBitmap(pict.getData(), pict.getType(), scaleX, scaleY, cropL, cropT, cropR, cropB, isFlipV(), isFlipH(), getRotationUnits());
    }

    /**
     * Set whether this picture is legitimate (should leave on the child list).
     *
     * @param legit Whether legitimate.
     */
    public void setLegit(boolean legit) {
        this.legit = legit;
    }

    public boolean isLegit() {
        return this.legit;
    }

    /**
     * Get the index into the cache.
     *
     * @return The index.
     */
    public int getCacheIndex() {
        return cacheIndex;
    }

    /**
     * Set the index into the cache.
     *
     * @param index The index.
     */
    public void setCacheIndex(int index) {
        cacheIndex = index;
    }

    /**
     * Set the name of the picture. Spaces become underscores.
     *
     * @param name The picture name.
     */
    public void setName(String name) {
        this.name = name.replace(' ', '_');
    }

    public String getName() {
        if (name != null)
            return name;

        return "" + Integer.toString(picNum);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Indicates whether or not picture decorative.
     */
    public boolean isDecorative() {
        return decorative;
    }

    public void setDecorative(boolean dec) {
        this.decorative = dec;
    }

    public ElementStretch getStretch() {
        return stretch;
    }

    public void setStretch(ElementStretch stretch) {
        this.stretch = stretch;
    }

    public Boolean getFlipH() {
        return flipH;
    }

    public boolean isFlipH() {
        return flipH == null ? false : flipH;
    }

    public void setFlipH(Boolean flipH) {
        this.flipH = flipH;
    }

    public Boolean getFlipV() {
        return flipV;
    }

    public boolean isFlipV() {
        return flipV == null ? false : flipV;
    }

    public void setFlipV(Boolean flipV) {
        this.flipV = flipV;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("name", getName()).append("", relId).append("cache", cacheIndex).append(
                "pixelWidth", pixelWidth).append("pixelHeight", pixelHeight).append("flipH", flipH).append("flipV", flipV).appendSuper(
                super.toString()).toString();
    }

    @Override
    public BaseTag getTag() {
        return tag;
    }

    @Override
    public void setTag(BaseTag tag) {
        this.tag = tag;
    }

    @Override
    public boolean isTagged() {
        return populated;
    }

    @Override
    public void setTagged(boolean tagged) {
        this.populated = tagged;
    }

    /** Get the raw version of the svg.
     * @return The svg.
     */
    public XmlDocument getSvg() {
        return svg;
    }

    /** Set the raw version of the svg.
     * @param svg The svg.
     */
    public void setSvg(XmlDocument svg) {
        this.svg = svg;
    }

    /** Get the raw version of the pdf.
     * @return The pdf.
     */
    public byte[] getPdf() {
        return pdf;
    }

    /** Set the raw version of the pdf.
     * @param pdf The pdf.
     */
    public void setPdf(byte[] pdf) {
        this.pdf = pdf;
    }

    /**
     * Compares two ElementPict instances.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementPict))
            return false;

        if (!super.equals(obj))
            return false;

        ElementPict pict = (ElementPict) obj;

        // check primary fields
        if (this.scaleX != pict.scaleX)
            return false;
        if (this.scaleY != pict.scaleY)
            return false;
        if ((this.crop == null) != (pict.crop == null))
            return false;
        if (this.crop != null && !this.crop.equals(pict.crop))
            return false;
        if (this.cropMode != pict.cropMode)
            return false;
        if (!this.nameProperty.equals(pict.nameProperty))
            return false;

        if (pict.cacheIndex != this.cacheIndex)
            return false;
        if ((pict.svg == null) != (this.svg == null))
            return false;
        if ((pict.pdf == null) != (this.pdf == null))
            return false;
        if (pict.picNum != this.picNum)
            return false;
        if (pict.pixelWidth != this.pixelWidth)
            return false;
        if (pict.pixelHeight != this.pixelHeight)
            return false;
        if (pict.flipH != this.flipH)
            return false;
        if (pict.flipV != this.flipV)
            return false;
        if (pict.relId == null) {
            if (this.relId != null)
                return false;
        } else if (!pict.relId.equals(this.relId))
            return false;

        boolean eq = pict.description == null ? this.description == null : pict.description.equals(this.description);
        if (!eq)
            return false;

        return pict.name == null ? this.name == null : pict.name.equals(this.name);
    }

    /**
     * Get the hash code for the object.
     */
    @Override
    public int hashCode() {
        int hash = cacheIndex ^ picNum ^ pixelWidth ^ pixelHeight ^ (name == null ? 0 : name.hashCode()) ^ (description == null ? 0 : description.hashCode())
                ^ (relId == null ? 0 : relId.hashCode()) ^ (flipH == null ? 0 : flipH.hashCode()) ^ (flipV == null ? 0 : flipV.hashCode())
                ^ super.hashCode();

        hash = hash * 31 + (int) scaleX;
        hash = hash * 31 + (int) scaleY;
        hash = hash * 31 + (crop == null ? 0 : crop.hashCode());
        hash = hash * 31 + nameProperty.hashCode();

        return hash;
    }

    public void setSpTree(SpTreeWrapper _spTree) {
        spTree = _spTree;
    }

    public SpTreeWrapper getSpTree() {
        return spTree;
    }

    public boolean isPictFlag() {
        return pictFlag;
    }

    public void setPictFlag(boolean value) {
        pictFlag = value;
    }

    public boolean isUnshiftTextbox() {
        return unshiftTextbox;
    }

    public void setUnshiftTextbox(boolean unshiftTextboxParent) {
        this.unshiftTextbox = unshiftTextboxParent;
    }

    /**
     * Fit the image to the container size.
     */
    public void fitToContainer(int containerHeight, int containerWidth) {
        // size to the container when image-size is container
        boolean sizeToContainer = (getTag() != null && getTag().containsAttribute("image-size") && getTag().getAttribute("image-size").equals(
                "container"));

        if (getTag() != null && getTag().containsAttribute("image-crop")) {
            if (getTag().containsAttribute("image-size") && !getTag().getAttribute("image-size").equals("specified")) {
                logger.warn("The image-crop property has no impact when image-size=" + getTag().getAttribute("image-size"));
            } else {
                if (getTag().getAttribute("image-crop").equals(""))
                    cropMode = 1;
                else if (getTag().getAttribute("image-crop").equals("fill"))
                    cropMode = 2;
                else
                    logger.warn("Unknown image-crop=" + getTag().getAttribute("image-crop"));
            }
        }

        int e1 = (sizeToContainer && containerHeight != 0 && containerWidth != 0 ? containerWidth : getExtent().getWidth());
        int e2 = (sizeToContainer && containerHeight != 0 && containerWidth != 0 ? containerHeight : getExtent().getHeight());
        if (cropMode == 0 && sizeToContainer) {
            // make sure the image is contained within the cell if in a table
            if (getTag().getParentOfType(TYPE_CELL) != null && ((ElementCell) getTag().getParentOfType(TYPE_CELL)).getProps().isFixedHeight()) {
                BorderProperty borders = ((ElementCell) getTag().getParentOfType(TYPE_CELL)).getProps().getBorderProperty();
                int cellHeight = ((ElementRow) getTag().getParentOfType(TYPE_CELL).getParent()).getRowProps().getRowHeight() - borders.getBottom()
                        .getWidth() - borders.getTop().getWidth();
                int cellWidth = ((ElementCell) getTag().getParentOfType(TYPE_CELL)).getProps().getTwipsWidth() - borders.getLeft().getWidth() - borders.getRight()
                        .getWidth();
                BlockLayout.scalePictWithinWidth(this, cellWidth, cellHeight);
            } else
                BlockLayout.scalePictWithinHeight(this, e1, e2);
        }

        if (cropMode == 1) {
            setStretch(new ElementStretch(null));
            int height = (int) (((float) getExtent().getWidth()) * ((float) getPixelHeight() / getPixelWidth()));
            // should fit W and maybe H
            int xtraWidth = 0;
            int xtraHeight;
            if (height < e2) // figure height from width size
                xtraHeight = e2 - height;
            else {
                // figure width size
                int width = (int) (((float) getExtent().getHeight()) * ((float) getPixelWidth() / getPixelHeight()));
                xtraWidth = e1 - width;
                xtraHeight = 0;
            }
            setCrop(new EdgeInsets((Integer.valueOf(-Math.max(0, (xtraWidth / 2)))), (Integer.valueOf(-Math.max(0,
                    (xtraHeight / 2)))), (Integer.valueOf(-Math.max(0, (xtraWidth / 2)))), (Integer.valueOf(-Math.max(
                    0, (xtraHeight / 2))))));
        }

        if (cropMode == 2) {
            setStretch(new ElementStretch(null));
            DebugException2.breakIf(getTag() != null && getTag().containsAttribute("image-size")
                    && !getTag().getAttribute("image-size").equals("specified"));
            int height = (int) (((float) getExtent().getWidth()) * ((float) getPixelHeight() / getPixelWidth()));
            // should fit W and maybe H
            int xtraWidth = 0;
            int xtraHeight;
            if (height > e2) // figure height from width size
                xtraHeight = height - e2;
            else {
                // figure width size
                int width = (int) (((float) getExtent().getHeight()) * ((float) getPixelWidth() / getPixelHeight()));
                xtraWidth = width - e1;
                xtraHeight = 0;
            }
            setCrop(new EdgeInsets((Integer.valueOf(Math.max(0, (xtraWidth / 2)))), (Integer.valueOf(Math.max(0, (xtraHeight / 2)))),
                    (Integer.valueOf(Math.max(0, (xtraWidth / 2)))), (Integer.valueOf(Math.max(0, (xtraHeight / 2))))));
        }
    } /* fitToContainer */

    /**
     * Create a picture for this tag from the stream.
     *
     * @param tag The tag this belongs to.
     * @param hdr The document header the picture is cached in.
     * @param stream The bits.
     * @param ext The extension of the file.
     * @return The picture, or null if the tag is not an import or out tag.
     * @throws DataSourceException The source cannot be read.
     * @throws IOException if there is an error loading the file.
     */
    public static ElementPict create(BaseTag tag, DocHeader hdr, InputStream stream, String ext) throws DataSourceException,
            IOException {
        if (!(tag instanceof ImportTag) && !(tag instanceof OutTag))
            return null;

        ElementPict pict;
        if (tag.getData() instanceof ElementPict) {
            pict = new ElementPict(hdr, stream, (ElementPict) tag.getData(), HtmlImage.stringToTypeNoError(ext));
        } else {
            logger.warn("The tag " + tag.safeToText() + " should have type='BITMAP' set");
            pict = new ElementPict(hdr, stream, tag, HtmlImage.stringToTypeNoError(ext));
            pict.setStretch(new ElementStretch(new EdgeInsets()));
            if (!tag.containsAttribute("image-size")) {
                tag.setAttribute("image-size", "bitmap");
            }
        }
        pict.setTagged(true);
        return pict;
    }

    /**
     * Indicates whether the picture linked or embedded.
     * @return true if the picture is linked, false if embedded (default).
     */
    public boolean isLinked() {
        if (tag == null || !tag.containsAttribute("image-source") || !"linked".equals(tag.getAttribute("image-source")))
            return false;
        if (!"BITMAP".equals(tag.getAttribute("type")) && tag.containsAttribute("type"))
            return false;
        // we are good.
        return true;
    }

    public boolean isWatermark() {
        return watermark;
    }

    public void setWatermark(boolean watermark) {
        this.watermark = watermark;
    }

    @Override
    public String queryableName() {
        return "picts";
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return deepCopy(copyProps, copyBody);
    }


    /**
     * Stretch settings of a picture.
     */
    public static final class ElementStretch {
        private final EdgeInsets fillRect;

        public ElementStretch(EdgeInsets fillRect) {
            this.fillRect = fillRect;
        }

        /** The fill rectangle.
         * @return The fillRect.
         */
        public EdgeInsets getFillRect() {
            return fillRect;
        }
    }
}

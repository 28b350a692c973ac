package net.evsavo.report.data;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import net.evsavo.document.IElementWithTag;
import net.evsavo.document.element.Element;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.HexCodec;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.StringUtils;

import org.apache.commons.io.IOUtils;

class ReportDataUtils {

    /**
     * Get the tag of an element: the element itself if it is a tag, or the tag it carries.
     *
     * @param elem the element.
     * @return the tag or null if there is none.
     */
    static BaseTag asBaseTag(Element elem) {
        // If the element both is a tag and carries one, the carried tag wins; an IElementWithTag
        // may also yield null.
        BaseTag tag = elem instanceof BaseTag ? (BaseTag) elem : null;
        if (elem instanceof IElementWithTag)
            tag = ((IElementWithTag) elem).getTag();
        return tag;
    }

    /**
     * Generate a barcode.
     *
     * @param dpi           The DPI to generate it at.
     * @param formatName    The barcode type.
     * @param data          the data to encoded.
     * @param barcodeWidth  the barcode width in twips.
     * @param barcodeHeight the barcode height in twips.
     * @return the barcode image bytes at the given DPI.
     */
    static byte[] generateBarcode(int dpi, String formatName, String data, int barcodeWidth, int barcodeHeight) throws WriterException, IOException, DataSourceException {
        Writer writer;
        BarcodeFormat format;
        switch (formatName){
            case "Aztec":
                writer = new AztecWriter();
                format=BarcodeFormat.AZTEC;
                break;
            case "Codabar":
                writer = new CodaBarWriter();
                format=BarcodeFormat.CODABAR;
                break;
            case "Code-39":
                writer = new Code39Writer();
                format=BarcodeFormat.CODE_39;
                break;
            case "Code-93":
                writer = new Code93Writer();
                format=BarcodeFormat.CODE_93;
                break;
            case "Code-128":
                writer = new Code128Writer();
                format=BarcodeFormat.CODE_128;
                break;
            case "Data-Matrix":
                writer = new DataMatrixWriter();
                format=BarcodeFormat.DATA_MATRIX;
                break;
            case "EAN-8":
                writer = new EAN8Writer();
                format=BarcodeFormat.EAN_8;
                break;
            case "EAN-13":
                writer = new EAN13Writer();
                format=BarcodeFormat.EAN_13;
                break;
            case "ITF-14":
                writer = new ITFWriter();
                format=BarcodeFormat.ITF;
                break;
            case "PDF-417":
                writer = new PDF417Writer();
                format=BarcodeFormat.PDF_417;
                break;
            case "QR-Code":
                writer = new QRCodeWriter();
                format=BarcodeFormat.QR_CODE;
                break;
            case "UPC-A":
                writer = new UPCAWriter();
                format=BarcodeFormat.UPC_A;
                break;
            case "UPC-E":
                writer = new UPCEWriter();
                format=BarcodeFormat.UPC_E;
                break;
            default:
                // Names are matched exactly and case-sensitively; any other spelling, including
                // null (which throws NullPointerException in the switch), never reaches the
                // encoder.
                throw new IllegalArgumentException("Unknown barcode format " + formatName);
        }
        // Twips are 1/1440 inch, so size in pixels is twips * dpi / 1440; 2880 twips at 96 dpi
        // gives 192 pixels. The multiply happens before the integer divide so small sizes are not
        // truncated to zero first.
        BitMatrix matrix = writer.encode(data, format, barcodeWidth * dpi / 1440, barcodeHeight * dpi / 1440, new HashMap<>());
        BufferedImage img = MatrixToImageWriter.toBufferedImage(matrix);
        // The image is written at the same dpi used to size the matrix so its physical size
        // matches the requested twips.
        return ImageHandler.imageToBitmap(img, dpi, 1);
    }

    /**
     * Get the access provider to connect to the given data source.
     *
     * @param connectionString the identifying string for the data source.
     * @param basedir          the directory the report is in.
     * @return the access provider.
     */
    static BaseAccessProvider getAccessProvider(String connectionString, String basedir) {
        List<BaseAccessProvider> providers =  AccessProviderFactory.providers();
        return AccessProviderFactory.getAccessProvider(providers, connectionString, basedir);
    }

    /**
     * Supported extensions: docx, docm, htm, html, rtf, xlsx, xlsm, xml, template
     */
    private static final String[] supportedExtensions = {"docx", "docm", "htm", "html", "rtf", "xlsx", "xlsm", "xml", "template"};

    /**
     * Return whether a file extension is supported.
     *
     * @param ext filename extensions.
     * @return true is it is supported; false if not.
     */
    static boolean isSupportedExtension(String ext) {
        // Null and empty are rejected before lowercasing so toLowerCase never runs on null.
        if (StringUtils.isNullOrEmpty(ext))
            return false;
        // Comparison is case-insensitive because the list holds only lowercase entries.
        ext = ext.toLowerCase();
        for (String extDoc : supportedExtensions) {
            if (extDoc.equals(ext))
                return true;
        }
        return false;
    }

    /**
     * Decode a template (encoded in BASE64 or hex).
     *
     * @param data the stream.
     * @param tag  the tag whose type attribute gives the encoding.
     * @return a stream to the decodes tag. Dont forget to close this one when done.
     * @throws TemplateParseException if it cannot be parsed.
     */
    static InputStream decodeTemplate(InputStream data, BaseTag tag) throws TemplateParseException, TagException {
        if (data == null)
            return null;

        String type = tag.getAttribute("type");
        byte[] encoded = null;
        try {
            // The whole stream is read into memory first so the raw bytes are still available if
            // no decoding applies.
            encoded = IOUtils.toByteArray(data);
            byte[] template = null;
            // A type attribute other than the two encoded types leaves template null and falls
            // through to the raw bytes; a null type throws NullPointerException here and is
            // reported as a TemplateParseException.
            switch (type) {
                case "BASE64_TEMPLATE":
                    template = Base64Encoder.decode(encoded);
                    break;
                case "HEX_TEMPLATE":
                    template = HexCodec.decode(encoded);
                    break;
            }
            // A decoded result is returned without closing the input stream; only the raw path
            // closes it.
            if (template != null)
                return new ByteArrayInputStream(template);

            // not encoded: return the raw bytes
            data.close();
            // The raw bytes are returned in a fresh stream because the original was consumed by
            // the read above.
            data = new ByteArrayInputStream(encoded);
            return data;
        } catch (Exception ex) {
            throw new TemplateParseException(String.format("%s: error decoding template: %s",
                tag.safeToText(), type), ex, 4);
        }
    }

    /**
     * Ensure an object is abbreviated when its value is cast to string if necessary.
     *
     * @param val Object to check.
     * @return Abbreviated object copy.
     */
    static Object abbreviateValue(Object val) {
        if (val == null)
            return null;

        final int maxLen = 128;
        final String tmp = val.toString();
        // Only the string form is checked; values of 128 characters or fewer are returned as the
        // original object, longer ones as a 128-character string plus "...".
        if (tmp.length() > maxLen)
            return tmp.substring(0, maxLen) + "...";
        return val;
    }
}

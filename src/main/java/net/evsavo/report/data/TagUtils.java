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

/**
 * Library of static functions related to tag handling and extraction.
 */
class TagUtils {
    /**
     * @param elem Element to get the base tag from.
     * @return the base tag from an element.
     */
    static BaseTag getBaseTag(Element elem) {
        BaseTag tag = (elem instanceof BaseTag) ? (BaseTag) elem : null;

        // If the element also carries a tag, that tag wins over the element itself. The result is
        // null when neither applies.
        if (elem instanceof IElementWithTag)
            tag = ((IElementWithTag) elem).getTag();

        return tag;
    }

    /**
     * Generates a barcode.
     * 
     * @param dpi resolution for the barcode image
     * @param format barcode format
     * @param value value for the barcode
     * @param widthTwips width of the desired barcode in twips.
     * @param heightTwips height of the desired barcode in twips.
     * @return the barcode as bitmap bytes
     * @throws IOException if unable to create the barcode
     * @throws WriterException if unable to create the barcode
     * @throws DataSourceException if invalid data generates for the barcode.
     */
    static byte[] generateBarcode(int dpi, String format, String value, int widthTwips, int heightTwips)
            throws WriterException, IOException, DataSourceException {
        Writer writer;
        BarcodeFormat barcodeFormat;

        // Format names must match exactly, including case and hyphens. A null format throws
        // NullPointerException, and an unlisted name throws IllegalArgumentException.
        switch (format) {
            case "Aztec":
                writer = new AztecWriter();
                barcodeFormat = BarcodeFormat.AZTEC;
                break;
            case "Codabar":
                writer = new CodaBarWriter();
                barcodeFormat = BarcodeFormat.CODABAR;
                break;
            case "Code-39":
                writer = new Code39Writer();
                barcodeFormat = BarcodeFormat.CODE_39;
                break;
            case "Code-93":
                writer = new Code93Writer();
                barcodeFormat = BarcodeFormat.CODE_93;
                break;
            case "Code-128":
                writer = new Code128Writer();
                barcodeFormat = BarcodeFormat.CODE_128;
                break;
            case "Data-Matrix":
                writer = new DataMatrixWriter();
                barcodeFormat = BarcodeFormat.DATA_MATRIX;
                break;
            case "EAN-8":
                writer = new EAN8Writer();
                barcodeFormat = BarcodeFormat.EAN_8;
                break;
            case "EAN-13":
                writer = new EAN13Writer();
                barcodeFormat = BarcodeFormat.EAN_13;
                break;
            case "ITF-14":
                writer = new ITFWriter();
                barcodeFormat = BarcodeFormat.ITF;
                break;
            case "PDF-417":
                writer = new PDF417Writer();
                barcodeFormat = BarcodeFormat.PDF_417;
                break;
            case "QR-Code":
                writer = new QRCodeWriter();
                barcodeFormat = BarcodeFormat.QR_CODE;
                break;
            case "UPC-A":
                writer = new UPCAWriter();
                barcodeFormat = BarcodeFormat.UPC_A;
                break;
            case "UPC-E":
                writer = new UPCEWriter();
                barcodeFormat = BarcodeFormat.UPC_E;
                break;
            default:
                throw new IllegalArgumentException("Unknown barcode format " + format);
        }

        BitMatrix matrix; 
        try {
             // Converts twips to pixels at 1440 twips per inch. For example, 2880 twips at 96 dpi
             // gives 2880 * 96 / 1440 = 192 pixels. Multiplying before dividing means the integer
             // division truncates only once.
             matrix = writer.encode(value, barcodeFormat, widthTwips * dpi / 1440, heightTwips * dpi / 1440,
                new HashMap<>());
        } catch (IllegalArgumentException iae) {
            // Only this Code 39 length error becomes a DataSourceException carrying a hint; every
            // other argument error is rethrown unchanged.
            if (barcodeFormat == BarcodeFormat.CODE_39 && iae.getMessage().contains("less than 80 digits long")) {
                String message = iae.getMessage() + ". Try using the Fluent UPPER() macro on the tag to prevent automatic encoding of lower case characters in Code 39.";
                throw new DataSourceException(message, value, iae, 1);                
            } else {
                throw iae;
            }
        }
        // The bit matrix becomes an image first, which is then written as bitmap bytes at the same
        // dpi.
        BufferedImage image = MatrixToImageWriter.toBufferedImage(matrix);
        return ImageHandler.imageToBitmap(image, dpi, 1);
    }

    /**
     * Gets an acess provider for the given connection string.
     * 
     * @param connectionString Connection string.
     * @param basedir Base directory for relative files.
     * @return an access provider for the connection string
     */
    static BaseAccessProvider getAccessProvider(String connectionString, String basedir) {
        List<BaseAccessProvider> providers = AccessProviderFactory.providers();
        return AccessProviderFactory.getAccessProvider(providers, connectionString, basedir);   
    }

    /**
     * Entries are lower case and have no leading dot.
     */
    private static final String[] documentExtensions = { "docx", "docm", "htm", "html", "rtf", "xlsx", "xlsm", "xml",
            "template", "ppt", "pptx" };

    /**
     * Determines if a particular extension indicates a document filetype.
     * 
     * @param ext The filetype to query.
     * @return True if file type is {@link #documentExtensions}.
     */
    static boolean isDocumentExtension(String ext) {
        // Null or empty input is never a document extension.
        if (StringUtils.isNullOrEmpty(ext))
            return false;

        // Lowercasing makes the match case-insensitive. A leading dot is not stripped, so ".docx"
        // does not match.
        ext = ext.toLowerCase();

        for (String extDoc : documentExtensions) {
            if (extDoc.equals(ext))
                return true;
        }

        return false;
    }

    /**
     * Decodes a template stream if necessary based on the tag, and returns an InputStream with the actual template
     * data.
     * 
     * @param data The template stream as found in the source data source.
     * @param tag The tag controlling this template.
     * @return An InputStream on the actual template data.
     * @throws TemplateParseException If we cannot load the template.
     * @throws TagException if the template is not valid
     */
    static InputStream decodeTemplate(InputStream data, BaseTag tag) throws TemplateParseException, TagException {
        // A null stream gives null back, not an exception.
        if (data == null)
            return null;

        // If the attribute is missing, the switch on a null string throws NullPointerException,
        // which the catch below turns into a TemplateParseException.
        String type = tag.getAttribute("type");
        try {
            // The whole stream is read into memory, which consumes it; every path after this must
            // return a new stream.
            byte[] encoded = IOUtils.toByteArray(data);
            byte[] template = null;
            switch (type) {
            case "BASE64_TEMPLATE":
                template = Base64Encoder.decode(encoded);
                break;
            case "HEX_TEMPLATE":
                template = HexCodec.decode(encoded);
                break;
            default:
                break;
            }

            if (template != null)
                return new ByteArrayInputStream(template);

            // For any other type, the consumed stream is closed and replaced by an unread stream
            // over the same bytes.
            data.close();
            data = new ByteArrayInputStream(encoded);
        } catch (Exception e) {
            // Any read or decode failure is reported as a template parse error that names the tag
            // and the type.
            throw new TemplateParseException(String.format("%s: error decoding template: %s", tag.safeToText(), type), 
                    e, 4);
        }

        return data;
    }

    /**
     * Truncates a value that may be an actual data source value.
     * 
     * @param val Value which may be a string.
     * @return Truncated value.
     */
    static Object truncateValue(Object val) {
        if (val == null)
            return null;

        int maxLen = 128;
        String tmp = val.toString();

        // For example, a 200-character value becomes its first 128 characters plus "...", 131 in
        // all.
        if (tmp.length() > maxLen)
            return tmp.substring(0, maxLen) + "...";

        // A value that is short enough comes back as the original object, not its string form.
        return val;
    }
}

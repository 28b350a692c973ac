package net.evsavo.format.pdf;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.ICC_Profile;
import com.itextpdf.text.pdf.PdfAConformanceLevel;
import com.itextpdf.text.pdf.PdfAction;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDestination;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfOutline;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RadioCheckField;
import com.itextpdf.text.pdf.TextField;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.drawing.TemplateCanvas;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.shape.ShapeDrawer;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.CheckBoxSymbols;
import net.evsavo.util.FullImage;
import net.evsavo.util.UnitConverter;
import net.evsavo.xmlreport.FontMeasurer;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessPrinter;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SystemProperties;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Writes report output to a PDF document using iText.
 */
public class PdfReportWriter extends PdfFontMapper {
    private static boolean synchronizedOutput = false;
    static {
        try {
            synchronizedOutput = SystemProperties.Props.getBoolean("synchronized");
        }
        catch (Exception ignored) {
        }
    }

    protected com.itextpdf.text.Document pdfDocument = null;
    public PdfContentByte directContent = null;
    public PdfContentByte directContentUnder = null;
    // either a PdfWriterImpl or a PdfAWriterImpl.
    public PdfWriter pdfWriter = null;
    public PdfDocumentSource documentWriter = null;
    private int tocLevel = -1;
    // PDF/A and PDF/UA compliance, and the font output level (one of the FONT_LEVEL_ constants), from the process.
    protected boolean pdfA = false;
    protected boolean pdfUA = false;
    protected int fontLevel = DEFAULT_LEVEL;
    private List<PdfOutline> outlines = new ArrayList<>();

    // cache of loaded images by picture index
    private Map imageCache = new HashMap();
    // fonts already checked for a missing bold/italic style
    private static Map<String, Integer> fontStyleFallbacks = new HashMap<>();

    public PdfReportWriter(net.evsavo.document.Document rtfDoc, OutputStream file, ProcessReport process,
                           boolean rgbTransparencyBlending) throws IOException {
        try {
            // PDF/A forces identity font level further down, after fonts are set up.
            this.pdfA = process.isPdfA();            // do PDF/A compliance (forces FONT_LEVEL_IDENTITY)
            this.pdfUA = process.isPdfUA();          // do PDF/UA compliance
            int compressionLevel = process.getCompressionLevel();
            // Any non-zero compression level turns on stream compression; this flag is static, so
            // it applies to every document iText writes in this JVM.
            if (compressionLevel != 0)
                com.itextpdf.text.Document.compress = true;
            else
                Document.compress = false;
            String pdfVer = process.getPdfVersion();
            setUseIdentityEncoding(process.getProperties().getBoolean("asian.support"));

            // we allow reading PDFs with silent errors / omissions / etc
            PdfReader.unethicalreading = true;

            // set the page size and margins
            Rectangle page = new Rectangle(0, 0, rtfDoc.getHeader().getSection().getPaperWidth().getValue() / 20.0f,
                    rtfDoc.getHeader().getSection().getPaperHeight().getValue() / 20.0f);
            if (rtfDoc.getHeader().getBackground() != null) {
                BaseColor color = rtfDoc.getHeader().getBackground().resolve(rtfDoc.getHeader().getTheme()).getITextColor();
                page.setBackgroundColor(color);
            }
            this.pdfDocument = new com.itextpdf.text.Document(page,
                    rtfDoc.getHeader().getSection().computeLeftMargin(1) / 20.0f,
                    rtfDoc.getHeader().getSection().computeRightMargin(1) / 20.0f,
                    rtfDoc.getHeader().getSection().getMarginTop() / 20.0f,
                    rtfDoc.getHeader().getSection().getMarginBottom() / 20.0f);
            // The writer must exist before compression, version, security and metadata are set,
            // and all of those must come before open().
            createWriter(file);

            // turn on our compression levels
            if (compressionLevel == FULL_COMPRESSION_LEVEL) {
                this.pdfWriter.setCompressionLevel(PdfStream.BEST_COMPRESSION);
                this.pdfWriter.setFullCompression();
            }
            // set the PDF version
            if (pdfVer != null && pdfVer.length() == 3)
                pdfWriter.setPdfVersion(pdfVer.charAt(2));
            this.pdfWriter.setRgbTransparencyBlending(rgbTransparencyBlending);

            // multiple document streams get received so we have to prevent iText from closing
            // off a stream when the document is closed.
            this.pdfWriter.setCloseStream(false);
            addAuthorAndHeaders(process);

            // optional properties
            setDocumentInfo(process);
            applySecurity(process);

            // XMP metadata has to be created before the document is opened.
            if (pdfA || pdfUA)
                this.pdfWriter.createXmpMetadata();
            this.pdfDocument.open();
            if (pdfUA) {
                // PDF/UA opens a marked-content block on the under layer right after open(),
                // before any page content.
                this.pdfWriter.getDirectContentUnder().openMCBlock(null);
            }
            if (pdfA) {
                // PDF/A requires an output intent, so the sRGB profile is loaded and attached
                // before content is written.
                LoadStream stream = loadSrgbProfile();
                ICC_Profile profile = ICC_Profile.getInstance(stream.getStream());
                this.pdfWriter.setOutputIntents("Custom", "", "http://www.color.org", "sRGB IEC61966-2.1", profile);
                stream.close();
                PdfDictionary parameters = new PdfDictionary();
                parameters.put(PdfName.MODDATE, new PdfDate());
            }
            this.directContent = this.pdfWriter.getDirectContent();
            // The root outline goes in at index 0 and serves as the parent of all level 1 marks.
            outlines.add(directContent.getRootOutline());
            this.directContentUnder = this.pdfWriter.getDirectContentUnder();

            fontLevel = process.getFontLevel();
            // PDF/A always uses identity level, whatever the process requests, so fonts are
            // embedded.
            if (pdfA)
                fontLevel = FONT_LEVEL_IDENTITY; // make sure we always have fonts for PDF/A
            document = rtfDoc;

            if (pdfUA) {
                this.pdfDocument.addLanguage(EvsavoReports.getDefaultLocale().getLanguage());
                this.pdfWriter.setViewerPreferences(PdfWriter.DisplayDocTitle);
            }

        } catch (DocumentException ex) {
            // iText document errors reach the caller as IOException with the cause kept.
            throw new IOException("iTextDocumentWrapper constructor", ex);
        }
    }

    protected void createWriter(OutputStream file) throws DocumentException {
        // PDF/A output uses conformance level 3B; the buffered stream wraps the caller's stream.
        if (pdfA)
            this.documentWriter = PdfAWriterImpl.createWriter(this.pdfDocument, new BufferedOutputStream(file), PdfAConformanceLevel.PDF_A_3B);
        else
            this.documentWriter = PdfWriterImpl.createWriter(this.pdfDocument, new BufferedOutputStream(file));
        this.pdfWriter = (PdfWriter)this.documentWriter;
        // PDF/UA needs a tagged PDF, so tagging is turned on as soon as the writer exists.
        if (pdfUA)
            this.pdfWriter.setTagged();
    }


    /**
     * If the document is to be encrypted, encrypt it.
     * @param process process being called - printer processes are skipped.
     */
    private void applySecurity(ProcessReport process) throws DocumentException {
        // Printer processes never get security; every other process must be a ProcessPdf, or the
        // cast below fails.
        if (process instanceof ProcessPrinter)
            return;
        ProcessPdf processPdf = (ProcessPdf)process;

        if (!processPdf.isSecured())
            return;

		// Each set bit of the security value adds one iText permission; bits not tested here are
		// ignored.
		int security = processPdf.getSecurity();
		int permissions = 0;
        if ((security & 0x2) != 0)
            permissions |= PdfWriter.ALLOW_ASSEMBLY;
		if ((security & 0x4) != 0)
            permissions |= PdfWriter.ALLOW_COPY;
        if ((security & 0x8) != 0)
            permissions |= PdfWriter.ALLOW_DEGRADED_PRINTING;
        if ((security & 0x10) != 0)
            permissions |= PdfWriter.ALLOW_FILL_IN;
        if ((security & 0x20) != 0)
            permissions |= PdfWriter.ALLOW_MODIFY_ANNOTATIONS;
        if ((security & 0x40) != 0)
            permissions |= PdfWriter.ALLOW_MODIFY_CONTENTS;
        if ((security & 0x80) != 0)
            permissions |= PdfWriter.ALLOW_PRINTING;
        if ((security & 0x100) != 0)
            permissions |= PdfWriter.ALLOW_SCREENREADERS;

        int encryptionType;
        // The encryption name is matched without regard to case; any other name falls back to the
        // key length, 128 or else 40 bits.
        switch (processPdf.getEncryption().toUpperCase()) {
            case "RC4-40":
                encryptionType = PdfWriter.STANDARD_ENCRYPTION_40;
                break;
            case "RC4-128":
                encryptionType = PdfWriter.STANDARD_ENCRYPTION_128;
                break;
            case "AES-128":
                encryptionType = PdfWriter.ENCRYPTION_AES_128;
                break;
            default:
                encryptionType = processPdf.getKeyLength() == 128 ? PdfWriter.STANDARD_ENCRYPTION_128 : PdfWriter.STANDARD_ENCRYPTION_40;
        }
        // Passwords are turned into bytes with the platform's default charset.
        this.pdfWriter.setEncryption(processPdf.getUserPassword().getBytes(), processPdf.getOwnerPassword().getBytes(), permissions, encryptionType);
    }
    private void setDocumentInfo(ProcessReport process) {
        // PDF/UA needs a title, so a fixed one is used when none is given.
        if (process.getTitle().length() > 0)
            this.pdfDocument.addTitle(process.getTitle());
        else if (pdfUA)
            this.pdfDocument.addTitle("PDF/UA Report Output");
        if (process.getSubject().length() > 0)
            this.pdfDocument.addSubject(process.getSubject());
        if (process.getKeywords().length() > 0)
            this.pdfDocument.addKeywords(process.getKeywords());
    }

    private void addAuthorAndHeaders(ProcessReport process) {
        // add author and settings - the product version and the system info.

        // but first see if the properties override the generic info.
        String info = EvsavoWrapper.getProperty("report.embed.info");
        // A process property wins over the global property of the same name.
        if (process.getProperties().getCurrent().containsKey("report.embed.info"))
            info = process.getProperties().getCurrent().get("report.embed.info").getValue();
        // way to turn off this info is to add "report.embed.info=off" to your properties config file.
        if (info == null)
            pdfDocument.addAuthor(String.format("Fluent Engine %s%s www.reports.example",
                    ProcessReport.getVersion(), SystemWrapper.isDotNet() ? " (.net)" : " (java)"));
        else if (!info.equals("off"))
            pdfDocument.addAuthor(info);

        // System headers are written only when no setting exists, so "off" or a custom value also
        // leaves them out.
        if (info == null) {
            pdfDocument.addHeader("Fluent.system", String.format("jvm: %s, os: %s, osver: %s",
                    System.getProperty("java.specification.version"), System.getProperty("os.name"), System.getProperty("os.version")));
            pdfDocument.addHeader("Fluent.data.processor", process.getDataProcessorVersion());
        }
    }

    private LoadStream loadSrgbProfile() throws IOException {
        return SystemWrapper.loadResource("sRGB.profile", 31);
    }


    /** Set the output builder object. */
    public void setPageOutputBuilder(PageOutputBuilder parent) {
        outputBuilder = parent;
    }

    public int getPageHeight() {
        // Points times 20 gives twips; a 792 pt page is 15840 twips.
        return (int) (pdfDocument.getPageSize().getHeight() * 20);
    }

    /**
     * On an existing page writer, change the paper size.
     *
     * @param paperWidth      width of the paper.
     * @param paperHeight     height of the paper.
     * @param marginLeft      distance from left edge to start writing col 1.
     * @param marginRight     distance from right edge of paper to start writing last col.
     * @param marginTop       distance from top edge of paper to start writing row 1.
     * @param marginBottom    distance from bottom edge of paper to start writing last row.
     * @param backgroundColor background color or null for none.
     */
    public void setPageSetup(int paperWidth, int paperHeight, int marginLeft, int marginRight, int marginTop, int marginBottom, RgbColor backgroundColor) {
        // Sizes and margins come in twips and iText takes points, hence the division by 20.
        Rectangle rect = new Rectangle(paperWidth / 20.0f, paperHeight / 20.0f);
        if (backgroundColor != null) {
            BaseColor itextColor = backgroundColor.getITextColor();
            rect.setBackgroundColor(itextColor);
        }
        pdfDocument.setPageSize(rect);
        pdfDocument.setMargins(marginLeft / 20.0f, marginRight / 20.0f, marginTop / 20.0f, marginBottom / 20.0f);
    }

    /**
     * return name of font to load; the display name if available, else the alternate name.
     */
    public static String resolveFontName(FontAttributes fntAttr) {
        FontMeasurer fontMeasurer = new FontMeasurer(0, null);
        String fontName = fntAttr.getDisplayName();
        // The display name is used only when that font is installed; otherwise the alternate name
        // is used.
        fontName = (fontMeasurer.isFontAvailable(fontName).booleanValue() ? fontName : fntAttr.getAltName());
        fontName = FontAttributes.stripCharsetSuffix(fontName);
        return fontName;
    }

    public Font getFont(String origFontName, boolean isBold, boolean isItalic, float fontSize, boolean needBaseFont, boolean codePageOk) throws IOException, OutputLimitationException {
        boolean pdfAccessible = pdfA || pdfUA;

        String internalName = "";
        try {
            // look through our styles before anything
            String mappedName = FontLoader.mapFontName(origFontName);
            FontAttributes fntAttr = document.getHeader().findFontByName(mappedName);
            // If the mapped name is not in the header, the original name is tried, then a new
            // entry is made, and the mapped name is set on it.
            if (fntAttr == null) {
                fntAttr = document.getHeader().findFontByName(origFontName);
                if (fntAttr == null)
                    fntAttr = new FontAttributes(origFontName);
                fntAttr.setName(mappedName);
            }
            internalName = getFontName(fntAttr, isBold, isItalic);
            // just because Word says a certain character set is requested for this font doesn't mean
            // that a font maps to that character set.
            String codePage = getEncodingName(fntAttr.getCodePage());

            int style = Font.NORMAL;
            if (isBold)
                style |= Font.BOLD;
            if (isItalic)
                style |= Font.ITALIC;
            // A styled standard face (Helvetica-Bold) carries the style itself; given the style as
            // well, iText would draw it a second time (stroked bold, skewed italic).
            int faceStyle = internalName.equals(getFontName(fntAttr, false, false)) ? style : Font.NORMAL;
            // Font sizes arrive in half-points, as in the document model, so halving gives iText
            // points; a value of 24 becomes a 12 pt font.
            fontSize /= 2.0f;

            // Level 0 skips all name lookups and builds the font straight from the internal name;
            // PDF/A or PDF/UA output embeds it, other output only references it.
            if (fontLevel == 0) {
                BaseFont bf;
                try {
                    if (pdfAccessible)
                        bf = BaseFont.createFont(internalName, codePage, BaseFont.EMBEDDED);
                    else
                        bf = BaseFont.createFont(internalName, codePage, BaseFont.NOT_EMBEDDED);
                } catch (RuntimeException runtimeEx) {
                    log.warn(EvsavoReports.getResource("error.itextException", runtimeEx.toString()), runtimeEx);
                    throw runtimeEx;
                }
                if (bf == null) {
                    DebugException2.breakIfDebug();
                    String msg = "No BaseFont returned for INTERNAL " + internalName + ", " + codePage;
                    log.error(msg);
                    throw new DocumentException(msg);
                }
                return new Font(bf, fontSize, faceStyle);
            }

            Font baseFont;
            String fontName = resolveFontName(fntAttr);
            // for PDF/A and PDF/UA the fonts must be embedded, so we pick standard fonts
            if (pdfAccessible) {
                String nameBeforeSubstitution = fontName;
                // PDF/A and PDF/UA replace the face with a standard PostScript name before
                // loading, and the warning records the swap.
                fontName = StandardFontMap.toPostscriptName(fontName);
                log.warn("We cannot embed font " + nameBeforeSubstitution + ". Embedding is required for PDF/A and PDF/UA." +
                        " We will use " + fontName + " instead.");
            }
            String pdfFontName = fontName;
            // The name gets a style suffix that registerFontName writes into the font; bold italic
            // Arial gives "Arial,BoldItalic".
            if (isBold) {
                pdfFontName += ",Bold";
                if (isItalic)
                    pdfFontName += "Italic";
            }
            else if (isItalic)
                pdfFontName += ",Italic";
            try {
                try {
                    // Identity-H encoding is tried first when the text does not fit the font's
                    // code page or identity level is requested, and only when the font is
                    // installed; any failure here falls through to the code-page attempt below.
                    if ((!codePageOk || fontLevel == FONT_LEVEL_IDENTITY) && isFontAvailable(fontName)) {
                        baseFont = FontFactory.getFont(fontName, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, fontSize, style);
                        // A Font without a BaseFont is still accepted when the caller does not
                        // need to measure or set text with it directly.
                        if ((baseFont.getBaseFont() != null) || (!needBaseFont)) {
                            registerFontName(pdfFontName, baseFont);
                            return new Font(baseFont);
                        }
                    }
                } catch (Exception ex) {
                    if (ex.getMessage() != null && ex.getMessage().indexOf("licensing restrictions") != -1)
                        log.warn("FontFactory - licensing restrictions disallow font: " + fontName + "; Error: " + ex.toString());
                    else
                        log.info("FontFactory - could not load font (using IDENTITY_H): " + fontName + "; Error: " + ex.toString());
                }

                // This second attempt uses the font's own code page; it embeds only for PDF/A or
                // identity level.
                baseFont = FontFactory.getFont(fontName, codePage, pdfA || fontLevel == FONT_LEVEL_IDENTITY, fontSize, style);
                DebugException2.breakIf(baseFont == null);
                if (baseFont != null && ((baseFont.getBaseFont() != null) || (!needBaseFont))) {
                    registerFontName(pdfFontName, baseFont);
                    return new Font(baseFont);
                }

                // what if we found the font for italic or bold, but not for the style we want?
                if (baseFont == null || baseFont.getBaseFont() == null) {
                    // Header fonts are keyed as "name:style", so a bold face is found as for
                    // example "Arial:1".
                    BaseFont embeddedBf = this.document.getHeader().baseFonts.get(fontName + ":" + style);
                    if (embeddedBf != null)
                        return new Font(embeddedBf, fontSize, style);
                }
                try {
                    // Each font name is checked for a missing style only once per JVM, because the
                    // map is static; later calls for that name skip the probe and its warning.
                    if (baseFont != null && baseFont.getBaseFont() == null && style != Font.NORMAL && !fontStyleFallbacks.containsKey(fontName)) {
                        fontStyleFallbacks.put(fontName, style);
                        Font normalFont = FontFactory.getFont(fontName, codePage, pdfA || fontLevel == FONT_LEVEL_IDENTITY, fontSize, Font.NORMAL);
                        if (normalFont != null && normalFont.getBaseFont() != null)
                            log.warn("The font " + fontName + " is installed for normal, but not for bold, italic, and/or BoldItalic");
                    }
                } catch (Exception normalEx) {
                    DebugException2.breakIfDebug();
                }
            } catch (Exception ex) {
                log.info("FontFactory - could not load font (CP" + codePage + "): " + fontName + "; Error: " + ex.toString());
            }

            // could not use FontFactory to generate font object, try creating
            // iText BaseFont
            BaseFont bf = BaseFont.createFont(internalName, codePage, pdfA || fontLevel == FONT_LEVEL_IDENTITY);
            if (bf == null) {
                DebugException2.breakIfDebug();
                String msg = "No BaseFont returned for " + internalName + ", " + codePage;
                log.error(msg);
                throw new DocumentException(msg);
            }
            String fullName = fontName + ", " + codePage;
            // The cache holds the name only so the substitution warning is logged once per font
            // and code page.
            if (!fontCache.containsKey(fullName)) {
                fontCache.put(fullName, fullName);
                log.warn("font (" + fullName + ") not found, will substitute font (" + internalName + ", " + codePage + ")");
            }
            // PDF/A and PDF/UA need the requested font itself, so a substitute font is rejected
            // even though one was built.
            if (pdfAccessible) { // PDF/A fonts must be embedded
                String msg = "Font not found, please ensure that (" + fullName + ") is installed on your machine to generate PDF/A compliant output.";
                throw new DocumentException(msg);
            }
            return new Font(bf, fontSize, faceStyle);
        } catch (DocumentException de) {
            String msg = de.getMessage();
            log.warn(msg);
            // Both the missing-font case and an unknown encoding reach the caller as the same
            // limitation code, 4, with the cause attached.
            throw new OutputLimitationException(4, msg, de);
        } catch (UnsupportedEncodingException uee) {
            String msg = "font: " + origFontName + ", substitute: " + internalName + ", error:" + uee.toString();
            log.warn(msg);
            throw new OutputLimitationException(4, msg, uee);
        }
    }

    private void registerFontName(String pdfFontName, Font baseFont) {
        // Names are left as iText set them when standard fonts are in use, or when there is no
        // BaseFont to rename.
        if (useStandardFonts || baseFont.getBaseFont() == null)
            return;
        // if our tweaked name for the font doesn't match what iText used, use ours
        if (autoFontMapping) {
            if (!pdfFontName.equals(baseFont.getBaseFont().getPostscriptFontName()))
                baseFont.getBaseFont().setPostscriptFontName(pdfFontName);
        } else {
            // With explicit mapping, only fonts whose iText name has an entry in the map are
            // renamed; the rest keep iText's name.
            pdfFontName = (String) explicitFontMap.get(baseFont.getBaseFont().getPostscriptFontName());
            if (pdfFontName != null)
                baseFont.getBaseFont().setPostscriptFontName(pdfFontName);
        }
    }
    
    /**
     * Display a string of text.
     */
    public void showText(float x, float y, Phrase phrase, int runDirection, float rotation, int algn) {
        ColumnText.showTextAligned(directContent, algn, phrase, x, y, rotation, runDirection, 0);
    }

    /**
     * Sets a hyperlink. If the link is not a hreference, a local anchor is assumed.
     *
     * @param chnk      the text element
     * @param link      the link target
     */
    public void setLinkAction(Chunk chnk, ElementLink link) {
        PdfAction action;
        // Link type 1 is a local mark inside this document; every other type is used as an
        // external target.
        if (link.getLinkType() != 1) {
            action = new PdfAction(link.getUrl().trim());
        } else {
            action = PdfAction.gotoLocalPage(link.getUrl().trim(), false);
        }
        chnk.setAction(action);
        chnk.setAccessibleAttribute(PdfName.ALT, new PdfString("A hyperlink to " + link.getUrl().trim()));
    }

    public void addMark(ElementMark elem, int xMark, int yMark, int tocOn, String[] tocText) {
        PdfDestination destination = new PdfDestination(
                        PdfDestination.XYZ, (float)xMark / 20f, (float)(getPageHeight() - yMark) / 20f, 0);
        directContent.localDestination(elem.getName(), destination);
        // no TOC text for this column (the mark has no text): its destination only, no outline entry without a title
        if (tocOn >= tocText.length)
            return;
        // Missing parent levels are created first, because addMarkOutline reads
        // outlines.get(level - 1) as the parent.
        if (elem.getTocLevel() > outlines.size())
            ensureOutlineLevels(elem.getTocLevel(), destination);
        addMarkOutline(elem, destination, tocText[tocOn]);
    }

    private void addMarkOutline(ElementMark mark, PdfDestination destination, String text) {
        // the parent of a mark at TOC level 1 is the root outline at position 0.
        int markTocLevel = mark.getTocLevel() - 1;
        if (markTocLevel < 0)
            return;
        PdfOutline outline = createOutline(outlines.get(markTocLevel), destination, text);
        // The new outline becomes the current parent for the next deeper level, replacing any
        // earlier outline at this level.
        if (outlines.size() <= mark.getTocLevel())
            outlines.add(outline);
        else
            outlines.set(mark.getTocLevel(), outline);
    }

    private PdfOutline createOutline(PdfOutline parentOutline, PdfDestination destination, String text) {
        return new PdfOutline(parentOutline, destination, text);
    }

    private void ensureOutlineLevels(int tocLevel, PdfDestination destination) {
        // add empty outlines until the requested level exists
        int gap = tocLevel - outlines.size();
        PdfOutline parent = outlines.get(outlines.size() - 1);
        for (int i = 0; i < gap; i++) {
            parent = createOutline(parent, destination, null);
            outlines.add(parent);
        }
    }

    /**
     * Draw the picture to the current location.
     *
     * @param elem    all the info about how to load and word wrap the picture.
     * @param crop    dimensions to crop the image (in twips), or null.
     * @param defaultDPI DPI used to convert twips into pixels.
     */
    public Image drawPicture(ElementPict elem, RectangleInt crop, int defaultDPI, ElementLink linkOn, int level) throws IOException {
        if (elem.getPdf() != null) {
            // we're embedding an out-of-band PDF in this document
            PdfReader reader = new PdfReader(new ByteArrayInputStream(elem.getPdf()));

            com.itextpdf.text.pdf.PdfImportedPage page = null;
            page = pdfWriter.getImportedPage(reader, 1);
            if (pdfUA)
                page.setAccessibleAttribute(PdfName.ALT, new PdfString(elem.getDescription()));
            float height = pdfDocument.getPageSize().getHeight();
            // The bottom edge is the page height minus the element's top plus its height, all
            // converted from twips.
            directContent.addTemplate(page, elem.getLeft() / 20f, height - (elem.getTop() + elem.getHeight()) / 20f);
            return null;
        }

        Image img = getPictureImage(elem, elem.getCacheIndex(), defaultDPI);
        if (linkOn != null) {
            PdfAction action;
            if (linkOn.getLinkType() != 1) {
                action = new PdfAction(linkOn.getUrl());
            } else {
                action = PdfAction.gotoLocalPage(linkOn.getUrl(), false);
            }
            // The link area is the image's placed rectangle, so the image must already be
            // positioned by getPictureImage.
            directContent.setAction(action, img.getAbsoluteX(), img.getAbsoluteY(), img.getAbsoluteX() + img.getScaledWidth(), img.getAbsoluteY() + img.getScaledHeight());
        }

        try {
            PdfContentByte cb = directContent;
            // The clip is set inside saved graphics state so it covers only this image and is
            // dropped by the restore below.
            if (crop != null) {
                cb.saveState();
                cb.rectangle(crop.x / 20f, pdfDocument.getPageSize().getHeight() - crop.getBottom() / 20f, crop.width / 20f, crop.height / 20f);
                // newPath ends the rectangle path so the clip does not also fill or stroke it.
                cb.clip();
                cb.newPath();
            }

            // PDF/A output clears the image's soft-mask flag before it is added.
            if (pdfA)
                img.setSmask(false);
            cb.addImage(img);
            if (crop != null)
                cb.restoreState();
        }
        catch (DocumentException e) {
            throw new IOException(e.getMessage());
        }
        return img;
    }

    private Image getPictureImage(ElementPict elem, int imageIndex, int defaultDPI) throws IOException {
        RectangleInt rectImage = elem.getBounds();

        // Images are cached by picture index, so every use of a picture shares one Image; its
        // scale and position are reset on each call.
        Integer key = imageIndex;
        Image img;
        if (imageCache.containsKey(key))
            img = (Image)imageCache.get(key);
        else {
            img = convertPictElement(document.getHeader(), elem, rectImage.getWidth(), rectImage.getHeight(), defaultDPI);
            imageCache.put(key, img);
        }
        img.scaleAbsolute(rectImage.getWidth() / 20f, rectImage.getHeight() / 20f);
        float height = pdfDocument.getPageSize().getHeight();
        // The image is placed by its bottom-left corner, which is the page height minus its top
        // minus its scaled height.
        img.setAbsolutePosition(rectImage.getX() / 20f, (height - rectImage.getY() / 20f) - img.getScaledHeight());
        return img;
    }

    void drawShape(ElementShape shape, Theme theme) {
        ShapeDrawer drawer = ShapeDrawer.select(shape, theme);
        /* The width field in ElemShape does not include the line width, */
        /* but TemplateCanvas has the size including line width. Need to */
        /* adjust it. */
        int lw = shape.getLineWidth();
        int lwTwips = UnitConverter.emuToTwips((float)lw);

        // Line width and the widest arrow head are added so the canvas is big enough for strokes
        // and arrows drawn past the shape's own box.
        int total_width_twips = shape.getWidth() + lwTwips;
        int total_height_twips = shape.getHeight() + lwTwips;
        int maxArrowHeight = 0;
        if (shape.hasArrows()) {
            maxArrowHeight = UnitConverter.emuToTwips((float)Math.max(shape.getHeadEnd().getWidthEmu(), shape.getTailEnd().getWidthEmu()));
            int maxArrowWidth = UnitConverter.emuToTwips((float)Math.max(shape.getHeadEnd().getLengthEmu(), shape.getTailEnd().getLengthEmu()));
            total_height_twips += maxArrowHeight;
            total_width_twips += maxArrowWidth;
        }
        // Twips are rounded up to whole points so the canvas never cuts off the last partial
        // point; 1010 twips gives 51 points.
        int width = (int)Math.ceil(total_width_twips / 20.0);
        int height = (int)Math.ceil(total_height_twips / 20.0);

        // A rotated shape turns about its centre within its rotated bounds, which the layout places (getOuterBounds): the form
        // is that big, so no corner is cut off.
        int padX = 0, padY = 0;
        if (shape.getRotationUnits() != 0) {
            RectangleInt outer = shape.getOuterBounds();
            padX = Math.round((outer.getWidth() - shape.getExtent().getWidth()) / 40f);
            padY = Math.round((outer.getHeight() - shape.getExtent().getHeight()) / 40f);
        }
        TemplateCanvas canvas = new TemplateCanvas(width + 2 * padX, height + 2 * padY, directContent);
        canvas.translate(padX, padY);
        // The canvas is measured in points while the shape draws in EMUs, so the scale maps the
        // full EMU extent, line width counted on both sides, onto the point size.
        double sx = width / (double)(UnitConverter.twipsToEmu(total_width_twips) + lw * 2);
        double sy = height / (double)(UnitConverter.twipsToEmu(total_height_twips) + lw * 2);
        canvas.scale(sx, sy);

        drawer.draw(canvas);
        canvas.dispose();
        PdfTemplate template = canvas.getTemplate();
        if (pdfUA) {
            if (shape.isDecorative())
                template.setRole(PdfName.ARTIFACT);
            else {
                template.setAccessibleAttribute(PdfName.ALT, new PdfString(shape.getDescription()));
                template.setAccessibleAttribute(LayoutName.placement, LayoutName.block);
            }
        }
        directContent.addTemplate(template,
                shape.getPosX() / 20f,
                (pdfDocument.getPageSize().getHeight() - shape.getPosY() / 20f) - Math.max(shape.getHeight(), maxArrowHeight / 2) / 20f - 2 * padY);
    }

    public void importPdfPages(ElementPdf elem, ElementSection sectOn, boolean insertNewPage, Runnable handleHeaderAndFooter) throws IOException, OutputLimitationException {
        // import each page of the PDF file and add it to the output
        com.itextpdf.text.pdf.PdfImportedPage page;
        int pageWidth = sectOn.getPaperWidth().getValue();
        int pageHeight = sectOn.getPaperHeight().getValue();
        int width, height;


        for (int pageNum = 1; pageNum <= elem.getPageCount(); pageNum++) {

            page = pdfWriter.getImportedPage(elem.getReader(), pageNum);
            // Points become twips with rounding; a 612 pt page is 12240 twips.
            width = (int)(page.getWidth() * 20.0 + 0.5);
            height = (int)(page.getHeight() * 20.0 + 0.5);
            int rotation = elem.getReader().getPageRotation(pageNum);

            // if the page is turned sideways in the original PDF, also rotate out output PDF
            // and set the output PDF page back so (after the rotation) it ends up the original size
            boolean landscape = rotation == 90 || rotation == 270;
            // For a 90 or 270 degree source page, width and height are swapped so the output page
            // has the size the page shows when viewed.
            if (landscape) {
                int tmp = width;
                width = height;
                height = tmp;
            }

            // size the new page (it may not be the size of the original page)
            if ((pageWidth != width) || (pageHeight != height)) {
                pdfDocument.setPageSize(new Rectangle(width / 20.0f, height / 20.0f));
                pageWidth = width;
                pageHeight = height;
            }

            try {
                // The first imported page opens a new page only when asked to; every later page
                // always starts one.
                if ((pageNum != 1) || (insertNewPage))
                    outputBuilder.startNewPage(false, false, true);
                else if (!insertNewPage)
                    outputBuilder.startPage(false, false, true, false);
            } catch (TinyException | TemplateParseException e) {
                throw new IOException(e.getMessage(), e);
            }
            // Headers and footers are drawn before the imported page, so the page content is laid
            // over them.
            handleHeaderAndFooter.run();

            switch (rotation) {
                case 90:
                    // Each rotation matrix turns the imported page back upright and shifts it so
                    // it lands inside the swapped page box.
                    directContent.addTemplate(page, 0, -1, 1, 0, 0, height / 20.0f);
                    break;
                case 180:
                    directContent.addTemplate(page, -1, 0, 0, -1, width / 20.0f, height / 20.0f);
                    break;
                case 270:
                    directContent.addTemplate(page, 0, 1, -1, 0, width / 20.0f, 0);
                    break;
                default:
                    directContent.addTemplate(page, 0, 0);
                    break;
            }
        }

        // restore the size of the last page to the size defined in the RTF file
        if ((pageWidth != sectOn.getPaperWidth().getValue()) || (pageHeight != sectOn.getPaperHeight().getValue())) {
            pdfDocument.setPageSize(new Rectangle(sectOn.getPaperWidth().getValue() / 20.0f, sectOn.getPaperHeight().getValue() / 20.0f));
        }
    }

    /** Add a text field in at the x,y position with the given width and height.
     *
     * @param llx       lower left x (PDF coordinate system, 0 at left)
     * @param lly       lower left y (PDF coordinate system, 0 at bottom)
     * @param urx       upper right x (PDF coordinate system, 0 at left)
     * @param ury       upper right y (PDF coordinate system, 0 at bottom)
     * @param paraProps paragraph attributes (for the line)
     * @param charProps character attributes (first character of first run)
     * @param name      name of field/tag
     * @param text      text to display, empty or null string means nothing
     * @param multiLine true if is multiple lines, false if is single line.
     * @param enabled   true if text can be modified by the user.
     */
    public void addTextField(float llx, float lly, float urx, float ury, ElementParaProps paraProps, ElementChar charProps, String name, String text, boolean multiLine, boolean enabled) throws IOException, OutputLimitationException {
        TextField textField = new TextField(pdfWriter, new Rectangle(llx, lly, urx, ury), name);
        if (paraProps != null) {
            // Alignment codes 'c' and 'r' map to center and right; every other code is left.
            char horiz = paraProps.getAlignment().getValue();
            textField.setAlignment(horiz == 'c' ? Element.ALIGN_CENTER : (horiz == 'r' ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT));
        }
        if (charProps != null)
            textField.setFontSize(charProps.getEffectiveFontSize() / 2.0f);
        // Null or empty text leaves the field blank, with no default value.
        if (text != null && text.length() > 0) {
            textField.setDefaultText(text);
            textField.setText(text);
        }
        if (multiLine)
            textField.setOptions(TextField.MULTILINE);
        // Read-only replaces any multi-line option set just above, since setOptions sets the whole
        // flag value.
        if (!enabled)
            textField.setOptions(TextField.READ_ONLY);
        try {
            pdfWriter.addAnnotation(textField.getTextField());
        }
        catch (DocumentException e) {
            throw new OutputLimitationException(3, e.getMessage(), e);
        }
    }

    /** Add a combo field in at the x,y position with the given width and height.
     *
     * @param llx   lower left x (PDF coordinate system, 0 at left)
     * @param lly   lower left y (PDF coordinate system, 0 at bottom)
     * @param urx   upper right x (PDF coordinate system, 0 at left)
     * @param ury   upper right y (PDF coordinate system, 0 at bottom)
     * @param name  name of field/tag
     * @param indexSelected index of selected option (if 0<=x and < choices.length, that choices[x] is the default selection).
     * @param choices text choices to include
     * @param enabled true if user can modify selection value.
     * @param formatting font and size to use for field.
     */
    public void addComboField(float llx, float lly, float urx, float ury, String name, int indexSelected, String[] choices, boolean enabled, ElementChar formatting) throws IOException, OutputLimitationException {
        TextField textField = new TextField(pdfWriter, new Rectangle(llx, lly, urx, ury), name);
        textField.setChoices(choices);
        // The default is set only for an index inside the choices array; -1 or any index past the
        // end leaves no selection.
        if (0 <= indexSelected && indexSelected < choices.length) {
            textField.setDefaultText(choices[indexSelected]);
            textField.setChoiceSelection(indexSelected);
        }
        if (!enabled)
            textField.setOptions(TextField.READ_ONLY);
        try {
            if (formatting != null)
                textField.setFontSize(formatting.getEffectiveFontSize() / 2);
            pdfWriter.addAnnotation(textField.getComboField());
        }
        catch (DocumentException e) {
            throw new OutputLimitationException(3, e.getMessage(), e);
        }
    }

    /**
     * We have a check box form field. Time to add to PDF.
     */
    public void addCheckBox(float llx, float lly, float urx, float ury, IElementFormCheckBox form) throws IOException, OutputLimitationException {
        RadioCheckField checkbox = new RadioCheckField(pdfWriter, new Rectangle(llx, lly, urx, ury), form.getName(), "checked");
        // we need to create a font with the name of the character to create
        FontEntry checkBoxText = CheckBoxSymbols.symbolFromFormCheckBox(form);
        // Without a symbol for the character, the box uses iText's cross mark.
        if (checkBoxText == null)
            checkbox.setCheckType(RadioCheckField.TYPE_CROSS);
        else {
            checkbox.setText(checkBoxText.getText());
            checkbox.setFont(checkBoxText.getFont());
        }
        checkbox.setBorderWidth(1);
        // The border and text use the character's fore color, or black when none is set.
        java.awt.Color javaColor = form.getChar().getForeColor() != null ? new java.awt.Color(form.getChar().getForeColor().getRgb().getColor()) : java.awt.Color.black;
        BaseColor itextColor = CheckBoxSymbols.toBaseColor(javaColor);
        checkbox.setBorderColor(itextColor);
        checkbox.setTextColor(itextColor);
        checkbox.setBackgroundColor(BaseColor.WHITE);
        checkbox.setChecked(form.isChecked());
        if (!form.isEditable())
            checkbox.setOptions(TextField.READ_ONLY);
        try {
            pdfWriter.addAnnotation(checkbox.getCheckField());
        }
        catch (DocumentException e) {
            throw new OutputLimitationException(3, e.getMessage(), e);
        }
    }

    /**
     * We have user-defined checkbox (just some characters that happen to be "checked" or "unchecked"). It isn't actually
     * a form element. Time to add to PDF.
     */
    public void addTextCheckBox(float llx, float lly, float urx, float ury, ElementText text) throws IOException, OutputLimitationException {
        String name = new StringBuilder("checkbox_").append((int)(Math.random() * 10000)).toString();

        RadioCheckField checkbox = new RadioCheckField(pdfWriter, new Rectangle(llx, lly, urx, ury), name, "checked");
        // we need to create a font with the name of the character to create
        FontEntry checkBoxText = CheckBoxSymbols.symbolFromTextElement(text);
        if (checkBoxText == null)
            checkbox.setCheckType(RadioCheckField.TYPE_CROSS);
        else {
            checkbox.setText(checkBoxText.getText());
            checkbox.setFont(checkBoxText.getFont());
        }
        checkbox.setBorderWidth(1);
        java.awt.Color javaColor = Color.black;
        BaseColor itextColor = CheckBoxSymbols.toBaseColor(javaColor);
        checkbox.setBorderColor(itextColor);
        checkbox.setTextColor(itextColor);
        checkbox.setBackgroundColor(BaseColor.WHITE);

        // Any character other than the empty ballot box counts as checked.
        boolean checked = !text.getText().equals("\u2610");
        checkbox.setChecked(checked);
        try {
            PdfFormField field = checkbox.getCheckField();
            // This field is always read-only, because it stands in for characters in the text, not
            // for a form input.
            field.setFieldFlags(PdfFormField.FF_READ_ONLY);
            pdfWriter.addAnnotation(field);
        }
        catch (DocumentException e) {
            throw new OutputLimitationException(3, e.getMessage(), e);
        }
    }

    public void closeDocument() {
        // With the "synchronized" property set, every close in the JVM is serialized on this
        // class.
        if (synchronizedOutput) {
            synchronized (PdfReportWriter.class) {
                pdfDocument.close();
            }
        } else
            pdfDocument.close();
    }

    /**
     * Write a blank space at the origin in the default font (as an artifact for PDF/UA).
     */
    public void writeInvisibleText() throws IOException, OutputLimitationException {
        if (pdfUA) {
            // For PDF/UA the space is marked as an artifact and kept out of the tag tree.
            directContent.setSuppressTagging(true);
            directContent.beginMarkedContentSequence(PdfName.ARTIFACT);
        }
        directContent.beginText();
        // The size passed is 24 half-points, 12 pt, the same size set on the next line.
        BaseFont bf = getFont(document.getHeader().getDefaultFont().getDisplayName(), false, false, 24, true, true).getBaseFont();
        directContent.setFontAndSize(bf, 12.0f);
        directContent.showTextAligned(PdfContentByte.ALIGN_LEFT, " ", 0, 0, 0f);
        directContent.endText();
        if (pdfUA) {
            directContent.setSuppressTagging(false);
            directContent.endMarkedContentSequence();
        }
    }

    public void newPage() {
        pdfDocument.newPage();
    }

    public void addBackgroundImage(int defaultDPI, ElementSection sectOn) throws IOException {
        Image img = convertDocHeaderPicture(this.document.getHeader(), sectOn.getBackground().getPictureIndex().intValue(), sectOn.getPaperWidth().getValue(), sectOn.getPaperHeight().getValue(), defaultDPI);

        // An image wider in proportion than the page is scaled to the page height and a taller one
        // to the page width, so the page is always covered and the image is centered with the
        // overhang cut off equally on both sides.
        if (img.getPlainWidth() * pdfDocument.getPageSize().getHeight() > pdfDocument.getPageSize().getWidth() * img.getPlainHeight()) {
            float pctH = pdfDocument.getPageSize().getHeight() / img.getPlainHeight() * 100;
            img.scalePercent(pctH);
        } else {
            float pctW = pdfDocument.getPageSize().getWidth() / img.getPlainWidth() * 100;
            img.scalePercent(pctW);
        }

        // A negative offset of half the overhang centers the image; 100 pt too wide gives x = -50.
        float dW = img.getScaledWidth() - pdfDocument.getPageSize().getWidth();
        float imgX = 0 - dW / 2;
        float dH = img.getScaledHeight() - pdfDocument.getPageSize().getHeight();
        float imgY = 0 - dH / 2;
        img.setAbsolutePosition(imgX, imgY);
        try {
            // The background goes on the under layer so all page content is drawn above it.
            directContentUnder.addImage(img);
        }
        catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Load picture as an iText Image object.
     *
     * @param docHeader          doc header element - all pictures are stored in a list in the header.
     * @param docHeaderPicInd    index into header list we are fetching.
     * @param imageWidthTwips      width of wrapper table cell containing image
     * @param imageHeightTwips     height of wrapper table cell containing image
     * @param dpi  DPI to use for the conversion.
     */
    private static Image convertDocHeaderPicture(DocHeader docHeader, int docHeaderPicInd, int imageWidthTwips, int imageHeightTwips, int dpi) throws IOException {
        DocHeader.PictData pict = docHeader.getPicture(docHeaderPicInd);
        FullImage fi = ImageHandler.bitmapToBitmap(pict.getData(), pict.getType(), PdfReportWriter.primaryImageFormatOrder, dpi, dpi,
								      imageWidthTwips, imageHeightTwips);
        if ((fi.getFormat() == 6) && (fi.getData()[0] != -41))
            // format 6 whose data does not start with 0xD7: retry with the shorter fallback format list.
            fi = ImageHandler.bitmapToBitmap(pict.getData(), pict.getType(), PdfReportWriter.fallbackImageFormatOrder, dpi, dpi, imageWidthTwips, imageHeightTwips);
        return toItextImage(imageWidthTwips, imageHeightTwips, dpi, fi);
    }
    /**
     * create image to store in cache. Cache this to avoid converting image over and over.
     *
     * @param dpi  DPI to use for the conversion.
     */
    private static Image convertPictElement(DocHeader docHeader, ElementPict elem, int imageWidthTwips, int imageHeightTwips, int dpi) throws IOException {
        DocHeader.PictData pict = docHeader.getPicture(elem.getCacheIndex());
        // Metafiles are converted through the header picture path; other images use the element's
        // own decoded image.
        if (HtmlImage.isMetafile(pict.getType()))
            return convertDocHeaderPicture(docHeader, elem.getCacheIndex(), imageWidthTwips, imageHeightTwips, dpi);

        FullImage fi = elem.getCroppedImage(docHeader);
        RectangleInt rectImage = elem.getBounds();
        return toItextImage(rectImage.getWidth(), rectImage.getHeight(), dpi, fi);
    }
    
    private static Image toItextImage(int imageWidthTwips, int imageHeightTwips, int dpi, FullImage fi) throws IOException {
        try {
            try {
                return Image.getInstance(fi.getData());
            } catch (java.lang.RuntimeException ex) {
                // If iText cannot read the bytes, they are converted to format 1 and read again;
                // an error there is not caught.
                fi = ImageHandler.bitmapToBitmap(fi.getData(), fi.getFormat(), new int[]{1}, dpi, dpi, imageWidthTwips, imageHeightTwips);
                return Image.getInstance(fi.getData());
            }
        }
        catch (BadElementException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Determine the length of the text if written with the given formatting.
     *
     * @param text text to test.
     * @return width in twips
     */
    public int getTextWidth(ElementChar bulletChar, String text) {
        try {
            BaseFont bf = getFont(bulletChar.getFontName(), bulletChar.isBold(), bulletChar.isItalic(), bulletChar.getFontSize(), true, isLatin1Text(text)).getBaseFont();
            // Without small caps, or for empty text, the whole string is measured in one call.
            if (!bulletChar.isSmallCaps() || text.length() == 0)
                return (int)(bf.getWidthPoint(text, bulletChar.getEffectiveFontSize() / 2.0f) * 20);
            float length = 0.0f;
            // Small caps text is measured in runs of the same case so each run is measured
            // separately; "AbC" makes three runs.
            boolean isLowerCase = Character.isLowerCase(text.charAt(0));
            StringBuffer buf = new StringBuffer();
            for (int index = 0; index < text.length(); index++) {
                if (isLowerCase == Character.isLowerCase(text.charAt(index)))
                    buf.append(text.charAt(index));
                else {
                    // reached a character which is not compatible with the current case type
                    // which means we need to measure first
                    length += measureBufferWidth(bulletChar, bf, buf);
                    // append the new character to a new empty buffer
                    buf.append(text.charAt(index));
                    // The new run's case now decides which characters join the buffer.
                    isLowerCase = Character.isLowerCase(text.charAt(index));
                }
            }
            // if anything is left in the buffer, it is compatible with the current
            // case status, so measure it too
            if (buf.length() > 0)
                length += measureBufferWidth(bulletChar, bf, buf);
            else
                DebugException2.breakIfDebug();
            return (int) (length * 20);
        }
        catch (Exception ex) {
            log.info("Could not get text width of bullet", ex);
            return 0;
        }
    }

    private float measureBufferWidth(ElementChar bulletChar, BaseFont bf, StringBuffer buf) {
        float fontSize = bulletChar.getEffectiveFontSize() / 2.0f;
        // measure this batch of characters
        String subText = buf.toString();
        float length = bf.getWidthPoint(subText, fontSize);
        // empty the buffer
        buf.delete(0, buf.length());
        return length;
    }

    public void lineTo(float x, float y) {
        directContent.lineTo(x, y);
    }

    public void flushOutput() throws IOException {
        // nothing to do for PDF output
    }

    public void stroke() {
        directContent.stroke();
    }

    public void moveTo(float x, float y) {
        directContent.moveTo(x, y);
    }

    public void closePath() {
        directContent.closePath();
    }

    public void fillStroke() {
        directContent.fillStroke();
    }

    public void setLineWidth(float width) {
        directContent.setLineWidth(width);
    }

    public void setStrokeColor(int red, int green, int blue) {
        directContent.setRGBColorStroke(red, green, blue);
    }

    public void setLineDash(float unitsOn, float unitsOff, float phase) {
        directContent.setLineDash(unitsOn, unitsOff, phase);
    }

    public void clearLineDash() {
        directContent.setLineDash(0);
    }

    public void setFillColor(int red, int green, int blue) {
        directContent.setRGBColorFill(red, green, blue);
    }

    public void drawRectangle(float x, float y, float w, float h) {
        directContent.rectangle(x, y, w, h);
    }
    
    public void fillRectangle(float x, float y, float w, float h, int red, int green, int blue) {
        // The fill goes on the under layer as an untagged artifact, with the stroke in the same
        // color so the edges match the fill.
        directContentUnder.setSuppressTagging(true);
        directContentUnder.beginMarkedContentSequence(PdfName.ARTIFACT);
        directContentUnder.setLineWidth(0);
        directContentUnder.setRGBColorFill(red, green, blue);
        directContentUnder.setRGBColorStroke(red, green, blue);
        directContentUnder.rectangle(x, y, w, h);
        directContentUnder.fillStroke();
       directContentUnder.endMarkedContentSequence();
        directContentUnder.setSuppressTagging(false);
    }

    ////////////////////////////////////////////////////////////////////////////
    //                          Constants
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Constant for highest compression level.
     */
    public static final int FULL_COMPRESSION_LEVEL = 2;

    /**
     * Constant for PDF/A output format.
     */
    public static final int PDF_A_OUTPUT_LEVEL = 3;

    /**
     * Font output levels.
     */
    public static final int FONT_LEVEL_EMBED = 3;

    public static final int NO_SUBSTITUTION = 0;
    public static final int FONT_LEVEL_SUBSTITUTE = 1;
    public static final int FONT_LEVEL_IDENTITY = 2;
    public static final int FONT_LEVEL_MAX = 3;

    /**
     * Maximum PDF version character.
     */
    public static final int MAX_PDF_VERSION_CHAR = 8;

    /**
     * Largest coordinate value to use.
     */
    public static final float MAX_COORDINATE = 10000000;

    protected static Log log = Log.getLogger(PdfReportWriter.class);

    /**
     * Setting to output PDF at default quality.
     */
    public static final int DEFAULT_LEVEL = 0;

    private static final int[] primaryImageFormatOrder = new int[]{1, 4, 5, 2, 3, 6, 7};
    private static final int[] fallbackImageFormatOrder = new int[]{1, 4, 5, 2, 3};

}

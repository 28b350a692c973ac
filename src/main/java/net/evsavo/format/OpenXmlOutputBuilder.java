/*
 * Shared base for builders that write Open XML zip packages: it gathers charts and pictures, then
 * writes chart parts, embedded workbooks, series binary parts, media files and the content type
 * entries through packageWriter. Several maps link these steps. writeCharts fills pictures and
 * mediaContentTypes, and addChartContentTypes and addDefaultImageTypes add more entries;
 * writeMedia and writeContentTypes read them later, so the chart steps must run first for chart
 * pictures to be written and typed. packageWriter and header are not assigned in this class and
 * must be set before any write method runs. mediaName offers a second, numbered route for picture
 * bytes, collected in media.
 */
package net.evsavo.format;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.ZipWriter;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.StringUtils;
import net.evsavo.util.UnitConverter;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.AlreadyProcessedException;
import net.evsavo.xmlreport.ProcessReport;

public abstract class OpenXmlOutputBuilder extends OutputBuilder {

    /**
     * Something that can give a relationship id; writeCharts only checks whether one was passed.
     */
    public interface IReferenceId
        {
        String getId();
        }

    protected ZipWriter packageWriter;
    protected DocHeader header;
    /**
     * Folder prefix of every part written here. It is joined with backslashes for zip entry names
     * and with forward slashes in content type part names.
     */
    private String rootFolder;
    private String rootChartsFolder;
    /**
     * Filled by writeCharts from chart category pictures; writeMedia writes each non-external
     * entry once.
     */
    protected Map<String, DocHeader.PictData> pictures = new HashMap<String, DocHeader.PictData>(); // key = picture name
    /** key = extension, value = content type */
    protected Map<String, String> mediaContentTypes;
    protected ArrayList<ElementChartBase> charts;
    protected final ContentTypeList contentTypes;
    /**
     * chartEntryNames, usedIds and chartCount persist across writeCharts calls and are handed to
     * chartBuilder.prepareChart, so each chart gets its own number and ids; chartCount starts at
     * 1.
     */
    protected List<String> chartEntryNames = new ArrayList<String>();
    protected List<String> usedIds = new ArrayList<String>();
    protected int chartCount = 1;

    /**
     * Parts already written. Used to stop duplicates.
     * Key is the picture name or the full filename.
     */
    protected Map<String, String> writtenParts = new HashMap<String, String>();
    /** The media file name of each picture written, by its cache index. */
    protected final Map<Integer, String> mediaNames = new HashMap<Integer, String>();
    /** The media files to write: file name to picture bytes. */
    protected final Map<String, byte[]> media = new LinkedHashMap<String, byte[]>();

    protected OpenXmlOutputBuilder(ProcessReport proc, Document doc, String rootFolder, String rootChartsFolder)
        {
        super(proc, doc);
        this.rootFolder = rootFolder;
        this.rootChartsFolder = rootChartsFolder;
        charts = new ArrayList<ElementChartBase>();
        contentTypes = new ContentTypeList();

        // Keyed by the extension string of each header picture's type. writeContentTypes reads
        // only the keys and takes each type from imageContentType.
        mediaContentTypes = new HashMap<String, String>();
        for (int ind = 0; ind < doc.getHeader().getPictureCount(); ind++)
            {
            final DocHeader.PictData pict = doc.getHeader().getPicture(ind);
            mediaContentTypes.put(HtmlImage.typeToStr(pict.getType()), pict.getName());
            }
        }

    /**
     * Prepares every collected chart in list order and registers the pictures its categories use.
     */
    protected void writeCharts(IReferenceId refId) throws TinyException
        {
        for (ElementChartBase chartOn : charts)
            {
            // prepareChart receives the running chart number and the shared id and entry-name
            // lists, so charts prepared earlier affect the ids chosen now.
            chartBuilder.prepareChart(chartOn, chartCount, usedIds, chartEntryNames);
            // With a refId, the title becomes rId plus the chart id; chart id 3 gives rId3.
            if (refId != null)
                chartOn.setTitle(String.format("rId%s", chartOn.getChartId()));
            chartOn.setHdr(header);

            // Each category index names a header picture. Adding it to pictures lets writeMedia
            // write its bytes, and its lowercased extension key, with a null value, gets a Default
            // content type entry.
            for (final Map.Entry<String, Integer> picEntry : chartOn.getCategoryIndexes().entrySet())
                {
                final DocHeader.PictData pd = header.getPicture(picEntry.getValue());
                pictures.put(pd.getName(), pd);

                // add file extension to content types
                final String ext = FileUtils2.fileExtension(pd.getName()).toLowerCase();
                mediaContentTypes.put(ext, null);
                }

            // Increments once per chart: with two charts and a start of 1 they get 1 and 2, and
            // the counter is left at 3 for the next call.
            chartCount++;
            }
        }

    /**
     * Writes each chart's xml and, when it has one, its rels part under rootFolder\charts.
     */
    protected void writeChartParts() throws IOException
        {
        for(ElementChartBase chart : charts)
            {
            // The chart xml carries %WR_NEW_LINE% markers, which become real newlines before the
            // text is encoded as UTF-8.
            final String xml = chart.getChartXml().replaceAll("%WR_NEW_LINE%", "\n");
            final byte[] data = StringUtils.getUTF8Bytes(xml);
            // write <chart> entry
            packageWriter.writeEntry(rootFolder + "\\charts\\" + chart.getChartPartName(), data);

            // write chart rels part
            final String chartRelsPartXml = chart.getRelsXml();
            // A null or empty rels xml writes no rels part for that chart.
            if (!StringUtils.isNullOrEmpty(chartRelsPartXml))
                {
                final String filename = rootFolder + "\\charts\\_rels\\" + chart.getRelsFileName();
                packageWriter.writeEntry(filename, StringUtils.getUTF8Bytes(chartRelsPartXml));
                }
            }
        }

    protected void linkCharts() throws IOException, InvalidImportException
        {
        for (ElementChartBase chart : charts)
            {
            // Only charts flagged as linked go through chartBuilder.linkChart; the others stay as
            // prepared.
            if (chart.isLinked())
                chartBuilder.linkChart(chart);
            }
        }

    protected void writeChartEntries() throws IOException
        {
        // write the charts' embedded workbooks as stored entries
        for (ElementChartBase chart : charts)
            {
            // Only charts whose workbook belongs in the package get an entry, written with
            // writeStoredEntry under the chart's own file name.
            if (chart.isExcelInZip())
                packageWriter.writeStoredEntry(chart.getFileName(), chart.getExcelData());
            }

        // Tracks part names across all charts, because series of different charts may share a
        // part; only the first bytes seen for a path are written.
        final ArrayList<String> writtenChartRefs = new ArrayList<String>();

        // write the binary parts of each chart, each path once
        for (final ElementChartBase chart : charts)
            {
            if (chart.getSeries() == null)
                continue;

            for (final BinaryPart entry : chart.getSeries())
                {
                // Entries without bytes are skipped and not recorded, so a later entry with the
                // same path and with bytes is still written.
                if (entry.getBytes() == null)
                    continue;
                final String refFullPath = entry.getPartName();
                if (writtenChartRefs.contains(refFullPath))
                    continue;
                packageWriter.writeEntry(refFullPath, entry.getBytes());
                writtenChartRefs.add(refFullPath);
                }
            }
        }

    protected void addChartContentTypes()
        {
        List<String> chartEntries = new ArrayList<String>();
        for (ElementChartBase chart : charts)
            {
            // Every chart part gets an Override. Its name is the chart path with forward slashes
            // and a leading slash, giving /rootFolder/charts/ plus the part name.
            contentTypes.addContentType(new OverrideContentType("/" + rootFolder + "/charts/" + chart.getChartPartName(), "application/vnd.openxmlformats-officedocument.drawingml.chart+xml"));

            if (chart.getSeries() == null)
                continue;

            for (final BinaryPart entry : chart.getSeries())
                {
                // Series entries without a content type get no Override, and a part name already
                // added in this call is not added again.
                if (StringUtils.isNullOrEmpty(entry.getContentType()))
                    continue;
                if (chartEntries.contains(entry.getPartName()))
                    continue;
                contentTypes.addContentType(new OverrideContentType("/" + entry.getPartName(), entry.getContentType()));
                chartEntries.add(entry.getPartName());
                }
            }
        }

    protected void addDefaultImageTypes()
        {
        // Registers extension keys for common image formats, so writeContentTypes emits a Default
        // for each even when no picture of that type was seen.
        mediaContentTypes.put("svg", "image/svg+xml");
        mediaContentTypes.put("emf", "image/x-emf");
        mediaContentTypes.put("gif", "image/gif");
        mediaContentTypes.put("jpeg", "image/jpeg");
        mediaContentTypes.put("jpg", "image/jpeg");
        mediaContentTypes.put("png", "image/png");
        mediaContentTypes.put("tiff", "image/tiff");
        mediaContentTypes.put("tif", "image/tiff");
        mediaContentTypes.put("wmf", "image/x-wmf");
        mediaContentTypes.put("bmp", "image/bmp");
        }

    protected void writeContentTypes(XmlWriter root) throws TinyException
        {
        // Remembers the extensions already written, since a jpg key also writes jpeg and a later
        // jpeg key must not repeat it.
        final Map<String, String> extsWritten = new HashMap<String, String>();
        final Iterator<Map.Entry<String, String>> it = mediaContentTypes.entrySet().iterator();
        while (it.hasNext())
            {
            final Map.Entry<String, String> entry = it.next();
            final String ext = entry.getKey();
            // The content type comes from imageContentType, e.g. image/x-emf, image/svg+xml and
            // image/tiff, the values the map stores.
            String type = ext;
            // For jpg, a jpeg Default is written first unless one exists, then jpg gets its own.
            // HashMap order decides which key comes first, but either order yields one jpeg and
            // one jpg entry.
            if (type.equals("emf") || type.equals("wmf"))
                type = "x-" + type;
            else if (type.equals("jpg") && !extsWritten.containsKey("jpeg"))
                {
                extsWritten.put("jpeg", "");
                root.writeText("Default").addNamespace2("Extension", "jpeg").addNamespace2("ContentType", "image/jpeg");
                }

            if (extsWritten.containsKey(ext))
                continue;
            extsWritten.put(ext, "");
            // The content type comes from imageContentType, not from the map value.
            root.writeText("Default").addNamespace2("Extension", ext).addNamespace2("ContentType", imageContentType(ext));
            }
        // The Defaults for package, xml and office document extensions and the Overrides for the
        // two docProps parts are written on every call, whatever the document holds.
        root.writeText("Default").addNamespace2("Extension", "rels").addNamespace2("ContentType", "application/vnd.openxmlformats-package.relationships+xml");
        root.writeText("Default").addNamespace2("Extension", "xml").addNamespace2("ContentType", "application/xml");
        root.writeText("Default").addNamespace2("Extension", "docm").addNamespace2("ContentType", "application/vnd.ms-word.document.macroEnabled.12");
        root.writeText("Default").addNamespace2("Extension", "docx").addNamespace2("ContentType", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        root.writeText("Default").addNamespace2("Extension", "pptx").addNamespace2("ContentType", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        root.writeText("Default").addNamespace2("Extension", "sldm").addNamespace2("ContentType", "application/vnd.ms-powerpoint.slide.macroEnabled.12");
        root.writeText("Default").addNamespace2("Extension", "sldx").addNamespace2("ContentType", "application/vnd.openxmlformats-officedocument.presentationml.slide");
        root.writeText("Default").addNamespace2("Extension", "xlsm").addNamespace2("ContentType", "application/vnd.ms-excel.sheet.macroEnabled.12");
        root.writeText("Default").addNamespace2("Extension", "xlsx").addNamespace2("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        root.writeText("Default").addNamespace2("Extension", "vml").addNamespace2("ContentType", "application/vnd.openxmlformats-officedocument.vmlDrawing");
        root.writeText("Default").addNamespace2("Extension", "fntdata").addNamespace2("ContentType", "application/x-fontdata");
        root.writeText("Override").addNamespace2("PartName", "/docProps/app.xml").addNamespace2("ContentType", "application/vnd.openxmlformats-officedocument.extended-properties+xml");
        root.writeText("Override").addNamespace2("PartName", "/docProps/core.xml").addNamespace2("ContentType", "application/vnd.openxmlformats-package.core-properties+xml");

        // Add content types for various overrides
        for (ContentTypeEntry ct : contentTypes)
            root.writeText(ct.getKind()).addNamespace2(ct.getKeyLabel(), ct.getValue()).addNamespace2("ContentType", ct.getContentType());


        // When bit 0x10 of the data mode is set, an Override is added for the data part that
        // writeMedia writes under the same bit.
        if ((options.getDataMode() & 0x10) != 0)
            root.writeText("Override").addNamespace2("PartName", "/evsavo/data.xml").addNamespace2("ContentType", "evsavo/data");
        }

    /**
     * Writes each picture in pictures once and, under bit 0x10 of the data mode, the data stream.
     */
    protected void writeMedia() throws IOException
        {
        final Iterator<Map.Entry<String, DocHeader.PictData>> it = pictures.entrySet().iterator();
        while (it.hasNext())
            {
            final Map.Entry<String, DocHeader.PictData> entry = it.next();

            final DocHeader.PictData pict = entry.getValue();
            // External pictures have no bytes in the package and are skipped.
            if (pict.isExternal())
                continue;

            // Deduplicates twice, first by picture name and then by final file name, because a.jpg
            // and a.jpeg both map to a.jpeg.
            if (writtenParts.containsKey(pict.getName()))
                continue;
            writtenParts.put(pict.getName(), "");

            byte[] data;
            String filename;
            // these picture types are written as decompressed metafiles
            if ((pict.getType() == 9) || (pict.getType() == 7))
                {
                data = ImageHandler.decompressWmf(pict.getData());
                filename = rootFolder + "\\media\\" + pict.getName();
                filename = filename.substring(0, filename.length() - 1) + 'f';
                }
            else
                {
                filename = rootFolder + "\\media\\" + mediaFilename(pict.getName());
                data = pict.getData();
                }
            if (writtenParts.containsKey(filename))
                continue;
            writtenParts.put(filename, "");

            packageWriter.writeStoredEntry(filename, data);
            }

        if ((options.getDataMode() & 0x10) != 0)
            try	{
                // The data stream is cast to ByteArrayOutputStream. An AlreadyProcessedException
                // is rethrown as an IOException carrying only its message.
                packageWriter.writeEntry("evsavo\\data.xml", (ByteArrayOutputStream) options.getDataStream());
                }
            catch (AlreadyProcessedException e)
                {
                throw new IOException(e.getMessage());
                }
        }

    public static String mediaFilename(String filename)
        {
        // Only the text after the last period is compared, ignoring case, and the base keeps its
        // case. Photo.JPG gives Photo.jpeg, scan.TIF gives scan.tiff, and other names come back
        // unchanged; a name without a period is compared whole.
        final int periodIndex = filename.lastIndexOf('.');
        final String extension = filename.substring(periodIndex + 1).toLowerCase();
        if (extension.equals("jpg"))
            return filename.substring(0, periodIndex) + ".jpeg";
        if (extension.equals("tif"))
            return filename.substring(0, periodIndex) + ".tiff";
        return filename;
        }

    protected String generatorInfo(ProcessReport process)
        {
        // A null process gives an empty data processor version. The runtime label comes from
        // SystemWrapper and the last three values from Java system properties.
        return String.format("Generated by Lumen Document Engine version %s%s, data processor: %s, jvm: %s, os: %s, osver: %s",
                ProcessReport.getVersion(),
                (SystemWrapper.isDotNet() ? " (.net)" : " (java)"),
                (process != null ? process.getDataProcessorVersion() : ""),
                System.getProperty("java.specification.version"),
                System.getProperty("os.name"),
                System.getProperty("os.version"));
        }

    protected void embedInfo(XmlDocumentWriter doc, ProcessReport process)
        {
        // report.embed.info selects the text. Unset uses generatorInfo, off in any case embeds
        // nothing, and any other value is passed as given.
        final String info = EvsavoWrapper.getProperty("report.embed.info");
        if (info == null)
            doc.startElement(generatorInfo(process));
        else if (!info.equalsIgnoreCase("off"))
            doc.startElement(info);
        }

    /**
     * Escapes text for XML content and attribute values, dropping the characters XML 1.0 does not
     * allow.
     */
    protected static String esc(String text) {
        // The 16 spare characters leave room for escapes, which lengthen the text.
        StringBuilder buf = new StringBuilder(text.length() + 16);
        for (int ind = 0; ind < text.length(); ind++) {
            char ch = text.charAt(ind);
            // Apostrophes are not escaped, so the result fits attributes quoted with double
            // quotes.
            switch (ch) {
                case '&':
                    buf.append("&amp;");
                    break;
                case '<':
                    buf.append("&lt;");
                    break;
                case '>':
                    buf.append("&gt;");
                    break;
                case '"':
                    buf.append("&quot;");
                    break;
                default:
                    // Control characters below 0x20, other than tab, LF and CR, are dropped; a
                    // value holding char 0x01 loses it.
                    if (ch >= 0x20 || ch == '\t' || ch == '\n' || ch == '\r')
                        buf.append(ch);
            }
        }
        return buf.toString();
    }

    /**
     * The media file name of the element's picture (image1.png, image2.jpeg ... in the order first
     * written; the bytes go into media), or null when the element names no picture with data.
     */
    protected String mediaName(ElementPict elem) {
        int index = elem.getCacheIndex();
        // An index outside the header's pictures, a missing picture or one without data yields
        // null, and nothing goes into media.
        if (index < 0 || index >= header.getPictureCount())
            return null;
        DocHeader.PictData pict = header.getPicture(index);
        if (pict == null || pict.getData() == null)
            return null;
        String name = mediaNames.get(index);
        // Names are given on first request and numbered by how many exist. If index 4 (png) comes
        // first it gets image1.png, then index 2 (jpeg) gets image2.jpeg, and index 4 again
        // returns image1.png without adding bytes.
        if (name == null) {
            String ext = HtmlImage.typeToStr(pict.getType());
            // A type with no extension string falls back to png.
            if (StringUtils.isNullOrEmpty(ext))
                ext = "png";
            name = "image" + (mediaNames.size() + 1) + "." + ext;
            mediaNames.put(index, name);
            media.put(name, pict.getData());
        }
        return name;
    }

    /**
     * The picture's width and height in EMU: its laid out extent, or without one its bitmap's size
     * at 96 dpi.
     */
    protected static long[] pictureSize(ElementPict elem) {
        int width = elem.getExtent().getWidth();
        int height = elem.getExtent().getHeight();
        // If either side of the extent is zero or negative, both are rebuilt from pixels at 15
        // twips each, 1440 twips per inch over 96 dpi, with each pixel count raised to at least 1.
        // For example, 200 by 100 pixels gives 3000 by 1500 twips before conversion.
        if (width <= 0 || height <= 0) {
            width = Math.max(1, elem.getPixelWidth()) * 15;
            height = Math.max(1, elem.getPixelHeight()) * 15;
        }
        return new long[] {UnitConverter.twipsToEmu(width), UnitConverter.twipsToEmu(height)};
    }

    /**
     * The content type of a media part with the given file extension.
     */
    protected static String imageContentType(String ext) {
        // Matching ignores case. Extensions not listed map to image/ plus the lowercased
        // extension, so PNG gives image/png.
        switch (ext.toLowerCase()) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "tif":
            case "tiff":
                return "image/tiff";
            case "emf":
                return "image/x-emf";
            case "wmf":
                return "image/x-wmf";
            case "svg":
                return "image/svg+xml";
            default:
                return "image/" + ext.toLowerCase();
        }
    }
}

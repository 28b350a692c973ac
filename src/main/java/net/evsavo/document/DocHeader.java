package net.evsavo.document;

import com.itextpdf.text.pdf.BaseFont;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteRef;
import net.evsavo.document.element.word.FootnoteSettings;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.PackageBundle;
import net.evsavo.format.Relationship;
import net.evsavo.format.drawingml.Picture;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.pptx.PresentationParts;
import net.evsavo.util.AssertException;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.StringUtils;

/*
 * Document-wide settings: fonts, styles, lists, colors, pictures, embeds and footnotes.
 */
public class DocHeader implements Serializable, IPropParent {

   private static final Random random = new Random();
   private static Log logger = Log.getLogger(DocHeader.class);
   private int idCounter = 0;
   // format of the document
   private int format;
   private int officeVersion;
   /** Word compatibility mode of the template (w:compatSetting compatibilityMode), not set if none. */
   private IntProperty compatibility = new IntProperty();
   // number of z levels for z order calculation
   private int numLevels;
   private int templateVersion;
   // code page (Windows default is: 1252)
   private int codePage;
   // default tab width in twips
   private int defaultTabWidth;
   private int tabStops;
   private boolean processedTags;
   // print facing pages (for left/right)
   private boolean facingPages;
   // inside and outside margins match
   private boolean mirrorMargins;
   private boolean widowControl;
   private boolean formShade;
   private boolean breakWrappedTables;
   private boolean trackRevisions;
   private BoolProperty hyphenateProp;
   private BoolProperty noLineBreakProp;
   private IntProperty zoomProp;
   private BoolProperty useSpaceProp;
   // set of ParaListIndex by its index
   private Map<Integer, ParaListIndex> paraListIndexes;
   private int maxListIndex;
   // set of ParaList by its id; key is "listId"
   private Map<Integer, ParaList> paraLists;
   // highest list id assigned
   private int maxListId;
   // list index by lower-case list name
   private Map<String, Integer> listIndexByName;
   // set of ParaStyles, by styleId
   private Map<String, ParaStyle> paraStyles;
   private LatentStyles latentStyles;
   private List<RgbColor> rgbColors;
   // ElementSection or ElementWorksheet
   private ElementSection section;
   private ElementWorkbook workbook;
   /**
    * Specifies whether to disregard any surrounding paragraph borders when displaying or printing the first footer
    * paragraph.
    */
   private Boolean bordersDoNotSurroundFooter;
   /**
    * Specifies whether to disregard any surrounding paragraph borders when displaying or printing the first header
    * paragraph.
    */
   private Boolean bordersDoNotSurroundHeader;
   // document defaults
   private ElementChar defaultChar;
   private ElementParaProps paraProps;
   // background color (and pict?)
   public Background background;
   private BoolProperty bidiProp;
   private boolean rtlContent;
   private BoolProperty alignGridProp;
   private BoolProperty bidiFlagProp;
   private IntProperty gridPitchProp;
   // Document default font size.
   private IntProperty defaultFontSizeProp;
   // Document picture data.
   private List<PictData> pictures;
   // Excel external data files/links.
   private List<ExcelExternalLink> externalLinks;
   // Document embed data.
   private List<EmbedData> embeds;
   // List of Fonts
   private List<FontAttributes> fonts;
   private int nextFontIndex; // next font id to assign.
   public Map<String, BaseFont> baseFonts;
   private Theme theme;
   public ListWrapper allStructures;
   private PresentationParts presentation; // used for pptx files
   private FootnoteSettings footnoteSettings;
   // docm, xlsm, etc files may have embedded macro files (PackageBundle macros).
   private List<PackageBundle> macros;
   private List<BlindCopyFile> blindCopyFiles;
   /**
    * Shape types used by images.
    */
   private Map<String, Picture.ShapeType> shapeTypes;
   /**
    * Cache for default styles per paragraph type.
    */
   private HashMap<Integer, ParaStyle> styleCache = new HashMap<>();
   // footnotes
   private ListBody footnotes;
   // autotag data
   private String autoTagData;
   // document properties
   private String title;
   private String subject;
   private String keywords;
   private String author;
   private String description;
   private StringProperty titleProp;
   private StringProperty subjectProp;
   // raw w:documentProtection element for the DOCX settings, empty if none
   private StringProperty documentProtection;
   private List<Long> zLevelCache;
   private Date creationDate;

   /**
    * Ctor that creates an empty header.
    */
   public DocHeader() {
      creationDate = new Date();
      format = 0;
      templateVersion = 0;
      codePage = 1252; // English-west European Windows default
      defaultTabWidth = 720; // 720 twips is 0.5 inch
      tabStops = 1;
      trackRevisions = false;
      mirrorMargins = false;
      facingPages = false;
      hyphenateProp = new BoolProperty(false);
      noLineBreakProp = new BoolProperty(false);
      zoomProp = new IntProperty(0);
      useSpaceProp = new BoolProperty(false);
      alignGridProp = new BoolProperty(false);
      defaultFontSizeProp = new IntProperty(0);
      bidiFlagProp = new BoolProperty(false);
      gridPitchProp = new IntProperty(0);
      widowControl = false;
      formShade = false;
      breakWrappedTables = true;

      defaultChar = new ElementChar(this);
      paraProps = new ElementParaProps(this);
      background = null;
      bidiProp = new BoolProperty();
      rtlContent = false;

      paraListIndexes = new HashMap<Integer, ParaListIndex>();
      paraLists = new HashMap<Integer, ParaList>();
      listIndexByName = new HashMap<String, Integer>();
      fonts = new ArrayList<FontAttributes>();
      baseFonts = new HashMap<String, BaseFont>();
      nextFontIndex = 1;
      paraStyles = new HashMap<String, ParaStyle>();
      rgbColors = new ArrayList<RgbColor>();
      pictures = new ArrayList<PictData>();
      externalLinks = new ArrayList<ExcelExternalLink>();
      embeds = new ArrayList<EmbedData>();
      theme = new Theme();
      presentation = null;
      section = new ElementSection(this);
      section.setPageBreak(0);
      allStructures = new ListWrapper();
      workbook = new ElementWorkbook();
      footnoteSettings = new FootnoteSettings();
      description = "";
      author = "";
      keywords = "";
      subject = "";
      title = "";
      titleProp = new StringProperty();
      subjectProp = new StringProperty();
      documentProtection = new StringProperty();
      macros = new ArrayList<PackageBundle>();
      blindCopyFiles = new ArrayList<BlindCopyFile>();
      shapeTypes = new HashMap<>();
      footnotes = new ListBody(this);
      zLevelCache = new ArrayList<Long>();
   }

   public int nextId() {
      return idCounter++;
   }

   //region class BlindCopyFile

   public static class BlindCopyFile implements Serializable {

      public String filename;
      public byte[] data;

      public BlindCopyFile(String filename, byte[] data) {
         this.filename = filename;
         this.data = data;
      }
   }

   /**
    * Saves a file that is copied into the output unchanged; its content is not parsed.
    */
   public void addBlindCopyFile(String filename, byte[] data) {
      blindCopyFiles.add(new BlindCopyFile(filename, data));
   }

   public List<BlindCopyFile> getBlindCopyFiles() {
      return blindCopyFiles;
   }

   //endregion class BlindCopyFile

   //region class ExcelExternalLink

   /**
    * Holds data about the external links in an Excel file.
    */
   public static class ExcelExternalLink implements Serializable {

      private byte[] linkData;
      private byte[] linkRelsData;
      private String rId;

      public ExcelExternalLink(byte[] linkData, byte[] linkRelsData) {
         this.linkData = linkData;
         this.linkRelsData = linkRelsData;
      }

      public byte[] getLinkData() {
         return linkData;
      }

      public byte[] getLinkRelsData() {
         return linkRelsData;
      }

      public String getRId() {
         return rId;
      }

      public void setRId(String rId) {
         this.rId = rId;
      }
   }

   //endregion class ExcelExternalLink

   /**
    * Copy constructor.
    */
   public DocHeader(DocHeader src) {
      copyFrom(src, true);
   }

   private DocHeader(DocHeader src, boolean doHdrs) {
      copyFrom(src, doHdrs);
   }

   public void clearAll() {
      paraListIndexes.clear();
      paraLists.clear();
      fonts.clear();
      baseFonts.clear();
      paraStyles.clear();
      pictures.clear();
      externalLinks.clear();
      macros.clear();
      embeds.clear();
      shapeTypes.clear();
      footnotes.clear();
   }

   /**
    * Copies the settings of the source header into this one.
    */
   public void copyFrom(DocHeader src, boolean doHdrs) {
      creationDate = src.creationDate;
      defaultChar = new ElementChar(src.defaultChar);
      defaultChar.setParentHeader(this);
      paraProps = new ElementParaProps(this, src.paraProps);
      background = src.background;
      bidiProp = new BoolProperty(src.bidiProp);
      rtlContent = src.rtlContent;
      format = src.format;
      officeVersion = src.officeVersion;
      compatibility = new IntProperty(src.compatibility);
      templateVersion = src.templateVersion;
      codePage = src.codePage;
      bordersDoNotSurroundFooter = src.bordersDoNotSurroundFooter;
      bordersDoNotSurroundHeader = src.bordersDoNotSurroundHeader;
      defaultTabWidth = src.defaultTabWidth;
      tabStops = src.tabStops;
      this.processedTags = src.processedTags;

      facingPages = src.facingPages;
      mirrorMargins = src.mirrorMargins;
      widowControl = src.widowControl;
      formShade = src.formShade;
      this.breakWrappedTables = src.breakWrappedTables;
      trackRevisions = src.trackRevisions;
      hyphenateProp = new BoolProperty(src.hyphenateProp);
      useSpaceProp = new BoolProperty(src.useSpaceProp);
      noLineBreakProp = new BoolProperty(src.noLineBreakProp);
      zoomProp = new IntProperty(src.zoomProp);
      alignGridProp = new BoolProperty(src.alignGridProp);
      defaultFontSizeProp = new IntProperty(src.defaultFontSizeProp);
      bidiFlagProp = new BoolProperty(src.bidiFlagProp);
      gridPitchProp = new IntProperty(src.gridPitchProp);

      idCounter = src.idCounter;
      description = src.description;
      subject = src.subject;
      keywords = src.keywords;
      author = src.author;
      title = src.title;
      titleProp = new StringProperty(src.titleProp);
      subjectProp = new StringProperty(src.subjectProp);
      documentProtection = new StringProperty(src.documentProtection);
      paraListIndexes = new HashMap<Integer, ParaListIndex>();
      paraListIndexes.putAll(src.paraListIndexes);
      listIndexByName = new HashMap<String, Integer>();
      listIndexByName.putAll(src.listIndexByName);
      // Max is used with this header's own value, so copying into an existing header never lowers
      // the next list index or id.
      maxListIndex = Math.max(maxListIndex, src.maxListIndex);
      paraLists = new HashMap<Integer, ParaList>();
      paraLists.putAll(src.paraLists);
      maxListId = Math.max(maxListId, src.maxListId);
      fonts = new ArrayList<FontAttributes>();
      fonts.addAll(src.fonts);
      baseFonts = new HashMap<String, BaseFont>();
      baseFonts.putAll(src.baseFonts);
      nextFontIndex = src.nextFontIndex;
      paraStyles = new HashMap<String, ParaStyle>();
      // Styles are copied and re-parented to this header. Lists, fonts, pictures and embeds are
      // copied shallowly, so their elements stay shared with src.
      for (ParaStyle styleOn : src.paraStyles.values()) {
         ParaStyle newStyle = ParaStyle.copyFor(this, styleOn);
         paraStyles.put(newStyle.getStyleId(), newStyle);
      }
      if (src.latentStyles != null)
         latentStyles = new LatentStyles(src.latentStyles);

      rgbColors = new ArrayList<RgbColor>();
      rgbColors.addAll(src.rgbColors);
      pictures = new ArrayList<PictData>();
      pictures.addAll(src.pictures);
      externalLinks = new ArrayList<ExcelExternalLink>();
      externalLinks.addAll(src.externalLinks);
      embeds = new ArrayList<EmbedData>();
      embeds.addAll(src.embeds);
      autoTagData = src.autoTagData;
      // The z level cache, structures and presentation are shared with src, not copied.
      zLevelCache = src.zLevelCache;

      section = new ElementSection(this);
      section.copyFrom(src.section, doHdrs);
      if (src.workbook != null)
         workbook = new ElementWorkbook(src.workbook);
      // An existing theme object is reused and overwritten in place when src has one.
      if (src.theme == null)
         theme = null;
      else {
         if (theme == null)
            theme = new Theme();
         theme.copyFrom(src.theme);
      }

      allStructures = src.allStructures;
      presentation = src.presentation;
      numLevels = src.numLevels;
      footnoteSettings = new FootnoteSettings(src.footnoteSettings);
      macros = new ArrayList<PackageBundle>();
      macros.addAll(src.macros);
      blindCopyFiles = new ArrayList<BlindCopyFile>();
      blindCopyFiles.addAll(src.blindCopyFiles);
      shapeTypes = new HashMap<>(src.shapeTypes);
      // Footnotes are duplicated only with doHdrs; otherwise this header starts with none.
      if (doHdrs && src.footnotes.size() > 0)
         footnotes = src.footnotes.duplicateWithHeader(this);
      else
         footnotes = new ListBody(this);
   }

   /**
    * Copies all the document styles from the specified document.
    */
   public void copyStylesFrom(DocHeader source) {
      for (Map.Entry<String, ParaStyle> entryOn : source.paraStyles.entrySet()) {
         ParaStyle style = ParaStyle.copyFor(this, entryOn.getValue());
         paraStyles.put(entryOn.getKey(), style);
      }
   }

   public void completeDefaults(boolean knowIsComplete, int defFontSize) {
      completeDocument(knowIsComplete, defFontSize, false);
   }

   /**
    * Check to make sure we have all the parts that defined, especially on docx files where they are optional.
    * Validate the font names as well.
    */
   public void completeDocument(boolean knowIsComplete, int defFontSize, boolean isChildDoc) {
      FontAttributes fa;
      if (knowIsComplete) {
         // Only an empty font list gets defaults: ids 0 to 2, plus Calibri and Arial for Word
         // formats. A list that has fonts keeps them.
         if (fonts.size() == 0) {
            // if we have no fonts, add the defaults
            fa = new FontAttributes();
            fa.setName("Times New Roman");
            fa.setFontId(0);
            fa.setFamily(6);
            fa.setCharSet(0);
            fonts.add(fa);
            if (isWordFormat()) {
               fa = new FontAttributes();
               fa.setName("Calibri");
               fa.setFontId(1);
               fa.setFamily(4);
               fa.setCharSet(0);
               fonts.add(fa);
               fa = new FontAttributes();
               fa.setName("Arial");
               fa.setFontId(2);
               fa.setFamily(4);
               fa.setCharSet(0);
               fonts.add(fa);
            }
            nextFontIndex = Math.max(nextFontIndex, fonts.size());
         }

         // make sure the East Asian fonts are available
         if (findFontByName("MS Mincho") == null) {
            fa = new FontAttributes();
            fa.setName("MS Mincho");
            fa.setFamily(6);
            fa.setCharSet(128);
            addFontCopy(fa);
         }
         if (findFontByName("SimSun") == null) {
            fa = new FontAttributes();
            fa.setName("SimSun");
            fa.setFamily(6);
            fa.setCharSet(134);
            addFontCopy(fa);
         }
         if (findFontByName("PMingLiU") == null) {
            fa = new FontAttributes();
            fa.setName("PMingLiU");
            fa.setFamily(6);
            fa.setCharSet(136);
            addFontCopy(fa);
         }
         if (findFontByName("Malgun Gothic") == null) {
            fa = new FontAttributes();
            fa.setName("Malgun Gothic");
            fa.setFamily(6);
            fa.setCharSet(129);
            addFontCopy(fa);
         }

         // we must have at least one style
         if (paraStyles.size() == 0) {
            ParaStyle style = ParaStyle.create(this, ParaStyle.TYPE_PARAGRAPH);
            style.setDisplayName("Normal");
            style.setIndex(0);
            style.setDefaultStyle(true);
            style.getParaProps().setStyle(style.getStyleId());
            int fontSize = defFontSize;
            style.getCharProps().setFontSize(fontSize);
            style.getCharProps().setFontSizeCs(fontSize);
            addStyle(style);
         }
      }

      // On a child doc, add the theme fonts first.
      if (isChildDoc && theme.getFontNames() != null && theme.getFontNames().length > 0)
         for (int i = theme.getFontNames().length - 1; i >= 0; i--) {
            fa = new FontAttributes();
            fa.setName(theme.getFontNames()[i]);
            fa.setFamily(6);
            fonts.add(0, fa);
         }

      // Removes fonts that duplicate another font in name and charset. The kept copy takes the
      // lower of the two ids, so references to either id still resolve to the lowest one.
      Iterator it = fonts.iterator();
      FontAttributes existingFont;
      while (it.hasNext()) {
         FontAttributes fontOn = (FontAttributes) it.next();
         existingFont = findSimilarFont(fontOn);
         if (existingFont != null) {
            if (fontOn.getFontId() < existingFont.getFontId())
               existingFont.setFontId(fontOn.getFontId());
            it.remove();
         }
      }
      // Runs after deduplication, so region defaults are checked against the final font list.
      setDefaultFonts(defaultChar, isChildDoc);
   }

   public DocHeader copyHeader() {
      // The private constructor skips header and footer copying. clearAll then drops the lists,
      // fonts, styles and media while keeping the scalar settings.
      DocHeader hdr = new DocHeader(this, false);
      hdr.clearAll();
      return hdr;
   }

   private void setDefaultFonts(ElementChar chrOn, boolean isChildDoc) {
      // non-Word documents default to Times New Roman
      if (!isWordFormat() && !isChildDoc) {
         setRegionFont(chrOn, 0, "Times New Roman");
         setRegionFont(chrOn, 3, "MS Mincho");
         setRegionFont(chrOn, 2, "Times New Roman");
         setRegionFont(chrOn, 1, "Times New Roman");
      } else {
         // Word documents and child docs default to Calibri/Arial
         setRegionFont(chrOn, 0, "Calibri");
         setRegionFont(chrOn, 3, "MS Mincho");
         setRegionFont(chrOn, 2, "Arial");
         setRegionFont(chrOn, 1, "Calibri");
      }
   }

   // make sure each region on the font has an actual font defined, and if it is not defined, we need to set it (to the default name)
   private void setRegionFont(ElementChar chrOn, int region, String defName) {
      String fontName = chrOn.fontNameForRegion(region);
      // A region that already names a listed font is left as it is.
      if (findFontByName(fontName) != null)
         return;

      // is the font we want on the list?
      if (findFontByName(defName) != null) {
         if (chrOn.getFont() == null)
            chrOn.setFont(new FontProperty());
         chrOn.setFont(chrOn.getFont().withRegionFont(region, defName));
         return;
      }

      // not in the font list; fall back to the default font
      if (getFontCount() > 0) {
         FontAttributes fa = getDefaultFont();
         if (fa != null)
            fontName = fa.getDisplayName();
         else
            DebugException2.breakIfDebug();
      }
      if (chrOn.getFont() == null)
         chrOn.setFont(new FontProperty());
      chrOn.setFont(chrOn.getFont().withRegionFont(region, fontName == null ? defName : fontName));
   }

   //region pptx related

   public Theme getTheme() {
      return theme;
   }

   public void setTheme(Theme setTheme) {
      theme = setTheme;
   }

   public void setAllStructures(ListWrapper _allStructures) {
      allStructures = _allStructures;
   }

   //endregion pptx related

   public void setPresentation(PresentationParts pres) {
      presentation = pres;
   }

   public PresentationParts getPresentation() {
      return presentation;
   }

   public int getFormat() {
      return format;
   }

   public Date getCreationDate() {
      return creationDate;
   }

   public String getFormatName() {
      switch (format) {
         case 9:
            return "xlsx";
         case 11:
            return "xlsm";
         case 8:
            return "docx";
         case 12:
            return "docm";
         case 10:
            return "pptx";
         case 13:
            return "pptm";
         case 3:
            return "html";
         default:
            DebugException2.breakIfDebug();
            return "?";
      }
   }

   public boolean isWordDocument() {
      return ((format == 8) || (format == 12));
   }

   /**
    * Returns true if the format is docx/docm.
    */
   public boolean isWordFormat() {
      return format == 8 || format == 12;
   }

   /**
    * Returns true if the format is xlsx/xlsm.
    */
   public boolean isExcelFormat() {
      return format == 9 || format == 11;
   }

   public boolean isPowerPointFormat() {
      return format == 10 || format == 13;
   }

   public boolean isOfficeFormat() {
      return (isWordFormat() || isPowerPointFormat() || isExcelFormat());
   }

   public void setFormat(int templateFormat) {
      format = templateFormat;
      theme.setFormat(templateFormat);
   }

   public int getOfficeVersion() {
      return officeVersion;
   }

   /**
    * The Word compatibility mode of the template (not set if none).
    */
   public IntProperty getCompatibility() {
      return compatibility;
   }

   /**
    * True if the template runs in a compatibility mode below 15.
    */
   public boolean hasCompatibilityMode() {
      return compatibility.isSet() && compatibility.getValue() < 15;
   }

   public void setOfficeVersion(int templateOfficeVersion) {
      officeVersion = templateOfficeVersion;
   }

   public void setTemplateVersion(int num) {
      templateVersion = num;
   }

   public int getTemplateVersion() {
      return templateVersion;
   }

   public void setCodePage(int num) {
      codePage = num;
   }

   public int getCodePage() {
      return codePage;
   }

   public ElementChar getDefaultChar() {
      return defaultChar;
   }

   public ElementParaProps getParaProps() {
      return paraProps;
   }

   public Background getBackground() {
      return background;
   }

   public BoolProperty getBidiProp() {
      return bidiProp;
   }

   public boolean isRtlContent() {
      return rtlContent;
   }

   public void setRtlContent(boolean someRtlContent) {
      this.rtlContent = someRtlContent;
   }

   /**
    * Returns true if the default paragraph properties are right-to-left or the code page is Hebrew (1255)
    * or Arabic (1256).
    */
   public boolean isRtlLocale() {
      if (paraProps == null)
         return codePage == 1255 || codePage == 1256;
      return paraProps.isRtl() || codePage == 1255 || codePage == 1256;
   }

   /**
    * Specifies the value of the default tab stop (the interval between the default tab stops), in twips.
    */
   public void setDefaultTabWidth(int twips) {
      defaultTabWidth = twips;
   }

   public int getDefaultTabWidth() {
      return defaultTabWidth;
   }

   /**
    * Specifies the value of the default tab stop setting.
    */
   public int getTabStops() {
      return tabStops;
   }

   /**
    * Specifies the value of the default tab stop setting.
    */
   public void setTabStops(int num) {
      tabStops = num;
   }

   public boolean isProcessedTags() {
      return processedTags;
   }

   public void setProcessedTags(boolean processedTags) {
      this.processedTags = processedTags;
   }

   /**
    * Specifies whether this document is set to print with facing pages (for left/right)
    */
   public void setFacingPages(boolean facingOn) {
      facingPages = facingOn;
   }

   public boolean isFacingPages() {
      return facingPages;
   }

   /**
    * Specifies whether the current document is set to print facing pages the same (such that
    * inside and outside margins match)
    */
   public void setMirrorMargins(boolean mirror) {
      mirrorMargins = mirror;
   }

   public boolean isMirrorMargins() {
      return mirrorMargins;
   }

   public void setWidowControl(boolean widow) {
      widowControl = widow;
   }

   public boolean isWidowControl() {
      return widowControl;
   }

   public boolean isFormShade() {
      return formShade;
   }

   public void setFormShade(boolean formshade) {
      formShade = formshade;
   }

   public boolean isBreakWrappedTables() {
      return breakWrappedTables;
   }

   public void setBreakWrappedTables(boolean breakWrappedTables) {
      this.breakWrappedTables = breakWrappedTables;
   }

   public boolean isTrackRevisions() {
      return trackRevisions;
   }

   public void setTrackRevisions(boolean trackRevisions) {
      this.trackRevisions = trackRevisions;
   }

   public BoolProperty getHyphenateProp() {
      return hyphenateProp;
   }

   public BoolProperty getNoLineBreakProp() {
      return noLineBreakProp;
   }

   public IntProperty getZoomProp() {
      return zoomProp;
   }

   public BoolProperty getUseSpaceProp() {
      return useSpaceProp;
   }

   /**
    * Specifies whether to disregard any surrounding paragraph borders when displaying or printing the first footer
    * paragraph.
    *
    * @return Returns the bordersDoNotSurroundFooter.
    */
   public Boolean getBordersDoNotSurroundFooter() {
      return bordersDoNotSurroundFooter;
   }

   /**
    * Specifies whether to disregard any surrounding paragraph borders when displaying or printing the first footer
    * paragraph.
    *
    * @return Returns the bordersDoNotSurroundFooter.
    */
   public boolean isBordersDoNotSurroundFooter() {
      return (bordersDoNotSurroundFooter == null ? false : bordersDoNotSurroundFooter.booleanValue());
   }

   /**
    * Specifies whether to disregard any surrounding paragraph borders when displaying or printing the first footer
    * paragraph.
    *
    * @param bordersDoNotSurroundFooter The bordersDoNotSurroundFooter to set.
    */
   public void setBordersDoNotSurroundFooter(Boolean bordersDoNotSurroundFooter) {
      this.bordersDoNotSurroundFooter = bordersDoNotSurroundFooter;
   }

   /**
    * Specifies whether to disregard any surrounding paragraph borders when displaying or printing the first header
    * paragraph.
    *
    * @return Returns the bordersDoNotSurroundHeader.
    */
   public Boolean getBordersDoNotSurroundHeader() {
      return bordersDoNotSurroundHeader;
   }

   /**
    * Specifies whether to disregard any surrounding paragraph borders when displaying or printing the first header
    * paragraph.
    *
    * @return Returns the bordersDoNotSurroundHeader.
    */
   public boolean isBordersDoNotSurroundHeader() {
      return (bordersDoNotSurroundHeader == null ? false : bordersDoNotSurroundHeader.booleanValue());
   }

   /**
    * Specifies whether to disregard any surrounding paragraph borders when displaying or printing the first header
    * paragraph.
    *
    * @param bordersDoNotSurroundHeader The bordersDoNotSurroundHeader to set.
    */
   public void setBordersDoNotSurroundHeader(Boolean bordersDoNotSurroundHeader) {
      this.bordersDoNotSurroundHeader = bordersDoNotSurroundHeader;
   }

   public BoolProperty getAlignGridProp() {
      return alignGridProp;
   }

   public BoolProperty getBidiFlagProp() {
      return bidiFlagProp;
   }

   public IntProperty getGridPitchProp() {
      return gridPitchProp;
   }

   public IntProperty getDefaultFontSizeProp() {
      return defaultFontSizeProp;
   }

   public ElementSection getSection() {
      return section;
   }

   /** True if the document has a section (or worksheet) set. */
   public boolean hasSections() {
      return section != null;
   }

   public ElementWorkbook getWorkbook() {
      return workbook;
   }

   public FootnoteSettings getFootnoteSettings() {
      return footnoteSettings;
   }

   public ParaListIndex getParaListIndexByName(String name) {
      Integer listIndex = listIndexByName.get(name.toLowerCase());
      if (listIndex == null)
         return null;
      return getParaListIndex(listIndex.intValue());
   }

   //region paragraph lists

   /**
    * Add a list index using its index, or the next free index if it has none.
    */
   public void addParaListIndex(ParaListIndex listIndex) {
      // An index of 0 or less means unassigned and gets maxListIndex + 1. For example, if
      // maxListIndex is 4, the list gets index 5.
      if (listIndex.getIndex() <= 0)
         listIndex.setIndex(maxListIndex + 1);
      paraListIndexes.put(listIndex.getIndex(), listIndex);
      maxListIndex = Math.max(maxListIndex, listIndex.getIndex());
   }

   public void addNamedParaListIndex(String name, ParaListIndex listIndex) {
      addParaListIndex(listIndex);
      // Names are stored lower-cased; getParaListIndexByName lower-cases the lookup the same way.
      listIndexByName.put(name.toLowerCase(), listIndex.getIndex());
   }

   /**
    * Duplicates the ParaListIndex and its ParaList under new, unused ids. Returns the new list index.
    */
   public int duplicateParaList(int index) {
      // origPli must exist; a null index makes the copy constructor fail.
      ParaListIndex origPli = getParaListIndex(index);

      // find the highest IDs for either
      int id = 1, listIndex = 1;
      Iterator it = paraListIndexes.values().iterator();
      while (it.hasNext()) {
         ParaListIndex pli = (ParaListIndex) it.next();
         id = Math.max(id, pli.getListId() + 1);
         listIndex = Math.max(listIndex, pli.getIndex() + 1);
      }

      ParaListIndex dupPli = new ParaListIndex(origPli);
      dupPli.setListId(id);
      dupPli.setIndex(listIndex);
      paraListIndexes.put(dupPli.getIndex(), dupPli);
      maxListIndex = Math.max(maxListIndex, dupPli.getIndex());

      ParaList origPl = getParaListForIndex(index);
      ParaList dupPl = new ParaList(this, origPl);
      dupPl.setListId(id);
      paraLists.put(dupPl.getListId(), dupPl);
      maxListId = Math.max(maxListId, dupPl.getListId());

      // Returns the new list index, not the new list id.
      return listIndex;
   }

   /**
    * Adds the list, or if reuseDups is true, it scans for existing lists with this ID and uses it
    * if found.
    */
   public int addOrReuseParaListIndex(ParaListIndex list, boolean reuseDups) {
      if (reuseDups) {
         Iterator it = paraListIndexes.entrySet().iterator();
         while (it.hasNext()) {
            ParaListIndex listOn = (ParaListIndex) ((Map.Entry) it.next()).getValue();
            // A list is reused only when both its list id and its index match an existing entry.
            if ((listOn.getListId() == list.getListId()) && (listOn.getIndex() == list.getIndex()))
               return listOn.getIndex();
         }
      }

      // A list that is not reused always gets a fresh index after the current highest one, even if
      // it already had an index.
      list.setIndex(maxListIndex + 1);
      paraListIndexes.put(list.getIndex(), list);
      maxListIndex = Math.max(maxListIndex, list.getIndex());

      return list.getIndex();
   }

   public ParaListIndex getParaListIndex(int index) {
      return paraListIndexes.get(index);
   }

   public Collection<ParaListIndex> getSortedParaListIndexes() {
      List<ParaListIndex> rtn = new ArrayList<ParaListIndex>(paraListIndexes.values());
      Collections.sort(rtn);
      return rtn;
   }

   public Collection<ParaListIndex> getParaListIndexValues() {
      return paraListIndexes.values();
   }

   public void remapListIndexes(Map<Integer, Integer> listMap) {
      Map<Integer, ParaListIndex> convertedListIndex = new HashMap<Integer, ParaListIndex>();
      for (Map.Entry<Integer, ParaListIndex> entryOn : paraListIndexes.entrySet()) {
         // Indexes that are not in listMap keep their key. Two entries mapped to one key leave
         // only the last one processed.
         Integer newIndex = listMap.get(entryOn.getKey());
         if (newIndex == null) {
            convertedListIndex.put(entryOn.getKey(), entryOn.getValue());
            continue;
         }
         convertedListIndex.put(newIndex, entryOn.getValue());
      }

      paraListIndexes = convertedListIndex;

      // now adjust all the paragraph styles using lists
      for (ParaStyle style : paraStyles.values()) {
         // Only paragraph and list styles have their list index remapped.
         if (style.getType() == ParaStyle.TYPE_PARAGRAPH || style.getType() == ParaStyle.TYPE_LIST) {
            if (style.getParaProps().getListIndex() != null) {
               Integer newIndex = listMap.get(style.getParaProps().getListIndex().getIndex());
               if (newIndex != null) {
                  style.getParaProps().setListIndex(new ListIndexProperty(newIndex.intValue()));
               }
            }
         }
      }
   }

   public void importListIndex(Document srcDoc, Integer index) {
      if (DebugException2.isDebugMode()) {
         // In debug mode, asserts that the index is not used here yet. The list id is not checked,
         // so an existing list with the same id is replaced.
         AssertException._assert(getParaListIndex(index.intValue()) == null);
         AssertException._assert(getParaListForIndex(index.intValue()) == null);
      }

      ParaListIndex listIndex = srcDoc.getHeader().getParaListIndex(index.intValue());
      paraListIndexes.put(index, new ParaListIndex(listIndex));
      maxListIndex = Math.max(maxListIndex, index.intValue());
      ParaList list = srcDoc.getHeader().getParaListForIndex(index.intValue());
      // The source document's ParaList object is shared, not copied. The ParaListIndex, by
      // contrast, is copied.
      paraLists.put(list.getListId(), list);
      maxListId = Math.max(maxListId, list.getListId());
   }

   /**
    * Add a list using its list Id, or the next free id if it has none.
    */
   public void addParaList(ParaList list) {
      if (list.getListId() <= 0)
         list.setListId(maxListId + 1);
      paraLists.put(list.getListId(), list);
      maxListId = Math.max(maxListId, list.getListId());
   }

   /**
    * Adds the list, or if reuseDups is true, it scans for an equal existing list and uses it
    * if found.
    */
   public int addOrReuseParaList(ParaList list, boolean reuseDups) {
      if (reuseDups) {
         for (Iterator it = paraLists.entrySet().iterator(); it.hasNext(); ) {
            ParaList listOn = (ParaList) ((Map.Entry) it.next()).getValue();
            if (listOn.equals(list))
               return listOn.getListId();
         }
      }

      // The stored list is a copy owned by this header. The caller's object keeps its old id.
      list = new ParaList(this, list);
      // maxListId is bumped before use, so ids never repeat, even after removals.
      maxListId++;
      list.setListId(maxListId);
      paraLists.put(list.getListId(), list);
      return list.getListId();
   }

   public ParaList getParaList(int id) {
      return paraLists.get(id);
   }

   public ParaList getResolvedParaList(int id) {
      ParaList list = paraLists.get(id);
      if (list == null)
         return null;
      if (list.getNumStyleLink() != null) {
         ParaList listStyleLink = findParaListByStyleLink(list.getNumStyleLink());
         if (listStyleLink != null)
            return listStyleLink;
      }
      return list;
   }

   public int getParaListCount() {
      return paraLists.size();
   }

   public void removeParaList(int index) {
      paraLists.remove(index);
   }

   /**
    * Returns the ParaList for this list index.
    */
   public ParaList getParaListForIndex(int index) {
      ParaListIndex listIndex = getParaListIndex(index);
      if (listIndex == null)
         return null;
      return getParaList(listIndex.getListId());
   }

   /**
    * Returns the ParaList for this list index. This function resolves style links.
    */
   public ParaList getResolvedParaListForIndex(int index) {
      ParaListIndex listIndex = getParaListIndex(index);
      if (listIndex == null)
         return null;

      ParaList list = getParaList(listIndex.getListId());
      if (list == null)
         return null;
      if (list.getNumStyleLink() != null) {
         ParaList listStyleLink = findParaListByStyleLink(list.getNumStyleLink());
         if (listStyleLink != null)
            return listStyleLink;
      }

      return list;
   }

   /**
    * Returns the specified subLevel for this list definition.
    */
   public ParaSubList getParaSubList(int index, int subIndex) {
      ParaListIndex listIndex = getParaListIndex(index);
      if (listIndex == null)
         return null;

      // A sub-level override stored on the list index takes precedence over the list definition.
      if (listIndex.getSubListCount() > subIndex) {
         ParaSubList subList = listIndex.getSubList(subIndex);
         if (subList != null)
            return subList;
      }

      ParaList list = getParaList(listIndex.getListId());
      if (list == null) {
         DebugException2.breakIfDebug();
         return null;
      }
      // Follows numStyleLink chains. A link that matches another list's styleLink ends the walk.
      // Otherwise the style named by the link must exist and carry a list index, or a
      // NullPointerException follows.
      while (list.getNumStyleLink() != null) {
         ParaList listStyleLink = findParaListByStyleLink(list.getNumStyleLink());
         if (listStyleLink != null) {
            list = listStyleLink;
            break;
         }
         ParaStyle style = getStyleByName(list.getNumStyleLink());
         index = style.getParaProps().getListIndex().getIndex();
         listIndex = getParaListIndex(index);
         list = getParaList(listIndex.getListId());
      }

      return list.getSubList(subIndex);
   }

   private ParaList findParaListByStyleLink(String styleLink) {
      if ((styleLink == null) || (styleLink.length() == 0))
         return null;

      for (Iterator it = paraLists.entrySet().iterator(); it.hasNext(); ) {
         ParaList listOn = (ParaList) ((Map.Entry) it.next()).getValue();
         if (styleLink.equals(listOn.getStyleLink()))
            return listOn;
      }
      return null;
   }

   public Collection<ParaList> getSortedParaLists() {
      List<ParaList> rtn = new ArrayList<ParaList>(paraLists.values());
      Collections.sort(rtn);
      return rtn;
   }

   public Collection<ParaList> getParaListValues() {
      return paraLists.values();
   }

   //endregion paragraph lists

   //region fonts

   public void addFont(FontAttributes font) {
      String name = font.getDisplayName().trim().toLowerCase();
      FontAttributes fontOn;
      for (Iterator it = fonts.iterator(); it.hasNext(); ) {
         fontOn = (FontAttributes) it.next();
         // A font counts as a duplicate only when id, trimmed case-insensitive name and charset
         // all match.
         if ((fontOn.getFontId() == font.getFontId()) && (fontOn.getDisplayName().trim().toLowerCase().equals(name)) &&
               (fontOn.getCharSet() == font.getCharSet()))
            return;
      }
      fonts.add(font);
   }

   private FontAttributes findSimilarFont(FontAttributes font) {
      String name = font.getDisplayName().trim().toLowerCase();
      FontAttributes fontOn;
      for (Iterator it = fonts.iterator(); it.hasNext(); ) {
         fontOn = (FontAttributes) it.next();
         // Unlike addFont, a match must have a different id. This finds the same font registered
         // twice under two ids.
         if ((fontOn.getFontId() != font.getFontId()) && (fontOn.getDisplayName().trim().toLowerCase().equals(name)) &&
               (fontOn.getCharSet() == font.getCharSet()))
            return fontOn;
      }
      return null;
   }

   public FontAttributes findOrAddFont(FontAttributes font) {
      FontAttributes matchingFont = findSimilarFont(font);
      if (matchingFont != null)
         return matchingFont;
      return addFontCopy(font);
   }

   public FontAttributes addFontCopy(FontAttributes font) {
      font = new FontAttributes(font);
      // A nonzero id raises nextFontIndex to at least that id. The copy then takes nextFontIndex
      // and bumps it, so a font with id 5 becomes 5, or higher if that id is already used. An id
      // of 0 always gets the next free id.
      if (font.getFontId() != 0)
         nextFontIndex = Math.max(nextFontIndex, font.getFontId());
      font.setFontId(nextFontIndex++);
      fonts.add(font);
      return font;
   }

   public FontAttributes getFontByIndex(int index) {
      // -1 is treated as font id 0.
      if (index == -1)
         index = 0;
      Iterator it = fonts.iterator();
      while (it.hasNext()) {
         FontAttributes fontOn = (FontAttributes) it.next();
         if (fontOn.getFontId() == index)
            return fontOn;
      }

      // if no fonts at all, just return null and let client figure it out
      if (fonts.size() == 0)
         return null;

      // else, we have fonts, but not this one; let's return the "best" font
      FontAttributes fa = findFontByName("Arial");
      if (fa != null)
         return fa;
      fa = findFontByName("Times New Roman");
      if (fa != null)
         return fa;

      return (fonts.get(0)); // just return the first font
   }

   public FontAttributes findFontByName(String name) {
      if ((name == null) || name.equals(""))
         return null;
      // Display names are searched before alternate names, so a display-name match wins.
      for (FontAttributes fa : fonts)
         if (name.compareToIgnoreCase(fa.getDisplayName()) == 0)
            return fa;
      for (FontAttributes fa : fonts)
         if (name.compareToIgnoreCase(fa.getAltName()) == 0)
            return fa;
      return null;
   }

   /**
    * Returns the default font: the font of the default character properties, else the font with id 0,
    * else Calibri, Arial or Times New Roman, else the font with the lowest id.
    */
   public FontAttributes getDefaultFont() {
      if (defaultChar.getFont() != null) {
         FontAttributes fa = findFontByName(defaultChar.getCharsetFontName());
         if (fa != null)
            return fa;
      }
      FontAttributes faFirst = null;
      for (Iterator it = fonts.iterator(); it.hasNext(); ) {
         FontAttributes fa = (FontAttributes) it.next();
         // A font with id 0 wins outright. Otherwise the font with the lowest id is kept as the
         // last resort after the named fallbacks.
         if (fa.getFontId() == 0)
            return (fa);
         if (!(faFirst == null || fa.getFontId() < faFirst.getFontId()))
            continue;
         faFirst = fa;
      }

      FontAttributes fa = findFontByName("Calibri");
      if (fa != null)
         return fa;
      fa = findFontByName("Arial");
      if (fa != null)
         return fa;
      fa = findFontByName("Times New Roman");
      if (fa != null)
         return fa;

      return (faFirst); // just return the first font (the one with the lowest font ID)
   }

   public void putBaseFont(String name, BaseFont font) {
      baseFonts.put(name, font);
   }

   public int getFontCount() {
      return fonts.size();
   }

   public int getStyleCount() {
      return paraStyles.size();
   }

   /**
    * Returns a sorted collection.
    */
   public Collection<FontAttributes> getSortedFonts() {
      List<FontAttributes> rtn = new ArrayList<FontAttributes>();
      rtn.addAll(fonts);
      Collections.sort(rtn);
      return rtn;
   }

   /**
    * Returns the fonts list.
    */
   public Collection<FontAttributes> getFonts() {
      return fonts;
   }

   //endregion fonts

   //region styles

   public LatentStyles getLatentStyles() {
      return latentStyles;
   }

   public void setLatentStyles(LatentStyles latentStyles) {
      this.latentStyles = latentStyles;
   }

   public void addStyle(ParaStyle style) {
      style.setHeader(this);
      paraStyles.put(style.getStyleId(), style);
   }

   /**
    * Adds a copy of the style, giving it the first unused index.
    */
   public String addStyleAutoId(ParaStyle styleOld) {
      ParaStyle style = ParaStyle.copyFor(this, styleOld);
      // Tries indexes from 1 upward and takes the first one no style uses. If every index up to
      // 2147483641 is taken, the style keeps its own index.
      for (int num = 1; num < 2147483642; num++) { // 2^31-6
         if (findStyleByIndex(num) == null) {
            style.setIndex(num);
            break;
         }
      }
      addStyle(style);
      return style.getStyleId();
   }

   public ParaStyle findStyleByIndex(int index) {
      for (Iterator it = paraStyles.values().iterator(); it.hasNext(); ) {
         ParaStyle style = (ParaStyle) it.next();
         if (style.getIndex() == index)
            return style;
      }
      return null;
   }

   /**
    * Finds/returns the style if id is good; otherwise returns default.
    */
   public ParaStyle getStyleOrDefault(String id, int type) {
      if (id != null) {
         ParaStyle style = getStyleByName(id);
         if (style != null)
            return style;
      }
      return getDefaultStyle(type);
   }

   public ParaStyle getStyleByName(String name) {
      return (paraStyles.get(name));
   }

   /**
    * Returns the TOC style associated with the specified level.
    */
   public ParaStyle getTocStyle(int level) {
      String xmlId = "toc" + level;
      String rtfId = "toc " + level;

      ParaStyle closestStyle = null;
      int closestNum = 0;
      for (Iterator it = paraStyles.values().iterator(); it.hasNext(); ) {
         ParaStyle style = (ParaStyle) it.next();
         String id = style.getStyleId().toLowerCase();
         String name = style.getDisplayName().toLowerCase();
         if (id.equals(xmlId) || id.equals(rtfId) || name.equals(xmlId) || name.equals(rtfId))
            return (style);
         // Names like "toc3" (at most 5 chars) give their last digit. The highest one seen is kept
         // as a fallback.
         if ((id.startsWith("toc")) && (id.length() <= 5) && (Character.isDigit(id.charAt(id.length() - 1)))) {
            int num = Integer.parseInt(id.substring(id.length() - 1));
            if (num > closestNum) {
               closestNum = num;
               closestStyle = style;
            }
         }
         if ((name.startsWith("toc")) && (name.length() <= 5) && (Character.isDigit(name.charAt(name.length() - 1)))) {
            int num = Integer.parseInt(name.substring(name.length() - 1));
            if (num > closestNum) {
               closestNum = num;
               closestStyle = style;
            }
         }
      }

      // Asking for one level past the highest existing toc style creates it. The new style copies
      // the last one with its left indent 220 twips deeper, for example 440 becomes 660, and is
      // stored under the id "TOC<level>".
      if ((level == (closestNum + 1)) && (closestStyle != null)) {
         // create a new style based on the previous toc style
         IndentProperty ind = closestStyle.getParaProps().getIndent();
         ParaStyle temp = new ParaStyle(this, closestStyle);
         temp.getParaProps().setIndent(ind.getLeft().intValue() + 220, ind.getRight(), ind.getFirstLine(), ind.getHanging());
         temp.setDisplayName("toc " + level);
         temp.setStyleId("TOC" + level);
         paraStyles.put(temp.getStyleId(), temp);
         return (temp);
      }

      return (closestStyle);
   }

   /**
    * Returns the index style associated with the specified level.
    */
   public ParaStyle getIndexStyle(int level) {
      String xmlId = "index" + level;
      String rtfId = "index " + level;
      ParaStyle closestStyle = null;
      int closestNum = 0;
      for (Iterator it = paraStyles.values().iterator(); it.hasNext(); ) {
         ParaStyle style = (ParaStyle) it.next();
         String id = style.getStyleId().toLowerCase();
         if (id.equals(xmlId) || id.equals(rtfId))
            return (style);
         // Same fallback for "indexN" ids (at most 7 chars). Only ids are matched here, not
         // display names.
         if ((id.startsWith("index")) && (id.length() <= 7) && (Character.isDigit(id.charAt(id.length() - 1)))) {
            int num = Integer.parseInt(id.substring(id.length() - 1));
            if (num > closestNum) {
               closestNum = num;
               closestStyle = style;
            }
         }
      }
      if (closestStyle == null)
         return (getDefaultStyle(ParaStyle.TYPE_PARAGRAPH)); // fall back to default style
      return (closestStyle);
   }

   /**
    * Returns the index heading style.
    */
   public ParaStyle getIndexHeadingStyle() {
      ParaStyle closestStyle = null;
      int closestNum = 0;
      for (Iterator it = paraStyles.values().iterator(); it.hasNext(); ) {
         ParaStyle style = (ParaStyle) it.next();
         String id = style.getStyleId().toLowerCase();
         if (id.equals("indexheading") || id.equals("index heading"))
            return (style);
      }
      return (getDefaultStyle(ParaStyle.TYPE_PARAGRAPH)); // fall back to default style
   }

   /**
    * Gets the default style for the type.
    */
   public ParaStyle getDefaultStyle(int type) {
      AssertException._assert((1 <= type) && (type <= 4));
      // Cached only when a style of the type is flagged default. The fallback result is recomputed
      // on each call.
      ParaStyle cachedStyle = styleCache.get(type);
      if (cachedStyle != null)
         return cachedStyle;
      ParaStyle rtn = null;
      // prefer the "Normal" style if it is the default
      rtn = paraStyles.get("Normal");
      if ((rtn != null) && (rtn.getType() != type))
         rtn = null;
      if ((rtn != null) && (rtn.isDefaultStyle()))
         return (rtn);
      for (ParaStyle style : paraStyles.values()) {
         if ((style.isDefaultStyle()) && (style.getType() == type)) {
            styleCache.put(type, style);
            return (style);  // this is the default  (and it is not 'normal')
         }
         if ((rtn == null) && (style.getType() == type)) {
            rtn = style; // we do not yet have a style selected, so take this one (else prefer the 'normal' style)
         } else {
            // Among the other styles, one with index 0 replaces the first match of the type,
            // unless the current pick is "Normal". Index-0 styles of any type can be picked this
            // way.
            if ((style.getIndex() == 0) && ((rtn == null) || (!rtn.getDisplayName().equals("Normal"))))
               rtn = style; // take the style with index 0
         }
      }

      // With no match, a new default "Normal" style is built on each call. It is not added to the
      // style map.
      if (rtn == null) {
         // no matching style, so create a dummy one
         if (type == 3)
            rtn = new TableStyle(this);
         else
            rtn = new ParaStyle(this, type);
         rtn.setDefaultStyle(true);
         rtn.setDisplayName("Normal");
      }

      return (rtn);
   }

   /**
    * Sets on all table styles whether table styles are ignored.
    */
   public void setIgnoreTableStyles(boolean ignoreTableStyles) {
      for (ParaStyle styleOn : paraStyles.values())
         if (styleOn instanceof TableStyle)
            ((TableStyle) styleOn).setIgnoreTableStyles(ignoreTableStyles);
   }

   /**
    * Returns a sorted collection.
    */
   public Collection<ParaStyle> getSortedStyles() {
      List<ParaStyle> rtn = new ArrayList<ParaStyle>(paraStyles.values());
      Collections.sort(rtn);
      return rtn;
   }

   public Collection<ParaStyle> getStyleValues() {
      return (paraStyles.values());
   }

   //endregion styles

   //region colors

   public int addColor(RgbColor color) {
      rgbColors.add(color);
      return (rgbColors.size());
   }

   /**
    * Explicitly sets the list of colors to these colors, sorted.
    */
   public void setColors(Map colors) {
      // The colors come from the map's keys, which must be RgbColor. They are sorted, and the
      // map's values are ignored.
      RgbColor[] clrArr = (RgbColor[]) colors.keySet().toArray(new RgbColor[colors.keySet().size()]);
      Arrays.sort(clrArr);
      rgbColors.clear();
      rgbColors.addAll(Arrays.asList(clrArr));
   }

   /**
    * Finds and returns the color position (non-zero) or adds it and returns that position.
    */
   public int findOrAddColor(RgbColor color) {
      // Color positions are 1-based; 0 is reserved for the default or black color.
      for (int ind = 0; ind < rgbColors.size(); ind++) {
         if (color.equals(rgbColors.get(ind)))
            return (ind + 1);
      }

      rgbColors.add(color);
      return (rgbColors.size());
   }

   /**
    * Finds and returns the color (from the index). Index zero returns black if defIsBlack, otherwise the
    * default color.
    */
   public RgbColor getColor(int index, boolean defIsBlack) {
      if (index == 0) {
         if (defIsBlack)
            return RgbColor.BLACK;
         return RgbColor.WHITE;
      }
      // index must be between 1 and the color count, or get throws.
      return (rgbColors.get(index - 1));
   }

   /**
    * Returns the index of a color (1-based) or zero if the color is not defined.
    */
   public int findColorIndex(RgbColor clr) {
      for (int ind = 0; ind < rgbColors.size(); ind++) {
         RgbColor clrOn = rgbColors.get(ind);
         if (clrOn.equals(clr))
            return (ind + 1);
      }

      return (0);
   }

   public Collection<RgbColor> getColors() {
      return (rgbColors);
   }

   //endregion colors

   //region docProps

   public String getTitle() {
      return title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public String getSubject() {
      return subject;
   }

   public void setSubject(String subject) {
      this.subject = subject;
   }

   public String getKeywords() {
      return keywords;
   }

   public void setKeywords(String keywords) {
      this.keywords = keywords;
   }

   public String getAuthor() {
      return author;
   }

   public void setAuthor(String author) {
      this.author = author;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public StringProperty getTitleProp() {
      return titleProp;
   }

   public StringProperty getSubjectProp() {
      return subjectProp;
   }

   public StringProperty getDocumentProtection() {
      return documentProtection;
   }

   //endregion docProps

   public void setSection(ElementWorksheet sheetOn) {
      // Once the section is a worksheet, later calls do not replace it.
      if (!(section instanceof ElementWorksheet))
         section = sheetOn;
   }

   /***********************************************************************************
    * Sets the number of z levels used for the z value calculation.
    ***********************************************************************************/
   public void setNumLevels(int numLevels) {
      this.numLevels = numLevels;
   }

   /***********************************************************************************
    * Registers the z order values used for the z value calculation.
    ***********************************************************************************/
   public void setZLevelCache(long[] zLevelCache) {
      this.zLevelCache = Arrays.stream(zLevelCache).boxed().collect(Collectors.toList());
   }

   public long convertZOrder(long zOrder, boolean behindDoc, int format) {
      // Format 1 and every other format except 8 pass the value through unchanged.
      if (format == 1)
         return zOrder;
      DebugException2.breakIf(zOrder < -1);

      // Each z level spans 1024 units. For example, 3 levels give a maximum of 3072.
      final int maxValue=numLevels * 1024;
      // For format 8, an order above that maximum is replaced by its 1-based position in the z
      // level cache times 1024; position 0 gives 1024. If it is not cached, or is in range, the
      // result is (zOrder + 1) * 1024, so -1 becomes 0.
      if (format == 8){
         // values beyond the known levels map to their position in the z level cache
         if(zOrder>maxValue){
            for (int i=0; i < zLevelCache.size() ; i++){
               if(zOrder==zLevelCache.get(i))
                  return (i+1l) * 1024;
            }
         }
         return (zOrder+1l)*1024;
      }

      return zOrder;
   }

   //region autotag and serialization

   /**
    * Returns the autotag data, if set.
    */
   public String getAutoTagData() {
      return (autoTagData);
   }

   /**
    * Sets the autotag data for this template
    */
   public void setAutoTagData(String autoTagData) {
      this.autoTagData = autoTagData;
   }

   /**
    * The data for the picture (may not be in the doc archive - it could be a link to an external file).
    */
   public static class PictData implements Serializable {

      // file name without the path
      private String name;
      // full file name
      private String targetName;
      private int type;
      private byte[] imageData;
      private boolean isLink;

      public PictData(String filename, int bitmapType, byte[] data, boolean isLink) {
         // Type 0 means unknown, so the type is read from the image header. If reading fails, the
         // type stays 0 and getType falls back to the name's extension.
         if (bitmapType == 0) {
            try {
               ImageInfo ii = ImageHandler.readBitmapHeader(data, 0, 72, 72);
               bitmapType = ii.getFormat();
            } catch (IOException e) {
            }
         }
         this.type = bitmapType;
         this.isLink = isLink;
         imageData = data;
         targetName = filename;
         // name is only the file part of the path. targetName keeps the full path as given.
         name = filename == null ? filename : new File(filename).getName();
      }

      public PictData(PictData src) {
         name = src.name;
         targetName = src.targetName;
         type = src.type;
         imageData = src.imageData;
         isLink = src.isLink;
      }

      public String getName() {
         return name;
      }

      /**
       * The full file name of this picture.
       */
      public String getTargetName() {
         return (targetName);
      }

      /**
       * The type of this file. If not set, it is determined from the file extension.
       */
      public int getType() {
         if (type != 0)
            return (type);
         // With no type and no extension, 0 is returned.
         int pos = name.lastIndexOf('.');
         if (pos == -1)
            return type;
         DebugException2.breakIfDebug();
         return (HtmlImage.stringToTypeNoError(name.substring(pos + 1)));
      }

      public boolean isBitmap() {
         return ((getType() == 9) || (getType() == 7));
      }

      public boolean isExternal() {
         // A link of type 10 is not counted as external.
         return (isLink && (getType() != 10));
      }

      public byte[] getData() {
         return imageData;
      }

      public void setData(byte[] data) {
         imageData = data;
      }

      /**
       * for debugging
       */
      public String toString() {
         return "PictureData: " + name;
      }

      /**
       * Equality uses only name and type, not data or target. hashCode matches this, and a null
       * name would throw in both.
       */
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         }
         if (o == null || getClass() != o.getClass()) {
            return false;
         }

         PictData pictData = (PictData) o;

         if (type != pictData.type) {
            return false;
         }
         if (!name.equals(pictData.name)) {
            return false;
         }

         return true;
      }

      public int hashCode() {
         int result = name.hashCode();
         result = 31 * result + type;
         return result;
      }

      /**
       * Setting a target marks the picture as a link.
       */
      public void setTargetName(String targetName) {
         isLink = true;
         this.targetName = targetName;
      }
   }

   /**
    * Adds a picture. If one with the same file name and data exists, its offset is returned; if the name is
    * already used by another picture, this one is added without a name.
    *
    * @param filename
    * @param bitmapType the image type; 0 if not known
    * @param data
    * @return the offset in the picture list for the file
    */
   public int addPicture(String filename, int bitmapType, byte[] data, boolean isLink) {
      // Backslashes are turned into '/', so Windows and archive paths compare equal below.
      if (filename != null)
         filename = filename.replace('\\', '/');

      int index = 0;
      for (Iterator it = pictures.iterator(); it.hasNext(); ) {
         PictData pd = (PictData) it.next();
         if (filename != null) {
            // The same target name with byte-equal data reuses the existing entry.
            if (filename.equals(pd.getTargetName()) && Arrays.equals(data, pd.imageData))
               return (index);
            // A picture whose short name equals this full path blocks the name. The new picture is
            // then added unnamed, and normalizePictureNames names it later.
            if ((pd.getName() != null) && pd.getName().equals(filename)) {
               // name already used; add this one without a name
               filename = null;
               break;
            }
         } else {
            // An unnamed picture is reused only when its bytes match an existing picture exactly.
            if (Arrays.equals(data, pd.imageData))
               return (index);
         }
         index++;
      }

      pictures.add(new PictData(filename, bitmapType, data, isLink));
      // The returned value is a 0-based position in the picture list.
      return (pictures.size() - 1);
   }

   /**
    * Adds the picture's data.
    */
   public int addPictureData(PictData picture) {
      return (addPicture(picture.getName(), picture.getType(), picture.getData(), picture.isExternal()));
   }

   public Iterator<PictData> getPictureIterator() {
      return pictures.iterator();
   }

   public List<PictData> getPictures() {
      return (pictures);
   }

   public PictData getPicture(int ind) {
      return pictures.get(ind);
   }

   public PictData findPictureByTarget(String filename) {
      // first look for exact match on targetname (file in archive), but if we can't find it, then we look for name.
      for (Iterator it = pictures.iterator(); it.hasNext(); ) {
         PictData pd = (PictData) it.next();
         if (filename.equals(pd.targetName))
            return (pd);
      }

      for (Iterator it = pictures.iterator(); it.hasNext(); ) {
         PictData pd = (PictData) it.next();
         if (filename.equals(pd.getName()))
            return (pd);
      }

      DebugException2.breakIfDebug();
      return (null);
   }

   /**
    * Returns the index of the specified picture (or -1 if missing); name was the key used when assigned.
    */
   public int indexOfPicture(String filename) {
      int index = 0;
      for (Iterator it = pictures.iterator(); it.hasNext(); ) {
         PictData pd = (PictData) it.next();
         if (pd.getName().equals(filename))
            return (index);
         index++;
      }

      return (-1);
   }

   public int getPictureCount() {
      return (pictures.size());
   }

   public void clearPictures() {
      pictures.clear();
      externalLinks.clear();
      embeds.clear();
   }

   /**
    * Makes the picture names non-empty and unique and gives each one an extension.
    */
   public void normalizePictureNames() {
      Map existing = new HashMap();
      for (int ind = 0; ind < pictures.size(); ind++) {
         PictData pd = pictures.get(ind);
         // An unnamed picture gets the name "Image_" plus its list position, for example
         // "Image_3".
         if (pd.name == null)
            pd.name = "Image_" + ind;
         else {
            // Only the file part of a path is kept, trimmed. If that leaves nothing, the
            // positional name is used instead.
            pd.name = new File(pd.name).getName().trim();
            if (pd.name.length() == 0)
               pd.name = "Image_" + ind;
         }

         // see if we have an extension; if not, add one.
         if (pd.name.indexOf('.') == -1) {
            // A name without a dot gets the extension of its type, so the lastIndexOf('.') calls
            // below always find a dot.
            pd.name += '.' + HtmlImage.typeToStr(pd.getType());
         }

         // Uniqueness is checked on the lower-cased name without its extension, so "a.png" and
         // "A.jpg" clash. A clashing name is replaced with "Image_" plus a random int until it is
         // free.
         while (existing.containsKey(pd.name.substring(0, pd.name.lastIndexOf('.')).toLowerCase())) {
            pd.name = "Image_" + random.nextInt() + '.' + HtmlImage.typeToStr(pd.getType());
         }
         existing.put(pd.name.substring(0, pd.name.lastIndexOf('.')).toLowerCase(), pd);
      }
   }

   /**
    * Adds an embed. If the file name is already used, only its extension is kept (or none if it has no
    * extension).
    *
    * @param filename
    * @param data
    * @param relationship
    * @return the offset in the embed list for the file
    */
   public int addEmbed(String filename, byte[] data, Relationship relationship) {
      // A duplicate name is cut down to its extension (for example "x.bin" becomes ".bin"), or to
      // null if it has none. normalizeEmbedNames later expands that into a full unique name.
      if (filename != null) {
         for (Iterator it = embeds.iterator(); it.hasNext(); ) {
            EmbedData ed = (EmbedData) it.next();
            if ((ed.getName() != null) && ed.getName().equals(filename)) {
               int pos = filename.lastIndexOf('.');
               if (pos != -1)
                  filename = filename.substring(pos);
               else
                  filename = null;
               break;
            }
         }
      }
      embeds.add(new EmbedData(filename, data, relationship));
      return (embeds.size() - 1);
   }

   /**
    * Adds the embed's data.
    */
   public int addEmbedData(EmbedData data) {
      return (addEmbed(data.getName(), data.getData(), data.getRelationship()));
   }

   /**
    * Adds the embed under a new, unused file name based on the existing one.
    */
   public int addEmbedWithNewName(final String existingFilename, byte[] data, Relationship relationship) {
      int posExt = existingFilename.lastIndexOf('.');
      // existingFilename must contain a '.'. Otherwise posExt is -1 and substring throws.
      String extension = existingFilename.substring(posExt);
      String filename, filenameBase = existingFilename.substring(0, posExt);
      int index = 0;
      // Appends 0, 1, 2, … before the extension until no embed has that name. For example
      // "ole.bin" gives "ole0.bin", then "ole1.bin".
      do {
         filename = filenameBase + (index++) + extension;
      } while (findEmbedByName(filename) != null);
      // The relationship target and the file name share a common tail. That tail is cut from the
      // target and replaced by the new name, so the target keeps its own directory prefix.
      int length = StringUtils.matchFromEndLength(relationship.getTarget(), existingFilename);
      // The leading characters of the file name outside that common tail are dropped before
      // appending.
      int xtraInFilename = existingFilename.length() - length;
      // The relationship is copied, so the caller's instance keeps its old target.
      relationship = new Relationship(relationship);
      String target = relationship.getTarget().substring(0, relationship.getTarget().length() - length);
      target += filename.substring(xtraInFilename);
      relationship.setTarget(target);

      return addEmbed(filename, data, relationship);
   }

   /**
    * Returns the embed file at the specified index.
    */
   public EmbedData getEmbed(int ind) {
      return embeds.get(ind);
   }

   /**
    * Returns the specified embed - if we have no such filename we return null.
    */
   public EmbedData findEmbedByName(String filename) {
      for (int index = 0; index < embeds.size(); index++)
         if (embeds.get(index).getName().equals(filename)) {
            return embeds.get(index);
         }
      return (null);
   }

   public int getEmbedCount() {
      return (embeds.size());
   }

   public Iterator<EmbedData> getEmbedIterator() {
      return embeds.iterator();
   }

   /**
    * Makes the embed names non-empty and unique. Names containing ':' are left unchanged.
    */
   public void normalizeEmbedNames() {
      Map existing = new HashMap();
      for (int ind = 0; ind < embeds.size(); ind++) {
         EmbedData ed = embeds.get(ind);

         // Names containing ':' are skipped, so they keep their value and are not checked for
         // uniqueness.
         if ((ed.name == null) || (ed.name.indexOf(':') == -1)) {
            // a name that is only an extension keeps the extension
            String ext = "";
            // A name starting with '.' is only an extension, set by addEmbed on a name clash. It
            // becomes "OleObject_<ind>" plus that extension, for example ".bin" at position 2
            // becomes "OleObject_2.bin".
            if ((ed.name != null) && (ed.name.charAt(0) == '.')) {
               ext = ed.name;
               ed.name = null;
            }

            if (ed.name == null)
               ed.name = "OleObject_" + ind + ext;
            else {
               ed.name = new File(ed.name).getName().trim();
               if (ed.name.length() == 0)
                  ed.name = "OleObject_" + ind + ext;
            }

            // Unlike pictures, the full lower-cased name with its extension is the key here.
            // Clashes are retried with a random number from 0 to 998.
            while (existing.containsKey(ed.name.toLowerCase())) {
               ed.name = "OleObject_" + random.nextInt(999) + ext;
            }
            existing.put(ed.name.toLowerCase(), ed);
         }
      }
   }


   /**
    * Used for 'embedded' data - that is, OLE_ objects.
    */
   public static class EmbedData implements Serializable {

      private String name;
      private byte[] data;
      private Relationship relationship;

      public EmbedData(String filename, byte[] data, Relationship relationship) {
         this.name = filename;
         this.data = data;
         this.relationship = relationship;
      }

      public EmbedData(EmbedData src) {
         name = src.name;
         data = src.data;
         relationship = src.relationship;
      }

      public String getName() {
         return name;
      }

      public byte[] getData() {
         return data;
      }

      public Relationship getRelationship() {
         return relationship;
      }

      /**
       * for debugging
       */
      public String toString() {
         return "EmbedData: " + name;
      }
   }

   public static class HyperlinkData
         implements Serializable {

      private String id;
      private String url;

      public HyperlinkData(String id, String url) {
         this.id = id;
         this.url = url;
      }

      public String getId() {
         return id;
      }

      public void setId(String id) {
         this.id = id;
      }

      public String getUrl() {
         return url;
      }
   }

   //endregion autotag and serialization

   //region xlsx related

   public void addExternalLink(byte[] link, byte[] rels) {
      externalLinks.add(new ExcelExternalLink(link, rels));
   }

   public List<ExcelExternalLink> getExternalLinks() {
      return externalLinks;
   }

   //endregion xlsx related

   public void addMacro(PackageBundle macro) {
      macros.add(macro);
   }

   public List<PackageBundle> getMacros() {
      return macros;
   }

   //region footnotes

   public int getOrCreateFootnoteId(int id) {
      // getFootnote throws rather than returning null when the id is unknown, so the null check
      // never applies.
      ElementFootnote footnote = getFootnote(id);
      // The first call for an id claims the footnote itself. Later calls register a copy under a
      // new id.
      if (footnote != null && !footnote.isClaimed()) {
         footnote.setClaimed(true);
         return footnote.getId();
      }
      footnote = footnote.copy(3, 3);
      return registerFootnote(footnote);
   }

   private int registerFootnote(ElementFootnote footnote) {
      // The new id is one more than the highest existing id, and at least 1.
      int id = 1;
      for (Iterator it = footnotes.iterator(); it.hasNext(); ) {
         ElementFootnote ef = (ElementFootnote) it.next();
         id = Math.max(id, ef.getId() + 1);
      }

      footnote.setId(id);

      // find footnote ref and update the id
      DocIterator it = new DocIterator(footnote.getListBody());
      while (it.hasNext()) {
         Element element = it.advance();
         if (element instanceof ElementFootnoteRef) {
            ((ElementFootnoteRef) element).setRefId(id);
            break; // should only be one
         }
      }

      storeFootnote(footnote);
      return id;
   }

   public void storeFootnote(ElementFootnote footnote) {
      footnotes.append(footnote);
   }

   /**
    * Returns the footnote with the specified ID.
    */
   public ElementFootnote getFootnote(int id) {
      for (Iterator it = footnotes.iterator(); it.hasNext(); ) {
         ElementFootnote ef = (ElementFootnote) it.next();
         if (ef.getId() == id)
            return ef;
      }
      // An unknown id raises an exception instead of returning null.
      throw new IllegalArgumentException("No footnote with id=" + id);
   }

   public ElementFootnote getFootnoteAt(int index) {
      return (ElementFootnote) (footnotes.get(index));
   }

   public void removeFootnote(int index) {
      footnotes.removeAt(index);
   }

   public int getFootnoteCount() {
      return footnotes.size();
   }

   public ListBody getFootnotes() {
      return footnotes;
   }

   public boolean hasFootnotes() {
      return (footnotes.size() > 0);
   }

   //endregion footnotes

   //region IPropParent

   @Override
   public DocHeader getDocHeader() {
      return this;
   }

   @Override
   public String getParentName() {
      return null;
   }

   @Override
   public boolean isInlineParent() {
      return false;
   }

   @Override
   public ParaSubList getParaSubList() {
      return null;
   }

   @Override
   public ElementPara getElementPara() {
      return null;
   }

   @Override
   public ElementTable getElementTable() {
      return null;
   }

   @Override
   public ElementRow getElementRow() {
      return null;
   }

   @Override
   public ElementCell getElementCell() {
      return null;
   }

   //endregion IPropParent

   //region caching

   public void clearStyleCache() {
      styleCache.clear();
   }

   /**
    * Returns the shape types used in the document.
    */
   public Map<String, Picture.ShapeType> getShapeTypes() {
      return shapeTypes;
   }

   //endregion caching

   public Map<String, ParaStyle> getParaStyleMap() {
      return paraStyles;
   }

   public void setParaStyleMap(Map<String, ParaStyle> newStyles) {
      this.paraStyles = newStyles;
   }

   public String toString() {
      // Lists the locale and direction, then fonts, styles and lists, each line ending in CRLF.
      StringBuffer buf = new StringBuffer("locale:" + defaultChar.resolveLang() + (defaultChar.ltr ? "LTR" : "RTL") + "\r\n");

      if (!fonts.isEmpty()) {
         buf.append("   fonts:\r\n");
         for (Iterator it = fonts.iterator(); it.hasNext(); ) {
            FontAttributes fnt = (FontAttributes) it.next();
            buf.append("     ").append(fnt.toString()).append("\r\n");
         }
      }

      if (!paraStyles.isEmpty()) {
         buf.append("styles:\r\n   ");
         for (Iterator it = paraStyles.values().iterator(); it.hasNext(); ) {
            ParaStyle sty = (ParaStyle) it.next();
            buf.append("     ").append(sty.toString()).append("\r\n");
         }
      }

      if (!paraLists.isEmpty()) {
         buf.append("lists: ").append(paraLists.size()).append(" [");
         for (Iterator it = paraLists.values().iterator(); it.hasNext(); ) {
            ParaList list = (ParaList) it.next();
            buf.append("\r\n     ").append(list.toString());
         }
         buf.append("]\r\n");
      }

      return buf.toString();
   }

   // number of pages laid out so far (the page count once layout is complete)
   private int pageCount;
   // page positions are laid out as in print layout
   private boolean printLayout;
   // the pages are rotated (landscape output of portrait content)
   private boolean rotated;
   // pictures in header/footer tables are not cropped to their cell
   private boolean cropDisabled;
   // no soft page breaks in the output, only hard breaks
   private boolean noPageBreaks;
   // pages left blank are not output
   private BoolProperty suppressBlankPages = new BoolProperty(false);
   // styles are written the legacy way (no list rules for the built-in list styles)
   private boolean legacyStyles;
   // the pending page is rendered by the caller
   private boolean renderingDeferred;

   public int getPageCount() {
      return pageCount;
   }

   public void setPageCount(int pageCount) {
      this.pageCount = pageCount;
   }

   /**
    * Returns the character properties of the style (the default paragraph style if the id is not found).
    */
   public ElementChar getCharProps(String styleId) {
      return getStyleOrDefault(styleId, ParaStyle.TYPE_PARAGRAPH).getCharProps();
   }

   /**
    * Returns the (latin) locale of the default character properties.
    */
   public java.util.Locale getLocale() {
      return defaultChar.resolveLang().getLatin();
   }

   public boolean isPrintLayout() {
      return printLayout;
   }

   public boolean isRotated() {
      return rotated;
   }

   public boolean isCropDisabled() {
      return cropDisabled;
   }

   public boolean isNoPageBreaks() {
      return noPageBreaks;
   }

   public BoolProperty getSuppressBlankPages() {
      return suppressBlankPages;
   }

   public boolean isLegacyStyles() {
      return legacyStyles;
   }

   public boolean isRenderingDeferred() {
      return renderingDeferred;
   }
}

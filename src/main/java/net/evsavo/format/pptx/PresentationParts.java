/*
 * Collects the pieces of the main presentation part while a PPTX package is parsed, and rebuilds
 * them for saving. The pieces are slides, layouts, masters, themes, embedded fonts, the presProps,
 * viewProps and common-style subtrees, the default text style and the presentation XML itself.
 * Parsing handlers fill it through the add, create and set methods, and lookups by file name
 * return the first match or null. The default text style backs the font size, margin and level
 * lookups. getDocument works on a copy of the stored document and regenerates the master, slide,
 * section, custom data and font reference lists from relationships and nameToSectionMap, so those
 * must be complete before it is called.
 */
package net.evsavo.format.pptx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.EmbeddedFont;
import net.evsavo.env.xml.XmlAttribute2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.Relationship;
import net.evsavo.format.Relationships;

/**
 * A helper class, used by the PptxParser class.  This groups together elements
 * used to create the main PPTX document part.
 *
 */
public class PresentationParts implements XmlNodeSerializable {


	/**
	 * Shared by every instance and never reset here, so ids keep rising for the life of the class:
	 * the first call returns 0, the next 1.
	 */
	private static int idCounter=0;
	public static int nextId(){
		return idCounter++;
	}
    /**
     * Each list keeps insertion order; toString emits slides before layouts.
     */
    private List<SlidePart> layouts = new ArrayList<SlidePart>();
    private List<SlideLayout> slides = new ArrayList<SlideLayout>();
    private List<SlideMaster> masters = new ArrayList<SlideMaster>();
    private List<PptxTheme> themes = new ArrayList<PptxTheme>();
    private List<EmbeddedFont> embeddedFonts = new ArrayList<EmbeddedFont>();
    /**
     * PresentationHandler replaces this with a new empty map when the presentation element starts,
     * so entries from an earlier parse do not carry over.
     */
    private Map<String, String> nameToIdMap = new HashMap<String, String>();
    private Map<String, String> slideToSectionMap = new HashMap<String, String>();
    /**
     * Maps a slide file name such as slide3.xml to a section id; getDocument uses it to rebuild
     * each section's slide id list.
     */
    private Map<String, String> nameToSectionMap = new HashMap<String, String>();
    /**
     * The presentation element subtree stored by PresentationHandler.endElement. getDocument and
     * applyModifyVerifier both read it, so setDocument must run first.
     */
    XmlDocument document;
    private XmlElement2 presProps;
    private XmlElement2 tableStyles;
    private XmlElement2 viewProps;
    private XmlElement2 commonStyles;
    private XmlElement2 defaultStyle;
    /**
     * Relationships of the presentation part. getDocument reads the slide and tags relationships
     * from it and, on each call, adds one slideMaster relationship per master.
     */
    private Relationships relationships = new Relationships();

    public void addEmbeddedFont(EmbeddedFont font) {
        embeddedFonts.add(font);
    }

    public List<EmbeddedFont> getEmbeddedFonts() {
        return embeddedFonts;
    }

    public void setDocument(XmlDocument doc){
        document = doc;
    }

    public SlidePart addLayout(){
        SlidePart result = new SlidePart();
        layouts.add(result);
        return result;
    }

    /**
     * Returns the first layout whose name equals filename, or null; each layout needs a name set,
     * since equals is called on getName().
     */
    public SlidePart findLayout(String filename){
        for (SlidePart layout : layouts) {
            if(layout.getName().equals(filename)) return layout;
        }
        return null;
    }

    public SlideLayout addSlide(){
        SlideLayout result = new SlideLayout();
        slides.add(result);
        return result;
    }

    public List<SlideLayout> getSlides() {return slides;}

    /**
     * Builds a new list on each call, so adding to it leaves slides unchanged; the elements
     * themselves are the same objects.
     */
    public List<PptxPart> getSlideParts() {
        List<PptxPart> list = new ArrayList<PptxPart>();
        for (SlideLayout slide : getSlides()) {
            list.add(slide);
        }
        return list;
    }

    public SlideLayout findSlide(String filename){
        for (SlideLayout slide : getSlides()) {
            if(slide.getName().equals(filename)) return slide;
        }
        return null;
    }

    public SlideMaster addMaster(){
        SlideMaster result = new SlideMaster();
        masters.add(result);
        return result;
    }

    public List<SlideMaster> getMasters() {return masters;}

    public List<PptxPart> getMasterParts() {
        List<PptxPart> list = new ArrayList<PptxPart>();
        for (SlideMaster slide : getMasters()) {
            list.add(slide);
        }
        return list;
    }

    public SlideMaster findMaster(String filename){
        for(SlideMaster m : getMasters())
            if(m.getName().equals(filename)) return m;
        return null;
    }

    /**
     * Registers the new theme at once; findTheme can locate it only after getFileName returns a
     * non-null name.
     */
    public PptxTheme createTheme(Map<String, String> themeClrOverrides){
        PptxTheme result = new PptxTheme(themeClrOverrides);
        themes.add(result);
        return result;
    }

    public void addTheme(PptxTheme theme) {
        themes.add(theme);
    }

    /**
     * Themes whose file name is still null are skipped rather than compared. PresentationHandler
     * passes the file name of the theme relationship target here.
     */
    public PptxTheme findTheme(String filename){
        for (PptxTheme pt : getThemes()) {
            if (pt.getFileName() != null &&
                    pt.getFileName().equals(filename)) return pt;
        }
        return null;
    }

    public List<PptxTheme> getThemes() {return themes;}


    public void setPresProps(XmlElement2 presPr) {
        presProps = presPr;
    }

    public XmlElement2 getPresProps() {
        return presProps;
    }

    public void setTableStyles(XmlElement2 tblStyleLst) {
        tableStyles = tblStyleLst;
    }

    public XmlElement2 getTableStyles() {
        return tableStyles;
    }

    public void setViewProps(XmlElement2 viewPr) {
        viewProps = viewPr;
    }

    public XmlElement2 getViewProps() {
        return viewProps;
    }

    public void setCommonStyles(XmlElement2 toAdd) {
        commonStyles = toAdd;
    }

    public XmlElement2 getCommonStyles() {
        return commonStyles;
    }

    public void setDefaultStyle(XmlElement2 style) {
        defaultStyle = style;
    }

    public XmlElement2 getDefaultStyle() {
        return defaultStyle;
    }

    public void setNameToIdMap(Map<String, String> nameToIdMap) {
        this.nameToIdMap = nameToIdMap;
    }

    public Map<String, String> getNameToIdMap() {
        return nameToIdMap;
    }

    public void setSlideToSectionMap(Map<String, String> slideIdToSectionIdMap) {
    }

    public Map<String, String> getSlideToSectionMap() {
        return slideToSectionMap;
    }

    /**
     * Keeps the caller's map itself, so later changes to it are seen by getDocument.
     */
    public void setNameToSectionMap(Map<String, String> nameToSectionIdMap) {
        nameToSectionMap = nameToSectionIdMap;
    }

    public Map<String, String> getNameToSectionMap() {
        return nameToSectionMap;
    }

    /**
     * Gets the default text size.
     * @return  default text size
     */
    public int getDefaultFontSize(){
        //default is 18 pt
        if(defaultStyle != null){
            // Only the first level's defRPr is consulted; sz is in hundredths of a point, and a
            // non-numeric value throws NumberFormatException.
            XmlElement2 defRPr = (XmlElement2)defaultStyle.selectSingleNode(ElementHandler.namespaces, "./a:lvl1pPr/a:defRPr");
            if(defRPr != null){
                String size = defRPr.getAttributeValue("sz");
                if(size != null) return Integer.parseInt(size);
            }
        }
        // 1800 hundredths is the 18 pt default, used when there is no default style, no defRPr, or
        // no sz.
        return 1800;
    }

    /**
     * Reads marL from the first-level paragraph properties, returning 0 when the style, lvl1pPr or
     * marL is missing.
     */
    public int getDefaultMarginLeft(){
        if(defaultStyle != null){
            XmlElement2 lvl1Pr = (XmlElement2)defaultStyle.selectSingleNode(ElementHandler.namespaces, "./a:lvl1pPr");
            if(lvl1Pr != null){
                String marL = lvl1Pr.getAttributeValue("marL");
                if(marL != null) return Integer.parseInt(marL);
            }
        }
        return 0;
    }

    /**
     * Reference a top region within the defaultTextStyle
     * @param region the section to reference
     * @return the selected element, or null if there is no default style
     */
    public XmlElement2 getDefaultRegionElement(String region){
        if(defaultStyle != null){
            // region is given without a prefix; for example, "latin" selects
            // ./a:lvl1pPr/a:defRPr/a:latin.
            return (XmlElement2)defaultStyle.selectSingleNode(ElementHandler.namespaces, "./a:lvl1pPr/a:defRPr/a:" + region);
        }
        return null;
    }

    public Relationships getRelationships() {
        return relationships;
    }


    /**
     * Search within the default style context, find the specified attribute.
     * @param tagName the top level search context (pPr, defRPr, etc)
     * @param attrName the name attribute we want
     * @param levelName level search context
     * @param useLevel boolean value that indicates whether we want to search within the level context, or search from the root
     */
    public XmlAttribute2 getLevelAttribute(String tagName, String attrName, String levelName, boolean useLevel){
        // Never returns null. When the element or attribute is missing, the result carries
        // attrName with a null value, so callers test the value rather than the result.
        XmlElement2 element = getLevelElement(tagName, levelName, useLevel);
        if(element != null && element.hasAttribute(attrName)){
            return new XmlAttribute2(attrName, element.getAttributeValue(attrName));
        }else{
            return new XmlAttribute2(attrName, null);
        }
    }
    public XmlElement2 getLevelElement(String tagName, String levelName, boolean useLevel){
        if(defaultStyle == null) return null;
        else{
            // Builds a relative path. tagName a:defRPr with levelName a:lvl2pPr and useLevel true
            // gives ./a:lvl2pPr/a:defRPr; with useLevel false it gives ./a:defRPr and levelName is
            // ignored.
            StringBuilder sb = new StringBuilder(".");
            if(useLevel){
                sb.append("/");
                sb.append(levelName);
            }
            sb.append("/");
            sb.append(tagName);
            return (XmlElement2)defaultStyle.selectSingleNode(ElementHandler.namespaces, sb.toString());
        }
    }


    /**
     * Adds a modify verifier element to the root of the document.
     */
    public void applyModifyVerifier(){
        // Changes the stored document rather than a copy, so later getDocument calls carry the
        // element. p:modifyVerifier is added after the root's existing children, and a second call
        // adds a second one.
        XmlElement2 currContent = document.getRoot();
        XmlElement2 extLst = (XmlElement2)currContent.selectSingleNode(ElementHandler.namespaces, "./p:extLst");
        XmlElement2 modVerifier = currContent.addElement(ElementHandler.namespaces, "p:modifyVerifier");
        modVerifier.addAttributeChecked("cryptProviderType", "rsaAES");
        modVerifier.addAttributeChecked("cryptAlgorithmClass", "hash");
        modVerifier.addAttributeChecked("cryptAlgorithmType", "typeAny");
        modVerifier.addAttributeChecked("cryptAlgorithmSid", "14");
        modVerifier.addAttributeChecked("spinCount", "100000");
        modVerifier.addAttributeChecked("saltData", "aIvb12S+dH9ujC/SIuo5Qg==");
        modVerifier.addAttributeChecked("hashData", "L7YqUbN/bZgKjaTOh+lCB/V7MkqM687DWdvmBo+W6hurqc4QQAPUpyks4p0xm6kxNsx6QX8lMN6ZY/jHt9Tt4w==");

    }



    /**
     * Serializes the stored subtree and parses it back, giving a separate document that
     * prepareForOutput can change without touching presProps. It requires setPresProps to have
     * been called; toViewPropsDoc and toCommonStylesDoc follow the same steps.
     */
    public XmlDocument toPresPropsDoc(){
        XmlDocument doc = XmlDocument.parse(getPresProps().asXml());
        PptxOutputBuilder.prepareForOutput(doc.getRoot());
        return doc;
    }

    public XmlDocument toViewPropsDoc(){
        XmlDocument doc = XmlDocument.parse(getViewProps().asXml());
        PptxOutputBuilder.prepareForOutput(doc.getRoot());
        return doc;
    }

    public XmlDocument toCommonStylesDoc(){
        XmlDocument doc = XmlDocument.parse(getCommonStyles().asXml());
        PptxOutputBuilder.prepareForOutput(doc.getRoot());
        return doc;
    }


    /**
     * Get the content of the document as an XmlDocument.  This is used in saving the data to a file.
     */
    @SuppressWarnings("boxing")
    @Override
    public XmlDocument getDocument() {

        // All edits below apply to this copy, so document keeps its parsed form between calls.
        XmlDocument doc = XmlDocument.copy(document);
        XmlElement2 root = doc.getRoot();
        PptxOutputBuilder.prepareForOutput(root);

        // Counts positions at the front of root: the master id list goes to index 0 and the slide
        // id list to index 1.
        int orderedInsertIndex = 0;

        // if any, remove the slide master id list section from the document copy
        XmlElement2 existingSldMasterIdLst = (XmlElement2) root.selectSingleNode(ElementHandler.namespaces, "./p:sldMasterIdLst");
        if (existingSldMasterIdLst != null) {
            existingSldMasterIdLst.detach();
        }
        // create a new slide master id list at the correct position
        XmlElement2 newSldMasterIdLst = root.addElement(ElementHandler.namespaces, "p:sldMasterIdLst");
        // addElement appends the new element, so it is detached and reinserted to place it at the
        // front of the root.
        newSldMasterIdLst.detach();
        newSldMasterIdLst = root.insertChild(orderedInsertIndex++, newSldMasterIdLst);

        // calculate the maximum available id number for slide masters
        long sldMasterIdNum = 2147483648L;
        // Master ids start at 2147483648 and are raised past every layout id in the masters'
        // layout id lists, so no master id equals a layout id. With layout ids 2147483649 and
        // 2147483650, the first master gets 2147483651; a missing or non-numeric id throws
        // NumberFormatException.
        for(SlideMaster m: this.masters) {
            XmlElement2 sldLayoutIds = m.getSldLayoutIdLst();
            if(sldLayoutIds != null) {
                Iterator iter = sldLayoutIds.getElements().iterator();
                while (iter.hasNext()) {
                    XmlElement2 node = (XmlElement2) iter.next();
                    long id = Long.parseLong(node.getAttributeValue("id"));
                    if(sldMasterIdNum <= id) {
                        sldMasterIdNum = id + 1;
                    }
                }
            }
        }

        // iterate through the list of slide masters, creating an id entry in the id list for each
        int slideMasterCount = 1;
        // One entry per master, numbered by position: two masters add relationships to
        // slideMasters/slideMaster1.xml and slideMasters/slideMaster2.xml, whatever each master's
        // own name is.
        while (slideMasterCount <= this.getMasters().size()) {
            XmlElement2 sldMasterId = newSldMasterIdLst.addElement(ElementHandler.namespaces, "p:sldMasterId");
            Relationship rel = this.relationships.addRelationship("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster", "slideMasters/slideMaster" + slideMasterCount + ".xml");
            // Post-increment gives successive masters consecutive ids.
            long masterId = sldMasterIdNum++;
            sldMasterId.addAttributeChecked("id", Long.toString(masterId));
            sldMasterId.addAttribute("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", rel.getId());
            slideMasterCount++;
        }

        // if any, remove the notes master id list from the document copy
        XmlElement2 existingNotesMasterIdLst = (XmlElement2) root.selectSingleNode(ElementHandler.namespaces, "./p:notesMasterIdLst");
        // The notes and handout master lists are only removed, not rebuilt, so the saved part
        // carries neither.
        if (existingNotesMasterIdLst != null) {
            existingNotesMasterIdLst.detach();
        }

        // if any, remove the handout master id list from the document copy
        XmlElement2 existingHandoutMasterIdLst = (XmlElement2) root.selectSingleNode(ElementHandler.namespaces, "./p:handoutMasterIdLst");
        if (existingHandoutMasterIdLst != null) {
            existingHandoutMasterIdLst.detach();
        }


        // Filled while the slide list is built and read when section lists are rebuilt, so those
        // two steps must stay in this order.
        Map<String, List<String>> sectionIdToSlideIdsMap = new HashMap<String, List<String>>();

        // if any, remove the slide id list section from the document copy
        XmlElement2 existingSldIdLst = (XmlElement2) root.selectSingleNode(ElementHandler.namespaces, "./p:sldIdLst");
        if (existingSldIdLst != null) {
            existingSldIdLst.detach();
        }
        // create a new slide id list as the correct position
        XmlElement2 newSldIdLst = root.addElement(ElementHandler.namespaces, "p:sldIdLst");
        newSldIdLst.detach();
        // Inserted at index 1, directly after the master id list.
        newSldIdLst = root.insertChild(orderedInsertIndex++, newSldIdLst);

        // iterate through the slide relationships, creating an id entry for each
        int sldIDbase = 256;
        // Slide ids start at 256 and follow the order in which relationships yields slide
        // relationships, not the order of the slides list.
        for (Relationship relationship : this.relationships) {
            if (relationship.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide")) {
                XmlElement2 sldId = newSldIdLst.addElement(ElementHandler.namespaces, "p:sldId");
                String newId = Integer.toString(sldIDbase++);
                String target = relationship.getTarget();
                // Reduces the target to its file name so it matches nameToSectionMap keys:
                // slides/slide3.xml becomes slide3.xml. A target with no slash, or one starting
                // with a slash, is used unchanged.
                if (target.indexOf("/") > 0) {
                    target = target.substring(target.lastIndexOf("/") + 1);
                }

                // A slide with no section entry still gets its sldId; it just joins no section.
                String sectionIdForSlide = getNameToSectionMap().get(target);
                if (sectionIdForSlide != null) {
                    List<String> sectionSlideIds = sectionIdToSlideIdsMap.get(sectionIdForSlide);
                    if (sectionSlideIds == null) {
                        sectionSlideIds = new ArrayList<String>();
                        sectionIdToSlideIdsMap.put(sectionIdForSlide, sectionSlideIds);
                    }
                    sectionSlideIds.add(newId);
                }

                sldId.addAttributeChecked("id", newId);
                sldId.addAttribute("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", relationship.getId());
            }
        }

        // Only sections already in the document are rebuilt; no section is created for an id that
        // appears only in nameToSectionMap.
        XmlElement2 existingSectionLst = (XmlElement2)root.selectSingleNode(ElementHandler.namespaces, "./p:extLst/p:ext/p14:sectionLst");
        if (existingSectionLst != null) {
            XmlNodeList sections = existingSectionLst.selectNodes(ElementHandler.namespaces,"./p14:section");

            Iterator<XmlElement2> it = sections.iterator();
            while (it.hasNext()) {
                XmlElement2 currentSection = it.next();
                // Get the section that contain the slides
                XmlElement2 existingSectionSlides = (XmlElement2) currentSection.selectSingleNode(ElementHandler.namespaces, "./p14:sldIdLst");
                if (existingSectionSlides != null) {
                    existingSectionSlides.detach();
                }
                // Every existing section gets a fresh list, which stays empty when no slide maps
                // to its id.
                XmlElement2 newSlideList = currentSection.addElement(ElementHandler.namespaces, "p14:sldIdLst");
                String sectionId = currentSection.getAttributeValue("id");
                // Sections are matched by their id attribute, the same values held in
                // nameToSectionMap.
                List<String> sectionSlides = sectionIdToSlideIdsMap.get(sectionId);
                if (sectionSlides != null) {
                    sectionSlides.forEach(slideId -> {
                        XmlElement2 sectionSlide = newSlideList.addElement(ElementHandler.namespaces, "p14:sldId");
                        sectionSlide.addAttributeChecked("id", slideId);
                    });
                }
            }

        }


        // Assumes the copy has a p:embeddedFontLst whenever fonts were added. Each reference whose
        // r:id equals a font's original id is pointed at that font's embedded id instead.
        if(embeddedFonts.size() > 0){
            // iterate through the embedded fonts
            XmlElement2 existingFontLst = (XmlElement2) root.selectSingleNode(ElementHandler.namespaces, "./p:embeddedFontLst");
            for(EmbeddedFont embeddedFont : embeddedFonts){
                XmlNodeList old = existingFontLst.selectNodes(ElementHandler.namespaces, ".//*[@r:id='" + embeddedFont.getOriginalId() + "']");
                for(Iterator it = old.iterator(); it.hasNext();){
                    XmlElement2 fontRef = (XmlElement2)it.next();
                    // The old r:id is removed before the new one is added, so each reference keeps
                    // a single r:id.
                    fontRef.removeAttribute("r:id", ElementHandler.namespaces.get("r"));
                    fontRef.addAttribute("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", embeddedFont.getEmbeddedId());
                }
            }
        }



        // if any, remove the custom data list from the document copy
        XmlElement2 existingCustDataLst = (XmlElement2) root.selectSingleNode(ElementHandler.namespaces, "./p:custDataLst");
        // The rebuilt custom data list is appended even when there are no tags relationships, in
        // which case it stays empty.
        if (existingCustDataLst != null) {
            existingCustDataLst.detach();
        }
        // create a new custom data list
        XmlElement2 newCustDataLst = root.addElement(ElementHandler.namespaces, "p:custDataLst");
        // iterate through the tags relationships, creating an entry for each
        for (Relationship relationship : this.relationships) {
            if (relationship.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/tags")) {
                XmlElement2 tag = newCustDataLst.addElement(ElementHandler.namespaces, "p:tags");
                tag.addAttribute("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", relationship.getId());
            }
        }

        // if any, remove existing default style
        XmlElement2 existingDefault = (XmlElement2) root.selectSingleNode(ElementHandler.namespaces, "./p:defaultTextStyle");
        // The default text style is then appended after the custom data list. This gives the
        // order: master list, slide list, other children, custom data, default text style,
        // extensions.
        if (existingDefault != null) {
            existingDefault.detach();
        }
        // create a new default style (at correct position)
        root.appendChild(this.getDefaultStyle());


        // move the extension list to the end and drop the custom Google extension from it
        XmlElement2 extLst = (XmlElement2) root.selectSingleNode(ElementHandler.namespaces, "./p:extLst");
        // Detaching and re-appending moves p:extLst behind the default text style, making it the
        // last child.
        if(extLst != null){
            extLst.detach();
            XmlElement2 newLst = root.appendChild(extLst);
            // Only the extension with this exact uri is dropped; other extensions, including the
            // section list, stay.
            XmlNode ext = newLst.selectSingleNode(ElementHandler.namespaces, "p:ext[@uri='http://customooxmlschemas.google.com/']");
            if(ext != null){
                ext.detach();
            }
        }

        return doc;

    }

    @Override
    public String toString() {
        String result = "";
        // Concatenates the string forms of all slides and then all layouts, with no separator.
        ListIterator li = slides.listIterator();
        while(li.hasNext()){
            SlideLayout temp = (SlideLayout) li.next();
            result += temp.toString();
        }
        li = layouts.listIterator();
        while(li.hasNext()){
            SlidePart temp = (SlidePart) li.next();
            result += temp.toString();
        }
        return result;
    }

}

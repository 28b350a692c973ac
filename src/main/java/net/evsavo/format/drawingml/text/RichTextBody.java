/*
 * JAXB mapping for a DrawingML rich text body: a bodyPr element, then p paragraphs. Each paragraph
 * holds a pPr whose defRPr gives its default run properties, and a list of r runs. When a run is
 * unmarshalled, it keeps a reference to its paragraph's defaults. Those defaults then decide the
 * run's caps, and through the caps, the text getText returns.
 */
package net.evsavo.format.drawingml.text;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.format.drawingml.shape.TextRunProperties;

@XmlRootElement(name = "rich")
@XmlAccessorType(XmlAccessType.FIELD)
public class RichTextBody extends BaseXmlProperty {
    @XmlElement(name = "bodyPr")
    BodyProperties bodyProperties;

    @XmlElement(name = "p")
    List<RichParagraph> paragraphs = new ArrayList<>();

    public RichTextBody() {
        super();
        bodyProperties = new BodyProperties();
    }

    public BodyProperties getBodyProperties() {
        return bodyProperties;
    }

    public void setBodyProperties(BodyProperties bodyProperties) {
        this.bodyProperties = bodyProperties;
    }

    public List<RichParagraph> getParagraphs() {
        return paragraphs;
    }

    /**
     * Changes the paragraph default objects in place. Runs that hold the same references therefore
     * see the new size. With no paragraphs, nothing changes.
     */
    public void setAppDefaultFontSize(double fontSize) {
        for (RichParagraph paragraphOn : getParagraphs()) {
            paragraphOn.getDefaultProperties().setFontSizePts(fontSize);
        }
    }


    /**
     * Builds one paragraph with one run. runProps becomes the paragraph's defRPr by reference, not
     * by copy. The run's own default properties stay null, because only afterUnmarshal sets them,
     * so its caps come from rPr alone.
     */
    public static RichTextBody createBodyWithText(String text, TextRunProperties runProps) {
        RichTextBody body = new RichTextBody();
        RichParagraph paragraph = new RichParagraph();
        paragraph.paragraphProperties.defaultProperties = runProps;
        paragraph.runs.add(RichRun.createWithText(text));
        body.paragraphs.add(paragraph);
        return body;
    }

    public static class RichParagraph {

        @XmlElement(name = "pPr")
        public RichParagraphProperties paragraphProperties;

        @XmlElement(name = "r")
        List<RichRun> runs = new ArrayList<>();

        public List<RichRun> getRuns() {
            return runs;
        }

        public RichParagraph() {
            paragraphProperties = new RichParagraphProperties();
        }

        public TextRunProperties getDefaultProperties() {
            return paragraphProperties.defaultProperties;
        }

    }
    public static class RichRun  {

        @XmlElement(name = "rPr")
        public TextRunProperties.CharProperties charProperties;
        @XmlElement(name = "t")
        private String text;

        @XmlTransient
        private TextRunProperties defaultProperties;


        /**
         * Caps resolve in this order: the run's rPr value unless it is NOTSET, then the paragraph
         * defaults, then NOTSET.
         */
        public TextRunProperties.TextCapsType getCapsType() {
            if(charProperties!=null && charProperties.getCapsType()!= TextRunProperties.TextCapsType.NOTSET) return charProperties.getCapsType();
            if(defaultProperties != null) return defaultProperties.getCapsType();
            return TextRunProperties.TextCapsType.NOTSET;
        }

        public String getText() {
            // For example, "Sales" gives "SALES" under ALL and "sales" under SMALL. Any other caps
            // type returns the text unchanged.
            switch (getCapsType()) {
                case ALL:
                    return text.toUpperCase();
                case SMALL:
                    return text.toLowerCase();
            }
            return text;
        }

        public TextRunProperties getDefaultProperties() {
            return defaultProperties;
        }

        /**
         * JAXB calls this after each r element, with the enclosing paragraph as parent. The run
         * then takes that paragraph's current defRPr.
         */
        public void afterUnmarshal(Unmarshaller u, Object parent) {
            if(parent instanceof RichParagraph) {
                RichParagraph paragraph = (RichParagraph)parent;
                defaultProperties = paragraph.getDefaultProperties();
            }
        }

        public static RichRun createWithText(String text) {
            RichRun run = new RichRun();
            run.text = text;
            return run;
        }
    }

    public static class RichParagraphProperties {

        @XmlElement(name = "defRPr")
        public TextRunProperties defaultProperties = new TextRunProperties();
    }
}

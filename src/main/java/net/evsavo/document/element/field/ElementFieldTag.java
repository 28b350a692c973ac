package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.util.StringUtils;

import java.util.Objects;

/**
 * TAG field. tagText keeps the unescaped "<...>" text that follows the \t switch, or null when
 * there is none.
 */
public class ElementFieldTag extends ElementField {
    private StringBuffer tagText;

    /**
     * Create tag ElementField.
     *
     * @param isSimple true=holds a simple field, which MS Office handles differently.
     * @param instrText Instruction text of tag.
     * @param body Other elements between begin and end tags (if any).
     */
    public ElementFieldTag(boolean isSimple, String instrText, ListBody body) {
        super(isSimple, null, instrText, body);

        int ind = instrText.indexOf("\\t");
        int _end = instrText.lastIndexOf('>');
        if( ind == -1 || _end == -1 ) {
            tagText = null;
            return;
        }
        // The end index is _end+1, so the closing '>' is kept.
        tagText = new StringBuffer(instrText.substring(ind+2, _end+1).trim());
        if( tagText.length() > 0 && tagText.charAt(0) == '\"' )
            tagText.deleteCharAt(0);
        // This removes the backslash of each \" before the general replacements run. The later \"
        // replacement therefore finds none.
        while( (ind=tagText.toString().indexOf("\\\"")) >= 0 )
            tagText.deleteCharAt(ind);

        String str = StringUtils.replace(tagText.toString(), "\\\\", "\\");
        str = StringUtils.replace(str, "\\\"", "\"");
        tagText.delete(0, tagText.length());
        tagText.append(str);
    }

    public ElementFieldTag(ElementFieldTag src, int copyMode) {
        super(src, copyMode);
        // The buffer is shared, not copied, so a change through one instance shows in the other.
        tagText = src.tagText;
    }

    public ElementFieldTag copy(int copyProps, int copyBody) {
        return new ElementFieldTag(this, copyBody);
    }


    /**
     * Get The "<...>" part of our instruction.
     *
     * @return Returns the "<...>" part of our instruction.
     */
    public String getTagText() {
        if( tagText == null )
            return null;
        return tagText.toString();
    }

    /**
     * Is our instruction a wrapper tag (&lt;wr:...&gt; or &lt;/wr:...&gt;).
     *
     * @return Returns true for a &lt;wr:...&gt; tag, but not for embedded items like Chart, Import and Out.
     */
    public boolean isWrapperTag() {
        String lcInstr = instruction.toLowerCase();
        // Embedded tags such as chart, import and out are excluded even though they use the wr:
        // prefix.
        return (lcInstr.contains("<wr:") || lcInstr.contains("</wr:")) && !lcInstr.contains("wr:chart") &&
                    !lcInstr.contains("wr:import") && !lcInstr.contains("wr:out");
    }

    public boolean equals(Object obj) {
        if( !(obj instanceof ElementFieldTag) )
            return false;
        if( !super.equals(obj) )
            return false;
        // Either tagText may be null, meaning no \t switch or no '>'.
        // hashCode and toString handle that case too.
        return Objects.equals(((ElementFieldTag)obj).getTagText(), getTagText());
    }

    public int hashCode() {
        return super.hashCode() ^ Objects.hashCode(getTagText());
    }

    public String toString() {
        return "field-tag{{"+getTagText()+"}"+super.toString()+"}";
    }

    public String queryableName() {
        return "fieldtags";
    }
    
    public Element duplicate(int i, int i1) {
        return copy(i, i1);
    }
}

package net.evsavo.document.element.excel;

import java.io.Serializable;

/**
 * A named cell style of a workbook (x:cellStyle in x:cellStyles): its name, the index of its
 * format in cellStyleXfs and, for a built in style, the built in id.
 */
public class CellStyle implements Serializable {
    /** The name of the style (Normal, Heading 1, ...). */
    private final String name;
    /** Index of the style's format in the cell style formats (xfId). */
    private final int id;
    /** The built in style id, -1 if the style is not built in. */
    private final int builtInId;

    /**
     * Creates a named cell style.
     *
     * @param name      the name of the style.
     * @param id        index of its format in the cell style formats (xfId).
     * @param builtInId the built in style id, -1 if not built in.
     */
    public CellStyle(String name, int id, int builtInId) {
        this.name = name;
        this.id = id;
        this.builtInId = builtInId;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CellStyle that = (CellStyle) o;
        // builtInId takes part, so two styles with the same name and xfId but different built-in
        // ids are unequal.
        return id == that.id && builtInId == that.builtInId && (name != null ? name.equals(that.name) : that.name == null);
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        // Worked example: a null name, id 2 and builtInId 0 give (31 * 0 + 2) * 31 + 0 = 62.
        result = 31 * result + id;
        return 31 * result + builtInId;
    }

    @Override
    public String toString() {
        return "CellStyle{name=" + name + ", xfId=" + id + ", builtinId=" + builtInId + '}';
    }
}

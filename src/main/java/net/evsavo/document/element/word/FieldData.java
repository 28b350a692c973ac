package net.evsavo.document.element.word;

import java.io.Serializable;

/**
 * The field code information carried by a run of text: what kind of field character the run is
 * (begin, separate or end of a complex field, or a simple field) and the field instruction.
 */
public class FieldData implements Serializable {
    /** The run begins a complex field (w:fldChar begin). */
    public static final int TYPE_BEGIN = 1;
    /** The run separates the instruction from the result (w:fldChar separate). */
    public static final int TYPE_SEPARATE = 2;
    /** The run ends a complex field (w:fldChar end). */
    public static final int TYPE_END = 3;
    /** The run holds a simple field (w:fldSimple). */
    public static final int TYPE_SIMPLE = 4;

    /** The kind of field character (TYPE_*). */
    private final int fieldType;
    /** The field instruction, null if none. */
    private final String instruction;

    /**
     * Creates field data.
     *
     * @param fieldType   the kind of field character (TYPE_*).
     * @param instruction the field instruction (may be null).
     */
    public FieldData(int fieldType, String instruction) {
        // Neither value is checked: any int is kept as the type, and instruction may be null.
        this.fieldType = fieldType;
        this.instruction = instruction;
    }

    /**
     * Copy constructor.
     */
    public FieldData(FieldData src) {
        // Both fields are final and String is immutable, so sharing the instruction with src
        // leaves the two objects independent.
        this.fieldType = src.fieldType;
        this.instruction = src.instruction;
    }

    public int getFieldType() {
        return fieldType;
    }

    public String getInstruction() {
        return instruction;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FieldData that = (FieldData) o;
        if (fieldType != that.fieldType) return false;
        return instruction != null ? instruction.equals(that.instruction) : that.instruction == null;
    }

    @Override
    public int hashCode() {
        // A null instruction adds 0. For example, TYPE_END with no instruction hashes to 93.
        return 31 * fieldType + (instruction != null ? instruction.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "FieldData{fieldType=" + fieldType + ", instruction=" + instruction + '}';
    }
}

package net.evsavo.env.printer;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.IntegerSyntax;
import javax.print.attribute.TextSyntax;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.Sides;

import net.evsavo.env.OutputLimitationException;

/**
 * Wraps a standard print request attribute set; the typed accessors below read and write
 * attributes in it, so anything added directly through getSettings() is seen by them too.
 */
public class PrinterConfiguration {
    private HashPrintRequestAttributeSet settings;

    /**
     * Initializes a new instance of the PrinterConfiguration class with default settings.
     */
    public PrinterConfiguration() {
        settings = new HashPrintRequestAttributeSet();
    }

    /**
     * Initializes a new instance of the PrinterConfiguration class by copying the old instance
     * @param collateSettings The old instance to be copied.
     */
    public PrinterConfiguration(PrinterConfiguration collateSettings) {
        this();
        // Copies the attributes of the other instance into a fresh set, so later adds here do not
        // change the other instance's set.
        this.getSettings().addAll(collateSettings.getSettings());
    }

    /**
     * Returns the settings associated with this printer.
     * @return HashPrintRequestAttributeSet
     */
    public HashPrintRequestAttributeSet getSettings() {
        return settings;
    }

    /**
     * Sets the settings associated with this printer.
     * @param attributes the HashPrintRequestAttributeSet to set
     */
    public void setSettings(HashPrintRequestAttributeSet attributes) {
        // Replaces the set itself, not its contents; earlier job name, copies and sides values are
        // dropped unless the new set holds them.
        this.settings = attributes;
    }

    /**
     * Returns the name placed on print jobs submitted to the printer spooler.
     * @return the job name, or null if none is set
     */
    public String getJobName() {
        TextSyntax name = (TextSyntax) this.getSettings().get(JobName.class);
        return name == null ? null : name.getValue();
    }

    /**
     * Sets the name placed on print jobs submitted to the printer spooler.
     * @param name the name to set the job name to
     */
    public void setJobName(String name) {
        // Adding a JobName replaces any earlier one, since an attribute set keeps one value per
        // category. A null locale uses the default locale.
        this.getSettings().add(new JobName(name, null));
    }

    //region Duplex

    /**
     * Returns a value that specifies printing on both sides of the printer paper.
     * @return the duplex mode, SIMPLEX if none is set
     */
    public Duplex getDuplex() {
        Duplex retVal = Duplex.SIMPLEX;

        if (this.getSettings().containsKey(Sides.class)) {
            int value = ((Sides) this.getSettings().get(Sides.class)).getValue();
            // DUPLEX and TWO_SIDED_LONG_EDGE share one value, as do TUMBLE and
            // TWO_SIDED_SHORT_EDGE; both names are checked. Any other value, such as ONE_SIDED,
            // leaves the SIMPLEX default.
            if (value == Sides.DUPLEX.getValue() || value == Sides.TWO_SIDED_LONG_EDGE.getValue())
                retVal = Duplex.HORIZONTAL;
            else if (value == Sides.TUMBLE.getValue() || value == Sides.TWO_SIDED_SHORT_EDGE.getValue())
                retVal = Duplex.VERTICAL;
        }

        return retVal;
    }

    /**
     * Sets a value that specifies printing on both sides of the printer paper.
     * @param value the duplex mode
     * @throws OutputLimitationException if the printer cannot print duplex
     */
    public void setDuplex(Duplex value) throws OutputLimitationException {

        // A null value throws NullPointerException in the switch, which the catch turns into an
        // OutputLimitationException.
        try {
            switch (value) {
                case SIMPLEX:
                    this.getSettings().add(Sides.ONE_SIDED);
                    break;
                case HORIZONTAL:
                    this.getSettings().add(Sides.DUPLEX);
                    break;
                case VERTICAL:
                    this.getSettings().add(Sides.TUMBLE);
                    break;
            }
        } catch (Exception ex) {
            // The printer name is read from the settings and shows as "null" in the message when
            // no PrinterName attribute is set.
            throw new OutputLimitationException(8, String.format("The printer %s cannot print in %s mode", this.getSettings().get(PrinterName.class), value));
        }
    }

    /**
     * Specifies whether and how printing uses both sides of the paper.
     */
    public enum Duplex {

        /**
         * SIMPLEX - Specifies that printing will occur in a non-duplexing process.
         */
        SIMPLEX,
        /**
         * HORIZONTAL - Specifies that printing will occur in a duplexing process, using a left-to-right reading order
         */
        HORIZONTAL,
        /**
         * VERTICAL - Specifies that printing will occur in a duplexing process, using a top-to-bottom reading order
         */
        VERTICAL
    }

    //endregion

    //region Copy

    /**
     * Returns number of copies to print.
     *
     * @return the number of copies, 1 if none is set
     */
    public int getCopies() {
        int retVal = 1;

        if (this.getSettings().containsKey(Copies.class)) {
            // Reads the value straight from the stored attribute, which Copies requires to be at
            // least 1.
            retVal = ((IntegerSyntax) this.getSettings().get(Copies.class)).getValue();
        }

        return retVal;
    }

    /**
     * Specifies number of copies to print.
     *
     * @param copies the number of copies; values below 1 are treated as 1
     */
    public void setCopies(int copies) {
        // Clamps zero and negative counts to 1, since the Copies constructor rejects values below
        // 1.
        this.getSettings().add(new Copies(copies > 0 ? copies : 1));
    }

    //endregion

    //region Obsolete

    /* (non-Javadoc)
     * @deprecated
     */
    @Deprecated
    public void setDuplex(Sides side) {
        // Removal is not needed for replacement, because add already replaces a value of the same
        // category.
        if (settings.containsKey(Sides.class)) {
            settings.remove(Sides.class);
        }

        settings.add(side);
    }

    /* (non-Javadoc)
     * @deprecated
     */
    @Deprecated
    public HashPrintRequestAttributeSet getAttributeSet() {
        // Returns the live set, the same object as getSettings(); changes to it affect this
        // configuration.
        return settings;
    }

    /* (non-Javadoc)
     * @deprecated
     */
    @Deprecated
    public void setAttributeSet(HashPrintRequestAttributeSet attributes) {
        this.settings = attributes;
    }

    //endregion
}

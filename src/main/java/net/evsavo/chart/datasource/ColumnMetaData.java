package net.evsavo.chart.datasource;

/**
 * Information about a particular series of data (a column in a spreadsheet).
 * <p/>
 *
 */
public class ColumnMetaData {

    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_STRING = 0;
    public static final int TYPE_NUMBER = 1;
    public static final int TYPE_CATEGORY = 2;
    public static final int TYPE_DATE = 3;

    private int type;
    private String name;
    private String subtitle;


    public ColumnMetaData(int type, String name) {
        this.type = type;
        // A null name throws NullPointerException here.
        this.name = name.trim();
        this.subtitle = "";
    }

    public int getType() {
        return type;
    }

    /**
     * @return true if it is a number or date.
     */
    public boolean isNumeric() {
        // Dates count as numeric, so callers treating numeric columns as plain numbers must also
        // handle dates.
        return type == TYPE_NUMBER || type == TYPE_DATE;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setType(int type) {
        this.type = type;
    }

}

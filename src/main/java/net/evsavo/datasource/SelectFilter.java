/*
 * SelectFilter gathers the Filter conditions on one column and joins them with AND or OR, taking
 * its sort and variable name from SelectBase. Each Filter holds a field name, an op code and a
 * value whose type is fixed at construction. That type decides how getSqlValue and toString treat
 * the value. The op code is turned into a SQL or XPath operator, and it also indexes the shared
 * compareText table to build display text.
 */
package net.evsavo.datasource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** SelectFilter holds the filters on a column, tied together with and/or.
 *
 */
public class SelectFilter extends SelectBase {
    /** A single filter: field name, op and value. */
    public static class Filter {
        /**
         * These codes are used directly as indexes into compareText, so they must stay contiguous
         * from 0 to 14 and in step with that array.
         */
        public static final int OP_NONE = 0;
        public static final int OP_EQUALS = 1;
        public static final int OP_NOT_EQUALS = 2;
        public static final int OP_GREATER_THAN = 3;
        public static final int OP_GREATER_THAN_OR_EQUAL = 4;
        public static final int OP_LESS_THAN = 5;
        public static final int OP_LESS_THAN_OR_EQUAL = 6;
        public static final int OP_BEGIN_WITH = 7;
        public static final int OP_NOT_BEGIN_WITH = 8;
        public static final int OP_END_WITH = 9;
        public static final int OP_NOT_END_WITH = 10;
        public static final int OP_CONTAINS = 11;
        public static final int OP_NOT_CONTAINS = 12;
        public static final int OP_LIKE = 13;
        public static final int OP_NOT_LIKE = 14;

        /**
         * Set by the constructors, these type codes choose the branch taken in getSqlValue and
         * toString.
         */
        public static final int DATA_TYPE_STRING = 1;
        public static final int DATA_TYPE_NUMBER = 2;
        public static final int DATA_TYPE_DATE = 3;

        private String fieldName;
        private int opCode;
        private int type;
        private Object value;

        /** Same as the typed constructors below, but the value determines the type. */
        public Filter(String fieldName, int opCode, Object value) {
            this.fieldName = fieldName;
            this.opCode = opCode;
            this.value = value;
            // Unlike the Date overload, this constructor keeps a Date value as given and does not
            // convert it to java.sql.Date. Java picks this overload only when the value's static
            // type is Object.
            if (value instanceof Date)
                type = DATA_TYPE_DATE;
            else if (value instanceof Number)
                type = DATA_TYPE_NUMBER;
            else if (value instanceof String)
                type = DATA_TYPE_STRING;
            else
                throw new IllegalArgumentException("unknown value type: " + value.getClass().getName());
        }

        public Filter(String fieldName, int opCode, String value) {
            this.fieldName = fieldName;
            this.opCode = opCode;
            this.type = DATA_TYPE_STRING;
            this.value = value;
        }

        public Filter(String fieldName, int opCode, Number value) {
            this.fieldName = fieldName;
            this.opCode = opCode;
            this.type = DATA_TYPE_NUMBER;
            this.value = value;
        }

        public Filter(String fieldName, int opCode, Date value) {
            this.fieldName = fieldName;
            this.opCode = opCode;
            this.type = DATA_TYPE_DATE;
            // java.sql.Date extends Date, so getValueAsDate still works on the converted value
            // while getSqlValue hands out a java.sql.Date.
            if (!(value instanceof java.sql.Date))
                value = new java.sql.Date(value.getTime());
            this.value = value;
        }

        public String getFieldName() {
            return fieldName;
        }

        public int getOpCode() {
            return opCode;
        }

        /**
         * The eight pattern ops map only to like or not like, and the wildcards come from
         * getSqlValue, so callers need both methods. For example, OP_CONTAINS on "abc" yields like
         * with '%abc%'. OP_NONE and unknown codes throw IllegalArgumentException.
         */
        public String getSqlOpCode() {
            switch (opCode) {
                case OP_EQUALS:
                    return "=";
                case OP_NOT_EQUALS:
                    return "!=";
                case OP_GREATER_THAN:
                    return ">";
                case OP_GREATER_THAN_OR_EQUAL:
                    return ">=";
                case OP_LESS_THAN:
                    return "<";
                case OP_LESS_THAN_OR_EQUAL:
                    return "<=";
                case OP_BEGIN_WITH:
                case OP_END_WITH:
                case OP_CONTAINS:
                case OP_LIKE:
                    return "like";
                case OP_NOT_BEGIN_WITH:
                case OP_NOT_END_WITH:
                case OP_NOT_CONTAINS:
                case OP_NOT_LIKE:
                    return "not like";
                default:
                    throw new IllegalArgumentException("unknown opcode " + opCode);
            }
        }

        /**
         * Only the six plain comparisons have an XPath form. Pattern ops such as OP_CONTAINS, and
         * OP_NONE, throw IllegalArgumentException here.
         */
        public String getXpathOpCode() {
            switch (opCode) {
                case OP_EQUALS:
                    return "=";
                case OP_NOT_EQUALS:
                    return "!=";
                case OP_GREATER_THAN:
                    return ">";
                case OP_GREATER_THAN_OR_EQUAL:
                    return ">=";
                case OP_LESS_THAN:
                    return "<";
                case OP_LESS_THAN_OR_EQUAL:
                    return "<=";
                default:
                    throw new IllegalArgumentException("unknown opcode " + opCode);
            }
        }

        /**
         * Number and date values pass through unchanged. For strings, the begin, end and contains
         * ops add % on the matching side, e.g. OP_END_WITH on "son" gives "%son". OP_LIKE and
         * OP_NOT_LIKE return the value as is, so it must carry its own wildcards.
         */
        public Object getSqlValue() {
            if (type != DATA_TYPE_STRING)
                return value;
            switch (opCode) {
                case OP_BEGIN_WITH:
                case OP_NOT_BEGIN_WITH:
                    return value.toString() + '%';
                case OP_END_WITH:
                case OP_NOT_END_WITH:
                    return '%' + value.toString();
                case OP_CONTAINS:
                case OP_NOT_CONTAINS:
                    return '%' + value.toString() + '%';
                default:
                    return value;
            }
        }

        public Object getValue() {
            return value;
        }

        public String getValueAsString() {
            return value.toString();
        }

        /**
         * These casts assume the stored type matches, so getValueAsNumber on a string filter
         * throws ClassCastException.
         */
        public Number getValueAsNumber() {
            return (Number) value;
        }

        public Date getValueAsDate() {
            return (Date) value;
        }

        /**
         * Builds text for display. The compareText lookup has an entry for every op, including
         * OP_LIKE (13) and OP_NOT_LIKE (14).
         */
        public String toString() {
            // Strings and dates are quoted and numbers are not. Dates are shown as yyyy-MM-dd, so
            // field "age", OP_GREATER_THAN and value 30 give "age is greater than 30".
            switch (type) {
                case DATA_TYPE_STRING:
                    return fieldName + ' ' + compareText[opCode] + " '" + getValueAsString() + '\'';
                case DATA_TYPE_NUMBER:
                    return fieldName + ' ' + compareText[opCode] + ' ' + getValueAsNumber();
                case DATA_TYPE_DATE:
                    return fieldName + ' ' + compareText[opCode] + " '" + sdf.format(getValueAsDate()) + '\'';
                default:
                    return super.toString();
            }
        }
    }

    /**
     * Filters for the column (varName). They are tied with and/or (andFilters).
     */
    private List filters;

    /** If true, AND the filters together; if false, OR them. */
    private boolean andFilters;

    /**
     * Static and shared by every Filter; it is used only to print dates in Filter.toString.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Starts with an empty list, no variable name and andFilters false, so any filters added later
     * are ORed.
     */
    public SelectFilter(int sort) {
        super(sort);
        filters = new ArrayList();
    }

    /**
     * @param varName what we are filtering on.
     * @param filters filters for the column
     * @param andFilters            TRUE to AND the filters, FALSE to OR them.
     */
    public SelectFilter(int sort, String varName, Filter[] filters, boolean andFilters) {
        super(sort, varName);
        this.filters = new ArrayList();
        // The array's elements are copied into a new list, so later changes to the passed array do
        // not alter this filter.
        this.filters.addAll(Arrays.asList(filters));
        this.andFilters = andFilters;
    }

    public boolean isAndFilters() {
        return andFilters;
    }

    public int getNumFilters() {
        return filters.size();
    }

    /**
     * Returns the internal list itself, so changes made through it change this filter. This class
     * has no other way to add filters after the sort-only constructor.
     */
    public List getFilters() {
        return filters;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        // The joiner goes only between entries. Two filters with andFilters true print as "name
        // equals 'Bob' and age is less than 40"; one filter prints alone, and an empty list gives
        // an empty string.
        for (int ind = 0; ind < filters.size(); ind++) {
            buf.append(filters.get(ind));
            if (ind < filters.size() - 1)
                buf.append(andFilters ? " and " : " or ");
        }
        return buf.toString();
    }

    /**
     * Indexed by the OP_ codes, so the order must match them: entry 0 is OP_NONE, entry 14 is
     * OP_NOT_LIKE.
     */
    private static String[] compareText = new String[]{
            "",
            "equals",
            "does not equal",
            "is greater than",
            "is greater than or equal to",
            "is less than",
            "is less than or equal to",
            "begins with",
            "does not begin with",
            "ends with",
            "does not end with",
            "contains",
            "does not contain",
            "is like",
            "is not like"};

    /**
     * Returns the display text for each code, in the same order as the codes given. Codes above 14
     * throw ArrayIndexOutOfBoundsException.
     */
    public static String[] getOpCodeText(int[] opCodes) {
        // Keeps input order, so {1, 11} gives {"equals", "contains"}. A negative code also throws
        // ArrayIndexOutOfBoundsException.
        List strs = new ArrayList();
        for (int index = 0; index < opCodes.length; index++)
            strs.add(compareText[opCodes[index]]);
        return (String[]) strs.toArray(new String[strs.size()]);
    }

    public static String getOpCodeText(int opCode) {
        return compareText[opCode];
    }
}

package net.evsavo.env;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.util.StringUtils;

/**
 * If a SelectStatement tag cannot be executed (with the select and parameter set passed), this exception is thrown.
 */
public class DataSourceException extends EvsavoException {
    /**
     * Each subtype value is also an index into SUBTYPE_NAMES, so a new constant needs its name at
     * that same position.
     */
    public final static int UNKNOWN = 0;
    public final static int INVALID_SELECT = 1;
    public final static int INVALID_INDEX = 2;
    public final static int INVALID_NUMBER = 3;
    public final static int INVALID_DATE = 4;
    public final static int ILLEGAL_VAR = 5;
    public final static int IO_ERROR = 6;

    public final static int UNKNOWN_VAR = 8;
    public final static int EQUATION_ERROR = 9;
    public final static int SELECT_ON_A_VAR = 10;
    public final static int FILTER_ON_STORED_PROCEDURE = 11;
    public final static int UNSUPPORTED_TAG_PROPERTY = 12;

    public final static int CHART_INVALID_SCHEMA = 20;
    public final static int CHART_TAG_ERROR = 21;
    public final static int CHART_DATASET_ERROR = 22;
    public final static int CHART_MISMATCHED_GRAPHS = 23;
    public final static int CHART_NULL_DATA_ITEM = 24;
    public final static int NOT_SUPPORT = 25;
    public final static int MISMATCHED_VARIABLE = 26;
    public static final int INVALID_FILENAME = 27;

    /**
     * Empty strings fill unused codes such as 7 and 13 to 19, so withSubTypeText adds no name for
     * them.
     */
    private static String[] SUBTYPE_NAMES = new String[]{
            "UNKNOWN",
            "INVALID_SELECT",
            "INVALID_INDEX",
            "INVALID_NUMBER",
            "INVALID_DATE",
            "ILLEGAL_VAR",
            "IO_ERROR",
            "",
            "UNKNOWN_VAR",
            "EQUATION_ERROR", // 9
            "SELECT_ON_A_VAR", // 10
            "FILTER_ON_STORED_PROCEDURE",
            "UNSUPPORTED_TAG_PROPERTY",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "CHART_INVALID_SCHEMA", // 20
            "CHART_TAG_ERROR",
            "CHART_DATASET_ERROR",
            "CHART_MISMATCHED_GRAPHS",
            "CHART_NULL_DATA_ITEM",
            "NOT_SUPPORT", // 25
            "MISMATCHED_VARIABLE",
            "INVALID_FILENAME"
    };

    /**
     * The data connector/relevant tag or connection.
     */
    private BaseTag tag;

    /**
     * The select from the SelectStatement tag that triggered the error or the select on the tag causing failure.
     */
    private String finalSelect;

    /**
     * The subType of error.
     */
    private int subType = 0;

    /**
     * Parameters passed to the Select statement or tag being processed.
     */
    private Map parameters;

    /**
     * The foreach tags leading up to this one.
     */
    private List<ForEachTagEntry> forEachTags;

    /**
     * The query tags leading up to this one.
     */
    private List<QueryTagEntry> queryTags;

    /**
     * Exception triggered when a data source call fails.
     *
     * @param message    the error message
     * @param finalSelect the select caused the error (null if not a select error)
     */
    public DataSourceException(String message, String finalSelect, Throwable cause, int subType) {
        super(withSubTypeText(message, subType), cause);
        this.finalSelect = finalSelect;
        this.subType = subType;
    }

    public DataSourceException(String message, Throwable cause, int subType) {
        super(withSubTypeText(message, subType), cause);
        this.subType = subType;
    }

    /**
     * Constructor accepting an error message.
     *
     * @param message    the error message
     * @param finalSelect the select caused the error (null if not a select error)
     * @param subType    the subtype index
     */
    public DataSourceException(String message, String finalSelect, int subType) {
        super(withSubTypeText(message, subType));
        this.finalSelect = finalSelect;
        this.subType = subType;
    }

    public DataSourceException(String message, int subType) {
        super(withSubTypeText(message, subType));
        this.subType = subType;
    }

    /**
     * Each field is filled only when still null, so the innermost caller, which runs first while
     * the exception propagates, keeps its values.
     */
    public void setProperties(BaseTag tag, Map parameters, ForEachTagEntry[] forEachTags, QueryTagEntry[] queryTags) {
        if (tag != null && this.tag == null)
            this.tag = tag;
        if (parameters != null && this.parameters == null)
            this.parameters = parameters;
        if (forEachTags != null && this.forEachTags == null)
            this.forEachTags = new ArrayList<>(Arrays.asList(forEachTags));
        if (queryTags != null && this.queryTags == null)
            this.queryTags = new ArrayList<>(Arrays.asList(queryTags));
    }

    public void setProperties(BaseTag tag) {
        if (tag != null && this.tag == null)
            this.tag = tag;
    }

    public BaseTag getTag() {
        return tag;
    }

    public int getSubType() {
        return subType;
    }

    /**
     * True for the subtypes caused by the select text itself, as opposed to data, IO or chart
     * problems.
     */
    public boolean isSelectType() {
        switch (subType) {
            case INVALID_SELECT:
            case INVALID_INDEX:
            case UNKNOWN_VAR:
            case EQUATION_ERROR:
            case SELECT_ON_A_VAR:
                return true;

            default:
                return false;
        }
    }

    public String getFinalSelect() {
        return finalSelect;
    }

    public Map getParameters() {
        return parameters;
    }

    public List<ForEachTagEntry> getForEachTags() {
        return forEachTags;
    }

    public List<QueryTagEntry> getQueryTags() {
        return queryTags;
    }

    public String getMessage() {
        StringBuilder buf = new StringBuilder(super.getMessage());
        // When the select is set it is appended twice; when it is null the tail still reads ";
        // select=null".
        if (!StringUtils.isNullOrEmpty(finalSelect)) {
            buf.append("select=" + finalSelect + ";\n");
        }
        buf.append("; select=" + finalSelect);
        return buf.toString();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("DataSourceException{" + super.getMessage() + "; subType=" + subType + ", tag=" + tag + ", finalSelect='" +
                finalSelect + '\'' + "};");
        if (parameters != null && parameters.size() > 0) {
            buf.append("\n\tparams[");
            Iterator it = parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                buf.append(entry.getKey().toString() + "=" + entry.getValue() + ";");
            }
            buf.append("];\n");
        }
        if (queryTags != null && queryTags.size() > 0) {
            buf.append("queries[");
            for (int index = 0; index < queryTags.size(); index++) {
                if (queryTags.get(index) == null)
                    continue;
                buf.append(queryTags.get(index).getTag().safeToText() + ";");
            }
            buf.append("];\n");
        }
        if (forEachTags != null && forEachTags.size() > 0) {
            buf.append("foreaches[");
            for (int index = 0; index < forEachTags.size(); index++) {
                if (forEachTags.get(index) == null)
                    continue;
                buf.append(forEachTags.get(index).getTag().safeToText() + ";");
            }
            buf.append("];\n");
        }
        return buf.toString();
    }

    /**
     * A code that is negative, past the table or blank leaves the message unchanged, so an unknown
     * subtype never throws here.
     */
    private static String withSubTypeText(String message, int subType) {
        if (subType >= 0 && subType < DataSourceException.SUBTYPE_NAMES.length
                && SUBTYPE_NAMES[subType].length() > 0)
            return message + "; subtype=" + SUBTYPE_NAMES[subType];
        return message;
    }

    /**
     * This wraps one foreach tag and its parameters. We are copying the map, so later updates when those tags are reused do not
     * break the one put in here.
     */
    public static class ForEachTagEntry {
        private ForEachTag tag;
        private Map fields;

        /**
         * The fields map is copied at construction, so later reuse of the tag's map does not
         * change this entry.
         */
        public ForEachTagEntry(ForEachTag tag, Map tagFields) {
            this.tag = tag;
            fields = new HashMap();
            copyEntries(tagFields, fields);
        }

        public ForEachTag getTag() {
            return tag;
        }

        public Map getFields() {
            return fields;
        }
    }

    private static void copyEntries(Map src, Map dest) {
        if (src == null)
            return;
        Iterator it = src.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // Null keys are dropped while copying; null values are kept.
            if (entry.getKey() == null)
                continue;
            dest.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * This wraps one query tag and its parameters. We are copying the map, so later updates when those tags are reused do not
     * break the one put in here.
     */
    public static class QueryTagEntry {
        private QueryTag tag;
        private Map fields;

        public QueryTagEntry(QueryTag tag, Map tagFields) {
            this.tag = tag;
            fields = new HashMap();
            copyEntries(tagFields, fields);
        }

        public QueryTag getTag() {
            return tag;
        }

        public Map getFields() {
            return fields;
        }
    }
}

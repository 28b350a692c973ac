/*
 * Describes one report template variable: its name, guid, required and allow flags, type, calendar
 * offset, datasource, description, and its default and allowed values. FromXml and SingleFromXml
 * build variables from var elements, mapping the type attribute to VAR_TYPE, cal-offset codes to
 * CAL_OFFSET, and default strings to typed objects through parseDefaultValue. The copy
 * constructors share the value lists with their source rather than copying them, so a list change
 * made through one variable shows in the other.
 */
package net.evsavo.xmlreport;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.util.StringTagFormatter;

public class TemplateVariable {

    private String name;
    private String udtGuid;
    private boolean required;
    private boolean allowAll;
    private boolean allowList;
    private boolean allowFilter;
    private boolean allowSort;
    private VAR_TYPE varType;
    /**
     * Each entry wraps a value with its reference kind; lists built from XML hold only LITERAL
     * values.
     */
    private List<TemplateVariableValue> defaultValues;
    private List<TemplateVariableValue> allowedValues;
    private CAL_OFFSET calOffset;
    private String description;
    private String datasource;
    private String autoMetadata;

    /**
     * All four allow flags default to true. A non-null default is wrapped as a single LITERAL
     * value, the allowed list starts empty, and datasource and autoMetadata stay null.
     */
    public TemplateVariable(String name, String udtGuid, boolean required, VAR_TYPE varType, Object defValue,
                            CAL_OFFSET calOffset, String description) {
        this.allowSort = true;
        this.allowList = true;
        this.allowFilter = true;
        this.allowAll = true;
        this.name = name;
        this.udtGuid = udtGuid;
        this.required = required;
        this.varType = varType;
        if (defValue == null)
            defaultValues = new ArrayList<>();
        else {
            defaultValues = new ArrayList<>();
            defaultValues.add(new TemplateVariableValue(TemplateVariableValue.VALUE_REFERENCE.LITERAL, defValue));
        }
        allowedValues = new ArrayList<>();
        this.calOffset = calOffset;
        this.description = description;
    }

    /**
     * The calendar offset is always FIXED with this constructor.
     */
    public TemplateVariable(String name, String udtGuid, boolean required, boolean allowAll, boolean allowList,
                            boolean allowFilter, boolean allowSort, VAR_TYPE varType, Object defValue,
                            String description, String datasource) {
        this.name = name;
        this.udtGuid = udtGuid;
        this.required = required;
        this.allowAll = allowAll;
        this.allowList = allowList;
        this.allowFilter = allowFilter;
        this.allowSort = allowSort;
        this.varType = varType;
        if (defValue == null)
            defaultValues = new ArrayList<>();
        else {
            defaultValues = new ArrayList<>();
            defaultValues.add(new TemplateVariableValue(TemplateVariableValue.VALUE_REFERENCE.LITERAL, defValue));
        }
        allowedValues = new ArrayList<>();
        this.calOffset = CAL_OFFSET.FIXED;
        this.description = description;
        this.datasource = datasource;
    }

    /**
     * The Iterable arguments are cast to ArrayList, so any other Iterable type throws
     * ClassCastException. The lists are stored as given, not copied.
     */
    public TemplateVariable(String name, String udtGuid, boolean required, VAR_TYPE varType, Iterable<TemplateVariableValue> defaultValues, Iterable<TemplateVariableValue> allowedValues,
                            CAL_OFFSET calOffset, String description) {
        this.allowSort = true;
        this.allowList = true;
        this.allowFilter = true;
        this.allowAll = true;
        this.name = name;
        this.udtGuid = udtGuid;
        this.required = required;
        this.varType = varType;
        this.defaultValues = (ArrayList<TemplateVariableValue>) defaultValues;
        this.allowedValues = (ArrayList<TemplateVariableValue>) allowedValues;
        this.calOffset = calOffset;
        this.description = description;
    }

    /**
     * This takes the same list arguments as the constructor above, with explicit allow flags, and
     * fixes the calendar offset at FIXED.
     */
    public TemplateVariable(String name, String udtGuid, boolean required, boolean allowAll, boolean allowList,
                            boolean allowFilter, boolean allowSort, VAR_TYPE varType, Iterable<TemplateVariableValue> defaultValues, Iterable<TemplateVariableValue> allowedValues,
                            String description, String datasource) {
        this.name = name;
        this.udtGuid = udtGuid;
        this.required = required;
        this.allowAll = allowAll;
        this.allowList = allowList;
        this.allowFilter = allowFilter;
        this.allowSort = allowSort;
        this.varType = varType;
        this.defaultValues = (ArrayList<TemplateVariableValue>) defaultValues;
        this.allowedValues = (ArrayList<TemplateVariableValue>) allowedValues;
        this.calOffset = CAL_OFFSET.FIXED;
        this.description = description;
        this.datasource = datasource;
    }

    /**
     * Copies every setting from src under a new name; the value lists are the same list objects as
     * in src.
     */
    public TemplateVariable(String name, TemplateVariable src) {
        this.name = name;
        this.udtGuid = src.getUdtGuid();
        this.required = src.isRequired();
        this.allowAll = src.isAllowAll();
        this.allowList = src.isAllowList();
        this.allowFilter = src.isAllowFilter();
        this.allowSort = src.isAllowSort();
        this.varType = src.getVarType();
        this.defaultValues = src.defaultValues;
        this.allowedValues = src.allowedValues;
        this.calOffset = src.getCalOffset();
        this.description = src.description;
        this.datasource = src.getDataSource();
        autoMetadata = src.getAutoMetadata();
    }

    /**
     * Copies every setting of src, including its name, and shares its value lists.
     */
    public TemplateVariable(TemplateVariable src) {
        this.name = src.getName();
        this.udtGuid = src.getUdtGuid();
        this.required = src.isRequired();
        this.allowAll = src.isAllowAll();
        this.allowList = src.isAllowList();
        this.allowFilter = src.isAllowFilter();
        this.allowSort = src.isAllowSort();
        this.varType = src.getVarType();
        this.defaultValues = src.defaultValues;
        this.allowedValues = src.allowedValues;
        this.calOffset = src.getCalOffset();
        this.description = src.description;
        this.datasource = src.getDataSource();
        autoMetadata = src.getAutoMetadata();
    }

    /**
     * Returns an empty list when there is no template-vars child; otherwise it returns one
     * variable per var element, in document order. An exception from SingleFromXml passes straight
     * out to the caller.
     */
    public static ArrayList<TemplateVariable> FromXml(XmlElement2 xml) throws Exception {
        XmlElement2 node = (XmlElement2) xml.selectSingleNode("./template-vars");
        if (node == null)
            return new ArrayList<TemplateVariable>();

        ArrayList<TemplateVariable> rtn = new ArrayList<TemplateVariable>();
        XmlNodeList listVars = node.selectNodes("./var");
        if (listVars != null) {
            for (Iterator i1 = listVars.iterator(); i1.hasNext(); )
                rtn.add(SingleFromXml((XmlElement2) i1.next()));
        }

        return rtn;
    }

    /**
     * Missing string attributes read as "", except guid, which stays null. Each boolean attribute
     * is true only for the exact, case-sensitive text "true", so a missing allow-* attribute gives
     * false here, whereas the first two constructors default these flags to true.
     */
    public static TemplateVariable SingleFromXml(XmlElement2 xml) throws Exception {
        String str;
        VAR_TYPE type;

        String name = xml.getAttributeValue("name") != null ? xml.getAttributeValue("name") : "";
        String description = xml.getAttributeValue("description") != null ? xml.getAttributeValue("description") : "";
        str = xml.getAttributeValue("required") != null ? xml.getAttributeValue("required") : "";
        boolean required = str.equals("true");
        String datasource = xml.getAttributeValue("datasource") != null ? xml.getAttributeValue("datasource") : "";
        str = xml.getAttributeValue("allow-all") != null ? xml.getAttributeValue("allow-all") : "";
        boolean allowAll = str.equals("true");
        str = xml.getAttributeValue("allow-list") != null ? xml.getAttributeValue("allow-list") : "";
        boolean allowList = str.equals("true");
        str = xml.getAttributeValue("allow-filter") != null ? xml.getAttributeValue("allow-filter") : "";
        boolean allowFilter = str.equals("true");
        str = xml.getAttributeValue("allow-sort") != null ? xml.getAttributeValue("allow-sort") : "";
        boolean allowSort = str.equals("true");
        str = xml.getAttributeValue("type") != null ? xml.getAttributeValue("type") : "";
        // The offset stays FIXED unless the type is DATE and cal-offset holds a known code.
        CAL_OFFSET calOffset = CAL_OFFSET.FIXED;

        // Type names match case-sensitively, and any name not listed, including a missing type,
        // becomes TEXT.
        switch (str) {
            case "CURRENCY":
                type = VAR_TYPE.CURRENCY;
                break;
            case "DATE":
                type = VAR_TYPE.DATE;
                str = xml.getAttributeValue("cal-offset") != null ? xml.getAttributeValue("cal-offset") : "";
                if (!isNullOrBlank(str)) {
                    // A cal-offset that is not an integer, including one with surrounding spaces,
                    // throws NumberFormatException out of this method. An integer outside 1 to 6
                    // leaves the offset at FIXED. For example, "4" gives START_OF_MONTH.
                    switch (Integer.parseInt(str)) {
                        case 1:
                            calOffset = CAL_OFFSET.FIXED;
                            break;
                        case 2:
                            calOffset = CAL_OFFSET.TODAY;
                            break;
                        case 3:
                            calOffset = CAL_OFFSET.START_OF_WEEK;
                            break;
                        case 4:
                            calOffset = CAL_OFFSET.START_OF_MONTH;
                            break;
                        case 5:
                            calOffset = CAL_OFFSET.START_OF_QUARTER;
                            break;
                        case 6:
                            calOffset = CAL_OFFSET.START_OF_YEAR;
                            break;
                    }
                }
                break;
            case "NUMBER":
                // A missing or blank decimal attribute, or exactly "0", gives INTEGER; any other
                // text gives FLOAT. For example, "2" and also "00" give FLOAT.
                str = xml.getAttributeValue("decimal") != null ? xml.getAttributeValue("decimal") : "";
                if (isNullOrBlank(str) || str.equals("0"))
                    type = VAR_TYPE.INTEGER;
                else
                    type = VAR_TYPE.FLOAT;
                break;
            case "SELECT":
                type = VAR_TYPE.SELECT;
                break;
            case "AUTO-SELECT":
                type = VAR_TYPE.AUTO_SELECT;
                break;
            case "BOOLEAN":
                type = VAR_TYPE.BOOLEAN;
                break;
            default:
                type = VAR_TYPE.TEXT;
                break;
        }

        // either a single default attribute, or lists of default and allowed values
        List<TemplateVariableValue> defaultVars;
        List<TemplateVariableValue> allowedVars;
        // A non-blank default attribute wins: it becomes the only default value and the allowed
        // list is left empty. Only when it is blank are the default-values and allowed-values
        // lists read, and they are also read if building the single default throws.
        try {
            String defString = xml.getAttributeValue("default") != null ? xml.getAttributeValue("default") : "";
            if (!isNullOrBlank(defString)) {
                String defType = xml.getAttributeValue("default-type") != null ? xml.getAttributeValue("default-type") : "";
                defaultVars = new ArrayList<TemplateVariableValue>();
                defaultVars.add(new TemplateVariableValue(TemplateVariableValue.VALUE_REFERENCE.LITERAL,
                        parseDefaultValue(defString, defType)));
                allowedVars = new ArrayList<TemplateVariableValue>();
            } else {
                defaultVars = parseValueList(xml, "default-values");
                allowedVars = parseValueList(xml, "allowed-values");
            }
        } catch (Exception ex) {
            defaultVars = parseValueList(xml, "default-values");
            allowedVars = parseValueList(xml, "allowed-values");
        }
        String guid;
        try {
            // A missing guid gives null rather than an empty string.
            guid = xml.getAttributeValue("guid") != null ? xml.getAttributeValue("guid") : null;
        } catch (Exception ignore) {
            guid = null;
        }

        TemplateVariable myVar = new TemplateVariable(name, guid, required, type, defaultVars, allowedVars, calOffset,
                description);
        // The constructor used above sets all four flags to true, so the parsed flags are written
        // over them here.
        myVar.allowAll = allowAll;
        myVar.allowFilter = allowFilter;
        myVar.allowList = allowList;
        myVar.allowSort = allowSort;
        myVar.datasource = datasource;
        myVar.allowedValues = allowedVars;
        myVar.defaultValues = defaultVars;

        // Auto-select metadata is kept only for AUTO_SELECT variables and only when the attribute
        // is non-empty.
        if (type == VAR_TYPE.AUTO_SELECT) {
            str = xml.getAttributeValue("auto-select-metadata") != null ? xml.getAttributeValue("auto-select-metadata") : "";
            if (str.length() > 0) {
                myVar.setAutoMetadata(str);
            }
        }

        return myVar;
    }

    /**
     * Reads the value children of the named child element; each one's default attribute supplies
     * the text and its default-type the type. Values with blank text are skipped, and the result
     * is never null, so it is empty when there is no such element.
     */
    private static List<TemplateVariableValue> parseValueList(XmlElement2 nodeVar, String nodeName) throws Exception {
        List<TemplateVariableValue> values = new ArrayList<TemplateVariableValue>();
        XmlNodeList listDefault = nodeVar.selectNodes("./" + nodeName + "/value");
        if (listDefault != null) {
            for (Iterator i1 = listDefault.iterator(); i1.hasNext(); ) {
                XmlElement2 nodeDefault = (XmlElement2) i1.next();
                String defValue = nodeDefault.getAttributeValue("default") != null ? nodeDefault
                        .getAttributeValue("default") : "";
                if (isNullOrBlank(defValue))
                    continue;

                String defType = nodeDefault.getAttributeValue("default-type") != null ? nodeDefault
                        .getAttributeValue("default-type") : "";
                values.add(new TemplateVariableValue(TemplateVariableValue.VALUE_REFERENCE.LITERAL,
                        parseDefaultValue(defValue, defType)));
            }
        }

        return values;
    }

    /**
     * Maps the type name to a parsed object. Decimal gives a BigDecimal, the Int16, Int32 and
     * Int64 names give a Long, float, single and double give a Double, and DateTime is passed to
     * StringTagFormatter. Any other type name returns the text unchanged. A failed number parse
     * returns null, which TemplateVariableValue stores as "".
     */
    private static Object parseDefaultValue(String defString, String defType) {
        Object vals;
        if (defType.equals("Decimal")) {
            try {
                // The format uses the default locale's separators, and parse reads only the
                // leading number. For example, under a US locale "1,234.5x" gives 1234.5.
                DecimalFormat nf = new DecimalFormat();
                nf.setParseBigDecimal(true);
                BigDecimal d = (BigDecimal) nf.parse(defString);
                vals = d;
            } catch (Exception e) {
                DebugException2.breakIfDebug();
                vals = null;
            }
        } else if (defType.equals("DateTime")) {
            try {
                Object date = StringTagFormatter.dataToRaw(defString, "DATE", "", Locale.getDefault(), false);
                vals = date;
            } catch (Exception e) {
                // When the date cannot be read, the raw text is kept as the value.
                vals = defString;
            }
        } else if (defType.equals("Int16") || defType.equals("Int32") || defType.equals("Int64")) {
            try {
                Long i = Long.parseLong(defString);
                vals = i;
            } catch (Exception e) {
                DebugException2.breakIfDebug();
                vals = null;
            }
        } else if (defType.equals("float") || defType.equals("single") || defType.equals("double")) {
            DebugException2.breakIfDebug();
            try {
                double f = Double.parseDouble(defString);
                vals = f;
            } catch (Exception e) {
                DebugException2.breakIfDebug();
                vals = null;
            }
        } else if (defType.equals("String")) {
            vals = defString;
        } else {
            vals = defString;
        }
        return vals;
    }

    public String getName() {
        return name;
    }

    public String getUdtGuid() {
        return udtGuid;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isAllowAll() {
        return allowAll;
    }

    public boolean isAllowList() {
        return allowList;
    }

    public boolean isAllowFilter() {
        return allowFilter;
    }

    public boolean isAllowSort() {
        return allowSort;
    }

    public VAR_TYPE getVarType() {
        return varType;
    }

    public CAL_OFFSET getCalOffset() {
        return calOffset;
    }

    public String getDataSource() {
        return datasource;
    }

    public String getDescription() {
        return description;
    }

    public String getAutoMetadata() {
        return autoMetadata;
    }

    public void setAutoMetadata(String value) {
        autoMetadata = value;
    }

    public List<TemplateVariableValue> getDefaultValues() {
        return defaultValues;
    }

    public List<TemplateVariableValue> getAllowedValues() {
        return allowedValues;
    }

    /**
     * INTEGER and FLOAT are chosen only from a NUMBER type, based on its decimal attribute.
     */
    public static enum VAR_TYPE {
        BOOLEAN,
        CURRENCY,
        DATE,
        INTEGER,
        FLOAT,
        SELECT,
        TEXT,
        AUTO_SELECT
    }

    /**
     * Each numeric value equals the cal-offset code that SingleFromXml maps to that constant.
     */
    public static enum CAL_OFFSET {
        FIXED(1),
        TODAY(2),
        START_OF_WEEK(3),
        START_OF_MONTH(4),
        START_OF_QUARTER(5),
        START_OF_YEAR(6);

        int numVal;

        CAL_OFFSET(int num) {
            numVal = num;
        }

        public int getNumVal() {
            return numVal;
        }
    }

    /* internal */

    private static boolean isNullOrBlank(String s) {
        // True for null, for empty text, and for text made only of characters that
        // Character.isWhitespace accepts.
        return (s == null || s.length() == 0 || isBlank(s));
    }

    /**
     * Returns false for empty text, which is why isNullOrBlank checks for empty text on its own.
     */
    private static boolean isBlank(String s) {
        int length = s.length();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                if (!Character.isWhitespace(s.charAt(i)))
                    return false;
            }
            return true;
        } else
            return false;
    }
}

package net.evsavo.datasource.salesforce;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.XmlObject;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.FieldResult;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.util.datetime.EvsavoDateTime;

/**
 * One record of a SOQL query. Fields are read by the names of the query's select clause
 * (case-insensitive, as in SOQL): "Name", a relationship path "Account.Name", an aliased
 * "a.Name", or a subquery's relationship name, which reads as a nested SalesForceResultSet.
 * Values come typed by the object's description (numbers, booleans, dates).
 */
public class SalesForceResultRow extends DataSourceResultRow {
    private XmlObject record;
    private SalesForceResultSet resultSet;

    SalesForceResultRow(XmlObject record, SalesForceResultSet resultSet) {
        this.record = record;
        this.resultSet = resultSet;
    }

    /**
     * The name a select-clause entry is read by: a subquery by its relationship name, the first word
     * of the text after its FROM (its WHERE, ORDER BY ... clauses follow there).
     */
    private static String displayName(String field) {
        int ind = field.indexOf(SalesForceQueryHelper.SUBQUERY_DELIMINATOR);
        // The text before the delimiter is trimmed first, so leading spaces cannot make the first
        // word empty.
        return ind == -1 ? field : field.substring(0, ind).trim().split("\\s+")[0];
    }

    @Override
    public String[] getFieldNames() {
        String[] fields = resultSet.getFields();
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++)
            names[i] = displayName(fields[i]);
        return names;
    }

    /** The child element of that name, ignoring case (SOQL names are case-insensitive). */
    private static XmlObject child(XmlObject parent, String name) {
        Iterator<XmlObject> it = parent.getChildren();
        while (it.hasNext()) {
            XmlObject next = it.next();
            if (next.getName() != null && next.getName().getLocalPart().equalsIgnoreCase(name))
                return next;
        }
        return null;
    }

    @Override
    public FieldResult getFieldEx(String fieldName, int mode, String tagType) throws DataSourceException {
        // a relationship subquery
        for (String field : resultSet.getFields()) {
            // Subquery names are checked before dotted paths, so a relationship name reads as a
            // nested result set even if a plain field matches it too.
            if (field.contains(SalesForceQueryHelper.SUBQUERY_DELIMINATOR) && displayName(field).equalsIgnoreCase(fieldName)) {
                String subquery = field.substring(field.indexOf(SalesForceQueryHelper.SUBQUERY_DELIMINATOR) + SalesForceQueryHelper.SUBQUERY_DELIMINATOR.length());
                XmlObject subResults = child(record, fieldName);
                // A record with no element for the subquery gets an empty element, so a nested set
                // is still built rather than passing null.
                if (subResults == null)
                    subResults = new XmlObject();
                // The same describe cache goes to the nested set, so each object type is described
                // once per query.
                return new FieldResult(resultSet.getQueryHelper().buildResultSetForSubquery(resultSet.getConnection(), subResults, subquery, resultSet.getMetadataHash()), mode);
            }
        }

        String[] parts = fieldName.split("\\.");
        int first = 0;
        // "a.Name" with "from Account a", or "Account.Name" with "from Account"
        if (parts.length > 1 && child(record, parts[0]) == null) {
            if (resultSet.getAliases().containsKey(parts[0]) || parts[0].equalsIgnoreCase(getType(record)))
                first = 1;
        }
        XmlObject on = record;
        for (int i = first; i < parts.length - 1; i++) {
            XmlObject next = child(on, parts[i]);
            if (next == null)
                throw new DataSourceException("Unable to find field: " + fieldName, 8);
            // a relationship that is not set (nil) has no fields
            if (!next.hasChildren())
                return new FieldResult(null, mode);
            on = next;
        }
        String last = parts[parts.length - 1];
        XmlObject leaf = child(on, last);
        if (leaf == null)
            throw new DataSourceException("Unable to find field: " + fieldName, 8);
        // A leaf with children is returned as its XmlObject, which convert leaves as it is.
        Object value = leaf.hasChildren() ? leaf : leaf.getValue();
        // Typed by the description of the object that holds the leaf, so "Account.Name" is typed
        // from Account, not from the queried object.
        return new FieldResult(convert(value, on, last), mode);
    }

    private static String getType(XmlObject object) {
        Object type = object.getField("type");
        return type == null ? null : type.toString();
    }

    /** Types a text value by the field's type in the description of the object holding it. */
    private Object convert(Object value, XmlObject holder, String fieldName) throws DataSourceException {
        if (!(value instanceof String))
            return value;
        String type = getType(holder);
        // Aggregate rows and untyped elements have no description to go by, so their values stay
        // text.
        if (type == null || type.equals("AggregateResult"))
            return value;
        FieldType fieldType = getFieldType(type, fieldName);
        String text = (String) value;
        try {
            if (fieldType == FieldType._boolean)
                return Boolean.valueOf(text);
            if (fieldType == FieldType._int)
                return Integer.valueOf(text);
            if (fieldType == FieldType._long)
                return Long.valueOf(text);
            if (fieldType == FieldType._double || fieldType == FieldType.percent)
                return Double.valueOf(text);
            if (fieldType == FieldType.currency)
                return new BigDecimal(text);
            if (fieldType == FieldType.date || fieldType == FieldType.datetime)
                return EvsavoDateTime.tryParse(text);
        } catch (NumberFormatException e) {
            throw new DataSourceException("Field " + fieldName + " of " + type + " is not a " + fieldType + ": " + text, e, 6);
        }
        return value;
    }

    private FieldType getFieldType(String type, String fieldName) throws DataSourceException {
        // Describes are cached in the map shared with nested result sets; a failed describe is not
        // cached and is tried again next time.
        Map<String, DescribeSObjectResult> metadata = resultSet.getMetadataHash();
        DescribeSObjectResult describe = metadata.get(type);
        if (describe == null) {
            try {
                describe = resultSet.getConnection().describeSObject(type);
            } catch (ConnectionException e) {
                throw new DataSourceException("Could not describe " + type, e, 1);
            }
            metadata.put(type, describe);
        }
        for (Field field : describe.getFields()) {
            if (field.getName().equalsIgnoreCase(fieldName))
                return field.getType();
        }
        return FieldType.string;
    }

    @Override
    public FieldResult getFieldEx(int index, int mode, String tagType) throws DataSourceException {
        String[] names = getFieldNames();
        if (index < 0 || index >= names.length)
            throw new DataSourceException("Could not find field at index " + index, 8);
        return getFieldEx(names[index], mode, tagType);
    }

    @Override
    public Object getValue(int mode, String tagType) throws DataSourceException {
        String[] names = getFieldNames();
        if (names.length == 0)
            return null;
        return getFieldEx(names[0], mode, tagType).getValue();
    }

    @Override
    public Map<String, Object> getAllFields() {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        for (String name : getFieldNames()) {
            try {
                // A field that fails to read is left out of the map instead of failing the whole
                // row.
                fields.put(name, getFieldEx(name, 1, "").getValue());
            } catch (DataSourceException e) {
                DebugException2.breakIfDebug();
            }
        }
        return fields;
    }

    @Override
    public String getQuery() {
        return resultSet.getResultSetQuery();
    }

    /**
     * Records have no path; this returns null (as JDBC rows do).
     */
    @Override
    public String getUniquePath() {
        return null;
    }
}

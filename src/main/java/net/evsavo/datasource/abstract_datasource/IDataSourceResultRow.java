package net.evsavo.datasource.abstract_datasource;

import java.util.Map;

import net.evsavo.env.DataSourceException;

/**
 * A row contains data from a data source (for instance, an XML node or a row in a relational table.)
 */
public interface IDataSourceResultRow
{
    /** Get the names of the fields that want to be returned to user.
     * @return The field names. */
    String[] getFieldNames();


    /** Get the result as an object.
     * @param fieldname The name of the field we want to return.
     * @param mode How to return the field.
     * @param tagType For error messages - are we in a forEach or if tag?
     * @return The field result.
     * @throws DataSourceException If a field specified if not found. */
    FieldResult getFieldEx(String fieldname, int mode, String tagType) throws DataSourceException;

    /** Return the value of this row.
     * @param mode Which value to return.
     * @param tagType For error messages - are we in a forEach or if tag?
     * @return The value asked for. */
    Object getValue(int mode, String tagType) throws DataSourceException;

    /** Get the result as an object.
     * @param mode_fieldname The number of the field, first is 0.
     * @param mode How to return the field.
     * @param tagType For error messages - are we in a forEach or if tag?
     * @return The field result.
     * @throws DataSourceException If a field specified if not found. */
    FieldResult getFieldEx(int mode_fieldname, int mode, String tagType) throws DataSourceException;

    /** Converts this row to a map with all the fields in it. */
    Map<String, Object> getAllFields();

    /** Return the query that this data row is based off of. */
    String getQuery();

    /** Return the field name of the field index.
     * @param index Index of field name to return, 0-based.
     * @return The field name. */
    String getFieldName(int index);

    /**
     * Returns a path or key that is meant to identify this row uniquely.
     */
    String getUniquePath() throws DataSourceException;
}

package net.evsavo.datasource.abstract_datasource;

import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.datetime.EvsavoDateTime;

public abstract class DataSourceResultRow implements IDataSourceResultRow
{
    /** Get the name of the field at the index.
     * @param index Position (0 is first) to return index from.
     * @return The field name, first is 0. */
    @Override
    public String getFieldName(int index)
    {
        // An index outside 0 to length-1 throws ArrayIndexOutOfBoundsException.
        return getFieldNames()[index];
    }

    /** Converts the value to a date-time object if it can be parsed as one.
     * @param result Value to convert.
     * @return The parsed date-time, or the result of the parse attempt on the unboxed value.
     */
    protected static Object ConvertDateTime(Object result)
    {
        // When parsing fails, the outcome depends on what tryParse returns for the unboxed value.
        return EvsavoDateTime.tryParse(EvsavoWrapper.unbox(result));
    }
}

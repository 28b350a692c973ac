package net.evsavo.datasource.abstract_datasource;

import net.evsavo.tags.BaseTag;

/**
 * To relate a query tag to a resultRow.
 */
public class QueryPair
{
    /** The query tag. */
    public BaseTag tag;
    /** The result row of this tag, if one exists. */
    public IDataSourceResultRow queryRow;

    /** Initialize this instance setting the Query and Row. */
    public QueryPair(BaseTag t, IDataSourceResultRow r)
    {
        tag = t;
        queryRow = r;
    }
}

package net.evsavo.datasource.abstract_datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.DataSourceBase;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import net.evsavo.util.callback.SelectApprover;

/**
 * Implements the basic tasks for any of the Evsavo data sources.
 */
public abstract class AbstractDataSource extends DataSourceBase implements DataSourceProvider
{
    /** Parameters for variable substitution. */
    private Map<String, Object> parameters = new HashMap<String, Object>();

    /** The tag and row information for each open query. */
    protected Map<String, QueryPair> queries = new HashMap<String, QueryPair>();

    /** The root node of this datasource. */
    public AbstractDataSourceNode rootNode;

    // set up our logger.
    private static Log log = Log.getLogger(AbstractDataSource.class);

    /** Returns the query helper for this data source. */
    public abstract IDataSourceQueryHelper getQueryHelper();

    @Override
    public abstract void close() throws DataSourceException;

    /** Combine the two query snippets for this data source. */
    public abstract String combineQueryForDataSet(String left, String right, String field);

    /** Determine how this query should be run. */
    @Override
    public abstract int getQueryMode(String qry, BaseTag tag);

    /** Returns the root node for this datasource. */
    @Override
    public DataSourceNode getRootNode()
    {
        // Null until a subclass assigns the root node.
        return rootNode;
    }

    /** Queries, if they're substituting variables, do literal or parameterized? */
    @Override
    public int getParamMode()
    {
        // Reads the "sql.parameters" API property; VarResults treats 2 as always parameterized, 0
        // as always literal, and anything else as literal only for names starting with an
        // underscore.
        return getProperties().getApiInt("sql.parameters");
    }

    /** Queries, if they're substituting variables, do literal or parameterized? */
    @Override
    public void setParamMode(int parm)
    {
        getProperties().setApiInt("sql.parameters", parm);
    }
    
    @Override
    public Map<String, Object> getParameters()
    {
        return parameters;
    }

    @Override
    public void setParameters(Map<String, Object> parms)
    {
        // Stores the caller's map itself, so later changes the caller makes to it are seen by
        // queries and by exception details.
        parameters = parms;
    }

    /** Make sure this tag is valid for this data source. */
    @Override
    public void validateTag(BaseTag xmlTag) throws TagException
    {
        TagAttributes.validateTag(xmlTag, DataSourceTags.tagAttrs, false);
    }

    /**
     * Whether a Select node should be approved for the particular DataSource instance.
     *
     * @param xmlTag The approver should get the Query information from the tag.
     * @throws net.evsavo.env.DataSourceException
     *          If not approved.
     */
    @Override
    public void approveDenyModifySelect(BaseTag xmlTag) throws DataSourceException
    {
        // The approver may return a rewritten select, which replaces the tag's node; a denial
        // surfaces as a DataSourceException.
        xmlTag.setNode((String) SelectApprover.approve(xmlTag.getNode(), this, xmlTag));
    }

    @Override
    public TagAttributes[] getTagAttributes()
    {
        return DataSourceTags.tagAttrs;
    }

    /** Set the useful info on an exception. */
    public void SetDseProps(DataSourceException dse, BaseTag tag, DataSourceNode[] stack)
    {
        populateDatasourceException(dse, tag, stack);
    }

    /** Set the useful info (mostly) returned on an exception. */
    @Override
    public void populateDatasourceException(DataSourceException exception, BaseTag tag, DataSourceNode[] stack)
    {
        // A null stack passes null for the forEach entries rather than an empty array.
        exception.setProperties(tag, parameters, stack == null ? null : getForEachStack(stack), getQueryStack());
    }

    /** Format the query parent stack for the DataSourceException. */
    private DataSourceException.QueryTagEntry[] getQueryStack()
    {
        List<DataSourceException.QueryTagEntry> rtn = new ArrayList<DataSourceException.QueryTagEntry>();
        // Order follows the HashMap, so entries are not in nesting order.
        for (QueryPair queryPair : queries.values())
        {
            if (queryPair.tag != null)
                rtn.add(new DataSourceException.QueryTagEntry((QueryTag) queryPair.tag, queryPair.queryRow == null ? null : queryPair.queryRow.getAllFields()));
        }
        // Returns null rather than an empty array when no query has a tag.
        if (rtn.size() == 0)
            return null;
        return rtn.toArray(new DataSourceException.QueryTagEntry[0]);
    }

    /** Format the node stack for the DataSourceException. */
    private DataSourceException.ForEachTagEntry[] getForEachStack(DataSourceNode[] stack)
    {
        // Empty input gives an empty array, but input with no usable nodes gives null below;
        // callers see both.
        if (stack == null || stack.length == 0)
            return new DataSourceException.ForEachTagEntry[0];
        List<DataSourceException.ForEachTagEntry> rtn = new ArrayList<DataSourceException.ForEachTagEntry>();
        for (int i = 0; i < stack.length; i++)
        {
            // Nodes from other DataSourceNode implementations carry no iterator and are skipped.
            if (stack[i] instanceof AbstractDataSourceNode)
            {
                try
                {
                    AbstractDataSourceNode node = (AbstractDataSourceNode) stack[i];
                    DataSourceIterator it = node.it;
                    if ((it != null) && (it.getTag() != null))
                        rtn.add(new DataSourceException.ForEachTagEntry(it.getTag(), node.resultRow == null ? null : node.resultRow.getAllFields()));
                }
                catch (DataSourceException ex)
                {
                    // A failure reading one node's row only drops that entry, so building the
                    // exception details never throws.
                    DebugException2.breakIfDebug();
                    log.warn("Could not add forEach tag to displayed list", ex);
                }
            }
        }
        if (rtn.size() == 0)
            return null;
        return rtn.toArray(new DataSourceException.ForEachTagEntry[0]);
    }

    public DataSourceNode dataSourceNodeWithIndex(int index, DataSourceIterator it, ForEachTag tag) throws DataSourceException
    {
        // Only indexes 0 to step-1 are accepted; with step 3, index 3 is rejected.
        int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
        if (0 <= index && step > index)
            return it.getNode(index);

        DataSourceException ex = new DataSourceException("tag select has an illegal index of [" + index + "]", 2);
        ex.setProperties(tag);
        throw ex;
    }


    /** Grabs the first field in a result row.
     * @param resultRow The result row to grab the field from.
     * @return The field value, if there's no value, returns null.
     * @throws DataSourceException For internal errors. */
    private Object returnFirstField(IDataSourceResultRow resultRow, String tagType) throws DataSourceException
    {
        String[] fieldNames = resultRow.getFieldNames();
        // An empty row yields null instead of an index error on fieldNames[0].
        if (fieldNames.length == 0) // if nothing was returned
        {
            return null;
        }
        try
        {
            return resultRow.getFieldEx(fieldNames[0], 1, tagType).getValue();
        }
        catch (Exception e)
        {
            // Any failure, including runtime ones, is wrapped so callers only see
            // DataSourceException.
            throw new DataSourceException("Could not return first attribute", e, 0);
        }
    }

    /** Returns the value of the row; if that is null, returns the first field.
     * @param resultRow The result row to grab the value from.
     * @return The row's value, or the first field.
     * @throws DataSourceException For internal errors. */
    public Object returnValue(IDataSourceResultRow resultRow, String tagType) throws DataSourceException
    {
        // Mode 1 is passed for the row value here and for the first field below.
        Object val = resultRow.getValue(1, tagType);
        if (val != null)
            return val;
        return returnFirstField(resultRow, tagType);
    }

    /** Takes a value, that is potentially a DataSourceResultRow or ResultSet, and gets the real value. */
    public Object drillDownToVal(Object rtn, String tagType) throws DataSourceException
    {
        // Repeats until neither unwrapping changes the type, since a row's value may itself be a
        // result set and the reverse. An empty set's getFirst returns null, which ends the loop.
        boolean keepTrying = true;
        while (keepTrying)
        {
            keepTrying = false;
            while (rtn instanceof IDataSourceResultSet)
            {
                keepTrying = true;
                rtn = ((IDataSourceResultSet) rtn).getFirst();
            }
            // Only DataSourceResultRow subclasses are unwrapped; other IDataSourceResultRow
            // implementations are returned as they are.
            while (rtn instanceof DataSourceResultRow)
            {
                keepTrying = true;
                rtn = returnValue((IDataSourceResultRow) rtn, tagType);
            }
        }
        return rtn;
    }
}

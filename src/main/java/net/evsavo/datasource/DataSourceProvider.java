package net.evsavo.datasource;

import java.util.Map;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * <p/>
 * This is the interface that extracts the data\objects from a datasource.
 *
 */
public interface DataSourceProvider {
    // Names of the built-in datasources.
    public static final String NAME_SQL = "sql";
    /**
     * These names are what getDatasourceName returns for the built-in providers. Changing one
     * breaks anything that matches on the string.
     */
    public static final String NAME_JSON = "json";
    public static final String NAME_JSON_XPATH = "json-xpath";
    public static final String NAME_LITERAL = "literal";
    public static final String NAME_ODATA = "odata";
    public static final String NAME_SFDC = "sfdc";
    public static final String NAME_XML = "xml";
    public static final String NAME_XML_1_0 = "xml_1_0";
    public static final String NAME_DATASET = "dataset";

    /* Name of the datasource. */
    public String getDatasourceName();

    /** Returns how passed parameters are used. */
    public int getParamMode();

    /**
     * Sets how passed parameters are used.
     */
    public void setParamMode(int paramMode);

    /** Sets the parameters at the datasource level, mapping each parameter name to its value.
     * @see #setParamMode(int) */
    public void setParameters(Map<String, Object> pramDefs);

    /** Returns the parameters at the datasource level, mapping each parameter name to its value. */
    public Map<String, Object> getParameters();

    /**
     * Return the rootNode for this datasource. This will be a single node.
     *
     * @throws DataSourceException If the datasource is unable to get any data at all.
     * @return The root node.
     */
    public DataSourceNode getRootNode()
            throws DataSourceException;


    /**
     * Close any open file\query\connection handles.
     *
     * @throws DataSourceException If we cannot clean up.
     */
    public void close()
            throws DataSourceException;

    /** Returns the attributes of the tags this datasource handles. */
    public TagAttributes[] getTagAttributes();

    /** Allow datasource to approve or deny that this tag belongs to them.
     *
     * @param tag Tag being approved.
     * @throws net.evsavo.tags.TagException If it denies the tag.
     * @throws DataSourceException If there is any other error found, such as in the query.
     */
    public void validateTag(BaseTag tag) throws TagException, DataSourceException;

    /** Put useful data in the DataSourceException.
     * If it cannot populate anything, it should just return with no changes made to it.
     * @param ex Exception to be populated.
     * @param tag Tag that was executing when exception was thrown.
     * @param stackNodes Stack of nodes that was executing when exception was thrown.
     * @throws DataSourceException If any problem occurs populating it.
     */
    public void populateDatasourceException(DataSourceException ex, BaseTag tag, DataSourceNode[] stackNodes) throws DataSourceException;

    /**
     * Allow datasource to approve, deny or modify the select of this tag.
     *
     * @param baseTag Tag being approved.
     * @throws DataSourceException If there is any error found, such as in the query.
     */
    public void approveDenyModifySelect(BaseTag baseTag) throws DataSourceException;

    /**
     * Return the mode in which the query should be run.
     *
     * @param queryText The text of the query we are running.
     * @param tag Tag we are checking.
     * @return The query mode.
     */
    public int getQueryMode(String queryText, BaseTag tag);

    /**
     * Sets the report properties the provider reads while running, the same object DataSourceBase
     * holds.
     */
    public void setProperties(ReportProperties properties);

    /**
     * Returns the properties last set by setProperties.
     */
    public ReportProperties getProperties();
}

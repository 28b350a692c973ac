package net.evsavo.datasource;

import java.io.InputStream;
import java.util.Locale;

import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.macro.IMacroState;

/**
 * <p/>
 * DataSourceNode is the implementation of DataSource for a particular node. The node could be a row of an SQL
 * query or a node in an xpath query.
 *
 */
public interface DataSourceNode extends Cloneable {
    /**
     * Looks up a variable in this node's own scope and returns null if it has none.
     * DataSourceBase.lookupVariable relies on null meaning "not here, try the next node down".
     */
    public Object getNativeVariable(DataSourceNode[] stack, String var);

    /**
     * Return true if the source for the select matches. Return false if it does not.
     *
     * @param select       Select statement from template.
     * @param isAndCompare True if the compare is an AND compare.
     * @return True if the select is a match.
     */
    public boolean isSelect(String select, boolean isAndCompare);

    /**
     * Add a query to this node.
     *
     * @param query  Query being run.
     * @param stack  Stack of DataSourceNodes. The current node is the last in the array.
     */
    public boolean addQuery(QueryTag query, DataSourceNode[] stack)
            throws DataSourceException;

    /**
     * Add variable to the data source for this node in the report.
     *
     * @param setTag Set tag where this call came from.
     * @param stack  Stack of DataSourceNodes. The current node is the last in the array.
     * @param locale Locale used for formatting.
     * @param macroState Current macro state so it knows varible value settings.
     */
    public void addSet(SetTag setTag, DataSourceNode[] stack, Locale locale, IMacroState macroState)
            throws DataSourceException;


    /**
     * Returns a bitmap based on the out tag.
     *
     * @param outTag Tag with all out info filled in.
     * @param stack  Stack of DataSourceNodes. The current node is the last in the array.
     * @param macroState Current macro state so it knows varible value settings.
     * @return Image.
     */
    InputStream getBitmap(OutTag outTag, DataSourceNode[] stack, IMacroState macroState)
            throws DataSourceException;


    /**
     * Returns the imported data for the import tag.
     *
     * @param importTag Import tag from template.
     * @param stack  Stack of DataSourceNodes. The current node is the last in the array.
     * @return String holding the imported data.
     * @throws DataSourceException if tag does not specify a query return type we know how to handle.
     */
    @Deprecated
    public String getImport(ImportTag importTag, DataSourceNode[] stack)
            throws DataSourceException;
    
    /**
     * Returns the imported data for the import tag.
     *
     * @param importTag Import tag from template.
     * @param stack  Stack of DataSourceNodes. The current node is the last in the array.
     * @param locale Locale used for formatting.
     * @param macroState Current macro state so it knows varible value settings.
     * @return String holding the imported data.
     * @throws DataSourceException if tag does not specify a query return type we know how to handle.
     */
    public String getImport(ImportTag importTag, DataSourceNode[] stack, Locale locale, IMacroState macroState)
            throws DataSourceException;

    /**
     * Returns a link such as a URL or the path to a file.
     * The return value should be a complete path.
     *
     * @param tag Tag with all link info filled in.
     * @param stack  Stack of DataSourceNodes. The current node is the last in the array.
     * @return Link based on the tag
     */
    public String getLink(BaseTag tag, DataSourceNode[] stack)
            throws DataSourceException;

    /**
     * Returns a string or other object that we can stick into the template.
     *
     * @param outTag Tag with all out info filled in.
     * @param stack  Stack of DataSourceNodes. The current node is the last in the array.
     * @param locale Locale used for formatting.
     * @param macroState Current macro state so it knows varible value settings.
     * @return String or other object to place in the template in place of the out tag.
     * @throws DataSourceException No return, or does not return an object we can handle.
     */
    public Object getOut(OutTag outTag, DataSourceNode[] stack, Locale locale, IMacroState macroState)
            throws DataSourceException;

    /**
     * Returns the value for this case tag.
     */
    public Object getCase(CaseTag caseTag, DataSourceNode[] stack, Locale locale, IMacroState macroState)
            throws DataSourceException, TagException;

    /**
     * Returns a stream of data along with its encoding.
     *
     * @param outTag Tag with all out info filled in.
     * @param stack  Stack of DataSourceNodes. The current node is the last in the array.
     * @param macroState Current macro state so it knows varible value settings.
     * @return InputStream and its encoding.
     * @throws DataSourceException No return, or does not return an InputStream.
     */
    public InputDataContainer getOutStream(OutTag outTag, DataSourceNode[] stack,IMacroState macroState)
            throws DataSourceException;

    /**
     * Returns true if the node named by the tag exists within the current stack.
     */
    public boolean isExistingNode(BaseTag baseTag, DataSourceNode[] stack)
            throws DataSourceException;

    /**
     * Evaluate a condition from the template and return true if it is true.
     *
     * @param condition Condition from the template.
     * @param stack     Stack of DataSourceNodes. The current node is the last in the array.
     * @param macroState Current macro state so it knows varible value settings.
     * @return True if the condition is true; false if false.
     */
    public boolean evaluate(String condition, DataSourceNode[] stack, IMacroState macroState)
            throws DataSourceException;

    /**
     * Evaluates an if tag against the current node. Returns true if its body is to be output.
     */
    public boolean isIf(IfTag ifTag, DataSourceNode[] stack, IMacroState macroState)
            throws DataSourceException;

    /**
     * Begins a switch tag on this node. The case tags that follow are checked with isCase until
     * endSwitch is called with the matching stack.
     */
    public boolean addSwitch(SwitchTag switchTag, DataSourceNode[] stack)
            throws DataSourceException;

    /**
     * Returns true if this case matches the value set up by the last addSwitch.
     */
    public boolean isCase(CaseTag caseTag, DataSourceNode[] stack, IMacroState macroState)
            throws DataSourceException;

    /**
     * Ends the switch begun by addSwitch, so any state it held for isCase calls can be dropped.
     */
    public void endSwitch(EndSwitchTag endSwitchTag, DataSourceNode[] stack)
            throws DataSourceException;

    /**
     * Creates the iterator a forEach tag loops over. Callers must call close on it when the loop
     * ends so cursors and handles are freed.
     */
    public DataSourceIterator iterator(ForEachTag forEachTag, DataSourceNode[] stack)
            throws DataSourceException;

    /**
     * Return the iterator if the node is an array or null if not.
     *
     * @return iterator if an array
     */
    public DataSourceIterator getIterator() throws DataSourceException;

    /**
     * close - frees up any resources tied up by this, such as the SQL result set.
     */
    public void close() throws DataSourceException;

    /**
     * Returns the data set used to fill a chart tag, evaluated against the current stack.
     */
    public IChartDataSet getData(ChartTag chartTag, DataSourceNode[] stack, Locale locale)
            throws DataSourceException;


    /**
     * Return the current cursor of this node.
     *
     * @return The current cursor.
     */
    public Object getCursor()
            throws DataSourceException;

    /**
     * Return the value(s) of a variable.
     *
     * @param name   Name of variable to get.
     * @param stack  Stack of DataSourceNodes. The current node is the last in the array.
     * @param locale Locale used for formatting.
     * @return Value(s) of the variable.
     */
    public Object[] getVariableValue(String name, DataSourceNode[] stack, Locale locale)
            throws DataSourceException;

    /**
     * Return the data for an equation.
     *
     * @param expression Equation to pass to the datasource.
     * @param stack      Stack of DataSourceNodes. The current node is the last in the array.
     * @param locale     Locale used for formatting.
     * @return Data for the equation.
     */
    public Object[] getEquationData(String expression, DataSourceNode[] stack, Locale locale)
            throws DataSourceException;

    /**
     * Return the mode in which the query should be run.
     *
     * @param queryID Query we are checking.
     * @param tag Tag we are checking.
     * @return The query mode.
     */
    public int getQueryMode(String queryID, BaseTag tag) throws DataSourceException;

    /**
     * Return the state of the datasource.
     *
     * @param stack Current stack of datasources - the current node is last in the stack.
     * @return state of the datasource.
     */
    public DebugDatasourceState getDatasourceState(DataSourceNode[] stack);

    /**
     * Return the DataSourceProvider that is creating this DataSourceNode.
     *
     * @return The DataSourceProvider that created this DataSourceNode.
     */
    public DataSourceProvider getDataSourceProvider();

    /**
     * Return true if this node is returning a literal.
     *
     * @return true if this node is returning a literal; false if it is not or if unknown.
     */
    public boolean isLiteralDataSourceNode();

    /**
     * Make a duplicate DataSourceNode.
     *
     * @return  Copy of this DataSourceNode.
     */
    public DataSourceNode clone();
}

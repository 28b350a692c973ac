/*
 * Evaluates the select text of report tags (set, query, out, if, case, switch, forEach, import,
 * link, chart) against a data source and feeds the results back into the data source's shared
 * parameters and saved queries. Most tag handlers ask getQueryMode for a mode, strip the text with
 * BaseTag.cleanQuery, and then either hand it to MacroEvaluator as an "=" expression (mode 2) or
 * pass it through parse, which swaps each ${...} for a marker and resolves it through getVariable.
 * getVariable looks in parameters, then in other stack nodes' parameters, then in saved queries,
 * then in active forEach iterators on the stack. Values from parse are cut down to one value by
 * drillDownToVal, converted by StringTagFormatter, and often stored under the tag's var attribute.
 * Each ParsedQuery is closed in a finally block, and switch nesting is tracked as a stack that
 * addSwitch pushes and endSwitch pops.
 */
package net.evsavo.datasource.abstract_datasource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.tag.ChartDataImpl;
import net.evsavo.datasource.DataSourceBase;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.datasource.json.JsonDataSource;
import net.evsavo.datasource.json.JsonResultSet;
import net.evsavo.datasource.literal.LiteralDataSource;
import net.evsavo.datasource.literal.LiteralDataSourceNode;
import net.evsavo.datasource.literal.LiteralResultRow;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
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
import net.evsavo.util.SimpleEvaluator;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtils;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Base node for one data source; subclasses supply makeDataSourceIterator, and all nodes of the
 * same data source read and write its parameters and queries maps.
 */
public abstract class AbstractDataSourceNode implements DataSourceNode {
	/**
	 * Iterator made by the last call to iterator(); getVariable on any node of the same provider
	 * reaches it through getIterator on the stack to resolve forEach var and varStatus names.
	 */
	protected DataSourceIterator it;
	/**
	 * Result set of the last mode-0 forEach, handed to makeDataSourceIterator; close() drops it.
	 */
	protected IDataSourceResultSet data =null;
	/**
	 * Current row returned by getCursor; this class only resets it, in clear.
	 */
	protected IDataSourceResultRow resultRow;
	/**
	 * Stack of switch var names with one entry per addSwitch call, an empty string when var is
	 * absent, so that each endSwitch pops the entry of its own switch.
	 */
	List<String> switchVarNames= new ArrayList<String>();
	/**
	 * Owning data source, whose parameters and queries maps are the state shared by every tag
	 * evaluated here.
	 */
	protected AbstractDataSource abstractDataSource;
	private static Log log = Log.getLogger(AbstractDataSourceNode.class);
	
	/** true if we should evaluate as bitmap */
	private boolean evaluateAsBitMap = false;
	
	public AbstractDataSourceNode(AbstractDataSource abstractDataSource){
		this.abstractDataSource = abstractDataSource;
	}
	
	
	/**
	 * Resets the iterator and cursor only; data, the switch stack and the data source's maps stay
	 * as they are.
	 */
	public void clear() {
		it =null;
		resultRow =null;
	}
	
	@Override
	public boolean isLiteralDataSourceNode() {
		return false;
	}

	/**
	 * Resolves var in mode 1 with an empty select and turns any DataSourceException into null, so
	 * callers get no error for an unknown name.
	 */
	@Override
	public Object getNativeVariable(DataSourceNode[] stack, String var ) {
		try {
			return getVariable(stack, 1, "", var, 1, "");
		} catch (DataSourceException e) {
			return null;
		}
	}
	/**
	 * Wraps getVariable with two fallbacks: a literal node whose root has a parent node retries in
	 * that parent with the same arguments, and any other node tries DataSourceBase.lookupVariable
	 * over the stack.
	 */
	private VarResults getVariableResult(DataSourceNode[] stack, int mode, String select, String var, int returnType, String tagType) throws DataSourceException {
		try {
			return getVariable(stack, mode, select, var, returnType, tagType);
		} catch (DataSourceException e) {
			// Literal rows look up what they lack in the node they were made under, in the mode asked.
			if (isLiteralDataSourceNode() && ((LiteralDataSourceNode) abstractDataSource.getRootNode()).getParentDataSourceNode() != null)
				return ((LiteralDataSourceNode) abstractDataSource.getRootNode()).getParentDataSourceNode().getVariableResult(stack, mode, select, var, returnType, tagType);
			// Only when the stack lookup also gives null is the original exception rethrown, after
			// SetDseProps adds the stack details.
			Object value = DataSourceBase.lookupVariable(stack, var);
			if (value == null) {
				abstractDataSource.SetDseProps(e, null, stack);
				throw e;
			}

            // The lookup may already hold a VarResults, which is passed on as it is; any other
            // value is wrapped as a VALUE result named after var.
            if (value instanceof VarResults)
                return (VarResults)value;
            return new VarResults(abstractDataSource, VarResults.VarResultsMode.VALUE, value, this, tagType, var);
		}
	}
	
	/**
	 * Evaluates a set tag and stores one value under its var attribute in the data source's
	 * parameters, replacing any earlier value.
	 */
	@Override
	public void addSet(SetTag tag, DataSourceNode[] stack, Locale locale, IMacroState macroState) throws DataSourceException {
        ParsedQuery pq = null;
		String tagType=tag.getAttribute("type");
		try {
			int queryMode = getQueryMode(tag.getNode(), tag );
			String querytext = BaseTag.cleanQuery(tag.getNode(), queryMode);
			
			String key = tag.getAttribute("var");

			// A var that is not yet defined may not use itself: with var="total" and select
			// "${total}+1" this throws subtype 5, but once total exists the same text redefines it
			// from the old value.
			if ((!abstractDataSource.getParameters().containsKey(key))){
				String tagVar="${"+key+"}";
				if (querytext.contains(tagVar)){
					throw new DataSourceException("You cannot use " + tagVar+" when creating the variable " +tagVar, 5);
				}
			}
			
			// An empty select stores the empty query text itself under the key.
			if (!StringUtils.isNullOrEmpty(querytext)){
				Object value = null;
				switch (queryMode) {
				// Mode 0: the parsed query is run and its result is used.
				case 0:
					pq = parse(querytext, stack, queryMode, 1, tagType, false);
					if (pq != null) {
						value = pq.getResult(true);
					}
					break;

				case 1:
					// A mode-1 text that begins with "${" is resolved as a variable; any other
					// text becomes the value itself through a VarResults of the matching mode.
					if (querytext.startsWith("${")) {
						// just a variable.
						pq = parse(querytext, stack, queryMode, 1, tagType, false);
						if (pq != null) {
							value = pq.getResult(true);
						}
						break;
					}
					VarResults var = new VarResults(abstractDataSource, VarResults.modeFromCode(queryMode), querytext, this, tag.getAttribute("type"), tag.getAttribute("var"));
					value = var.getResult();
					break;

				case 2:
					// Mode 2 text is evaluated as an "=" macro expression with this node as the
					// context for ${...} lookups.
					value = MacroEvaluator.evaluate(macroState, "=" + querytext, null, this, stack, locale, abstractDataSource.getProperties());
					break;

				default:
					throw new IllegalArgumentException("Illegal query mode of " + queryMode);
				}
	
				// Arrays, result sets and rows are cut down to one scalar before conversion.
				value = drillDownToVal(value, tagType);
				
				// Type guessing is allowed only for literal value text that is not a ${...}
				// reference.
				boolean guessType =(queryMode == 1) && ( ! querytext.startsWith("${")) ;
				
				// Strings are converted to typed values unless the node is a mode-1 literal that
				// starts with a quote, which is stored as written.
				if((value instanceof String )
						&&(!((queryMode==1)&&tag.getNode().startsWith("'")))){
					value = StringTagFormatter.dataToRaw((String) value, tag.getAttribute("type"),null, locale, guessType);
				}
				
				// store the value.
				abstractDataSource.getParameters().put(key, value);
			}else {
				abstractDataSource.getParameters().put(key, querytext);
			}
		}
		catch (DataSourceException dse) {
			abstractDataSource.SetDseProps(dse, tag, stack);
			throw dse;
		}
        finally{
        	// The parsed query is closed even when evaluation throws.
        	if (pq!=null){
        		pq.close();
        	}
        }
	}
	
	/**
	 * Query tags take the _addQuery path with orSet false, so a result that is not a row is an
	 * error rather than a stored value.
	 */
	@Override
	public boolean addQuery(QueryTag tag, DataSourceNode[] stack) throws DataSourceException {
		if (log.isDebugEnabled())
			log.debug("addQuery( " + tag.safeToText() + ")");

		return _addQuery(tag, stack, false);
	}
	
	@Override
	public InputStream getBitmap(OutTag tag, DataSourceNode[] stack, IMacroState state) throws DataSourceException {
		try {
			String tagType=tag.getAttribute("type");
			if (log.isDebugEnabled())
				log.debug("getBitmap( " + tag.safeToText() + ")");

			int queryMode = getQueryMode(tag.getNode(), tag );
			String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
			return getBitmap(query, queryMode, tagType, tag, stack, state);
		}
		catch (DataSourceException dse) {
			abstractDataSource.SetDseProps(dse, tag, stack);
			throw dse;
		}
	}
	
	/**
	 * Produces an InputStream for an image from the first value the query yields.
	 */
	protected InputStream getBitmap(String query, int queryMode, String tagType, OutTag tag, DataSourceNode[] stack, IMacroState state) throws DataSourceException {
		ParsedQuery pq = null;
		try {

			// While the macro runs, evaluateAsBitMap makes getVariableValue and getEquationData
			// parse with tag type "BITMAP"; the finally block clears the flag even when evaluation
			// throws.
			if (queryMode==2){
				evaluateAsBitMap=true;
				try{
					Object macroEvaluatorStream=MacroEvaluator.evaluate(state, "=" + query, null, this, stack, EvsavoReports.getDefaultLocale(), abstractDataSource.getProperties());
					return DataSourceBase.convertToInputStream(macroEvaluatorStream);
				}
				finally{
					evaluateAsBitMap=false;
				}
			}

			// In value mode only a query that is one whole ${...} is accepted, for example
			// "${logo}"; "a${logo}" throws.
			if (queryMode==1 && !(query.startsWith("${") && query.endsWith("}")))
				throw new DataSourceException("Out tag cannot only do value= on a bitmap for a single ${var}",1);
			
			
			pq = parse(query, stack, queryMode, 1, tagType, false);
			
			// reduce rtn to a single value.
			Object rtn = pq.getResult(true);
			// The reduction runs twice because the value of a result set's first row can itself be
			// a result set, which needs a second first-row step.
			if (rtn instanceof IDataSourceResultSet)
				rtn = ((IDataSourceResultSet) rtn).getFirst();
			if (rtn instanceof DataSourceResultRow)
				rtn = abstractDataSource.returnValue((IDataSourceResultRow)rtn, tagType);
			if (rtn instanceof IDataSourceResultSet)
				rtn = ((IDataSourceResultSet) rtn).getFirst();
			if (rtn instanceof DataSourceResultRow)
				rtn = abstractDataSource.returnValue((IDataSourceResultRow)rtn, tagType);

			return DataSourceBase.convertToInputStream(rtn);
		}
		catch (DataSourceException dse) {
			abstractDataSource.SetDseProps(dse, tag, stack);
			throw dse;
		}
		finally{
			if (pq!=null){
				pq.close();
			}
		}
	}
	
	@Override
	public String getImport(ImportTag tag, DataSourceNode[] stack) throws DataSourceException {
		// Without a locale or macro state, getValue falls back to the default locale.
		return getValue(tag, stack, null, null);
	}

	@Override
	public String getImport(ImportTag tag, DataSourceNode[] stack, Locale locale, IMacroState macroState) throws DataSourceException {
		if (log.isDebugEnabled())
			log.debug("getImport( " + tag.safeToText() + ")");
		return getValue(tag, stack, locale, macroState);
	}
	
	@Override
	public String getLink(BaseTag tag, DataSourceNode[] stack) throws DataSourceException {
		// Link text is worked out the same way as an import, with the default locale.
		return getValue(tag, stack, null, null);
	}
	
	/**
	 * Returns the string form of the tag's value, or null when nothing or an empty value comes
	 * back.
	 */
	public String getValue(BaseTag tag, DataSourceNode[] stack, Locale locale, IMacroState macroState) throws DataSourceException {
        ParsedQuery pq = null;
		try {
			if (locale==null){
				locale=Locale.getDefault();
			}
			
			int queryMode = getQueryMode(tag.getNode(), tag);
			String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
			Object obj =null;

			// A macro result takes priority; the parsed query's result is used only when the macro
			// gives null.
			if(queryMode==2){
				obj = MacroEvaluator.evaluate(macroState, "=" + query, null, this, stack,locale, abstractDataSource.getProperties());
			}
			
			pq = parse(query, stack, queryMode, 1, "", false);
			
			if (pq!=null && obj==null)
				obj = pq.getResult(false);
			// Null and the empty string both give null rather than an empty string.
			if (obj==null || obj=="")
				return null;
			return abstractDataSource.getQueryHelper().valueToString(obj);
		}
		catch (DataSourceException dse) {
			abstractDataSource.SetDseProps(dse, tag, stack);
			throw dse;
		}
        finally{
			if (pq!=null){
				pq.close();
			}
		}
	}

	@Override
	public Object getOut(OutTag tag, DataSourceNode[] stack, Locale locale, IMacroState state) throws DataSourceException {
		// Out tags and case tags share evalOut, which may also store the result under the tag's
		// var.
		return evalOut(getQueryMode(tag.getNode(), tag), tag, stack, locale, state);
	}
		
	@Override
	public Object getCase(CaseTag tag, DataSourceNode[] stack, Locale locale, IMacroState wms) throws DataSourceException, TagException  {
		// Builds a temporary OutTag that carries the case tag's select and datasource, so that
		// case values pass through the same conversion and var handling as out tags.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("select", tag.getNode());
		map.put("datasource", tag.getDatasource());
		
		// Create the tag
		OutTag outTag = (OutTag)BaseTag.factory(12, map, 0, false);
		return evalOut(getQueryMode(tag.getNode(), tag), outTag, stack, locale, wms);
	}
    /**
     * Evaluates an out tag's select, converts the value by its type and input attributes, and
     * stores or removes its var in parameters.
     */
    private Object evalOut(int queryMode, OutTag tag, DataSourceNode[] stack,Locale locale, IMacroState state) throws DataSourceException {
		try {
			String tagType= tag.getAttribute("type");
			Object rtn = null;
				String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
				if (queryMode==2){
					rtn = MacroEvaluator.evaluate(state, "=" + query, null, this, stack, locale, abstractDataSource.getProperties());
				}
				else {
					ParsedQuery pq = parse(query, stack, queryMode, 1, tag.getAttribute("type"), false);
					if (pq!=null)
						rtn = pq.getResult(true);
					pq.close();
				}
				rtn = drillDownToVal(rtn, tagType);
				
				// For type NUMBER a non-numeric, non-empty value is turned into a string and
				// parsed with the locale; if parsing gives null the value is kept as it was and a
				// warning is logged.
				if (tagType.equals("NUMBER")&&( ! (rtn instanceof Number)))
				if((rtn != null)&&(!rtn.equals("")))
				{
					
					// locale aware number parsing
					String str=abstractDataSource.getQueryHelper().valueToString(rtn);
					Number num = NumberUtils.parseLocalized(str, locale);
					if(num != null){
						rtn=num;
					}else{
						log.warn("The select " + tag.getNode()
								+ " returned the value null on the query "
								+ (query.length() < 30 ? query : (query.substring(0, 27) + "..."))
								+ " which could not be converted to type "
								+ tag.getAttribute("type"));
					}
				}
							
			
			// If the stuff was empty then we should remove the variable definition
			if (rtn == null || (rtn).toString().length() ==0) {
				// The default attribute is used only when the result is null, not when it is an
				// empty string; if the value is still empty and var is set, the var is removed
				// from parameters.
				if (rtn == null && tag.containsAttribute("default"))
					rtn = tag.getAttribute("default");
				if ((rtn == null || (rtn).toString().length() ==0)&& tag.getAttribute("var").length() > 0)
					abstractDataSource.getParameters().remove(tag.getAttribute("var"));
			}

			// In value and macro modes a string is converted only when a type or input attribute
			// is given; a failed conversion is logged and the raw string is kept, stored under var
			// and returned.
			if (queryMode != 0) {
				if (rtn instanceof String) {
					/*
					 * We already have the value so just convert it but if it does not convert then pass it through anyway.
					*/
					try{
						String tagInput=tag.getAttribute("input");
						if((!(StringUtils.isNullOrEmpty(tagType)))||(!(StringUtils.isNullOrEmpty(tagInput))))
								rtn = StringTagFormatter.dataToRaw((String)rtn, tagType, tagInput, locale, false);
					}catch (DataSourceException e){
						log.warn("The select " + tag.getNode()+ " returned the value "
								+ (((String)rtn).length() < 30 ? rtn : ((String)rtn).substring(0, 27) + "...")
								+ " which could not be converted to type "
								+ tag.getAttribute("type"));
					}
				}
				if (tag.getAttribute("var").length() > 0)
					abstractDataSource.getParameters().put(tag.getAttribute("var"), rtn);
				return rtn;
			}
			// In query mode a null result, or a result set with no first row, removes var and
			// returns null, but only when var is set.
			if (!isExistingNode(rtn) && tag.getAttribute("var").length() > 0) {
				abstractDataSource.getParameters().remove(tag.getAttribute("var"));
				return null;
			}
			// Query-mode strings are always run through the converter; a failure leaves the string
			// as it was.
			if (rtn instanceof String) {
				try{
					rtn = StringTagFormatter.dataToRaw((String)rtn, tag.getAttribute("type"), tag.getAttribute("input"), locale, false);
				}catch (DataSourceException e){
					log.warn("The select " + tag.getNode()+ " returned the value "
							+ (((String)rtn).length() < 30 ? rtn : ((String)rtn).substring(0, 27) + "...")
							+ " which could not be converted to type "
							+ tag.getAttribute("type"));
				}
			}
			// Before storing, a value that is still a string gets one more conversion attempt.
			if (tag.getAttribute("var").length() > 0) {
				if (rtn instanceof String) {
					try{
						rtn = StringTagFormatter.dataToRaw((String)rtn, tag.getAttribute("type"), tag.getAttribute("input"), locale, false);
					}catch (DataSourceException e){
						// already logged above; the value is stored as it is
					}
				}
				abstractDataSource.getParameters().put(tag.getAttribute("var"), rtn);
			}
			return rtn;
		} catch (DataSourceException dse) {
			abstractDataSource.SetDseProps(dse, tag, stack);
			throw dse;
		}
	}


	/**
	 * Cuts a query result down to one value: the first element of any array except byte[], then
	 * the first row of a result set, then that row's value, and then the result-set and row steps
	 * once more. Result sets opened along the way are closed before returning.
	 */
	public Object drillDownToVal(Object rtn, String tagType) throws DataSourceException {
        IDataSourceResultSet rs1 = null;
        IDataSourceResultSet rs2 = null;
		// take the first element of an array (but not of raw bytes)
		if (rtn != null && rtn.getClass().isArray() && !(rtn instanceof byte[])) {
			rtn =Array.get(rtn, 0);
		}
		if (rtn instanceof IDataSourceResultSet){
            rs1 = (IDataSourceResultSet)rtn;
			rtn = ((IDataSourceResultSet)rtn).getFirst();
        }
		if (rtn instanceof DataSourceResultRow) {
			rtn = abstractDataSource.returnValue((IDataSourceResultRow)rtn, tagType);
		}
		if (rtn instanceof IDataSourceResultSet){
            rs2 = (IDataSourceResultSet)rtn;
			rtn = ((IDataSourceResultSet)rtn).getFirst();
        }
		if (rtn instanceof DataSourceResultRow) {
			rtn = abstractDataSource.returnValue((IDataSourceResultRow)rtn, tagType);
		}
        if (rs1 != null)
            rs1.close();
        if (rs2 != null)
            rs2.close();
		return rtn;
	}

	/**
	 * Returns the tag's value as a UTF-8 stream: null gives a container with a null stream, byte[]
	 * is streamed as it is, and any other value is turned into a string by the query helper and
	 * encoded.
	 */
	@Override
	public InputDataContainer getOutStream(OutTag tag, DataSourceNode[] stack, IMacroState state) throws DataSourceException {
		try {
			int queryMode = getQueryMode(tag.getNode(), tag);
			String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
			Object obj;
			String tagType= tag.getAttribute("type");
			ParsedQuery pq = null;
			try {
				pq = parse(query, stack, queryMode, 1,  tag.getAttribute("type"), false);

				// In macro mode the query has already been parsed, but the macro result, as a
				// string, is what is used.
				if (queryMode == 2) {
					obj = MacroEvaluator.evaluate(state, "=" + query, null, this, stack, Locale.getDefault(), abstractDataSource.getProperties());
					if (obj != null)
						obj = obj.toString();
				}
				else 
					obj =pq.getResult(true);
				
				obj = drillDownToVal(obj, tagType);
			} finally {
				if (pq != null)
					pq.close();
			}
			
				if (obj == null)
					return new InputDataContainer(null, "utf-8");
				
				if (obj instanceof byte[]) {
					return new InputDataContainer(new ByteArrayInputStream((byte[]) obj), "utf-8");
				}
				obj=abstractDataSource.getQueryHelper().valueToString(obj);
				try{
					// If valueToString gives null, an empty byte array is streamed instead.
					byte[] bytes=new byte[0];
					if(obj!=null){
						bytes=obj.toString().getBytes("utf-8");
					}

					return new InputDataContainer(new ByteArrayInputStream(bytes), "utf-8");
				} catch (UnsupportedEncodingException e) {
					throw new DataSourceException("tag: " + tag.safeToText(), e, 0);
				}
		} catch (DataSourceException dse) {
			abstractDataSource.SetDseProps(dse, tag, stack);
			throw dse;
		}
	}

	/**
	 * Reports whether the tag's select names an existing node: value and query modes use the
	 * parsed query's nodeExists, while macro mode evaluates the expression and checks the result.
	 */
	@Override
	public boolean isExistingNode(BaseTag tag, DataSourceNode[] stack) throws DataSourceException {
		try {
			String node = tag.getNode();
			
			int queryMode = getQueryMode(node, tag);
			String select = BaseTag.cleanQuery(node, queryMode);	// remove ${...} if VALUE

			ParsedQuery pq = parse(select, stack, queryMode, 1, tag.getAttribute("type"), false);

			Object result =null;
			try {
			
				if (queryMode == 2) {
					result = MacroEvaluator.evaluate(null, "=" + select, null, this, stack, Locale.getDefault(), abstractDataSource.getProperties());

				}
				else if (pq!=null)
					return pq.nodeExists();
			} catch (Exception ex) {
				// Any exception while evaluating counts as "does not exist" rather than an error.
				return false;
			 } finally {
				 if (pq != null)
					 pq.close();
			 }
			return isExistingNode(result);
		} catch (DataSourceException dse) {
			abstractDataSource.SetDseProps(dse, tag, stack);
			throw dse;
		}
	}

	/**
	 * Null and a result set with no first row do not exist; any other value counts as existing,
	 * including an empty string.
	 */
	private boolean isExistingNode(Object result) throws DataSourceException {
		if (result == null || (result instanceof IDataSourceResultSet && ((IDataSourceResultSet)result).getFirst() == null) )
			return false;
		return true;
	}

	/**
	 * Evaluates free text as a condition, with no tag attached.
	 */
	@Override
	public boolean evaluate(String text, DataSourceNode[] stack, IMacroState macroState) throws DataSourceException {
        ParsedQuery pq = null;
		try {
			int queryMode = getQueryMode(text, null);
			String query = BaseTag.cleanQuery(text, queryMode);
			Object value;
			DebugException2.breakIf(queryMode == 2);
			if (queryMode==2){
				return MacroEvaluator.evaluateBoolean("=" + query, null, this, stack, Locale.getDefault(), macroState, abstractDataSource.getProperties());
			}

			pq = parse(query, stack, queryMode, 1, "", false);
			// The result's string form goes to SimpleEvaluator, so a value such as "true" or an
			// expression string decides the outcome.
			value = pq.getResult(false);
	
			// if we cannot evaluate, we will revert to false
			if (value == null) return false;
	
			return SimpleEvaluator.evaluateBoolean(value.toString(), null);
		}
		catch (DataSourceException dse) {
			abstractDataSource.SetDseProps(dse, null, stack);
			throw dse;
		}
        finally{
			if (pq!=null){
				pq.close();
			}
		}
	}

	@Override
	public boolean isIf(IfTag tag, DataSourceNode[] stack, IMacroState macroState) throws DataSourceException {
		// If and case tags share _isIf.
		if (log.isDebugEnabled())
			log.debug("isIf( " + tag.safeToText() + ")");
		return _isIf(tag, stack, macroState);
	}
	
	/**
	 * Starts a switch: records its var, then saves the select's row as a query or its value as a
	 * parameter through _addQuery with orSet true.
	 */
	@Override
	public boolean addSwitch(SwitchTag tag, DataSourceNode[] stack) throws DataSourceException {
		try{
			if (log.isDebugEnabled())
				log.debug("addSwitch( " + tag.safeToText() + ")");

			String varName = tag.getAttribute("var");
			String select = tag.getNode();
			// The name is pushed before the validity check, so a switch that returns false still
			// leaves an entry for endSwitch to pop.
			switchVarNames.add(varName == null ? "" : varName);
			if (varName == null || varName.length() <= 0 || select == null || select.length() <=0)
				return false;

			return _addQuery(tag, stack, true);
		}
		catch (DataSourceException dse) {
			abstractDataSource.SetDseProps(dse, tag, stack);
			throw dse;
		}
	}

	@Override
	public boolean isCase(CaseTag tag, DataSourceNode[] stack, IMacroState macroState) throws DataSourceException {
		return _isIf(tag, stack, macroState);
	}

	/**
	 * Pops this switch's var and removes the saved query under that name from queries; an empty
	 * entry removes nothing.
	 */
	@Override
	public void endSwitch(EndSwitchTag tag, DataSourceNode[] stack) {
		String varName = switchVarNames.remove(switchVarNames.size()-1);
		if(varName==null ||varName.length() == 0) return;
		abstractDataSource.queries.remove(varName);
	}
	
	/**
	 * Builds the iterator for a forEach, keeps it in it and returns it; value and macro results
	 * are wrapped in a LiteralDataSource so that they can be looped over like rows.
	 */
	@Override
	public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] stack) throws DataSourceException {
		ParsedQuery pq = null;
		// see if we need to evaluate this as literal (then don't query).
		// Note that if top parent is literal AND there is a parent, we use the parent.
		// (ie we have more info)
		AbstractDataSourceNode dataSourceNode =this;
		// A literal node whose root was made under a parent node is replaced by that parent,
		// repeated through nested literal sources, so the loop is resolved where the fullest
		// variable set exists.
		while (dataSourceNode.isLiteralDataSourceNode() && dataSourceNode.abstractDataSource.getRootNode().isLiteralDataSourceNode() 
				&& ((LiteralDataSourceNode) dataSourceNode.abstractDataSource.getRootNode()).getParentDataSourceNode() != null)
			dataSourceNode =((LiteralDataSourceNode) dataSourceNode.abstractDataSource.getRootNode()).getParentDataSourceNode();

		try {
			int queryMode = dataSourceNode.getQueryMode(tag.getNode(), tag );
			String query = BaseTag.cleanQuery(tag.getNode(), queryMode);	// remove ${...} if VALUE
			if (queryMode == 0) {
				// A lone "${var}" of a forEach gives its current node's row, not a result set, so
				// the row's own path is run: the loop goes over that one node, as for "${var}/.".
				if (query.startsWith("${") && query.endsWith("}") && !query.substring(2).contains("${")) {
					// just a variable.
					pq= dataSourceNode.parse(query, stack, queryMode, 0,  tag.getAttribute("type"), false);
					// With return type 0 the lone variable's parse gives the row; the row's unique
					// path is then parsed again with return type 1.
					Object row = pq.getResult(true);
					if (row instanceof IDataSourceResultRow && ((IDataSourceResultRow) row).getUniquePath() != null)
						pq= dataSourceNode.parse(((IDataSourceResultRow) row).getUniquePath(), stack, queryMode, 1,  tag.getAttribute("type"), false);
				} else {
					pq= dataSourceNode.parse(query, stack, queryMode, 1,  tag.getAttribute("type"), false);
				}
				// The result set is kept in data, and pq is cleared so the finally block does not
				// close it after its result set has been handed to the iterator.
				data=pq.getResultSet(true);
				pq=null;
				return it=dataSourceNode.makeDataSourceIterator(tag,stack, data);
			} else if (queryMode == 2){
				// Macro mode: if the expression gives null and a parsed query exists, the parsed
				// query's result is used instead.
				pq= dataSourceNode.parse(query, stack, queryMode, 0,  tag.getAttribute("type"), false);
				Object rtn = MacroEvaluator.evaluate(null, "=" + query, null, dataSourceNode, stack, Locale.getDefault(), abstractDataSource.getProperties());
				if (pq!=null && rtn==null){
		 			DebugException2.breakIfDebug();
					rtn = pq.getResult(true);
				}
				// The literal source is given dataSourceNode as its parent, which is the link that
				// getVariableResult and the loop above follow to look up outer variables.
				LiteralDataSource lds=new LiteralDataSource(rtn, abstractDataSource.getQueryHelper(),dataSourceNode);
				LiteralDataSourceNode root=(LiteralDataSourceNode)lds.getRootNode();
				return it=root.makeDataSourceIterator(tag, stack, root.createResultSet());
			} else {
				// Value mode: the parsed value itself becomes the literal data to iterate.
				pq= dataSourceNode.parse(query, stack, queryMode, 0,  tag.getAttribute("type"), false);
				Object rtn = pq.getResult(true);
				LiteralDataSource lds=new LiteralDataSource(rtn, abstractDataSource.getQueryHelper(),dataSourceNode);
				LiteralDataSourceNode root=(LiteralDataSourceNode)lds.getRootNode();
				return it=root.makeDataSourceIterator(tag, stack, root.createResultSet());
			}
		}
		catch (DataSourceException dse) {
			abstractDataSource.SetDseProps(dse, tag, stack);
			throw dse;
		}
		finally{
			if(pq!=null){
				pq.close();
			}
		}
	}

	/**
	 * Subclasses build an iterator of their own kind over the given result set for the forEach
	 * tag.
	 */
	protected abstract DataSourceIterator makeDataSourceIterator(ForEachTag tag, DataSourceNode[] stack, IDataSourceResultSet data) throws DataSourceException;

	@Override
	public DataSourceIterator getIterator() throws DataSourceException {
		// Returns the iterator kept by the last iterator() call, or null after clear.
		return it;
	}

	@Override
	public void close() throws DataSourceException {
		data=null;
	}

	@Override
	public IChartDataSet getData(ChartTag tag, DataSourceNode[] stack, Locale locale ) throws DataSourceException {
		// Chart data is built from this node, the tag, the stack and the provider's properties,
		// and then read once.
		ChartDataImpl data = new ChartDataImpl(this, tag, stack, locale, getDataSourceProvider().getProperties());
		return data.getData();
	}

	@Override
	public Object getCursor() throws DataSourceException {
		return resultRow;
	}
	
	/** Return the ${} value specified.
	 * @param variable - the simple name or the whole thinbg including ${...}
	 * @return the ${} evaluated (normailly there is only one of these).
	 * @throws DataSourceException
	 */
	@Override
	public Object[] getVariableValue(String variable, DataSourceNode[] stack, Locale locale) throws DataSourceException {
		// Tries getEquationData first; an empty array or a single null falls back to a plain
		// mode-1 variable lookup. Any exception gives an array whose one element is the
		// ParsedQuery object itself, not its result.
		try {
			Object[] variableV = getEquationData(variable, stack, locale);	// work out if we have an equation in there
			// Returns unless the array is empty or is exactly one null, for example [5] or [null,
			// 3] return as they are.
			if ((variableV.length != 1 || variableV[0] != null) && variableV.length != 0)
				return variableV;
			
			// being called by ${newYear} to do a getVariable (not query or expression)
			ParsedQuery retPq = parse(variable, stack, 1, 1, evaluateAsBitMap?"BITMAP":"", false);

			Object result=retPq.getResult(false);
			retPq.close();
		
			return new Object[] {result};
		} catch (Exception e) {
			return new Object[] {parse(variable, stack, 1, 1, "", false)};
		}
	}
	
	/** Return the evaluated equation (with values filled in). This would be ${height}+2
	 * @param query - the simple name or the whole thinbg including ${...}
	 * @return the ${} evaluated (normailly there is only one of these).
	 * @throws DataSourceException
	 */
	@Override
	public Object[] getEquationData(String query, DataSourceNode[] stack, Locale locale) throws DataSourceException {
		// Parses in query mode; a VALUE-mode query with variables gives its one reduced value, and
		// otherwise the result becomes a list: a row gives its value, a result set gives one value
		// per row, and anything else is added as it is.
		ParsedQuery pq = null;
        try {
        	pq= parse(query, stack, 0, 1, evaluateAsBitMap?"BITMAP":"", false);
        	Object obj;
			
        	// A missing or empty parsed query gives an empty array.
        	if (pq == null || pq.toString().length() == 0)
        		return new String[0];
        	VarResults.VarResultsMode mode=pq.mode;
        	if(!pq.getParameters().isEmpty()){
        		if(mode == VarResults.VarResultsMode.VALUE) {
        			Object[] toret = new Object[] {pq.getResult(false)};
        			// A null VALUE result gives an empty array, not an array holding null.
        			if (toret[0] == null)
        				return new String[0];
        			if (toret[0] instanceof DataSourceResultRow)
        				return new Object[] {abstractDataSource.returnValue((IDataSourceResultRow)toret[0], "")};
        			if (toret[0] instanceof IDataSourceResultSet)
    					return new Object[] {abstractDataSource.returnValue(((IDataSourceResultSet)toret[0]).getFirst(), "")};
        			return new Object[] {toret[0]};
    			}
			}
			// A failure while getting the result is rethrown as subtype 1 with the query text.
			try {
				obj=pq.getResult(false);
				if(obj==null ){
					return new Object[0];
				}
			} catch (Exception e) {
				throw new DataSourceException("Could not evaluate the query: " + pq.getText(), 1);
			}
			
			ArrayList<Object> l = new ArrayList<Object>();
			if (obj != null) {
				if (obj instanceof DataSourceResultRow) {
					l.add(abstractDataSource.returnValue((IDataSourceResultRow)obj, ""));
				}
				else if (obj instanceof IDataSourceResultSet) {
					// A result set of three rows gives a three-element array of the rows' values,
					// in row order.
					java.util.Iterator rowIterator = ((IDataSourceResultSet)obj).getRowIterator();
					while(rowIterator.hasNext()) {
						l.add(abstractDataSource.returnValue((IDataSourceResultRow)rowIterator.next(), ""));
					}
				}
				else
					l.add(obj);
			}
			return l.toArray();
		}
		catch (DataSourceException dse) {
			abstractDataSource.SetDseProps(dse, null, stack);
			throw dse;
		}
        finally{
			if (pq!=null){
				pq.close();
			}
		}
	}
	
	@Override
	public net.evsavo.debug.DebugDatasourceState getDatasourceState(DataSourceNode[] stack) {
		// This class reports no debug state.
		return null;
	}

	/**
	 * @param tag different tag
	 * @param stack stack of nodes
	 * @param orSet if false, this is a query tag, if true, it is a switch tag.
	 * @throws DataSourceException
	 */
	private boolean _addQuery(BaseTag tag, DataSourceNode[] stack, boolean orSet) throws DataSourceException {
        // Saves a query tag's row, or for a switch either its row or its value, under the tag's
        // var; the return value says whether usable data was found.
        ParsedQuery pq = null;
		try{
			// An empty select saves a pair with a null row and returns true; a later ${var} then
			// resolves as NODE_NOT_EXISTS.
			if (StringUtils.isNullOrEmpty(tag.getNode())) {
				abstractDataSource.queries.put(tag.getAttribute("var"), new QueryPair(tag, null));
				return true;	// might need to do a save and use later
			}
			
			int queryMode = getQueryMode(tag.getNode(), tag );
			String query = BaseTag.cleanQuery(tag.getNode(), queryMode);	// remove ${...} if VALUE
			pq = parse(query, stack, queryMode, 1, tag.getAttribute("type"), false);

			Object obj=pq.getResult(true);
			// A result set is cut down to its first row.
			if (obj instanceof IDataSourceResultSet)
				obj = ((IDataSourceResultSet)obj).getFirst();

			// A row, or null, is saved as a query pair; true only when the row exists and has at
			// least one field name.
			if (obj == null || (obj instanceof IDataSourceResultRow)) {
				IDataSourceResultRow value = (IDataSourceResultRow)obj;
				QueryPair toAdd = new QueryPair(tag, value);
				abstractDataSource.queries.put(tag.getAttribute("var"), toAdd);
				return value != null && value.getFieldNames().length >0;
			} else if (orSet) {
				// A switch whose select gives a plain value stores it in parameters, reduced with
				// tag type "set" and converted unless it is a quoted literal.
				obj =drillDownToVal(obj, "set");
				
				if((obj instanceof String )&&(!((queryMode==1)&&tag.getNode().startsWith("'"))))
					obj = StringTagFormatter.dataToRaw((String)obj, tag.getAttribute("type"),null, null, false);
								
				abstractDataSource.getParameters().put(tag.getAttribute("var"), obj);
				return true;	// return true if we set
			} else {
 				// A query tag must give a row, so any other value throws subtype 1 naming the
 				// actual class.
 				DebugException2.breakIfDebug();
				throw new DataSourceException("QueryTag (select=\"" + query + "\") is not returning a result row. It is returning a " + obj.getClass().getName(), 1);
			}
		}
		catch (DataSourceException dse) {
			abstractDataSource.SetDseProps(dse, tag, stack);
			throw dse;
		}
        finally{
        	if (pq!=null){
        		pq.close();
        	}
        }
	}
	
	/**
	 * Decides an if or case tag. Macro mode evaluates an "=" expression and value mode evaluates
	 * the text with a "'" prefix, both through MacroEvaluator; query mode parses the select and
	 * judges the result.
	 */
	protected boolean _isIf(BaseTag tag, DataSourceNode[] stack, IMacroState macroState) throws DataSourceException {
		String tagType= tag.getAttribute("type");
		ParsedQuery pq = null;
		IDataSourceResultSet dsrs = null;
		Object result =null;
		try{
			try{ 
				int queryMode = getQueryMode(tag.getNode(), tag);
				String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
				
				if (queryMode==2){
					return MacroEvaluator.evaluateBoolean("=" + query, null, this, stack, Locale.getDefault(), macroState, abstractDataSource.getProperties());
				} else if (queryMode==1){
					return MacroEvaluator.evaluateBoolean("'" + query, null, this, stack, Locale.getDefault(), macroState, abstractDataSource.getProperties());
				}
					
				pq = parse(query, stack, queryMode, 1, tag.getAttribute("type"), false);
		
				result = null;
				if (pq != null)
					result = pq.getResult(true);
				
				if (result == null) return false;
		
				// For a result set, only the first row's first field decides: a Boolean, or the
				// string "true" or "false" in any case with blanks trimmed, is returned; any other
				// non-null value replaces the result.
				if (result instanceof IDataSourceResultSet) {
					dsrs  = (IDataSourceResultSet)result;
		
					if (dsrs.getFirst() == null)
						return false;
					// If the first item is a boolean then return that and ignore the rest, otherwise treat as "is not empty"
					Object rowValue = dsrs.getFirst().getValue(1, tagType);
					if (rowValue == null)
						return false;
					if (rowValue instanceof Boolean)
						return ((Boolean)rowValue).booleanValue();
					if (rowValue instanceof String) {
						// Return true if return is the string "True"
						String strResult = ((String)rowValue).toLowerCase().trim();
						if (strResult.equals("true"))
							return true;
						if (strResult.equals("false"))
							return false;
					}
					if (rowValue != null)
						result = rowValue;
				}
				// If result is boolean then return it
				if (result instanceof Boolean) {
					// Boolean results are returned directly; after this, unless notEmpty is
					// "true", any non-null result counts as true except when the parsed mode is
					// INDEX_PAST_END.
					return ((Boolean)result).booleanValue();
				}
				
				/*
					If it returned true/false then returns that, otherwise
					return non-blank result.
					*/
				if (!tag.getAttribute("notEmpty").equals("true"))
					return (pq.mode==VarResults.VarResultsMode.INDEX_PAST_END) ? false : true;
				
				// Reached only with notEmpty="true": an empty string gives false, while "0" or
				// "false " as a plain value give true.
				return (result == null || (result).toString().length() ==0) ? false : true;
			}
			catch (IllegalArgumentException iae) {
				// An IllegalArgumentException during evaluation is wrapped with the tag's text, or
				// its toString when toText fails.
				String text;
				try {
					text = tag.toText();
				} catch (TagException te) {
					text = tag.toString();
				}
				throw new DataSourceException("Error on tag: " + text, text, iae, 1);
			}
		}
		catch (DataSourceException dse) {
			abstractDataSource.SetDseProps(dse, tag, stack);
			throw dse;
		}
        finally{
			// The first-row result set is closed before the parsed query.
			if (dsrs!=null){
				dsrs.close();
			}
			if (pq!=null){
				pq.close();
			}
		}
	}

    /**
     * Take a query (either ends with a variable or not) and returns a fully filled in query (no
     * ${} or special characters, etc).
     *
     * @param query  - the query
     * @param stack  - the stack
     * @param mode - 0 for a IDataSourceResultSet, 1 for anything else (casts to String)
     * @return full query with variables and replaced and arrays expanded
     * @throws DataSourceException
     */
	public ParsedQuery parse(String query, DataSourceNode[] stack, int mode, int returnType, String tagType, boolean ignoreUndefinedParams) throws DataSourceException {
		// Finds each ${...} in order, resolves it through getVariableResult into a VarResults, and
		// replaces it in the text with the marker "~^|". For example "x = ${n}" with n set to 5
		// gives the text "x = ~^|" and one VALUE parameter. The parameter list keeps the order of
		// the markers.
		List<VarResults> parameters = new LinkedList<VarResults>();

		query = query.trim();	// <out select=" ${year}"> fails otherwise
        boolean hasVars = false;
		boolean isSelect =(mode==0);

        StringBuffer subStr = new StringBuffer(query);

        //param format is:  ${paramName[OptionalMapKeyNameNbr].columnName.property}
        for (int i = 0; subStr.toString().indexOf("${", i) != -1; i++) {
            hasVars = true;
            int end = subStr.toString().indexOf("}", i + 1);
            // A "${" with no later "}" stops the scan, and the rest of the text is left as it is.
            if (end == -1)
                break;
            i = subStr.toString().indexOf("${", i);
			// For "a} ${b}", end is found at 1 while "${" is at 3, so the scan restarts after that
			// "}", then finds "${b}" at 3 to 6.
			if (i > end) {
				i = end + 1;	// something like a} ${b}
				continue;
			}
			// var keeps the "${" and "}", while key is only the name inside.
			String var = subStr.substring(i, end + 1);
			String key = subStr.substring(i + 2, end);
			
			try{
				VarResults objResult = getVariableResult(stack, mode, query, var, 1, tagType);
				if (objResult == null)
					throw new DataSourceException("parse returned null", query, 1);
				
				Object paramNew;
				try {
					// A result that fails to evaluate is treated as null.
					paramNew = objResult.getResult();
				} catch (DataSourceException e) {
					paramNew=null;
				}
				
				// A literal row is replaced by its first field as a plain value.
				if (paramNew instanceof LiteralResultRow) {	// different literal results
					objResult = new VarResults(abstractDataSource, VarResults.VarResultsMode.VALUE, ((LiteralResultRow)paramNew).getValue(1, ""), this, tagType, key);
				}
				if(!isSelect&&(paramNew instanceof String)){
					isSelect=abstractDataSource.rootNode.isSelect((String)paramNew, false);
				}
				if ((objResult.getMode() == VarResults.VarResultsMode.INDEX_PAST_END) 
						|| (objResult.getMode() == VarResults.VarResultsMode.NODE_NOT_EXISTS)) {
					// a missing node or an index past the end becomes an empty result set instead of an error
					objResult = new VarResults(abstractDataSource, objResult.getMode(), new DataSourceResultSetEmpty(), objResult.getNode(), objResult.getTagType(), objResult.getVarName());
				} else if (objResult instanceof VarResults && paramNew == null) {
					// A VarResults with a null result is rebuilt as a VALUE holding its raw result
					// value.
					objResult = new VarResults(abstractDataSource, VarResults.VarResultsMode.VALUE, objResult.getResultValue(), this, tagType, key);
				}
				parameters.add(objResult); 
				subStr.delete(i, end + 1);
				subStr.insert(i, "~^|");
			}
			catch (DataSourceException dse) {
				// Only undefined-variable errors (subtype 8) are skipped when
				// ignoreUndefinedParams is set: the condition inside the enclosing parentheses
				// becomes "1 = 1", so "(x=${missing}) and y=2" becomes "(1 = 1) and y=2". With no
				// enclosing pair the error is rethrown.
				if (!ignoreUndefinedParams || dse.getSubType() != 8) {
					abstractDataSource.SetDseProps(dse, null, stack);
					throw dse;
				}

				int left = subStr.lastIndexOf("(", i);
				int right = subStr.indexOf(")", end);
				if (left == -1 || right == -1) {
					abstractDataSource.SetDseProps(dse, null, stack);
					throw dse;
				}
				subStr.delete(left + 1, right);
				subStr.insert(left + 1, "1 = 1");
			}
        }

		// The parsed text keeps the markers, and the mode code becomes the result mode of the
		// ParsedQuery.
		VarResults.VarResultsMode varResultsMode = VarResults.modeFromCode(mode);
		String select = subStr.toString();
               
       return new ParsedQuery(abstractDataSource, this, select, parameters, varResultsMode, tagType);
}

	/**
	 * Resolves one ${...} reference in order: own parameters, then the parameters of other stack
	 * nodes, then saved queries, then active forEach iterators of the same provider from the top
	 * of the stack down. Anything not found throws subtype 8.
	 */
	private VarResults getVariable(DataSourceNode[] stack, int mode, String fullSelect, String var, int returnType, String tagType) throws DataSourceException {
		try {
			// "${@name}" asks whether a node exists; the "@" is removed and checkExistence set.
			boolean checkExistence = var.startsWith("${@");
			if (checkExistence)
				var = var.replaceFirst("@", "");
				
			// isFullSelect is true when the variable is the whole select, or one alternative
			// between "|" signs with only blanks around it; in "${a} | ${b}" the text between
			// "${a}" and "|" is blank, so ${a} counts as full.
			boolean isFullSelect = false;
			{
				int varStartOffset = fullSelect.indexOf(var);
				if (varStartOffset == 0 && var.length() == fullSelect.length()) {
					isFullSelect = true;
					}
				else {
					int varEndOffset = varStartOffset + var.length();
					boolean endIsQueryEnd = varEndOffset == fullSelect.length();

					// if there are only spaces to '|' then treat the '|' as the end
					if (!endIsQueryEnd) {
						int orOffset = fullSelect.indexOf('|', varEndOffset);

						// The substring starts at varEndOffset, so every character between the
						// variable and the '|' is checked for blanks.
						if (orOffset != -1 && fullSelect.substring(varEndOffset, orOffset).trim().length() == 0)
							endIsQueryEnd = true;
					}

					boolean startIsQueryStart = varStartOffset == 0;

					// if there are only spaces from '|' then treat the '|' as the start
					if (!startIsQueryStart) {
						int orOffset = fullSelect.lastIndexOf('|', varStartOffset);

						if (orOffset != -1 && fullSelect.substring(orOffset + 1, varStartOffset).trim().length() == 0) {
				 			DebugException2.breakIfDebug();
							startIsQueryStart = true;
						}
					}
					isFullSelect = (endIsQueryEnd && startIsQueryStart);
				}
			}
			// The "${" and "}" are stripped, leaving for example "rows[2][3]" or "p.name".
			var = var.substring(2, var.length() - 1);

			int dot = var.indexOf('.');
			String property = null;

			// A bracket right after a dot, as in "p.[1]", is not treated as a row index.
			int bracketstart = var.indexOf("[");
			if (bracketstart>0&&var.charAt(bracketstart-1)=='.')
				bracketstart=-1;
			
			int bracketend = var.indexOf("]");
			
			int index = -1;
			int fieldNum = -1;
			// "rows[2][3]" gives index 2, and the second bracket directly after the first gives
			// fieldNum 3.
			if (bracketstart != -1) {
				index = Integer.parseInt(var.substring(bracketstart + 1, bracketend));
                // check for the second square brackets                 
                int bracketStart2 = var.indexOf('[', bracketend);
                // found the second
                if (bracketStart2 == bracketend + 1)
                {
                	int bracketEnd2 = var.indexOf(']', bracketStart2);
                    if (bracketEnd2 != -1 )
                    	fieldNum = Integer.parseInt(var.substring(bracketStart2 + 1, bracketEnd2));
                 }
            } 
            // The property is everything after the first dot: "p[0].name" gives "name" and "p.a.b"
            // gives "a.b".
            if (dot != -1) {
				property = var.substring(dot+1);
			}
			
			// The key ends at the first dot or bracket, whichever comes first: "p[0].name" gives
			// key "p".
			int split=(dot==-1?bracketstart:(bracketstart==-1?dot:(dot<bracketstart?dot:bracketstart)));
			String key=(split==-1?var:var.substring(0, split));
			
			// for sql a single index without a property selects the field
			if (abstractDataSource.getDatasourceName().equals("sql") && property == null && index != -1 && fieldNum == -1) {
				fieldNum = index;
				index=-1;
			}
			
			// Is this a parameter
			if (abstractDataSource.getParameters().containsKey(key)) {
				if (split != -1)
					throw new DataSourceException("the map var ${" + var + "} may not use a [ or .", 8);
				return new VarResults(abstractDataSource, VarResults.VarResultsMode.VALUE, abstractDataSource.getParameters().get(key), this, tagType, var);
			}
	
			// Other nodes' providers are searched from the bottom of the stack, and the first
			// match wins.
			for (int i=0; i<stack.length; i++){
				if (stack[i] == null)
					continue;
				if (stack[i].getDataSourceProvider().getParameters().containsKey(key)) {
					if (split != -1)
						throw new DataSourceException("the map var ${" + var + "} may not use a [ or .", 8);
					return new VarResults(abstractDataSource, VarResults.VarResultsMode.VALUE, stack[i].getDataSourceProvider().getParameters().get(key), this, tagType, var);
				}
			}
			
			// Does this reference another query
			if (abstractDataSource.queries.containsKey(key)) {
				// A saved query with no row resolves as NODE_NOT_EXISTS.
				QueryPair view = abstractDataSource.queries.get(key);
				if (view.queryRow == null)
					return new VarResults(abstractDataSource, VarResults.VarResultsMode.NODE_NOT_EXISTS, null, this, tagType, var);
				Object toRet=view.queryRow;
				
				// Any property not starting with "columnNames" reads that field, a "columnName..."
				// property with an index gives that field's name, and otherwise fieldNum, if set,
				// reads that field by number.
				if(((property!=null)&&!(property.startsWith("columnNames")))){
					toRet=view.queryRow.getFieldEx(property, mode, tagType).getValue();
				}else if(((property!=null)&&(property.startsWith("columnName")))&&(index>=0)){
					toRet=view.queryRow.getFieldNames()[index];
				}else
					if(fieldNum>=0){
						toRet=view.queryRow.getFieldEx(fieldNum, mode, tagType).getValue();
					}
				Boolean isSelect=isSelect(fullSelect, false);
				
				if((toRet instanceof String)&& !isSelect){
					isSelect=isFullSelect&&isSelect((String)toRet,false);
				}
				// The value is a QUERY when the select is recognised as a query outside value
				// mode, when it equals the saved tag's own select, or when it is a result set in
				// query mode; otherwise it is a VALUE.
				if ((((isSelect)&&(mode!=1))||(view.tag.getAttribute("select").equals(toRet)|| ((mode==0)&&(toRet instanceof IDataSourceResultSet))))){
					return new VarResults(abstractDataSource, VarResults.VarResultsMode.QUERY, toRet, this, tagType, var);
				}
					
				return new VarResults(abstractDataSource, VarResults.VarResultsMode.VALUE, toRet, this, tagType, var);
			}

			// Does this reference an outstanding iterator
			for (int level = stack.length-1; level >=0; level--) {
				if (stack[level] == null || (stack[level].getDataSourceProvider() != this.getDataSourceProvider()))
					continue;

				DataSourceIterator it = stack[level].getIterator();
				if (it == null)
					continue;
				ForEachTag tag = it.getTag();
				
				if (key.equals(tag.getAttribute("var")) || key.equals(tag.getAttribute("varStatus")))
				{
					boolean checkCounts = true;
					DataSourceNode varDataNode = it.getNode(0);
	
					// "s.index" and "s.count" give Long values and "s.first" and "s.last" give
					// Boolean values from the iterator.
					if (tag.getAttribute("varStatus").length() > 0)
					{
						if ( var.equals(tag.getAttribute("varStatus") + ".index" ))
							return new VarResults(abstractDataSource, VarResults.VarResultsMode.VALUE, (long) it.getIndex(), varDataNode, tagType, "");
						if ( var.equals(tag.getAttribute("varStatus") + ".count" ))
							return new VarResults(abstractDataSource, VarResults.VarResultsMode.VALUE, (long) it.getCount(), varDataNode, tagType, "");
						if ( var.equals(tag.getAttribute("varStatus") + ".first" ))
							return new VarResults(abstractDataSource, VarResults.VarResultsMode.VALUE, it.isFirst() ? Boolean.TRUE : Boolean.FALSE, varDataNode, tagType, "");
						if ( var.equals(tag.getAttribute("varStatus") + ".last" ))
							return new VarResults(abstractDataSource, VarResults.VarResultsMode.VALUE, it.isLast() ? Boolean.TRUE : Boolean.FALSE, varDataNode, tagType, "");
					}
					// "${@v[2]}" answers whether the iterator has a node at offset 2.
					if (checkExistence) {				// it.getNode exists?
						int end = var.indexOf("]");
						if (end != -1) {
							String varNum = var.substring(bracketstart + 1, end);
							int offset = Integer.parseInt(varNum);
							return new VarResults(abstractDataSource, VarResults.VarResultsMode.VALUE, it.getNode(offset) == null ? Boolean.FALSE : Boolean.TRUE, varDataNode, tagType, "");
						}
					}
	
					Object varNode = null;		// cursor result
					boolean foundit = false;
					// Branch by shape: v[n], plain v, v.prop (or, for JSON, a bracket after the
					// dot, as in "v.items[0]"), v[n].columnNames[n], and v[n].prop.
					if (index != -1 && dot == -1) {						// varName[0]
						DataSourceNode nod = abstractDataSource.dataSourceNodeWithIndex(index, it, tag);
						varNode = nod == null ? null : nod.getCursor();
						foundit = true;
					} else if (dot == -1) {	// ${varName}
						varNode = varDataNode.getCursor();
						foundit = true;
					} else if (index == -1 && dot != -1  ||
							(((abstractDataSource instanceof JsonDataSource)&&(index != -1 && dot != -1 && bracketstart>dot)))){	// varName.property - treat as if there is an implied [0]
						if (varDataNode == null) {
							throw new DataSourceException("Failed to evaluate variable ${" + var + "}", fullSelect, 8);
						}
						varNode = varDataNode.getCursor();
						foundit = true;
					} else if (index != -1 && dot != -1 && property.equals("columnNames[" + index + "]")) {	// varName[0].columnnames[0]
						return new VarResults(abstractDataSource, VarResults.VarResultsMode.VALUE, ((IDataSourceResultRow)varDataNode.getCursor()).getFieldName(index), this, tagType, "");
					} else if (index != -1 && dot != -1) {	// varName[0].property
						DataSourceNode nod = abstractDataSource.dataSourceNodeWithIndex(index, it, tag);
						varNode = nod == null ? null : nod.getCursor();
						foundit = true;
					}
	
					if (foundit) {
						checkCounts = false;
						// A missing cursor gives INDEX_PAST_END for an index above 0, otherwise
						// NODE_NOT_EXISTS, and the caller turns both into an empty result set.
						if (varNode == null) {
							if (index > 0) {	// trying to access an nth item that does not exist
								return new VarResults(abstractDataSource, VarResults.VarResultsMode.INDEX_PAST_END, null, this, tagType, "");
							} else {
								return new VarResults(abstractDataSource, VarResults.VarResultsMode.NODE_NOT_EXISTS, null, this, tagType, "");
							}
						}
						// A field number reads that field of the row and takes the field's mode,
						// which may switch query mode to value mode or back.
						if (fieldNum!=-1 ){
							
							// ${person.[1]]}
							 if(varNode instanceof DataSourceResultRow){
								 FieldResult fieldResult=((IDataSourceResultRow)varNode).getFieldEx(fieldNum, mode, tagType);
								 DebugException2.breakIf(mode != fieldResult.getMode());
								 varNode=fieldResult.getValue();
								 // update the parse mode if needed.
								 mode=fieldResult.getMode();
							}else{	// ${ImagesLarger[0].[1]]}
		 			 			DebugException2.breakIfDebug();
							}
						}
	
						Object value;
						// A property can be read only from a row; any other cursor type throws.
						if (property != null) {
							if ( ! (varNode instanceof DataSourceResultRow))
								throw new DataSourceException("Unexpected data type!", 0);
							else {
								FieldResult fieldResult=((IDataSourceResultRow)varNode).getFieldEx(property, mode, tagType);
								value=fieldResult.getValue();
								// update the parse mode if needed.
								mode=fieldResult.getMode();
							}
							
						} else {
							// Return type 0 gives the forEach tag's own select, with its variables
							// resolved, instead of the row; a text starting with "=" is marked
							// EVAL.
							if(returnType==0){
								Object value1=tag.getAttribute("select");
								
								if(((String)value1).contains("${")){
									ParsedQuery thing=parse((String)value1, stack, 1, 0, tagType, false);
									IDataSourceResultSet ret=thing.getResultSet(false);
									if(ret!=null){
										value1=ret.getResultSetQuery();
									}else
									value1=thing.getResult(false);
									thing.close();
								}
								VarResults.VarResultsMode m1=(value1 instanceof String && value1.toString().startsWith("="))?VarResults.VarResultsMode.EVAL:VarResults.VarResultsMode.QUERY;
								return new VarResults(abstractDataSource, m1, value1, this, tagType, "");

							} else
								value = varNode;
						}
						// A JSON result set used inside a forEach has its path adjusted before it
						// is returned.
						if ((tag instanceof ForEachTag)&&value instanceof JsonResultSet){
							((JsonResultSet) value).fixPathForEach();
						}
						// The mode, possibly changed by a field read above, decides VALUE or
						// QUERY, tied to the iterator's node.
						if(mode==1)
							return new VarResults(abstractDataSource, VarResults.VarResultsMode.VALUE, value, varDataNode, tagType, key);
						else
							return new VarResults(abstractDataSource, VarResults.VarResultsMode.QUERY, value, varDataNode, tagType, key);
					}
					if (checkCounts) {	// if the look up is valid within the loop
						// A matched name that fits no shape resolves as NODE_NOT_EXISTS when the
						// iterator has no node; otherwise the search goes on to lower stack
						// levels.
						if (varDataNode == null)
							return new VarResults(abstractDataSource, VarResults.VarResultsMode.NODE_NOT_EXISTS, null, this, tagType, var);
					}
	
				}
			}
		}
		catch (DataSourceException ex) {
			abstractDataSource.SetDseProps(ex, null, stack);
			throw ex;
		}
		catch (Exception ex) {
			// Other exceptions, such as a bad number inside brackets, become subtype 8, so
			// getVariableResult's fallbacks still apply.
			throw new DataSourceException("Failed to evaluate variable ${" + var + "}", fullSelect, ex, 8);
		}
		
		// Subtype 8 is the code that parse may skip when ignoreUndefinedParams is set.
		throw new DataSourceException("unknown variable ${" + var + '}', fullSelect, 8);
	}


	@Override
	public DataSourceProvider getDataSourceProvider() {
		// The provider is the owning data source; getVariable compares it to pick which stack
		// iterators belong to this node.
		return abstractDataSource;
	}
	
	@Override
	public DataSourceNode clone() {
		try {
			// Object.clone copies fields shallowly, so the copy shares the switch list, data
			// source, iterator and result set with this node.
			return (AbstractDataSourceNode) super.clone();
		}
		catch (CloneNotSupportedException e) {
			// should never happen: super has done the extent of what we can clone
			throw new AssertionError(e);
		}
	}
}

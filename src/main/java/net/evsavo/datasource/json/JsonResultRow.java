/*
 * Wraps one parsed JSON value as a result row and answers field lookups with nested rows, result
 * sets or plain values. The constructor unwraps a single-element array, turns other arrays into
 * "[i]"-keyed maps and wraps scalars under their own string form, then caches the key list.
 * getFieldEx and getValue either read a key directly or, for dotted or indexed names, walk the
 * tree with drillDown. Maps become child rows, arrays become JsonResultSet objects, and anything
 * else goes through convertToDataClass. Each child's query is built by appending the field to this
 * row's query, so paths grow as the caller descends.
 */
package net.evsavo.datasource.json;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.FieldResult;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.util.datetime.DateParser;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberUtils;

import org.apache.commons.codec.binary.Base64;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class JsonResultRow extends DataSourceResultRow{

	private static final Log log = Log.getLogger(JsonResultRow.class);


	// Holds the normalised value, with keys as field names in insertion order; getAllFields
	// returns this same map.
	LinkedHashMap fields;
	// Built once in the constructor from the keys of fields, with a null key shown as ""; index i
	// matches the i-th key.
	String[] fieldNames;
	// Path of this row; JsonResultSet.fixPathForEach may append an index to it later.
	String query;

	public JsonResultRow(Object o, String query, String tagType) {
		// Normalise the value so that the fields are always held in a LinkedHashMap
		this.query = query;
		// A one-element array is unwrapped unless the query already ends in a numeric index, and
		// "[0]" keeps the path pointing at the element; for example [x] at "$.a" becomes a row of
		// x at "$.a[0]".
		if (o instanceof JSONArray && ((JSONArray) o).size() == 1 && tagType != "BITMAP" && !isIndexSelected(query)) {
			o = ((JSONArray) o).get(0);
			this.query = query + "[0]";
		}
		// Bitmap arrays stay whole so convertToDataClass can later turn their numbers or Base64
		// text into bytes.
		if(o instanceof JSONArray && !tagType.equals("BITMAP")) {
			LinkedHashMap dataMap = new LinkedHashMap();
			for(int i=0;i<((JSONArray) o).size();i++) {
				// For example [5, 7] becomes {"[0]": 5, "[1]": 7}.
				dataMap.put("[" + String.valueOf(i) + "]", ((JSONArray) o).get(i));
			}
			o = dataMap;
		}
 		if (o instanceof LinkedHashMap) {
			this.fields = (LinkedHashMap) o;
		} else
		{
			this.fields = new LinkedHashMap();
			// Any other value, including a bitmap array, becomes one field keyed by its own
			// toString, and null gets a null key.
			this.fields.put(o == null? null : o.toString(), o);
		}
		this.fieldNames = new String[fields.size()];
		int i = 0;
		for(Object key : fields.keySet())
		{
			this.fieldNames[i] = key==null ? "" : key.toString();
			i++;
		}
		
	}             

	@Override
	public String[] getFieldNames() {
		return this.fieldNames;
	}

	@Override
	public FieldResult getFieldEx(String fieldName, int mode, String tagType) throws DataSourceException {

		Object toRet;
		// Grouping is (contains a dot and is not a literal key) or indexed, so a key that itself
		// contains dots is read directly.
		if(fieldName.contains(".") && !fields.containsKey(fieldName) || isIndexedArray(fieldName))
		{
			String[] dotProps = fieldName.split("\\.");
			toRet = this.drillDown(this.fields, dotProps);
		} else
		{
			toRet = fields.get(fieldName);
		}
		
		// A row with one field answers to "value" in any letter case, returning that field's raw
		// object with mode 1.
		if (toRet==null && fieldName.toLowerCase().equals("value") && fields.size() == 1) {
			DebugException2.breakIf(mode != 1);
			return new FieldResult(this.fields.values().toArray()[0], 1);
		}

		if (toRet instanceof LinkedHashMap) {
			// Mode 0 returns only the child's path string, not the child row.
			if (mode == 0) {
				List retList = new LinkedList();
				retList.add(toRet);
				return new FieldResult(appendField(query, fieldName), 0);
			} else {
				return new FieldResult(createJsonResultRow(toRet, appendField(query, fieldName), tagType), 0);
			}
		}
		if(toRet instanceof JSONArray && !tagType.equals("BITMAP")) {
			// Wrap the array in a result set, with one indexed path per element
			List pathList = new ArrayList();
			String pathQuery = appendField(query, fieldName);
			for(int i=0;i<((JSONArray) toRet).size(); i++) {
				// For example field "items" with three elements at query "$" gives
				// "$.['items'][0]" through "$.['items'][2]".
				pathList.add(pathQuery + "[" + i +"]");
			}
			return new FieldResult(createJsonResultSet((JSONArray) toRet, pathList, pathQuery, tagType), 0);
		}
			

		try {
			return new FieldResult(this.convertToDataClass(tagType, toRet), 1);
		}
		catch (UnsupportedEncodingException e){
			throw new DataSourceException("Failed to convert to a data class.", e, 6);
		}
	}

	// For example query "$" and field "a" give "$.['a']".
	private String appendField(String query, String fieldName) {
		return query + "." + "['" + fieldName + "']";
	}

	// True only when the name carries a numeric bracket index such as "list[2]" and at least one
	// top-level value of this row is an array.
	private boolean isIndexedArray(String fieldName) {
		int bracketStart = fieldName.indexOf('[');
		if(bracketStart == -1)
		{
			return false;
		}
		int bracketEnd = fieldName.indexOf(']', bracketStart);
		if(bracketEnd == -1)
		{
			return false;	
		}
		if(!NumberUtils.isNumeric(fieldName.substring(bracketStart+1 , bracketEnd)))
		{
			return false;
		}

		for(Object entry : this.fields.values())
		{
			if(entry instanceof JSONArray)
			{
				return true;
			}
		}

		return false;
	}

	// Mirrors getFieldEx for the first field, but returns the raw object instead of a FieldResult,
	// and mode matters only on the dotted-path branch.
	@Override
	public Object getValue(int mode, String tagType) throws DataSourceException {
    	
		// Uses only the first field name; an empty row has no value and gives null.
		if (this.fieldNames.length == 0) {
			return null;
		}
		String fieldName = this.fieldNames[0];
		if(fieldName.contains(".") && !fields.containsKey(fieldName) || isIndexedArray(fieldName)) {
			DebugException2.breakIfDebug();
			return getFieldEx(fieldName, mode, tagType).getValue();
		}
		Object toRet = fields.get(fieldName);
		if (toRet==null && fieldName.toLowerCase().equals("value") && fields.size() == 1) {
			DebugException2.breakIfDebug();
			return this.fields.values().toArray()[0];
		}

		if(toRet instanceof LinkedHashMap) {
			DebugException2.breakIfDebug();
			return createJsonResultRow(toRet, appendField(query, fieldName), tagType);
		}
		if(toRet instanceof JSONArray && !tagType.equals("BITMAP")) {
			// Wrap the array in a result set; every element shares the same path
			DebugException2.breakIfDebug();
			List pathList = new ArrayList();
			String pathQuery = appendField(query, fieldName);
			for(int i=0;i<((JSONArray) toRet).size(); i++) {
				// Unlike getFieldEx, no index is added to the paths here; fixPathForEach can
				// append one later.
				pathList.add(pathQuery);
			}
			return createJsonResultSet((JSONArray) toRet, pathList, pathQuery, tagType);
		}

		try {
			return this.convertToDataClass(tagType, toRet);
		}
		catch (UnsupportedEncodingException e){
			throw new DataSourceException("Failed to convert to a data class.", e, 6);
		}


	}

	/**
	 *
	 * @param objectToExpand: the Object to drill down into
	 * @param dotProperties: the remaining properties left to expand
	 * @throws DataSourceException
	 */
	private Object drillDown(LinkedHashMap objectToExpand, String[] dotProperties) throws DataSourceException {

		int bracketStart = -1;
		int bracketEnd = -1;
		int arrayInd = -1;
		Object currentObject = objectToExpand;
		// Each segment is "name" or "name[n]": the name is looked up in the current map, then the
		// index picks an element; for example "a.b[1]" reads "a", then element 1 of its "b" array.
		for (int i = 0; i < dotProperties.length; i++) {
			bracketStart = dotProperties[i].indexOf('[');
			bracketEnd = dotProperties[i].indexOf(']');
			String currentProp = dotProperties[i];
			if (bracketStart != -1) {
				arrayInd = Integer.parseInt(dotProperties[i].substring(bracketStart + 1, bracketEnd));
				currentProp = dotProperties[i].substring(0, bracketStart);
			}
			if(!(currentObject instanceof LinkedHashMap)) {
				// Walking into a value that is not a map ends the walk with an empty string
				// instead of an error.
				return "";
			}

			if(!((LinkedHashMap) currentObject).containsKey(currentProp))
			{
				// When the name is missing and the map does not hold exactly one entry, the lookup
				// falls back to a "Value" key.
				if(((LinkedHashMap) currentObject).size()!=1)
				{
					currentProp = "Value";
				} else
				{
					// this loop looks into the only available field to see if the path exists within there
					boolean foundIt = false;
					// With exactly one entry that is a collection, the first element map holding
					// the name becomes the current map; otherwise "Value" is tried.
					Object first = ((LinkedHashMap) currentObject).values().iterator().next();
					if(first instanceof Collection)
					{
						Iterator iter = ((Collection) first).iterator();
						while(iter.hasNext())
						{
							Object elemOn = iter.next();
							if(elemOn instanceof LinkedHashMap && ((LinkedHashMap) elemOn).containsKey(currentProp))
							{
								currentObject = (LinkedHashMap) elemOn;
								foundIt = true;
								break;
							}
						}

						if(!foundIt)
						{
							currentProp = "Value";
						}
					}

				}
			}
			currentObject = ((LinkedHashMap) currentObject).get(currentProp);

			// An index on a non-array throws, and an index past the end gives "".
			if(!(currentObject instanceof JSONArray) && arrayInd != -1)
			{
				throw new DataSourceException("Property: " + dotProperties[i] + " does not refer to an array!", 1);
			}
			if(arrayInd != -1 && arrayInd >= ((JSONArray) currentObject).size())
			{
				return "";
 			}
			if(arrayInd != -1)
			{
				currentObject = ((JSONArray) currentObject).get(arrayInd);
			} else if(currentObject instanceof JSONArray)
			{
				// An unindexed array in mid-path resolves to its first element, or null when
				// empty; at the end of the path the array is returned whole.
				if(i < dotProperties.length - 1)
				{
					if(((JSONArray) currentObject).size() == 0) {
						return null;
					}
					currentObject = ((JSONArray) currentObject).get(0);
					log.warn("Trying to get property" + dotProperties[i+1] + "from an array with multiple possibilities. Selecting first index of array...");
				}

			}

			// Reset so an index from one segment never carries into the next.
			bracketStart = -1;
			bracketEnd = -1;
			arrayInd = -1;
		}

		return currentObject;
	}

	// Null stays null, bitmap input becomes bytes or a stream, numbers and booleans pass through,
	// strings that DateParser accepts become EvsavoDateTime, maps reduce to a leaf value, lists
	// convert element by element, and anything else becomes its toString.
	public Object convertToDataClass(String tagType, Object entity) throws UnsupportedEncodingException
	{
		Object toRet = entity;
		if(entity == null) {
			return null;
		}
		if(tagType.equals("BITMAP") && entity instanceof String) {
			// A Base64 string holds the whole image
			return new ByteArrayInputStream(Base64.decodeBase64(((String) entity).getBytes("UTF-8")));
		}
		if(toRet instanceof JSONArray) {
			JSONArray dblist = (JSONArray) toRet;
			if (!tagType.equals("BITMAP")) {
				// For non-bitmap arrays, empty gives null, "ForEach" keeps the whole list, and
				// otherwise only the first element is converted.
				if (dblist.size() <= 0) {
					return null;
				}
				if (tagType.equals("ForEach")) {
					return dblist;
				} else {
					return this.convertToDataClass(tagType, dblist.get(0));
				}
			}
			else {

				if(((JSONArray) toRet).size() == 0){
					return null;
				}
				Object toComp = dblist.get(0);
				// Numbers pack into a byte array, a nested array uses its inner numbers, and a
				// string is read as Base64; any other first element falls through to the type
				// checks below.
				if(toComp instanceof Number) {
				    return numberArrayToByteArray(dblist);
				} else if(toComp instanceof JSONArray) {
				    return numberArrayToByteArray((JSONArray) toComp);
				} else if(toComp instanceof String) {
					return new ByteArrayInputStream(Base64.decodeBase64(((String) toComp).getBytes("UTF-8")));
				}
			}
		}


		if (entity instanceof Number) {
			return toRet;
		} else if (toRet instanceof Boolean) {
			return toRet;
		} else if (toRet instanceof String) {
			EvsavoDateTime toDate = DateParser.parse((String) toRet);
			if (toDate != null) {
				return toDate;
			}
			else {
				return toRet;
			}
		} else if(toRet instanceof LinkedHashMap)
		{
			// Descends through maps, taking at each level the first value that is non-null or a
			// non-empty array; for example {"x":null,"y":{"z":3}} gives 3.
			while (toRet instanceof JSONArray && "ForEach".equals(tagType) || toRet instanceof LinkedHashMap) {
				DebugException2.breakIfDebug();
				if(toRet instanceof JSONArray) {
					toRet = ((JSONArray) toRet).get(0);
				} else {
					if (((LinkedHashMap) toRet).isEmpty()) return null;
					Iterator iter = ((LinkedHashMap) toRet).values().iterator();
					while(iter.hasNext()) {
						toRet = iter.next();
						if(toRet instanceof JSONArray) {
							if(((JSONArray) toRet).size() != 0) {
								break;
							}
						} else if(toRet != null) {
							break;
						}
					}
				}
			}

			return toRet;
		} else if(toRet instanceof int[])
		{
			return toRet;
		} else if(toRet instanceof byte[])
		{
			return toRet;
		} else if (toRet instanceof List) {
			DebugException2.breakIfDebug();
			List retList = new ArrayList();
			Iterator iter = ((List) toRet).iterator();
			while (iter.hasNext()) {
				retList.add(convertToDataClass(tagType, iter.next()));
			}
			return retList;
		} else {
			return toRet.toString();
		}
	}

	private byte[] numberArrayToByteArray(JSONArray numbers) {
		byte[] bytes = new byte[numbers.size()];
		for(int i=0;i<numbers.size();i++) {
			// byteValue keeps only the low 8 bits, so 255 becomes -1 and 256 becomes 0.
			byte elem = ((Number) numbers.get(i)).byteValue();
			bytes[i] = elem;
		}
		return bytes;
	}

	private boolean isIndexSelected(String query) {
		// A query without a closing bracket after its last opening bracket selects no index.
		int openBracketIndex = query.lastIndexOf('[');
		int closeBracketIndex = query.lastIndexOf(']');
		if (closeBracketIndex <= openBracketIndex) {
			return false;
		}
		// For example "$.a[2]" selects an index, while "$.a['x']" does not because 'x' fails to
		// parse.
		String val = query.substring(openBracketIndex + 1, closeBracketIndex);
		try {
			Integer.parseInt(val);
			return true;
		}
		catch (NumberFormatException e){
			return false;
		}
	}

	@Override
	public FieldResult getFieldEx(int i, int mode, String tagType) throws DataSourceException {
		// Position i follows the key order captured by the constructor.
		return getFieldEx(this.fieldNames[i], mode, tagType);
	}

	@Override
	public String getQuery() {
		return this.query;
	}

	@Override
	public String getUniquePath() {
		return this.query;
	}

	@Override
	public String getFieldName(int index) {
		// An index at or past the end gives null rather than throwing.
		if(index < this.fieldNames.length)
			return this.fieldNames[index];
		return null;
	}

	protected JsonResultSet createJsonResultSet(List resultList, List pathList, String query, String tagType)
	{
		return new JsonResultSet(resultList, pathList, query, tagType);
	}
	// Overridable factory, so subclasses can supply their own row type for nested maps.
	protected JsonResultRow createJsonResultRow(Object o, String query, String tagType)
	{
		return new JsonResultRow(o, query, tagType);
	}



	@Override
	public Map<String, Object> getAllFields()
	{
		return this.fields;
	}

}

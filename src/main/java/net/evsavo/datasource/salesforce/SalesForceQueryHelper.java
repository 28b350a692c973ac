/*
 * Builds and runs Salesforce queries over a partner connection, turning query templates plus
 * values into query text and query results into SalesForceResultSet objects. substituteVariables
 * interleaves template parts with values, choosing a format for each by trying boolean, number,
 * date and then string; for dates it asks describeSObject, through getFilterFieldType, for the
 * type of the field being compared. getQueryResults runs the query, follows queryMore until the
 * batches are done, and loads every record into a result set along with column names from
 * getFields and table aliases from getTableAliases. Both of those rely on getTopLevelFROM to find
 * the outer FROM outside parentheses, and subquery columns are encoded as
 * "object-SUBQUERY-subquery text" for buildResultSetForSubquery-style nesting.
 */
package net.evsavo.datasource.salesforce;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SessionHeader_element;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.XmlObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Pattern;

import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.VarResults;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Log;
import net.evsavo.env.DebugException2;
import net.evsavo.util.StringUtils;

import org.apache.commons.lang3.ArrayUtils;

public class SalesForceQueryHelper implements IDataSourceQueryHelper {
    /**
     * The delimiter that will identify this result set as holding a pointer to
     * another result set in the last column of the result set.
     */
    public static final String SUBQUERY_DELIMINATOR = "-SUBQUERY-";
    /**
     * Used for describeSObject, query and queryMore, and handed to every result set built here.
     */
    private PartnerConnection connection;
    private static Log log = Log.getLogger(SalesForceQueryHelper.class);
    /**
     * Keeps this text when the connection has no session header; it is only compared against the
     * current session id in debug logging.
     */
    String sessionId = "value not set connection header was null";

    /**
     * Rejects a null connection up front and reads the session id once, at construction.
     */
    public SalesForceQueryHelper(PartnerConnection connection) throws DataConnectionException {
        if (connection == null)
            throw new DataConnectionException("Cannot create QueryHelper with null connection. Check your credentails");
        this.connection = connection;

        SessionHeader_element sessionHeader_element = connection.getSessionHeader();
        if (sessionHeader_element != null) {
            sessionId = sessionHeader_element.getSessionId();
        }
    }

    /**
     * Finds the field compared in the query part that comes just before a value, and looks up its
     * type on the queried object. Example: queryPart "select Id from Account where CreatedDate > "
     * has no whole comparison to split on, so it is cut after "where" to " CreatedDate > ", then
     * cut at ">" to "CreatedDate". The object name is then read from the query text as "Account".
     * Throws when the part has no "=", "<" or ">".
     */
    private FieldType getFilterFieldType(String queryPart, String queryText) throws DataSourceException {
        if (!queryPart.contains("=") && !queryPart.contains("<") && !queryPart.contains(">")) {
            throw new DataSourceException("cannot find filter field", 1);
        }
        // Splitting on a whole "name op name" comparison leaves the text after the last such
        // comparison in the final element, which is then narrowed to the field name.
        Pattern p = Pattern.compile("\\w[\\w\\d]*\\s*[<>=]\\s*\\w[\\w\\d]*");
        String[] strings = p.split(queryPart);
        String fName = strings[strings.length - 1];

        int whereInd = -1;
        // "where(" is tested first so that the offset also skips the parenthesis; 6 and 5 are the
        // lengths of the two keywords.
        if (fName.toLowerCase().contains("where(")) whereInd = fName.toLowerCase().indexOf("where(") + 6;
        else if (fName.toLowerCase().contains("where")) whereInd = fName.toLowerCase().indexOf("where") + 5;

        if (whereInd >= 0) fName = fName.substring(whereInd);

        // The order of tests decides the cut: ">=" is cut at ">", "<=" at "<", and "!=" at "!", so
        // each leaves only the text before the operator.
        if (fName.contains(">")) {
            fName = fName.split(">")[0];
            fName = fName.trim();
        } else if (fName.contains("<")) {
            fName = fName.split("<")[0];
            fName = fName.trim();
        } else if (fName.contains("!")) {
            fName = fName.split("!")[0];
            fName = fName.trim();
        } else if (fName.contains("=")) {
            fName = fName.split("=")[0];
            fName = fName.trim();
        }
        // Keeps the last word, so a connective such as "and" before the field name is dropped.
        String[] words = fName.trim().split("\\s+");
        fName = words[words.length - 1];
        // Drops a leading grouping parenthesis, so "(Amount" becomes "Amount".
        if (fName.toLowerCase().contains("(")) {
            int parenInd = fName.toLowerCase().indexOf('(');
            fName = fName.substring(parenInd + 1);
        }

        // Uses the first "where" and the first "from" anywhere in the full query text, and takes
        // the word after "from" as the object name, so the query needs a WHERE after its FROM.
        whereInd = queryText.toLowerCase().indexOf("where");
        int fromInd = queryText.toLowerCase().indexOf("from");
        String SObjectName = queryText.substring(fromInd, whereInd).split(" ")[1].trim();
        DescribeSObjectResult dsr;

        // Any failure of the describe call is wrapped, and substituteVariables then treats it like
        // a non-date value.
        try {
            dsr = connection.describeSObject(SObjectName);
        } catch (Exception e) {
            throw new DataSourceException("could not determine if filter field is date or datetime", queryText, e, 1);
        }
        // Names are compared case-sensitively; an unknown field yields FieldType.string, which
        // makes the date branch throw and the value end up quoted.
        for (Field field : dsr.getFields()) {
            String name = field.getName();
            if (name.equals(fName)) return field.getType();
        }
        return FieldType.string;
    }

    @Override
    public String substituteVariables(String[] queryParts, Object[] toInsert, String querytext, List<VarResults> parameters) {
        String builtQuery = "";
        for (int i = 0; i < toInsert.length; i++) {
            builtQuery += queryParts[i];
            Object formattedItem = (toInsert[i] == null ? "" : toInsert[i]);
            if (!(formattedItem instanceof Date))
                formattedItem = formattedItem.toString();
            // Searched in the text built so far, so values placed before any WHERE, such as field
            // lists or object names, are inserted raw without quoting.
            int whereInd = builtQuery.toLowerCase().indexOf("where");

            // If the value is already quoted on both sides in the query text, no
            // additional quotes are added.
            boolean isAlreadyQuoted = builtQuery.length() > 0 &&
                    builtQuery.charAt(builtQuery.length() - 1) == '\'' &&
                    queryParts[i + 1].length() > 0 &&
                    queryParts[i + 1].charAt(0) == '\'';

            if (isAlreadyQuoted) {
                // The value is escaped but not wrapped, because the template already supplies both
                // quotes.
                builtQuery += escapeLiteral(formattedItem.toString());
            } else if (whereInd == -1) {
                builtQuery += formattedItem;
            } else {
                // Only the exact lower-case words are treated as booleans and inserted raw.
                if (formattedItem.equals("true") || formattedItem.equals("false")) {
                    builtQuery += formattedItem;
                } else {
                    try {
                        // Example: "42" is inserted raw here, and "3.5" fails this parse but
                        // passes the double parse below. A Date value throws ClassCastException on
                        // the cast, which these same handlers catch, so Dates fall through to the
                        // date branch.
                        Integer.parseInt((String) formattedItem);
                        builtQuery += formattedItem;
                    } catch (Exception e1) {
                        try {
                            Double.parseDouble((String) formattedItem);
                            builtQuery += formattedItem;
                        } catch (Exception e2) {
                            try {
                                // The formats are tried in order and the first that parses wins.
                                // Patterns with a time come before the date-only ones because
                                // DateFormat.parse may stop before the end of the text and would
                                // otherwise drop the time.
                                String[] dateTimeFormats = {"M/d/yyyy H:mm:ss", "M/d/yyyy H:mm", "MM/dd/yyyy HH:mm:ss",
                                        "M/d/yyyy H:mm:ss", "M/d/yyyy HH:mm", "M/d/yyyy HH",
                                        "M/d/yyyy H:mm", "M/d/yyyy H:mm", "MM/dd/yyyy HH:mm", "M/dd/yyyy HH:mm",
                                        "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS",
                                        "M/d/yyyy", "MM/d/yyyy", "MM/dd/yyyy", "yyyy-MM-dd", "yyyy-MM-d", "yyyy-MM-dd"};
                                Date date;
                                if (formattedItem instanceof Date){
                                    date = (Date)formattedItem;
                                } else {
                                         date = tryParseDate((String) formattedItem, dateTimeFormats);
                                }
                                if (date != null) {
                                    DateFormat df;
                                    // The field type is only looked up once the value is known to
                                    // be a date. A date field gets "yyyy-MM-dd"; a datetime field
                                    // gets the UTC form.
                                    FieldType type = getFilterFieldType(queryParts[i], querytext);
                                    if (type == FieldType.date) {
                                        df = new SimpleDateFormat("yyyy-MM-dd");
                                    } else if (type == FieldType.datetime) {
                                        // The pattern writes a literal 'Z', so the date is
                                        // formatted in UTC.
                                        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    } else {
                                        // This throw, like a failed tryParseDate, is caught just
                                        // below, so a date-like value compared against a non-date
                                        // field is quoted as a string.
                                        throw new DataSourceException("Filter field is not a date or datetime", querytext, 1);
                                    }
                                    formattedItem = (df.format(date));
                                    builtQuery += formattedItem;
                                    // Skips the string quoting that follows, because the formatted
                                    // date goes into the query unquoted.
                                    continue;
                                }
                            } catch (Exception ignored) {
                            }
                            // escape backslashes and quotes so the value stays a single string literal
                            String escaped = escapeLiteral(formattedItem.toString());
                            formattedItem = "\'" + escaped + "\'";
                            builtQuery += formattedItem;
                        }
                    }
                }
            }
        }
        // With an empty toInsert, only the last query part is returned.
        return builtQuery + queryParts[queryParts.length - 1];
    }

    /**
     * Escape backslashes and quotes so the value stays a single string literal.
     */
    private static String escapeLiteral(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again. Example: it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public String valueToString(Object object) throws DataSourceException {
        // Calls toString directly, so a null object throws.
        return object.toString();
    }

    @Override
    public Iterator selectNodes(IDataSourceResultSet resultSet) {
        return resultSet.getRowIterator();
    }

    @Override
    public boolean isValidSet(Object value) {
        // Accepts any value without checking it.
        return true;
    }

    @Override
    public String getValueFromKey(Object o) {
        return o.toString();
    }

    @Override
    public boolean isValidQuery(String query) {
        // Validity depends only on StringUtils.isSqlSelect recognising the text as a select.
        return StringUtils.isSqlSelect(query);
    }

    @Override
    public String fixQuery(String query, IDataSourceResultRow resultRow) {
        // The query is returned unchanged and the row is not used.
        return query;
    }

    /**
     * Loop throught the Salesforce DatetTime formats and try and match the string to
     * one of them
     *
     * @param dateString    the date time or date string def
     * @param formatStrings the formats supported by salesforce
     * @return the parsed date
     * @throws DataSourceException if the string matches none of the formats
     */
    private Date tryParseDate(String dateString, String[] formatStrings) throws DataSourceException {
        for (String formatString : formatStrings) {
            // Formats without a literal 'Z' parse in the JVM's default time zone.
            DateFormat df = new SimpleDateFormat(formatString);
            // A literal 'Z' marks the text as UTC.
            if (formatString.endsWith("'Z'"))
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return df.parse(dateString);
            } catch (ParseException ignored) {
            }
        }
        // Callers in this class catch this exception and fall back to treating the value as a
        // string.
        throw new DataSourceException("Could not parse: " + dateString, 0);
    }

    @Override
    public Object resultSetToString(String query) {
        return query;
    }

    @Override
    public SalesForceResultSet getQueryResults(String query, String tagType) throws DataSourceException {
        QueryResult results;
        SObject[] records;
        try {
        		// The session header is re-read only when debug logging is on, to log whether it
        		// still matches the id captured at construction.
        		if (log.isDebugEnabled()) {
	            SessionHeader_element header = connection.getSessionHeader();
	            String id = "value not set connection header was null";
	            if (header != null) id = header.getSessionId();
	            log.debug("Salesforce session-id in get query results matches expected session-id: " + Objects.equals(id, sessionId));
        		}

            boolean done = false;
            results = connection.query(query);
            // A query with no rows still returns a result set with its columns and aliases, just
            // without records.
            if (results.getSize() == 0) {
                return new SalesForceResultSet(connection, getFields(query), getTableAliases(query), query, 0, this);
            }

            records = results.getRecords();

            // process the query results
            while (!done) {
                // isDone is checked before fetching, so each queryMore batch is appended to
                // records until the server reports the last batch.
                if (results.isDone())
                    done = true;
                else {
                    results = connection.queryMore(results.getQueryLocator());
                    SObject[] s1 = results.getRecords();
                    records = ArrayUtils.addAll(records, s1);
                }
            }
        } catch (ConnectionException ce) {
            throw new DataSourceException("Could not evaluate the query: " + query, ce, 1);
        }

        String[] fields = getFields(query);
        HashMap<String, String> aliases = getTableAliases(query);
        // The size passed in is the one reported by the last QueryResult batch.
        SalesForceResultSet toRet = new SalesForceResultSet(connection, fields, aliases, query, results.getSize(), this);
        for (int i = 0; i < records.length; i++) {
            toRet.addRecord(records[i]);
        }
        return toRet;
    }

    /**
     * Builds a nested result set from a parent record's subquery element, using the given
     * connection and metadata rather than the helper's fields. Only children named "records"
     * become rows; any other child is skipped. The size is always passed as 1.
     */
    public SalesForceResultSet buildResultSetForSubquery(PartnerConnection connection, XmlObject subQueryResults, String query, HashMap<String, DescribeSObjectResult> metadataHash) throws DataSourceException {
        String[] fields = getFields(query);
        HashMap<String, String> aliases = getTableAliases(query);
        SalesForceResultSet toRet = new SalesForceResultSet(connection, fields, aliases, query, 1, this, metadataHash);

        Iterator<XmlObject> it = subQueryResults.getChildren();
        while (it.hasNext()) {
            XmlObject next = it.next();
            if (next.getName().getLocalPart().equals("records")) {
                toRet.addRecord(next);
            }
        }
        return toRet;
    }

    /**
     * Return a hashmap keyed by the table alias with the value being the actual
     * tables used in the query.
     *
     * @param query the query to get the aliases for.
     * @return the hashmap keyed by the table alias with the value being the actual
     *         tables used in the query. Tables without an alias are not included.
     */
    private HashMap<String, String> getTableAliases(String query) {
        HashMap<String, String> aliases = new HashMap<String, String>();

        // Starting one character before "from" lets the clause searches below begin there, and
        // fromInd + 5 then lands just past the keyword.
        int fromInd = getTopLevelFROM(query) - 1;
        int whereInd = query.toLowerCase().indexOf(" where ", fromInd);
        whereInd = (whereInd == -1 ? query.toLowerCase().indexOf(" where(", fromInd) : whereInd);

        int groupByInd = query.toLowerCase().indexOf(" group by ", fromInd);
        int havingInd = query.toLowerCase().indexOf(" having ", fromInd);
        int orderByInd = query.toLowerCase().indexOf(" order by ", fromInd);
        int limitInd = query.toLowerCase().indexOf(" limit ", fromInd);
        int offsetInd = query.toLowerCase().indexOf(" offset ", fromInd);
        int updateViewstatInd = query.toLowerCase().indexOf(" update viewstat", fromInd);

        int endInd = -1;
        // The clause end is picked by this fixed priority, not by position. Example: in "from
        // Account a where x = 1", the FROM clause ends at " where ".
        if (whereInd != -1) {
            endInd = whereInd;
        } else if (groupByInd != -1) {
            endInd = groupByInd;
        } else if (havingInd != -1) {
            endInd = havingInd;
        } else if (orderByInd != -1) {
            endInd = orderByInd;
        } else if (limitInd != -1) {
            endInd = limitInd;
        } else if (offsetInd != -1) {
            endInd = offsetInd;
        } else if (updateViewstatInd != -1) {
            endInd = updateViewstatInd;
        }

        String fromClause;
        if (endInd == -1) {
            fromClause = query.substring(fromInd + 5).trim();
        } else {
            fromClause = query.substring(fromInd + 5, endInd).trim();
        }

        // Example: "Account a, Contact c" gives a→Account and c→Contact. Entries without a space
        // have no alias and are left out.
        String[] tables = fromClause.split(",");
        for (int i = 0; i < tables.length; i++) {
            String current = tables[i].trim();
            if (current.contains(" ")) {
                String[] split = current.split("\\s");
                DebugException2.breakIf(split.length != 2);
                aliases.put(split[1], split[0]);
            }
        }
        return aliases;
    }

    /**
     * return the index of the string 'from' that appears in the top level of the
     * string query.
     *
     * @param query the sql query to look in
     * @return int the index of from, or -1 if there is no top level from.
     */
    private int getTopLevelFROM(String query) {
        char[] queryChars = query.toLowerCase().toCharArray();
        int braces = 0;
        // Parentheses are counted so that a "from" inside a subquery is skipped. A match must also
        // be followed by whitespace and must not follow a letter, digit or underscore, so names
        // such as "fromDate" or "x_from" do not count.
        for (int i = 0; i < queryChars.length; i++) {
            if (queryChars[i] == '(') braces++;
            else if (queryChars[i] == ')') braces--;
            else if (braces == 0 && queryChars[i] == 'f' && queryChars.length > i + 4 && queryChars[i + 1] == 'r' && queryChars[i + 2] == 'o' && queryChars[i + 3] == 'm'
                    && Character.isWhitespace(queryChars[i + 4]) && (i == 0 || !(Character.isLetterOrDigit(queryChars[i - 1]) || queryChars[i - 1] == '_'))) {
                return i;
            }
        }
        // Signals the debug hook before reporting that no top-level FROM was found.
        DebugException2.breakIfDebug();
        return -1;
    }

    /**
     * Return an array of column names for the select clause of the given query
     *
     * @return the array of column names for the select clause of the given query
     */
    private String[] getFields(String query) {
        int fromInd = getTopLevelFROM(query);
        // The search starts at offset 5 to skip the leading "select", so any "select" found is a
        // nested one.
        int subSelectInd = query.toLowerCase().trim().indexOf("select", 5);
        ArrayList<String> toRet = new ArrayList<String>();
        // Each nested select before the outer FROM is cut out in turn. Example: "select Id,
        // (select Name from Contacts) from Account" first adds "Contacts-SUBQUERY-select Name from
        // Contacts", then leaves "select Id,  from Account" for the top-level fields. Subquery
        // columns therefore come before top-level ones in the result.
        while (subSelectInd != -1 && subSelectInd < fromInd) {
            // Takes the nearest "(" before the nested select and the first ")" after it, so the
            // subquery must not contain parentheses of its own.
            subSelectInd = query.toLowerCase().lastIndexOf('(', subSelectInd);
            int endSubSelect = query.toLowerCase().indexOf(')', subSelectInd);
            String subquery = null;
            if (subSelectInd == -1 || endSubSelect == -1)
                break;
            subquery = query.substring(subSelectInd + 1, endSubSelect);
            if (subquery != null) {
                int innerFromIndex = subquery.toLowerCase().indexOf("from");
                String toAdd = subquery.substring(innerFromIndex + 4).trim();
                // Same text as SUBQUERY_DELIMINATOR, which marks the column as holding a nested
                // result.
                toAdd += "-SUBQUERY-" + subquery;
                toRet.add(toAdd);
                query = query.substring(0, subSelectInd) + query.substring(endSubSelect + 1);
                fromInd = getTopLevelFROM(query);
                subSelectInd = query.toLowerCase().trim().indexOf("select", 5);
            }
        }
        fromInd = getTopLevelFROM(query);
        int selectIndex = query.toLowerCase().indexOf("select");
        String fields = query.substring(selectIndex + 6, fromInd).trim();
        //now the only comma's that exist in this string should be inbetween top level field names
        String[] splitFields = fields.split(",");
        for (int i = 0; i < splitFields.length; i++) {
            String toAdd = splitFields[i];
            int commaInd = toAdd.indexOf(',');
            if (commaInd != -1) {
                toAdd = toAdd.substring(0, commaInd);
            }
            toAdd = toAdd.trim();
            // For "count(Id) cnt", the second word "cnt" is kept as the column name; a single word
            // such as "Name" is kept as it is.
            if (toAdd.contains(" ")) {
                toAdd = toAdd.split(" ")[1];
            }
            // Empty pieces, such as the one left behind after a subquery is cut out, are skipped.
            if (!toAdd.equals("")) { //only in case someone puts "select ,,,, from" in the query --very unlikely but good to catch.
                toRet.add(toAdd);
            }
        }
        // Copies the list into an array, keeping the order in which the columns were found.
        String[] temp = new String[toRet.size()];
        for (int i = 0; i < toRet.size(); i++) {
            temp[i] = toRet.get(i);
        }
        return temp;
    }
}

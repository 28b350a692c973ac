/*
 * Runs SQL selects and stored-procedure calls over one JDBC connection and hands back the rows as
 * JdbcResultSet objects. substituteVariables turns a query split at its variables into text with
 * '?' placeholders and collects the bound values into the shared params list. getQueryResults then
 * wraps the query and that same list in a JdbcSelect. If listeners are registered, it runs the
 * select once through notifySelect, then runs it again through executeSelect for the caller. Both
 * runners treat a query starting with "exec " as a stored-procedure call, rebuilt as a JDBC call
 * escape with typed bindings; any other query becomes a prepared statement with positional values.
 * resultSetToString reads the same params list to print the query with its values filled in.
 */
package net.evsavo.datasource.jdbc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.SelectBase;
import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.VarResults;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Log;
import net.evsavo.env.DebugException2;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datetime.EvsavoDateTime;

public class JdbcQueryHelper implements IDataSourceQueryHelper {
  /**
   * Matches "order by" with runs of spaces, tabs or line breaks before, between and after the two
   * words, in any letter case; changeSort uses it to find where the sort columns start.
   */
  private static final Pattern regexOrderBy = Pattern.compile("[\r\n\t ]+order[\r\n\t ]+by[\r\n\t ]+", Pattern.CASE_INSENSITIVE);

  /**
   * Set to null by closeConnection, after which prepare calls on this helper cannot succeed.
   */
  private ConnectionWrapper conn;
  private final Log log;
  /**
   * Passed to setQueryTimeout, which counts in seconds; a negative value leaves the driver's
   * default in place, and the stored-procedure path never applies it.
   */
  private final int timeout;
  /**
   * Filled only by addSelectListener; when it is empty, getQueryResults skips notifySelect
   * entirely, so the query runs just once.
   */
  private List<JdbcSelectListener> listeners = new ArrayList<JdbcSelectListener>();
  private JdbcDataSource dsp;
  /**
   * Shared between substituteVariables, which clears and refills it, getQueryResults, which
   * attaches this very list object to each select, and resultSetToString, which reads it.
   */
  private List params = new ArrayList();
  /**
   * Passed as the scrolling type to every prepareStatement and prepareCall, always paired with
   * read-only concurrency.
   */
  private int resultSetType;

  /**
   * The helper keeps the connection until closeConnection; dsp supplies value drill-down and the
   * test-mode flag, and is stored in every JdbcResultSet this helper creates.
   */
  public JdbcQueryHelper(ConnectionWrapper conn, Log log, int timeout,int resultSetType, JdbcDataSource dsp) {
    this.conn = conn;
    this.log = log;
    this.timeout = timeout;
    this.dsp = dsp;
    this.resultSetType = resultSetType;
  }

  /**
   * Data storage for the name, value, and type of stored procedures.
   */
  private class StoredProcParams {
    String name;
    /**
     * A one-letter binding code taken from the character before the quote, e.g. 'S' from S'abc'; a
     * space means no code was given, so the value is bound with setObject.
     */
    char type;
    String value;

    private StoredProcParams(String name, char type, String value) {
      this.name = name;
      this.type = type;
      this.value = value;
    }
  }

  /**
   * Get the connection in our object.
   *
   * @return The connection.
   */
  public Connection getConn() {
    // Returns the wrapper itself, or null once closeConnection has run.
    return conn;
  }

  /**
   * Close the connection.
   */
  public void closeConnection() {
    if (log.isDebugEnabled())
      log.debug("close()");

    // A second call returns here, because conn was nulled by the first.
    if (conn == null)
      return;
    try {
      conn.close();
    } catch (SQLException e) {
      log.error("connection close", e);
    }
    // Cleared even when close threw, so the failure is only logged and the helper never retries
    // the close.
    conn = null;
  }
  /**
   * Get the set of results for a query.
   *
   * @param query  A query as a select.
   * @param tagType The field to get (if create XPath node).
   * @return A set of either XPath nodes or Strings.
   * @throws net.evsavo.env.DataSourceException
   */
  @Override
  public IDataSourceResultSet getQueryResults(String query, String tagType) throws DataSourceException {
    try {
      // Wraps the query text, with its placeholders already substituted, into the select object
      // both runners take.
      JdbcDataSource.JdbcSelect pSelect = new JdbcDataSource.JdbcSelect(query);
      // This assigns the helper's own list, not a copy, so a later substituteVariables call clears
      // and refills the values this select will bind; substituteVariables must run before this
      // method.
      pSelect.parameters = params;
      // With listeners, notifySelect prepares and runs the statement on its own, so the database
      // sees the query once per listener run plus once more below.
      if (listeners.size() > 0)
        notifySelect(pSelect);
      // The returned result set keeps the open statement; it is not closed in this method.
      return executeSelect(pSelect);
    } catch (SQLException e) {
      // Any SQLException from either run is wrapped together with the query text.
      throw new DataSourceException("Failed to evaluate select: " + query, query, e, 1);
    }
  }
  /**
   * Insert the variables in a query.
   * @param queryParts The query split into pieces at each variable.
   * @param toInsert The value to insert at each variable point.
   * @param query The entire query
   * @param parameters The variable information
   * @return The query with substitutions
   */
  @Override
  public String substituteVariables(String[] queryParts, Object[] toInsert, String query, List<VarResults> parameters){
    // Rebuilds the query as placeholder SQL, e.g. parts {"select * from t where a = '", "'"} with
    // value 5 trace to "select * from t where a = ?" with params [5]. Only a literal substitution
    // pastes the value into the text itself.
    StringBuilder queryBuilder = new StringBuilder();
    // The values from a previous query are dropped first, so params always lines up with the '?'
    // marks of the text returned last.
    params.clear();
    boolean prevLiteral=false;
    for (int i = 0; i < queryParts.length; i++) {

      VarResults varOn = null;
      // Variable info is optional; without an entry at this index the part is treated as an
      // ordinary bound value.
      if (parameters != null && i >= 0 && i < parameters.size())
        varOn = parameters.get(i);

      boolean isLiteral = false;
      if (varOn != null)
        isLiteral = varOn.isLiteralSubstitution();

      // Drops the quote that closed a quoted variable, since a bound value needs none; after a
      // literal the quote is kept, so "a = '" + x + "'" stays "a = 'x'".
      if (queryParts[i].startsWith("'") && !prevLiteral)
        queryParts[i] = queryParts[i].substring(1);
      // Drops the quote that opened a quoted variable, except in the last part, which has no
      // variable after it, and before a literal, whose quotes must stay in the text.
      if (queryParts[i].endsWith("'") && i < queryParts.length - 1 && !isLiteral)
        queryParts[i] = queryParts[i].substring(0, queryParts[i].length() - 1);
      queryBuilder.append(queryParts[i]);

      // A literal value goes into the SQL as its toString text and adds nothing to params.
      if (isLiteral) {
        queryBuilder.append(toInsert[i]);
        prevLiteral = true;
      } else {
        prevLiteral=false;
        if (i < queryParts.length - 1) {
          int numParams=1;
          // A List value expands into one placeholder per element, e.g. [1, 2, 3] gives "?,?,?"
          // and adds all three values to params in order.
          if (toInsert[i] instanceof List) {
            params.addAll((List)toInsert[i]);
            numParams = ((List)toInsert[i]).size();
          } else
            params.add(toInsert[i]);
          // Each placeholder is written with a trailing comma, and the comma after the last one is
          // cut off right below.
          for (int j=0; j<numParams; j++)
            queryBuilder.append("?,");
          if (queryBuilder.length() > 0)
            queryBuilder.setLength(queryBuilder.length() - 1);
        }
      }
    }

    return queryBuilder.toString();
  }

  /**
   * Get the string represented by the result.
   * @param object The results object (one of the available types).
   * @return The value representing the object as a string. If the result contains null then a null is returned.
   */
  @Override
  public String valueToString(Object object) throws DataSourceException {
    // Null maps to null, not to an empty string.
    if (object == null)
      return null;
    if (object instanceof String)
      return (String)object;

    // Nested result sets are unwrapped to their first entry until something else appears; an empty
    // set gives null.
    while (object instanceof IDataSourceResultSet) {
      IDataSourceResultSet dsrs = (IDataSourceResultSet)object;
      if (dsrs.getFirst() == null) {
        DebugException2.breakIfDebug(); // not sure if we should return null or ""
        return null;
      }

      object = dsrs.getFirst();
    }
    // A row is reduced to the value returned by getFieldEx(0, 1, "").
    if (object instanceof DataSourceResultRow) {
      IDataSourceResultRow dsrr = (IDataSourceResultRow)object;
      object = dsrr.getFieldEx(0, 1, "").getValue();
    }

    // convert this value to a string
    if (object == null || object instanceof String)
      return (String)object;
    return object.toString();
  }


  /**
   * Notify listeners of the actual SQL select statement (with substitutions) used to query the DataSource.
   *
   * @param pSelect The select query.
   */
  private void notifySelect(JdbcDataSource.JdbcSelect pSelect) throws SQLException, DataSourceException {
    // Runs the select the same way executeSelect does, but hands the results to the listeners and
    // closes the statement itself, returning nothing.
    String select = pSelect.select.toString();
    if (log.isDebugEnabled()) {
      if (pSelect.parameters.size() == 0)
        log.debug("notifySelect(" + select + ")");
      else {
        StringBuffer buf = new StringBuffer("notifySelect(" + select + ", ");
          // Logs the values from the helper's params list, which is the same list as
          // pSelect.parameters when called from getQueryResults.
          for (int i = 0; i < params.size(); i++) {
            Object param = params.get(i);

            buf.append(param).append("; ");
        }
        buf.delete(buf.length() - 2, buf.length());
        buf.append(")");
        log.debug(buf.toString());
      }
    }

    PreparedStatement stmt = null;
    try {
      // Only the leading word "exec" followed by a space selects the stored-procedure path; the
      // check ignores case and surrounding spaces.
      if (select.toLowerCase().trim().startsWith("exec ")) {
        select = select.substring(4).trim();
        // For "[my proc] @a=S'abc', @b=?" the end is 9, the space after ']', because spaces inside
        // brackets do not end the name; exec keeps the brackets as "[my proc]".
        int end = ExtractLength(select);
        String exec = (end < select.length()) ? select.substring(0, end + 1).trim() : select;
        select = select.substring(end).trim();
        List<StoredProcParams> params = new ArrayList<StoredProcParams>();
        // Arguments are split at every comma, including commas inside quoted values, and each
        // piece must look like name=value or it is skipped.
        StringTokenizer tok = new StringTokenizer(select, ",", false);
        while (tok.hasMoreTokens()) {
          String entryOn = tok.nextToken();
          int pos = entryOn.indexOf('=');
          if (pos == -1)
            continue;
          String name = entryOn.substring(0, pos).trim();
          String val = entryOn.substring(pos + 1).trim();
          if (name.length() == 0 || val.length() == 0) {
            DebugException2.breakIfDebug();
            continue;
          }

          // val is valName or '1'val'
          if (val.length() < 4) {
            // Values of up to three characters carry no binding code and are kept as written, e.g.
            // "?" or "S?"; any quotes are removed later during binding.
            params.add(new StoredProcParams(name, ' ', val));
          } else if (val.charAt(1) == '\'' && val.charAt(val.length() - 1) == '\'') {
            // Form X'value': the first character is the binding code and the text between the
            // quotes is the value, e.g. S'abc' gives type 'S' and value "abc".
            params.add(new StoredProcParams(name, val.charAt(0), val.substring(2, val.length()-1).trim()));
          } else if (val.charAt(1) == '$' && val.charAt(2) == '{' && val.charAt(val.length() - 1) == '}') {
            // the ${xxx} format in a normal select (single name associated with subselect).
            DebugException2.breakIfDebug();
            // Form X${name}: keeps the code letter and stores the value as "{name"; the closing
            // brace is cut but the opening one is not.
            params.add(new StoredProcParams(name, val.charAt(0), val.substring(2, val.length()-1).trim()));
          } else {
            // Any other value is taken as text with no binding code, minus one pair of enclosing
            // quotes.
            if (val.charAt(0) == '\'' && val.charAt(val.length() - 1) == '\'')
              val = val.substring(1, val.length()-1).trim();
            params.add(new StoredProcParams(name, ' ', val));
          }
        }

        // Create a callable statement
        StringBuffer buf;
        // One '?' per parsed argument, e.g. two arguments give "{ call [my proc] (?,?) }"; with
        // none the escape has no parentheses.
        if (params.size() > 0) {
          buf = new StringBuffer("{ call " + exec + " (");
          for (int ind = 0; ind < params.size();ind++)
            buf.append("?,");
          if (params.size() > 0)
            buf.deleteCharAt(buf.length() - 1); // ending comma
          buf.append(") }");
        } else {
          buf = new StringBuffer("{ call " + exec + " }");
        }
        // Placeholders are numbered by argument position, so the index fallbacks below use ind +
        // 1.
        CallableStatement callStmt = conn.prepareCall(buf.toString(), this.resultSetType, ResultSet.CONCUR_READ_ONLY);
        stmt = callStmt;
        // When the driver reports named-parameter support, values are bound by the argument names
        // from the exec text; otherwise by position.
        boolean useName = conn.getMetaData().supportsNamedParameters();
        String cursorName = null; // cursor described by name
        int cursorIndex = 1; // else cursor described by index
        boolean usesCursor = false;
        // Each argument whose value is "?" consumes the next substituted value in order, so their
        // count must match pSelect.parameters or next() throws.
        Iterator itParams = pSelect.parameters.iterator();
        for (int ind = 0; ind < params.size();ind++) {
          StoredProcParams paramOn = params.get(ind);
          // A value of exactly "RETURN" marks the out parameter that carries the returned cursor;
          // the statement is then run with execute and the cursor read back after it.
          if (paramOn.value.equals("RETURN")) {
            // -10 is the Oracle cursor type
            if (useName) {
              callStmt.registerOutParameter(paramOn.name, -10);
              cursorName = paramOn.name;
            } else {
              DebugException2.breakIfDebug();
              callStmt.registerOutParameter(ind + 1, -10);
              cursorIndex = ind+1;
            }
            usesCursor = true;
            if (log.isDebugEnabled())
              log.debug("RETURN usesCursor = " + usesCursor + "; useName = " + useName + " cursorName = " + cursorName + "; cursorIndex = " + cursorIndex);
          } else {
              char typ = paramOn.type;
              // Handles a short "S?" form kept as-is by the parser: the first character becomes
              // the code and the value becomes "?", so the next substituted value is bound as a
              // string.
              if (paramOn.value.length() == 2 && paramOn.value.charAt(1) == '?') {
                // typical is "'?'", but just sees <val>'?' now.
                typ = paramOn.value.charAt(0);
                paramOn.value = paramOn.value.substring(1).trim();
              }
              // This assumes a non-empty value; an empty value would throw
              // StringIndexOutOfBoundsException here. Both surrounding quotes are removed.
              if (paramOn.value.charAt(0) == '\'' && paramOn.value.charAt(paramOn.value.length() - 1) == '\'') {
                paramOn.value = paramOn.value.substring(1, paramOn.value.length() - 1).trim();
              }

              // A literal value is bound as its text; only "?" pulls in a substituted value.
              Object paramValue = paramOn.value.equals("?") ? itParams.next() : paramOn.value;
              // Named binding uses the name without its leading '@', e.g. "@b" becomes "b"; this
              // runs after any fallback to index binding has been ruled out.
              if (useName && paramOn.name.startsWith("@"))
                paramOn.name =paramOn.name.substring(1).trim();
              // Library date-time values and plain java.util.Date values are both turned into
              // java.sql.Date before the type switch.
              if (paramValue instanceof EvsavoDateTime)
                paramValue = Date.valueOf(((EvsavoDateTime)paramValue).getLocalDateTime().toLocalDate());
              if (paramValue instanceof java.util.Date && !(paramValue instanceof java.sql.Date))
                paramValue = new Date(((java.util.Date)paramValue).getTime()); // convert to java.sql.Date
              try {
                // A value whose text is exactly "NULL" is bound as SQL null; this call uses the
                // name even when useName is false, and the catch below then retries by index.
                if (paramValue.toString().equals("NULL"))
                  callStmt.setNull(paramOn.name, Types.NULL);
                else {
                  // Unknown codes, including the space for values without a code, fall through to
                  // setObject.
                  switch (typ) {
                    case 'D': {
                      Date date;
                      if (paramValue instanceof EvsavoDateTime) {
                        DebugException2.breakIfDebug();
                        date = Date.valueOf(((EvsavoDateTime)paramValue).getLocalDate());
                      } else if (paramValue instanceof Date) {
                        date = (Date)paramValue;
                      } else {
                        // A date given as text is parsed with the default locale; dataToRaw is
                        // expected to return a EvsavoDateTime, otherwise the cast throws and the
                        // catch binds the raw value by index.
                        paramValue = StringTagFormatter.dataToRaw(paramValue.toString(), "DATE", "", Locale.getDefault(), false);
                        date = Date.valueOf(((EvsavoDateTime)paramValue).getLocalDate());
                      }
                      if (useName)
                        callStmt.setDate(paramOn.name, date);
                      else
                        callStmt.setDate(ind + 1, date);
                      break;
                    }
                    case 'N':   {
                        // is this an int, float, double, etc? Only know for sure an integer if no ".".
                        if (paramValue.toString().indexOf('.') == -1) {
                          // 'N' picks the Java type from the text: "12" is bound with setLong,
                          // "1.5" with setDouble.
                          long lVal = (paramValue instanceof Number) ? ((Number)paramValue).longValue() : Long.parseLong(paramValue.toString());
                          if (useName)
                            callStmt.setLong(paramOn.name, lVal);
                          else
                            callStmt.setLong(ind + 1, lVal);
                        } else {
                          DebugException2.breakIfDebug();
                          double dVal = (paramValue instanceof Number) ? ((Number)paramValue).doubleValue() : Double.parseDouble(paramValue.toString());
                          if (useName)
                            callStmt.setDouble(paramOn.name, dVal);
                          else
                            callStmt.setDouble(ind + 1, dVal);
                        }
                        break;
                    }
                    case 'S':
                      if (useName)
                        callStmt.setString(paramOn.name, paramValue.toString());
                      else
                        callStmt.setString(ind + 1, paramValue.toString());
                      break;
                    case 'b': {
                        DebugException2.breakIfDebug();
                        byte bVal = (paramValue instanceof Number) ? ((Number)paramValue).byteValue() : Byte.parseByte(paramValue.toString());
                        if (useName)
                          callStmt.setByte(paramOn.name, bVal);
                        else
                          callStmt.setByte(ind + 1, bVal);
                      break;
                    }
                    case 'c': {
                        DebugException2.breakIf(paramValue instanceof java.math.BigDecimal);
                        // 'c' binds an exact decimal, parsing the text when the value is not
                        // already a BigDecimal.
                        java.math.BigDecimal bdVal = (paramValue instanceof java.math.BigDecimal) ? (java.math.BigDecimal)paramValue : new java.math.BigDecimal(paramValue.toString());
                        if (useName)
                          callStmt.setBigDecimal(paramOn.name, bdVal);
                        else
                          callStmt.setBigDecimal(ind + 1, bdVal);
                      break;
                    }
                    case 'd': {
                        double dVal = (paramValue instanceof Number) ? ((Number)paramValue).doubleValue() : Double.parseDouble(paramValue.toString());
                        if (useName)
                          callStmt.setDouble(paramOn.name, dVal);
                        else
                          callStmt.setDouble(ind + 1, dVal);
                      break;
                    }
                    case 'f': {
                      float fVal = (paramValue instanceof Number) ? ((Number)paramValue).floatValue() : Float.parseFloat(paramValue.toString());
                      if (useName)
                        callStmt.setFloat(paramOn.name, fVal);
                      else
                        callStmt.setFloat(ind + 1, fVal);
                      break;
                    }
                    case 'i': {
                      int iVal = (paramValue instanceof Number) ? ((Number)paramValue).intValue() : Integer.parseInt(paramValue.toString());
                      if (useName)
                        callStmt.setInt(paramOn.name, iVal);
                      else
                        callStmt.setInt(ind + 1, iVal);
                      break;
                    }
                    case 'l': {
                      long lVal = (paramValue instanceof Number) ? ((Number)paramValue).longValue() : Long.parseLong(paramValue.toString());
                      if (useName)
                        callStmt.setLong(paramOn.name, lVal);
                      else
                        callStmt.setLong(ind + 1, lVal);
                      break;
                    }
                    case 'o': {
                      DebugException2.breakIf(paramValue instanceof java.lang.Boolean);
                      DebugException2.breakIf(!(paramValue instanceof java.lang.Boolean));
                      // 'o' parses text with Boolean.parseBoolean, so only "true" in any case
                      // gives true and every other text gives false.
                      boolean boolVal = (paramValue instanceof java.lang.Boolean) ? ((Boolean)paramValue).booleanValue() :
                              java.lang.Boolean.parseBoolean(paramValue.toString());
                      if (useName)
                        callStmt.setBoolean(paramOn.name, boolVal);
                      else
                        callStmt.setBoolean(ind + 1, boolVal);
                      break;
                    }
                    case 's': {
                      short sVal = (paramValue instanceof Number) ? ((Number)paramValue).shortValue() : java.lang.Short.parseShort(paramValue.toString());
                      if (useName)
                        callStmt.setShort(paramOn.name, sVal);
                      else
                        callStmt.setShort(ind + 1, sVal);
                      break;
                    }
                    // Also reached for the space code, letting the driver pick the SQL type from
                    // the Java class.
                    default:
                      if (useName)
                        callStmt.setObject(paramOn.name, paramValue);
                      else
                        callStmt.setObject(ind + 1, paramValue);
                      break;
                  }
                }
              } catch (Exception e) {
                // the paramOn.name failed - try by index
                if (paramValue.toString().equals("NULL"))
                  callStmt.setNull(ind + 1, Types.NULL);
                else
                  callStmt.setObject(ind + 1, paramValue);
              }
          }
        }
        // Without a cursor argument the call's own result set is read directly.
        if (!usesCursor) {
          ResultSet rs = stmt.executeQuery();
          JdbcResultSet resultSet = new JdbcResultSet(rs, stmt, dsp, select);
          notifySelectListeners(resultSet, pSelect);
          stmt.close();
          return;
        }
        // With a cursor argument the rows come from the out parameter, which is only filled after
        // execute.
        stmt.execute();

        JdbcResultSet resultSet;
        // The cursor is read by name when named binding is on and a name was recorded, else by its
        // position, which defaults to 1.
        if (useName && !StringUtils.isNullOrEmpty(cursorName)) {
          if (log.isDebugEnabled())
            log.debug("cursorName = " + cursorName);
          resultSet = new JdbcResultSet((ResultSet)callStmt.getObject(cursorName), stmt, dsp, select);
        } else {
          if (log.isDebugEnabled())
            log.debug("cursorIndex = " + cursorIndex + " (cursorName = " + cursorName + "useName = " + useName + ")");
          resultSet = new JdbcResultSet((ResultSet)callStmt.getObject(cursorIndex), stmt, dsp, select);
        }
        notifySelectListeners(resultSet, pSelect);
        stmt.close();
        return;
      }

      // Plain selects keep their '?' marks from substituteVariables and bind values by position,
      // starting at 1.
      stmt = conn.prepareStatement(select, this.resultSetType, ResultSet.CONCUR_READ_ONLY);
        // Zero is passed on, which in JDBC means no limit; only negative values skip the call.
        if (timeout >= 0)
          stmt.setQueryTimeout(timeout);

      int ind=1;
      Iterator it=pSelect.parameters.iterator();
      while (it.hasNext()) {
        Object value=it.next();

        // Each value is first reduced to a plain value by the data source before any type
        // conversion.
        value = dsp.drillDownToVal(value, null);
        if (value instanceof EvsavoDateTime)
          value = ((EvsavoDateTime)value).getSqlDate();
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date))
          value =  new Date(((java.util.Date)value).getTime()); // convert to java.sql.Date
        // A List still present at this point is bound as an Object array in a single placeholder.
        if (value instanceof List)
          value = ((List)value).toArray();

        // Values are bound in list order, so the list must hold exactly one value per '?' in the
        // text.
        stmt.setObject(ind, value);
        ind++;
      }

      // Listeners must read their rows inside handleSelectResults, because the statement is closed
      // right after they return.
      JdbcResultSet resultSet = new JdbcResultSet(stmt.executeQuery(), stmt, dsp, select);
      notifySelectListeners(resultSet, pSelect);
      stmt.close();
    } catch (SQLException ex) {
      // The statement is closed here when preparation, binding or execution fails; on success it
      // is closed once the listeners have been notified.
      if (stmt != null)
        stmt.close();
      // The statement is closed before the error is rethrown, so no handle is left open on
      // failure.
      throw new DataSourceException("Error on executeSelect", pSelect.select.toString(), ex, 1);
    }
  }


/**
     * Execute the select and return its results.
     */
    private JdbcResultSet executeSelect(JdbcDataSource.JdbcSelect pSelect) throws SQLException, DataSourceException {
      // Same parsing and binding as notifySelect, but the statement stays open and travels inside
      // the returned JdbcResultSet.
      String select = pSelect.select.toString();
      if (log.isDebugEnabled()) {
        if (pSelect.parameters.size() == 0)
          log.debug("executeSelect(" + select + ")");
        else {
          StringBuffer buf = new StringBuffer("executeSelect(" + select + ", ");
            for (int i = 0; i < this.params.size(); i++) {
              Object param = this.params.get(i);

              buf.append(param).append("; ");
          }
          buf.delete(buf.length() - 2, buf.length());
          buf.append(")");
          log.debug(buf.toString());
        }
      }

      PreparedStatement stmt = null;
      try {
        // Stored-procedure text such as "exec [my proc] @a=S'abc', @b=?" becomes "{ call [my proc]
        // (?,?) }" with "abc" bound as a string and @b taking the next substituted value.
        if (select.toLowerCase().trim().startsWith("exec ")) {
          select = select.substring(4).trim();
          int end = ExtractLength(select);
          String exec = (end < select.length()) ? select.substring(0, end + 1).trim() : select;
          select = select.substring(end).trim();
          List<StoredProcParams> params = new ArrayList<StoredProcParams>();
          StringTokenizer tok = new StringTokenizer(select, ",", false);
          while (tok.hasMoreTokens()) {
            String entryOn = tok.nextToken();
            int pos = entryOn.indexOf('=');
            if (pos == -1)
              continue;
            String name = entryOn.substring(0, pos).trim();
            String val = entryOn.substring(pos + 1).trim();
            if (name.length() == 0 || val.length() == 0) {
              DebugException2.breakIfDebug();
              continue;
            }

            // val is valName or '1'val'
            if (val.length() < 4) {
              params.add(new StoredProcParams(name, ' ', val));
            } else if (val.charAt(1) == '\'' && val.charAt(val.length() - 1) == '\'') {
              params.add(new StoredProcParams(name, val.charAt(0), val.substring(2, val.length()-1).trim()));
            } else if (val.charAt(1) == '$' && val.charAt(2) == '{' && val.charAt(val.length() - 1) == '}') {
              // the ${xxx} format in a normal select (single name associated with subselect).
              DebugException2.breakIfDebug();
              params.add(new StoredProcParams(name, val.charAt(0), val.substring(2, val.length()-1).trim()));
            } else {
              if (val.charAt(0) == '\'' && val.charAt(val.length() - 1) == '\'')
                val = val.substring(1, val.length()-1).trim();
              params.add(new StoredProcParams(name, ' ', val));
            }
          }

          // Create a callable statement
          StringBuffer buf;
          if (params.size() > 0) {
            buf = new StringBuffer("{ call " + exec + " (");
            for (int ind = 0; ind < params.size();ind++)
              buf.append("?,");
            if (params.size() > 0)
              buf.deleteCharAt(buf.length() - 1); // ending comma
            buf.append(") }");
          } else {
            buf = new StringBuffer("{ call " + exec + " }");
          }
          CallableStatement callStmt = conn.prepareCall(buf.toString(), this.resultSetType, ResultSet.CONCUR_READ_ONLY);
          stmt = callStmt;
          // Decided once per call from the connection metadata, and it controls both the binding
          // style and how the cursor is read back.
          boolean useName = conn.getMetaData().supportsNamedParameters();
          String cursorName = null; // cursor described by name
          int cursorIndex = 1; // else cursor described by index
          boolean usesCursor = false;
          Iterator itParams = pSelect.parameters.iterator();
          for (int ind = 0; ind < params.size();ind++) {
            StoredProcParams paramOn = params.get(ind);
            if (paramOn.value.equals("RETURN")) {
              // -10 is the Oracle cursor type
              if (useName) {
                callStmt.registerOutParameter(paramOn.name, -10);
                cursorName = paramOn.name;
              } else {
                DebugException2.breakIfDebug();
                callStmt.registerOutParameter(ind + 1, -10);
                cursorIndex = ind+1;
              }
              usesCursor = true;
              if (log.isDebugEnabled())
                log.debug("RETURN usesCursor = " + usesCursor + "; useName = " + useName + " cursorName = " + cursorName + "; cursorIndex = " + cursorIndex);
            } else {
                char typ = paramOn.type;
                if (paramOn.value.length() == 2 && paramOn.value.charAt(1) == '?') {
                  // typical is "'?'", but just sees <val>'?' now.
                  typ = paramOn.value.charAt(0);
                  paramOn.value = paramOn.value.substring(1).trim();
                }
                // Strips one pair of enclosing quotes left on short values, e.g. "'x'" becomes
                // "x".
                if (paramOn.value.charAt(0) == '\'' && paramOn.value.charAt(paramOn.value.length() - 1) == '\'') {
                  // A value of exactly two quotes becomes the empty string.
                  if (paramOn.value.equals("''"))
                    paramOn.value = "";
                  else
                    paramOn.value = paramOn.value.substring(1, paramOn.value.length() - 1).trim();
                }

                // Each "?" value takes the next entry of pSelect.parameters in order.
                Object paramValue = paramOn.value.equals("?") ? itParams.next() : paramOn.value;
                if (useName && paramOn.name.startsWith("@"))
                  paramOn.name = paramOn.name.substring(1).trim();
                if (paramValue instanceof EvsavoDateTime)
                  paramValue = Date.valueOf(((EvsavoDateTime)paramValue).getLocalDateTime().toLocalDate());
                if (paramValue instanceof java.util.Date && !(paramValue instanceof java.sql.Date))
                  paramValue = new Date(((java.util.Date)paramValue).getTime()); // convert to java.sql.Date
                try {
                  if (paramValue.toString().equals("NULL"))
                    callStmt.setNull(paramOn.name, Types.NULL);
                  else {
                    switch (typ) {
                      case 'D': {
                        Date date;
                        if (paramValue instanceof EvsavoDateTime) {
                          DebugException2.breakIfDebug();
                          date = Date.valueOf(((EvsavoDateTime)paramValue).getLocalDate());
                        } else if (paramValue instanceof Date) {
                          date = (Date)paramValue;
                        } else {
                          paramValue = StringTagFormatter.dataToRaw(paramValue.toString(), "DATE", "", Locale.getDefault(), false);
                          date = Date.valueOf(((EvsavoDateTime)paramValue).getLocalDate());
                        }
                        if (useName)
                          callStmt.setDate(paramOn.name, date);
                        else
                          callStmt.setDate(ind + 1, date);
                        break;
                      }
                      case 'N': {
                        // is this an int, float, double, etc? Only know for sure an integer if no ".".
                        if (paramValue.toString().indexOf('.') == -1) {
                          long lVal = (paramValue instanceof Number) ? ((Number)paramValue).longValue() : Long.parseLong(paramValue.toString());
                          if (useName)
                            callStmt.setLong(paramOn.name, lVal);
                          else
                            callStmt.setLong(ind + 1, lVal);
                        } else {
                          DebugException2.breakIfDebug();
                          double dVal = (paramValue instanceof Number) ? ((Number)paramValue).doubleValue() : Double.parseDouble(paramValue.toString());
                          if (useName)
                            callStmt.setDouble(paramOn.name, dVal);
                          else
                            callStmt.setDouble(ind + 1, dVal);
                        }
                          break;
                      }
                      case 'S':
                        if (useName)
                          callStmt.setString(paramOn.name, paramValue.toString());
                        else
                          callStmt.setString(ind + 1, paramValue.toString());
                        break;
                      case 'b': {
                        DebugException2.breakIfDebug();
                        byte bVal = (paramValue instanceof Number) ? ((Number)paramValue).byteValue() : Byte.parseByte(paramValue.toString());
                        if (useName)
                          callStmt.setByte(paramOn.name, bVal);
                        else
                          callStmt.setByte(ind + 1, bVal);
                        break;
                      }
                      case 'c': {
                        DebugException2.breakIf(paramValue instanceof java.math.BigDecimal);
                        java.math.BigDecimal bdVal = (paramValue instanceof java.math.BigDecimal) ? (java.math.BigDecimal)paramValue : new java.math.BigDecimal(paramValue.toString());
                        if (useName)
                          callStmt.setBigDecimal(paramOn.name, bdVal);
                        else
                          callStmt.setBigDecimal(ind + 1, bdVal);
                        break;
                      }
                      case 'd': {
                        double dVal = (paramValue instanceof Number) ? ((Number)paramValue).doubleValue() : Double.parseDouble(paramValue.toString());
                        if (useName)
                          callStmt.setDouble(paramOn.name, dVal);
                        else
                          callStmt.setDouble(ind + 1, dVal);
                        break;
                      }
                      case 'f': {
                        float fVal = (paramValue instanceof Number) ? ((Number)paramValue).floatValue() : Float.parseFloat(paramValue.toString());
                        if (useName)
                          callStmt.setFloat(paramOn.name, fVal);
                        else
                          callStmt.setFloat(ind + 1, fVal);
                        break;
                      }
                      case 'i': {
                        int iVal = (paramValue instanceof Number) ? ((Number)paramValue).intValue() : Integer.parseInt(paramValue.toString());
                        if (useName)
                          callStmt.setInt(paramOn.name, iVal);
                        else
                          callStmt.setInt(ind + 1, iVal);
                        break;
                      }
                      case 'l': {
                        long lVal = (paramValue instanceof Number) ? ((Number)paramValue).longValue() : Long.parseLong(paramValue.toString());
                        if (useName)
                          callStmt.setLong(paramOn.name, lVal);
                        else
                          callStmt.setLong(ind + 1, lVal);
                        break;
                      }
                      // 'O' binds the value unchanged with setObject, the same as the default
                      // branch.
                      case 'O':
                        if (useName)
                          callStmt.setObject(paramOn.name, paramValue);
                        else
                          callStmt.setObject(ind + 1, paramValue);
                        break;
                      case 'o': {
                        DebugException2.breakIf(paramValue instanceof java.lang.Boolean);
                        DebugException2.breakIf(!(paramValue instanceof java.lang.Boolean));
                        boolean boolVal = (paramValue instanceof java.lang.Boolean) ? ((Boolean)paramValue).booleanValue() :
                                java.lang.Boolean.parseBoolean(paramValue.toString());
                        if (useName)
                          callStmt.setBoolean(paramOn.name, boolVal);
                        else
                          callStmt.setBoolean(ind + 1, boolVal);
                        break;
                      }
                      case 's': {
                        short sVal = (paramValue instanceof Number) ? ((Number)paramValue).shortValue() : java.lang.Short.parseShort(paramValue.toString());
                        if (useName)
                          callStmt.setShort(paramOn.name, sVal);
                        else
                          callStmt.setShort(ind + 1, sVal);
                        break;
                      }
                      default:
                        if (useName)
                          callStmt.setObject(paramOn.name, paramValue);
                        else
                          callStmt.setObject(ind + 1, paramValue);
                        break;
                    }
                  }
                } catch (Exception e) {
                  // the paramOn.name failed - try by index
                  if (paramValue.toString().equals("NULL"))
                    callStmt.setNull(ind + 1, Types.NULL);
                  else
                    callStmt.setObject(ind + 1, paramValue);
                }
            }
          }
          if (!usesCursor) {
            ResultSet rs = stmt.executeQuery();
            // The open statement is handed to the result set, not closed here.
            return new JdbcResultSet(rs, stmt, dsp, select);
          }
          // The rows come from the cursor out parameter, which is only filled after execute.
          stmt.execute();

          JdbcResultSet resultSet;
          if (useName && !StringUtils.isNullOrEmpty(cursorName)) {
            if (log.isDebugEnabled())
              log.debug("cursorName = " + cursorName);
            resultSet = new JdbcResultSet((ResultSet)callStmt.getObject(cursorName), stmt, dsp, select);
          } else {
            if (log.isDebugEnabled())
              log.debug("cursorIndex = " + cursorIndex + " (cursorName = " + cursorName + "useName = " + useName + ")");
            resultSet = new JdbcResultSet((ResultSet)callStmt.getObject(cursorIndex), stmt, dsp, select);
          }
          return resultSet;
        }

        // The prepared statement is scrollable or forward-only according to resultSetType, and
        // always read-only.
        stmt = conn.prepareStatement(select, this.resultSetType, ResultSet.CONCUR_READ_ONLY);
          if (timeout >= 0)
            stmt.setQueryTimeout(timeout);

        int ind=1;
        Iterator it=pSelect.parameters.iterator();
        while (it.hasNext()) {
          Object value=it.next();

          value = dsp.drillDownToVal(value, null);
          // In test mode a EvsavoDateTime is left unchanged here; the following java.util.Date
          // check does not convert it either.
          if (value instanceof EvsavoDateTime && !dsp.forTesting())
            value = ((EvsavoDateTime)value).getSqlDate();
          if (value instanceof java.util.Date && !(value instanceof java.sql.Date))
            value =  new Date(((java.util.Date)value).getTime()); // convert to java.sql.Date
          if (value instanceof List)
            value = ((List)value).toArray();

          stmt.setObject(ind, value);
          ind++;
        }

        // The caller receives the statement still open inside the result set.
        final JdbcResultSet resultSet = new JdbcResultSet(stmt.executeQuery(), stmt, dsp, select);
        return resultSet;
      } catch (SQLException ex) {
        if (stmt != null)
          stmt.close();
        throw new DataSourceException("Error on executeSelect", pSelect.select.toString(), ex, 1);
      }
    }

  /**
   * Notify listeners of the actual SQL select statement being performed on the DataSource as well as
   * of the results.
   *
   * @param results The results of the select just done.
   * @param pSelect The query.
   */
  private void notifySelectListeners(JdbcResultSet results, JdbcDataSource.JdbcSelect pSelect) throws SQLException, DataSourceException {
    // Each listener gets a new ResultSet from running the statement again, not the rows of
    // results, so each listener adds one more execution of the query.
    if (listeners == null || listeners.size() <= 0)
      return;

    // each listener gets its own result set.
    if (listeners != null)
      for (final JdbcSelectListener listenerOn : listeners)
        listenerOn.handleSelectResults(results.statement.executeQuery(), pSelect);
  }

  /**
   * Add a listener to select call, so can easily get the select results.
   *
   * @param listener   The listener to notify
   */
  public void addSelectListener(JdbcSelectListener listener) {
    // Listeners are never removed, and they are notified in the order they were added.
    listeners.add(listener);
  }

    /**
     * Extract the full name of the stored proc out of the complete line. Does more than just
     * take to the first space since '[' to ']' counts as one name even with spaces.
     * @param select The context line.
     * @return The stored procedure name.
     */
    private String ExtractName(String select) {
      // Drops the brackets but keeps the spaces inside them, e.g. "[my proc] @a=1" gives "my
      // proc".
      boolean inBracket=false;
      StringBuffer exec = new StringBuffer();
      for (int pos=0; pos < select.length(); pos++) {
        if (select.charAt(pos) == ' ' && !inBracket)
            break;
        if (select.charAt(pos) == '[' && !inBracket) {
            inBracket = true;
        } else if (select.charAt(pos) == ']' && inBracket) {
          inBracket = false;
        } else
          exec.append(select.charAt(pos));
      }
      return exec.toString().trim();
    }

    /**
     * Extract the part of the line that is the stored proc name.
     * @param select The context line.
     * @return The length of the stored procedure name.
     */
    private int ExtractLength(String select) {
    // Counts up to the first space outside brackets, e.g. "[my proc] @a=1" gives 9 and "proc"
    // gives 4, the full length.
    boolean inBracket=false;
    int pos;
      for (pos=0; pos < select.length(); pos++) {
        if (select.charAt(pos) == ' ' && !inBracket)
            break;
        if (select.charAt(pos) == '[' && !inBracket)
            inBracket = true;
        else if (select.charAt(pos) == ']' && inBracket)
                inBracket = false;
      }
      // The value is the index of the ending space, or the string length when no such space
      // exists.
      return pos;
    }

    /**
     * Change the sort order as per the user settings.
     * @param subStr The query string so far (for finding end of query).
     * @param sv The settings to apply on the query.
     */
  private static void changeSort(StringBuffer subStr, SelectBase sv) {
    // Sort value 0 leaves the query alone; 2 sorts descending and any other non-zero value
    // ascending.
    if (sv.getSort() == 0)
      return;
    DebugException2.breakIfDebug();

    // If no order by, ignore.
    Matcher matcher = regexOrderBy.matcher(subStr.toString());
    if (!matcher.matches()) {
      DebugException2.breakIfDebug();
      return;
    }

    // at the end is the order by <col1>,...
    DebugException2.breakIfDebug();
    matcher.find(0);
    // The column list is everything after the matched "order by" and its whitespace, split at
    // commas.
    String[] orderColumns = subStr.toString().substring(matcher.end()).split(",");
    if (orderColumns.length == 0) {
      DebugException2.breakIfDebug();
      return;
    }

    // remove the direction
    DebugException2.breakIfDebug();
    // Strips any existing direction word from each column, e.g. "name desc" becomes "name", so
    // only the new direction appears.
    for (int ind=0; ind<orderColumns.length; ind++) {
      orderColumns[ind] = orderColumns[ind].trim();
      String lcColumns = orderColumns[ind].toLowerCase();
      if (lcColumns.endsWith(" desc")) {
        orderColumns[ind] = orderColumns[ind].substring(0, orderColumns[ind].length() - 5).trim();
      } else if (lcColumns.endsWith(" asc")) {
        DebugException2.breakIfDebug();
        orderColumns[ind] = orderColumns[ind].substring(0, orderColumns[ind].length() - 4).trim();
      } else if (lcColumns.endsWith(" descending")) {
        DebugException2.breakIfDebug();
        orderColumns[ind] = orderColumns[ind].substring(0, orderColumns[ind].length() - 11).trim();
      } else if (lcColumns.endsWith(" ascending")) {
        DebugException2.breakIfDebug();
        orderColumns[ind] = orderColumns[ind].substring(0, orderColumns[ind].length() - 10).trim();
      }
    }

    // rewrite with correct direction
    DebugException2.breakIfDebug();
    // Replaces the old column list, e.g. " order by a desc, b" with sort 2 becomes " order by  a
    // desc, b desc", with every column given the same direction.
    subStr.delete(matcher.end(), subStr.length());
    String dir = (sv.getSort() == 2) ? "desc" : "asc";
    for (int ind=0; ind<orderColumns.length; ind++)
      subStr.append(' ').append(orderColumns[ind].trim()).append(' ').append(dir).append(',');
    subStr.deleteCharAt(subStr.length() - 1); // remove ending comma
  }

  /**
   * Iterate the nodes for the query.
   * @param resultSet The result set to iterate.
   * @return The Iterator of nodes.
   */
  @Override
  public Iterator selectNodes(IDataSourceResultSet resultSet) {
    // Returns the row iterator of the given result set unchanged.
    return resultSet.getRowIterator();
  }

  /**
   * Check if the object is a selected node.
   * @param value The object to check.
   * @return boolean if the object is a selected node.
   */
  @Override
  public boolean isValidSet(Object value) {
    // Always false, whatever value is passed.
    return false;
  }

  /**
   * Gets the correct value to use for an object if is required.
   * @param o The key object.
   * @return The correct fixed up string.
   */
  @Override
  public String getValueFromKey(Object o) {
    // Returns the key's text; a null key throws NullPointerException.
    return o.toString();
  }

  /**
   * Check to see if query is a valid select and it can be executed as is.
   * @param query The query to check.
   * @return if this query is valid and can be executed.
   */
  @Override
  public boolean isValidQuery(String query) {
    // Delegates the check to StringUtils.isSqlSelect.
    return StringUtils.isSqlSelect(query);
  }

  /**
   * Modify the query with extra information required to run.
   * @param query The query to repair.
   * @param resultRow The context (row) that query will be done on.
   * @return The repaired query.
   */
  @Override
  public String fixQuery(String query, IDataSourceResultRow resultRow) {
    // Returns the query unchanged; the row is not used.
    return query;
  }

  /**
   * Insert the actual values being substituted so can build a query that could be run directly.
   * @param query The query in '?' format.
   * @return The completed query.
   */
  @Override
  public Object resultSetToString(String query) {
    // Fills the '?' marks left to right with params in order, e.g. "a=? and b=?" with [5, null]
    // gives "a=5 and b=".
    for (int i = 0; i < params.size(); i++) {
      Object param = params.get(i);

      String paramStr;
      // Dates are printed in the short date style of the default locale.
      if (param instanceof java.util.Date) {
        DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
        paramStr = df.format(param);
      } else
        paramStr = (param == null) ? "" : param.toString();
      // Boolean values get "()" appended, e.g. true is printed as "true()".
      if (param instanceof java.lang.Boolean)
        paramStr = paramStr + "()";

      // quoteReplacement keeps any '$' or '\' in a value from being read as a group reference; a
      // '?' inside a string literal is filled just like a placeholder.
      query = query.replaceFirst("\\?", Matcher.quoteReplacement(paramStr));
    }
      // Placeholders beyond the number of params stay as '?', and extra params change nothing.
      return query;
  }
}

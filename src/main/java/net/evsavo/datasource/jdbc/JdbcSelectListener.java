package net.evsavo.datasource.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import net.evsavo.env.DataSourceException;

/**
 * Notified of each select a JdbcDataSource runs, with its own result set of that select.
 */
public interface JdbcSelectListener {

    /**
     * Called after a select is run.
     *
     * @param results the rows of the select; the listener reads them.
     * @param select  the select that was run.
     */
    void handleSelectResults(ResultSet results, JdbcDataSource.JdbcSelect select) throws SQLException, DataSourceException;
}

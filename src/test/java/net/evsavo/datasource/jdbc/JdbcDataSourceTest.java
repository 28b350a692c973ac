package net.evsavo.datasource.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import net.evsavo.datasource.TagRun;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;

/** On the MariaDB and the PostgreSQL server that .ci/run starts on loopback. */
@RunWith(Parameterized.class)
public class JdbcDataSourceTest {

    /**
     * "{0}" labels each run with its driver class.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> servers() {
        return Arrays.asList(new Object[][]{
                {"org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1/evsavo"},
                {"org.postgresql.Driver", "jdbc:postgresql://127.0.0.1/evsavo"}});
    }

    private final String driver;
    private final String url;
    private JdbcDataSource ds;

    public JdbcDataSourceTest(String driver, String url) {
        this.driver = driver;
        this.url = url;
    }

    @Before
    public void createTables() throws Exception {
        // Tables are rebuilt before every test so rows never carry over; "if exists" lets the
        // first run start on an empty database.
        try (Connection c = DriverManager.getConnection(url, "evsavo", "evsavo"); Statement st = c.createStatement()) {
            st.execute("drop table if exists tx2_line");
            st.execute("drop table if exists tx2_order");
            st.execute("create table tx2_order (id int primary key, customer varchar(20))");
            st.execute("create table tx2_line (order_id int, product varchar(20))");
            // Multi-row VALUES is accepted by both MariaDB and PostgreSQL.
            st.execute("insert into tx2_order values (1, 'Ann'), (2, 'Bob')");
            st.execute("insert into tx2_line values (1, 'Pen'), (2, 'Ink'), (2, 'Pad')");
        }
        // Opened only after the rows exist; a JDBC connection auto-commits by default, so they are
        // visible to it.
        ds = new JdbcDataSource(driver, url, "evsavo", "evsavo");
    }

    @After
    public void dropTables() throws Exception {
        // The data source is closed before its tables are dropped.
        ds.close();
        try (Connection c = DriverManager.getConnection(url, "evsavo", "evsavo"); Statement st = c.createStatement()) {
            st.execute("drop table tx2_line");
            st.execute("drop table tx2_order");
        }
    }

    /** A query under a forEach may take a value of the row above it: ${item.id}. */
    @Test
    public void innerQueryTakesValueOfOuterRow() throws Exception {
        // Order 1 (Ann) has Pen; order 2 (Bob) has Ink and Pad, sorted by product.
        assertEquals(Arrays.asList("Ann[Pen]", "Bob[Ink, Pad]"), TagRun.nested(ds,
                "select id, customer from tx2_order order by id", "${item.customer}",
                "select product from tx2_line where order_id = ${item.id} order by product", "${sub.product}"));
    }

    @Test
    public void badSqlOrLoginGivesTheSourcesException() throws Exception {
        assertThrows(DataSourceException.class, () -> TagRun.outs(ds, "select nothing from tx2_nowhere", "${item.nothing}"));
        // A wrong password fails in the constructor, as a connection error rather than a query
        // error.
        assertThrows(DataConnectionException.class, () -> new JdbcDataSource(driver, url, "evsavo", "wrong"));
    }
}

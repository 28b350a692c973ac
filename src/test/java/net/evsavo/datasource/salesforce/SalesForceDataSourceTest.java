package net.evsavo.datasource.salesforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.evsavo.datasource.TagRun;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.stubs.salesforce.SalesforceStandInServer;

/** Against the Salesforce SOAP stand-in on loopback; the login URL comes from salesforce.login.url. */
public class SalesForceDataSourceTest {

    private static SalesforceStandInServer server;

    /**
     * Builds a row from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2)
            row.put((String) kv[i], kv[i + 1]);
        return row;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        Map<String, List<Map<String, Object>>> data = new LinkedHashMap<String, List<Map<String, Object>>>();
        data.put("Account", new ArrayList<Map<String, Object>>(Arrays.asList(
                row("Id", "001000000000001AAA", "Name", "Acme"),
                row("Id", "001000000000002AAA", "Name", "Globex"),
                row("Id", "001000000000003AAA", "Name", "Initech"))));
        data.put("Contact", new ArrayList<Map<String, Object>>(Arrays.asList(
                row("LastName", "Ames", "AccountId", "001000000000001AAA"),
                row("LastName", "Baker", "AccountId", "001000000000002AAA"),
                row("LastName", "Cole", "AccountId", "001000000000002AAA"))));
        // The server expects the password and token joined, while the data source is given them
        // separately ("secret", "TOKEN").
        server = new SalesforceStandInServer(data, "user@example.com", "secretTOKEN");
        // With a batch size of 2, the three accounts need a second fetch.
        server.setBatchSize(2);
        server.start();
        // Set after start so the real port is known, and cleared in stopServer so later tests do
        // not reach this server.
        System.setProperty("salesforce.login.url", server.getLoginUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("salesforce.login.url");
    }

    /**
     * Rows beyond the first batch are fetched (queryMore); a child subquery is walked by an inner
     * forEach, also where it is empty (the service sends no rows, not an empty list).
     */
    @Test
    public void readsAllBatchesAndChildRows() throws Exception {
        SalesForceDataSource ds = new SalesForceDataSource("user@example.com", "secret", "TOKEN", true);
        // Accounts come sorted by name; Initech has no contacts, so its brackets stay empty.
        assertEquals(Arrays.asList("Acme[Ames]", "Globex[Baker, Cole]", "Initech[]"), TagRun.nested(ds,
                "select Name, (select LastName from Contacts order by LastName) from Account order by Name", "${item.Name}",
                "${item.Contacts}", "${sub.LastName}"));
        ds.close();
    }

    @Test
    public void badQueryFieldOrLoginGivesTheSourcesException() throws Exception {
        SalesForceDataSource ds = new SalesForceDataSource("user@example.com", "secret", "TOKEN", true);
        // A bad field in the query and a bad field in the out tag must both give
        // DataSourceException.
        assertThrows(DataSourceException.class, () -> TagRun.outs(ds, "select Nope from Account", "${item.Nope}"));
        assertThrows(DataSourceException.class, () -> TagRun.outs(ds, "select Name from Account", "${item.Nope}"));
        ds.close();
        // A wrong password fails in the constructor, as a connection error.
        assertThrows(DataConnectionException.class, () -> new SalesForceDataSource("user@example.com", "wrong", "TOKEN", true));
    }
}

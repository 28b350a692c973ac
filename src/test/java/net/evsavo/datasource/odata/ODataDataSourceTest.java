package net.evsavo.datasource.odata;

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
import net.evsavo.env.DataSourceException;
import net.evsavo.stubs.odata.ODataStandInServer;

/** Against the OData v2 stand-in server on loopback. */
public class ODataDataSourceTest {

    private static ODataStandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        List<Map<String, Object>> products = new ArrayList<Map<String, Object>>();
        String[] names = {"Pen", "Ink", "Pad"};
        double[] prices = {1.5, 3.25, 2};
        for (int i = 0; i < names.length; i++) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("ID", i + 1);
            row.put("Name", names[i]);
            row.put("Price", prices[i]);
            products.add(row);
        }
        Map<String, List<Map<String, Object>>> data = new LinkedHashMap<String, List<Map<String, Object>>>();
        data.put("Products", products);
        server = new ODataStandInServer(data);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The query's $filter and $orderby options reach the service ('&' written &amp; in a tag). */
    @Test
    public void passesQueryOptions() throws Exception {
        ODataDataSource ds = new ODataDataSource(server.getServiceRoot());
        assertEquals(Arrays.asList("Pad", "Ink"), TagRun.outs(ds, "Products?$filter=Price ge 2&amp;$orderby=Name desc", "${item.Name}"));
    }

    /**
     * A date-time with an offset is read at its own date: early on Monday 8 January 2024 at +05:00 (still Sunday
     * in UTC) is in ISO week 2, and early on 1 January 2024 at +05:00 (still 2023 in UTC) is in 2024.
     */
    @Test
    public void dateFunctionsReadTheValuesOwnDate() throws Exception {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("ID", 1);
        row.put("When", "2024-01-08T01:00:00+05:00");
        row.put("NewYear", "2024-01-01T01:00:00+05:00");
        row.put("Later", "2024-03-31T01:00:00+05:00");
        Map<String, List<Map<String, Object>>> data = new LinkedHashMap<String, List<Map<String, Object>>>();
        data.put("Events", new ArrayList<Map<String, Object>>(Arrays.asList(row)));
        ODataStandInServer events = new ODataStandInServer(data);
        events.start();
        try {
            ODataDataSource ds = new ODataDataSource(events.getServiceRoot());
            assertEquals(Arrays.asList("2"), TagRun.outs(ds, "Events", "=WEEKNUM(${item.When})"));
            assertEquals(Arrays.asList("0.25"), TagRun.outs(ds, "Events", "=YEARFRAC(${item.NewYear},${item.Later})"));
        } finally {
            events.stop();
        }
    }

    @Test
    public void unknownSetOrFieldGivesDataSourceException() throws Exception {
        ODataDataSource ds = new ODataDataSource(server.getServiceRoot());
        assertThrows(DataSourceException.class, () -> TagRun.outs(ds, "Nothing", "${item.Name}"));
        assertThrows(DataSourceException.class, () -> TagRun.outs(ds, "Products", "${item.Nope}"));
        assertThrows(DataSourceException.class, () -> TagRun.outs(ds, "Products?$filter=Nope eq 1", "${item.Name}"));
    }
}

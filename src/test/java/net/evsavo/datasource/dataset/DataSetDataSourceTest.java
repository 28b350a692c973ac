package net.evsavo.datasource.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import net.evsavo.datasource.TagRun;
import net.evsavo.datasource.dom4j.Dom4jDataSource;
import net.evsavo.datasource.jsonxpath.JsonXpathDataSource;
import net.evsavo.env.DataConnectionException;

public class DataSetDataSourceTest {

    private static final String XML = "<root><item id='1'><name>Pen</name><price>1.5</price></item>"
            + "<item id='2'><name>Ink</name><price>3.25</price></item></root>";

    /** $[name] in a query stands for the data set's select, on the XPath 1 source too. */
    @Test
    public void combinesQueryWithTheDataSetSelect() throws Exception {
        Dom4jDataSource xml = new Dom4jDataSource(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
        // The data set "items" stands for "/root/item" on the XML source.
        DataSetDataSource ds = new DataSetDataSource("items", "/root/item", xml);
        // The set's select takes the place of $[items] before the filter runs; only Ink, at 3.25,
        // is above 2.
        assertEquals(Arrays.asList("Ink"), TagRun.outs(ds, "/$[items][price > 2]", "${item}/name"));
    }

    /** A source that cannot hold data sets is refused with the data set's own error. */
    @Test
    public void refusesSourceWithoutDataSets() throws Exception {
        JsonXpathDataSource json = new JsonXpathDataSource(new ByteArrayInputStream("{\"a\":1}".getBytes(StandardCharsets.UTF_8)));
        // The refusal comes from the constructor, before any query is run.
        assertThrows(DataConnectionException.class, () -> new DataSetDataSource("items", "/root/a", json));
    }
}

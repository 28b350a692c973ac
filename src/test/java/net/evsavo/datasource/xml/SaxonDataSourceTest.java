package net.evsavo.datasource.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import net.evsavo.datasource.TagRun;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.DataSourceReportTest;

public class SaxonDataSourceTest {

    /** The two items (Pen 1.5, Ink 3.25) of the report tests, and their schema. */
    private static final String XML = DataSourceReportTest.XML;
    /**
     * Shared with the report tests, so both suites check the same data.
     */
    private static final String XSD = DataSourceReportTest.XSD;

    private static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The schema given with the data is applied (Saxon-EE stand-ins): valid data loads, data breaking a type is refused. */
    @Test
    public void schemaValidatesTheData() throws Exception {
        SaxonDataSource valid = new SaxonDataSource(in(XML), in(XSD));
        assertEquals(Arrays.asList("Ink"), TagRun.outs(valid, "/root/item[price > 2]", "${item}/name"));
        // Replacing 1.5 with "cheap" breaks the schema's type for price, so loading fails in the
        // constructor.
        assertThrows(DataConnectionException.class, () -> new SaxonDataSource(in(XML.replace("1.5", "cheap")), in(XSD)));
    }

    /** XPath 2+ expressions are evaluated (string-join, sequences, if-then-else). */
    @Test
    public void evaluatesXPath2() throws Exception {
        SaxonDataSource ds = new SaxonDataSource(in(XML));
        // Pen has id 1 and price 1.5, giving "Pen-1 cheap"; Ink has id 2 and price 3.25, giving
        // "Ink-2 dear".
        assertEquals(Arrays.asList("Pen-1 cheap", "Ink-2 dear"), TagRun.outs(ds, "/root/item",
                "concat(string-join((${item}/name, ${item}/@id), '-'), if (${item}/price > 2) then ' dear' else ' cheap')"));
    }

    @Test
    public void badXPathGivesDataSourceException() throws Exception {
        SaxonDataSource ds = new SaxonDataSource(in(XML));
        assertThrows(DataSourceException.class, () -> TagRun.outs(ds, "/root/item[[", "${item}/name"));
        // The trailing "+ +" is a syntax error, this time in the out select.
        assertThrows(DataSourceException.class, () -> TagRun.outs(ds, "/root/item", "${item}/name + + "));
    }
}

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

public class SaxonDataSourceTest {

    private static final String XML = "<root><item id='1'><name>Pen</name><price>1.5</price></item>"
            + "<item id='2'><name>Ink</name><price>3.25</price></item></root>";
    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='root'>"
            + "<xs:complexType><xs:sequence><xs:element name='item' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
            + "<xs:element name='name' type='xs:string'/><xs:element name='price' type='xs:decimal'/></xs:sequence>"
            + "<xs:attribute name='id' type='xs:int'/></xs:complexType></xs:element></xs:sequence></xs:complexType>"
            + "</xs:element></xs:schema>";

    private static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The schema given with the data is applied (Saxon-EE stand-ins): valid data loads, data breaking a type is refused. */
    @Test
    public void schemaValidatesTheData() throws Exception {
        SaxonDataSource valid = new SaxonDataSource(in(XML), in(XSD));
        assertEquals(Arrays.asList("Ink"), TagRun.outs(valid, "/root/item[price > 2]", "${item}/name"));
        assertThrows(DataConnectionException.class, () -> new SaxonDataSource(in(XML.replace("1.5", "cheap")), in(XSD)));
    }

    /** XPath 2+ expressions are evaluated (string-join, sequences, if-then-else). */
    @Test
    public void evaluatesXPath2() throws Exception {
        SaxonDataSource ds = new SaxonDataSource(in(XML));
        assertEquals(Arrays.asList("Pen-1 cheap", "Ink-2 dear"), TagRun.outs(ds, "/root/item",
                "concat(string-join((${item}/name, ${item}/@id), '-'), if (${item}/price > 2) then ' dear' else ' cheap')"));
    }

    @Test
    public void badXPathGivesDataSourceException() throws Exception {
        SaxonDataSource ds = new SaxonDataSource(in(XML));
        assertThrows(DataSourceException.class, () -> TagRun.outs(ds, "/root/item[[", "${item}/name"));
        assertThrows(DataSourceException.class, () -> TagRun.outs(ds, "/root/item", "${item}/name + + "));
    }
}

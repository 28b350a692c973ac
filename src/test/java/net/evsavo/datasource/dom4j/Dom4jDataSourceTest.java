package net.evsavo.datasource.dom4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import net.evsavo.datasource.TagRun;
import net.evsavo.env.DataSourceException;

public class Dom4jDataSourceTest {

    private static final String XML = "<root><item id='1'><name>Pen</name><price>1.5</price></item>"
            + "<item id='2'><name>Ink</name><price>3.25</price></item><item id='3'><name>Pad</name><price>2</price></item></root>";

    private static Dom4jDataSource source() throws Exception {
        return new Dom4jDataSource(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
    }

    /** A forEach select may end in "order by field [descending]": the rows come sorted by that field. */
    @Test
    public void sortsByOrderByClause() throws Exception {
        // Descending price is 3.25, 2, 1.5, giving Ink, Pad, Pen; ascending name gives the same
        // order alphabetically.
        assertEquals(Arrays.asList("Ink", "Pad", "Pen"), TagRun.outs(source(), "/root/item order by price descending", "${item}/name"));
        assertEquals(Arrays.asList("Ink", "Pad", "Pen"), TagRun.outs(source(), "/root/item order by name", "${item}/name"));
    }

    @Test
    public void badXPathGivesDataSourceException() throws Exception {
        Dom4jDataSource ds = source();
        // One bad expression in the forEach select and one in the out select; both must surface as
        // DataSourceException.
        assertThrows(DataSourceException.class, () -> TagRun.outs(ds, "/root/item[[", "${item}/name"));
        assertThrows(DataSourceException.class, () -> TagRun.outs(ds, "/root/item", "${item}/name[["));
    }
}

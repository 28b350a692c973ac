package net.evsavo.datasource.jsonxpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import net.evsavo.datasource.TagRun;
import net.evsavo.env.DataSourceException;

public class JsonXpathDataSourceTest {

    private static final String JSON = "{\"shop\":{\"item\":[{\"name\":\"Pen\",\"unit price\":1.5},{\"name\":\"Ink\",\"unit price\":3.25}]}}";

    private static JsonXpathDataSource source() throws Exception {
        return new JsonXpathDataSource(new ByteArrayInputStream(JSON.getBytes(StandardCharsets.UTF_8)));
    }

    /** A key holding spaces becomes an element name with '_' in their place, so XPath can reach it. */
    @Test
    public void keysWithSpacesAreReachable() throws Exception {
        // The path starts at /root, so the JSON is read under a root element; "unit price" is
        // reached as unit_price, and only Ink's 3.25 exceeds 2.
        assertEquals(Arrays.asList("Ink"), TagRun.outs(source(), "/root/shop/item[unit_price > 2]", "${item}/name"));
    }

    @Test
    public void badXPathGivesDataSourceException() throws Exception {
        JsonXpathDataSource ds = source();
        // The bad XPath is in the forEach select.
        assertThrows(DataSourceException.class, () -> TagRun.outs(ds, "/root/shop/item[[", "${item}/name"));
    }
}

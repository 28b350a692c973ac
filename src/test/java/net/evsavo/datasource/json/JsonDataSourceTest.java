package net.evsavo.datasource.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import net.evsavo.datasource.TagRun;
import net.evsavo.env.DataSourceException;

public class JsonDataSourceTest {

    private static final String JSON = "{\"root\":{\"item\":[{\"id\":1,\"name\":\"Pen\",\"price\":1.5,\"maker\":{\"town\":\"Leeds\"}},"
            + "{\"id\":2,\"name\":\"Ink\",\"price\":3.25,\"maker\":{\"town\":\"York\"}}]}}";

    private static JsonDataSource source() throws Exception {
        // The charset is named explicitly to match the UTF-8 bytes given.
        return new JsonDataSource(new ByteArrayInputStream(JSON.getBytes(StandardCharsets.UTF_8)), "UTF-8");
    }

    /** JSONPath filters select the rows; a dotted field name walks into a nested object. */
    @Test
    public void filtersRowsAndWalksNestedFields() throws Exception {
        // Only the item priced 3.25 passes the filter, and its maker.town is York.
        assertEquals(Arrays.asList("York"), TagRun.outs(source(), "$.root.item[?(@.price > 2)]", "${item.maker.town}"));
    }

    @Test
    public void badPathGivesDataSourceException() throws Exception {
        JsonDataSource ds = source();
        assertThrows(DataSourceException.class, () -> TagRun.outs(ds, "$.root.item[[", "${item.name}"));
    }

    /** A date-time string with no am/pm marker reads its hour as 0 to 23, so 12:30 stays noon. */
    @Test
    public void timeWithoutAmPmKeepsNoon() throws Exception {
        // The hour is 12 with no am/pm marker; read on a 12-hour clock it would come out as 00:30.
        String json = "{\"root\":{\"item\":[{\"when\":\"1/2/2024 12:30:00\"}]}}";
        JsonDataSource ds = new JsonDataSource(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), "UTF-8");
        String when = TagRun.outs(ds, "$.root.item[*]", "${item.when}").get(0);
        // The value itself is the failure message, so a wrong hour shows up in the report.
        assertTrue(when, when.contains("12:30"));
    }
}

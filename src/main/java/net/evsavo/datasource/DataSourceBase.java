package net.evsavo.datasource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.ReportProperties;

import org.apache.commons.codec.binary.Base64;

/**
 * Base for datasources. Every instance starts with its own empty ReportProperties, so
 * getProperties never returns null until setProperties is handed null.
 */
public abstract class DataSourceBase {
    /* Returns false; a datasource may override this to run logic meant only for tests. */
    public boolean forTesting() {
        return false;
    }

    /**
     * Take any object returned from a datasource query, and convert it to an inputstream. This is so a report
     * can use any datsource query to return binary data. A String is treated as Base64 encoded data and decoded.
     * InputStream will be left alone, String and byte[] are wrapped, null returned if no data (null or zero
     * length byte[]), error if not a type we know how to handle.
     *
     * @param data Binary data to convert to InputStream.
     * @return InputStream holding binary data.
     */
    public static InputStream convertToInputStream(Object data) throws DataSourceException {
        if (data == null)
            return null;
        if (data instanceof InputStream)
            return (InputStream) data;

        if (data instanceof byte[]) {
            byte[] arr = (byte[]) data;
            if (arr.length == 0)
                return null;
            return new ByteArrayInputStream(arr);
        }

        if (data instanceof String) {
            try {
                // A String is taken as Base64 text of UTF-8 bytes. Any failure in encoding or
                // decoding becomes a DataSourceException with code 10; the cause is not kept.
                return new ByteArrayInputStream(Base64.decodeBase64(((String) data).getBytes("UTF-8")));
            } catch (Exception ex) {
                throw new DataSourceException("Base64 decode error on query results", 10);
            }
        }

        // Any other type is an error with code 1, naming the runtime class so the query author can
        // see what was returned.
        throw new DataSourceException("Query must return an InputStream, String, or byte[]. It is returning a " + data.getClass().getName(),
                1);
    }

    public abstract boolean supportsDataSets();

    public static Object lookupVariable(DataSourceNode[] stack, String var) {
        // Walks from the top of the stack (the current node) down to the root, so an inner node's
        // variable shadows an outer one with the same name. Null slots are skipped.
        for (int i = stack.length - 1; i >= 0; i--) {
            if (stack[i] != null) {
                Object value = stack[i].getNativeVariable(stack, var);
                // A null value counts as not found and the search goes on down the stack. A
                // variable whose value really is null cannot be told apart from one that is
                // missing.
                if (value != null)
                    return value;
            }
        }
        return null;
    }

    private ReportProperties properties = new ReportProperties();

    public void setProperties(ReportProperties properties) {
        this.properties = properties;
    }

    public ReportProperties getProperties() {
        return properties;
    }
}

package net.evsavo.datasource.salesforce;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.bind.XmlObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;

/**
 * The records a SOQL query returned, one SalesForceResultRow each. The field list comes from the
 * query's select clause; a field holding a relationship subquery (see
 * SalesForceQueryHelper.SUBQUERY_DELIMINATOR) reads as a nested result set.
 */
public class SalesForceResultSet implements IDataSourceResultSet {
    private PartnerConnection connection;
    private String[] fields;
    private HashMap<String, String> aliases;
    private String query;
    /** The number of records the query matched, as Salesforce reports it (for count() queries the count). */
    private int size;
    private SalesForceQueryHelper queryHelper;
    /** Described objects by object name, shared with the nested result sets. */
    private HashMap<String, DescribeSObjectResult> metadataHash;
    private List<SalesForceResultRow> rows = new ArrayList<SalesForceResultRow>();

    public SalesForceResultSet(PartnerConnection connection, String[] fields, HashMap<String, String> aliases, String query, int size, SalesForceQueryHelper queryHelper) {
        // A top-level set starts its own describe cache; nested sets are given their parent's
        // through the other constructor.
        this(connection, fields, aliases, query, size, queryHelper, new HashMap<String, DescribeSObjectResult>());
    }

    public SalesForceResultSet(PartnerConnection connection, String[] fields, HashMap<String, String> aliases, String query, int size, SalesForceQueryHelper queryHelper,
                               HashMap<String, DescribeSObjectResult> metadataHash) {
        this.connection = connection;
        this.fields = fields;
        this.aliases = aliases;
        this.query = query;
        this.size = size;
        this.queryHelper = queryHelper;
        this.metadataHash = metadataHash;
        // "select count() from ..." returns no records, only the count
        if (fields.length == 1 && fields[0].equalsIgnoreCase("count()")) {
            // The row holds the size under the select-clause text itself, so reading the field by
            // the name getFields gives finds it. This applies only when count() is the sole field.
            XmlObject countRecord = new XmlObject();
            countRecord.addField(fields[0], Integer.valueOf(size));
            rows.add(new SalesForceResultRow(countRecord, this));
        }
    }

    /**
     * Adds one record (an SObject, or a "records" element of a nested query result).
     */
    public void addRecord(XmlObject record) {
        // Rows keep the order records are added in; the size is not changed by this.
        rows.add(new SalesForceResultRow(record, this));
    }

    PartnerConnection getConnection() {
        return connection;
    }

    String[] getFields() {
        return fields;
    }

    HashMap<String, String> getAliases() {
        return aliases;
    }

    SalesForceQueryHelper getQueryHelper() {
        return queryHelper;
    }

    HashMap<String, DescribeSObjectResult> getMetadataHash() {
        return metadataHash;
    }

    /**
     * The number of records the query matched.
     */
    public int getSize() {
        return size;
    }

    @Override
    public IDataSourceResultRow getFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Iterator getRowIterator() {
        return rows.iterator();
    }

    @Override
    public String getResultSetQuery() {
        return query;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * Nothing is released: the rows are in memory and the connection is not closed here.
     */
    @Override
    public void close() {
    }
}

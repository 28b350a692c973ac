/*
 * STAND-IN SERVER (test support, not part of the product): a small Salesforce SOAP (partner API)
 * service on loopback (JDK com.sun.net.httpserver), so that force-wsc's PartnerConnection, and
 * with it net.evsavo.datasource.salesforce.SalesForceDataSource, runs without the real service.
 * It answers login, query / queryAll, queryMore, describeSObject and logout, evaluating the SOQL
 * (see Soql) over the records it is given. The answers are written with the partner API's own
 * classes (LoginResult, QueryResult, SObject, DescribeSObjectResult), so the client reads them as
 * it reads Salesforce's. Field values are sent as text, as Salesforce sends them; their types are
 * in describeSObject.
 *
 * Data: object name -> records (field name -> value: String, Integer, Long, Double, BigDecimal,
 * Boolean, java.util.Date / Calendar / LocalDateTime (datetime), LocalDate (date)). A record without
 * "Id" gets one. Relationships follow the Salesforce naming: a parent relationship R of a record
 * is the object named R through the field R + "Id" (R__r through R__c); a child relationship
 * "Contacts" of Account is the object Contact (the name without its plural s) through the field
 * AccountId. Others can be given with addParentRelationship / addChildRelationship.
 *
 * Start from code: s = new SalesforceStandInServer(data, "user@example.com", "passwordTOKEN");
 * s.start(); then set the setting salesforce.login.url (system property or environment) to
 * s.getLoginUrl() (http://127.0.0.1:PORT/services/Soap/u/35.0) and open
 * new SalesForceDataSource("user@example.com", "password", "TOKEN", true); s.stop() ends it.
 * Start as a program: java -cp ... net.evsavo.stubs.salesforce.SalesforceStandInServer data.json
 * username password+token [port]; data.json is {"Account":[{"Name":"Acme","AnnualRevenue":1.5E6},
 * ...], ...}; text of the form yyyy-MM-dd becomes a date, yyyy-MM-ddTHH:mm:ss(Z) a datetime. It
 * prints the login URL.
 */
package net.evsavo.stubs.salesforce;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sforce.soap.partner.DescribeSObjectResponse_element;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.LoginResponse_element;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.LogoutResponse_element;
import com.sforce.soap.partner.QueryMoreResponse_element;
import com.sforce.soap.partner.QueryResponse_element;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.bind.XmlObject;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SalesforceStandInServer {
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String PARTNER_NS = "urn:partner.soap.sforce.com";
    private static final String SOBJECT_NS = "urn:sobject.partner.soap.sforce.com";
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
    private static final String SOAP_PATH = "/services/Soap/u/35.0";

    private final Map<String, List<Map<String, Object>>> data = new LinkedHashMap<String, List<Map<String, Object>>>();
    private final String username;
    private final String password;
    private final int requestedPort;
    private int batchSize = 2000;
    private HttpServer server;
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** Query locator -> the records still to send. */
    private final Map<String, List<SObject>> pending = new HashMap<String, List<SObject>>();
    /** Query locator -> the size of the whole query (every batch reports it). */
    private final Map<String, Integer> pendingSize = new HashMap<String, Integer>();
    /** object -> relationship name (lower case) -> {target object, foreign key field}. */
    private final Map<String, Map<String, String[]>> parentRelationships = new HashMap<String, Map<String, String[]>>();
    private final Map<String, Map<String, String[]>> childRelationships = new HashMap<String, Map<String, String[]>>();

    /**
     * @param data     object name -> its records
     * @param username the login user name
     * @param password the password the client sends (password followed by the security token)
     */
    public SalesforceStandInServer(Map<String, List<Map<String, Object>>> data, String username, String password) {
        this(data, username, password, 0);
    }

    public SalesforceStandInServer(Map<String, List<Map<String, Object>>> data, String username, String password, int port) {
        for (Map.Entry<String, List<Map<String, Object>>> object : data.entrySet()) {
            List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
            int n = 1;
            for (Map<String, Object> given : object.getValue()) {
                Map<String, Object> record = new LinkedHashMap<String, Object>();
                if (!given.containsKey("Id"))
                    record.put("Id", String.format("%-3.3s%015d", object.getKey(), n).replace(' ', '0'));
                record.putAll(given);
                records.add(record);
                n++;
            }
            this.data.put(object.getKey(), records);
        }
        this.username = username;
        this.password = password;
        this.requestedPort = port;
    }

    /** Records per query answer; the rest come by queryMore. */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/services/Soap/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The login endpoint, e.g. http://127.0.0.1:PORT/services/Soap/u/35.0 */
    public String getLoginUrl() {
        return "http://127.0.0.1:" + getPort() + SOAP_PATH;
    }

    // ---------------------------------------------------------------- SOAP handling

    private static final class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            java.io.InputStream in = exchange.getRequestBody();
            // force-wsc compresses its requests
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
                in = new java.util.zip.GZIPInputStream(in);
            Document request = factory.newDocumentBuilder().parse(in);
            Element body = child(request.getDocumentElement(), SOAP_NS, "Body");
            Element header = child(request.getDocumentElement(), SOAP_NS, "Header");
            Element operation = body == null ? null : firstElement(body);
            if (operation == null)
                throw new Fault("INVALID_OPERATION", "No operation in the request");
            String name = operation.getLocalName();
            if (!name.equals("login"))
                checkSession(header);
            switch (name) {
                case "login":
                    answer = respond("loginResponse", login(text(operation, "username"), text(operation, "password")));
                    break;
                case "query":
                // queryAll gives the same records as query here, while Salesforce's queryAll also
                // returns deleted and archived records.
                case "queryAll": {
                    QueryResponse_element response = new QueryResponse_element();
                    // The QueryOptions header is ignored here, so a client's batchSize has no
                    // effect and only setBatchSize cuts the answer, while Salesforce uses that
                    // header to size its batches.
                    response.setResult(query(text(operation, "queryString")));
                    answer = respond(name + "Response", response);
                    break;
                }
                case "queryMore": {
                    QueryMoreResponse_element response = new QueryMoreResponse_element();
                    response.setResult(queryMore(text(operation, "queryLocator")));
                    answer = respond("queryMoreResponse", response);
                    break;
                }
                case "describeSObject": {
                    DescribeSObjectResponse_element response = new DescribeSObjectResponse_element();
                    response.setResult(describe(text(operation, "sObjectType")));
                    answer = respond("describeSObjectResponse", response);
                    break;
                }
                case "logout":
                    sessions.remove(sessionOf(header));
                    answer = respond("logoutResponse", new LogoutResponse_element());
                    break;
                default:
                    throw new Fault("INVALID_OPERATION", "Operation " + name + " is not offered by the stand-in");
            }
        } catch (Fault fault) {
            status = 500;
            answer = fault(fault.code, fault.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = fault("UNKNOWN_EXCEPTION", e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Element child(Element parent, String ns, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName()) && (ns == null || ns.equals(n.getNamespaceURI())))
                return (Element) n;
        }
        return null;
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    private static String text(Element operation, String localName) throws Fault {
        Element e = child(operation, null, localName);
        if (e == null)
            throw new Fault("INVALID_FIELD", "Missing " + localName);
        return e.getTextContent();
    }

    private static String sessionOf(Element header) {
        Element sessionHeader = header == null ? null : child(header, null, "SessionHeader");
        Element id = sessionHeader == null ? null : child(sessionHeader, null, "sessionId");
        return id == null ? null : id.getTextContent();
    }

    private synchronized void checkSession(Element header) throws Fault {
        String id = sessionOf(header);
        if (id == null || !sessions.containsKey(id))
            throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
    }

    private byte[] respond(String elementName, XMLizable content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlOutputStream out = new XmlOutputStream(bytes, false);
        out.startDocument();
        out.setPrefix("soapenv", SOAP_NS);
        out.setPrefix("xsi", XSI_NS);
        out.setPrefix("xsd", XSD_NS);
        out.setPrefix("", PARTNER_NS);
        out.setPrefix("sf", SOBJECT_NS);
        out.writeStartTag(SOAP_NS, "Envelope");
        out.writeStartTag(SOAP_NS, "Body");
        content.write(new QName(PARTNER_NS, elementName), out, new TypeMapper());
        out.writeEndTag(SOAP_NS, "Body");
        out.writeEndTag(SOAP_NS, "Envelope");
        out.endDocument();
        out.close();
        return bytes.toByteArray();
    }

    private static byte[] fault(String code, String message) {
        String text = message == null ? code : message;
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\" xmlns:sf=\"" + PARTNER_NS + "\"><soapenv:Body><soapenv:Fault>"
                + "<faultcode>sf:" + code + "</faultcode><faultstring>" + escape(code + ": " + text) + "</faultstring>"
                + "</soapenv:Fault></soapenv:Body></soapenv:Envelope>";
        return xml.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- operations

    private synchronized LoginResponse_element login(String user, String pass) throws Fault {
        if (!username.equals(user) || !password.equals(pass))
            throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
        String sessionId = "00D000000000001!" + UUID.randomUUID().toString().replace("-", "");
        // Sessions here never expire and stay valid until logout, while Salesforce ends a session
        // after a period of inactivity.
        sessions.put(sessionId, user);
        String base = "http://127.0.0.1:" + getPort();
        LoginResult result = new LoginResult();
        result.setMetadataServerUrl(base + "/services/Soap/m/35.0/00D000000000001");
        result.setServerUrl(base + SOAP_PATH + "/00D000000000001");
        result.setSessionId(sessionId);
        result.setUserId("005000000000001AAA");
        result.setPasswordExpired(false);
        result.setSandbox(true);
        GetUserInfoResult info = new GetUserInfoResult();
        info.setUserName(user);
        info.setUserId("005000000000001AAA");
        info.setOrganizationId("00D000000000001AAA");
        info.setOrganizationName("Evsavo stand-in");
        info.setUserFullName(user);
        info.setUserEmail(user);
        info.setUserLanguage("en_US");
        info.setUserLocale("en_US");
        info.setUserTimeZone("GMT");
        info.setCurrencySymbol("$");
        info.setOrgDefaultCurrencyIsoCode("USD");
        info.setProfileId("00e000000000001AAA");
        info.setUserType("Standard");
        result.setUserInfo(info);
        LoginResponse_element response = new LoginResponse_element();
        response.setResult(result);
        return response;
    }

    private QueryResult query(String soql) throws Fault {
        List<SObject> records;
        int size;
        try {
            Soql.Query query = Soql.parse(soql);
            List<Map<String, Object>> matched = run(query, null, null);
            if (query.items.size() == 1 && query.items.get(0).count) {
                QueryResult result = new QueryResult();
                result.setDone(true);
                result.setSize(matched.size());
                result.setRecords(new SObject[0]);
                return result;
            }
            records = new ArrayList<SObject>();
            for (Map<String, Object> record : matched)
                records.add(toSObject(query, record));
            size = records.size();
        } catch (Soql.SoqlException e) {
            throw new Fault("MALFORMED_QUERY", e.getMessage());
        }
        return batch(records, size);
    }

    private synchronized QueryResult batch(List<SObject> records, int size) {
        QueryResult result = new QueryResult();
        result.setSize(size);
        if (records.size() <= batchSize) {
            result.setDone(true);
            result.setRecords(records.toArray(new SObject[0]));
        } else {
            String locator = "01g" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "-" + batchSize;
            pending.put(locator, new ArrayList<SObject>(records.subList(batchSize, records.size())));
            pendingSize.put(locator, size);
            result.setDone(false);
            result.setQueryLocator(locator);
            result.setRecords(records.subList(0, batchSize).toArray(new SObject[0]));
        }
        return result;
    }

    private synchronized QueryResult queryMore(String locator) throws Fault {
        List<SObject> rest = pending.remove(locator);
        Integer size = pendingSize.remove(locator);
        if (rest == null)
            throw new Fault("INVALID_QUERY_LOCATOR", "invalid query locator");
        return batch(rest, size);
    }

    /** Runs a query; for a subquery, only the children of parentObject's record parentId. */
    private List<Map<String, Object>> run(Soql.Query query, String parentObject, String parentId) throws Soql.SoqlException {
        String object = query.object;
        List<Map<String, Object>> source;
        if (parentObject != null) {
            String[] child = childRelationship(parentObject, query.object);
            object = child[0];
            source = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> record : records(object)) {
                if (parentId != null && parentId.equals(record.get(child[1])))
                    source.add(record);
            }
            query.object = object;
        } else {
            source = records(object);
        }
        final String alias = query.alias;
        final String from = object;
        Soql.PathResolver resolver = (obj, record, path) -> resolve(obj, record, stripPrefix(path, from, alias));
        List<Map<String, Object>> matched = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> record : source) {
            if (Soql.matches(query.where, object, record, resolver))
                matched.add(record);
        }
        for (int i = query.orderBy.size() - 1; i >= 0; i--) {
            Soql.OrderItem order = query.orderBy.get(i);
            boolean nullsFirst = order.nullsFirst != null ? order.nullsFirst : !order.descending;
            final String path = stripPrefix(order.path, from, alias);
            Comparator<Map<String, Object>> cmp = (a, b) -> {
                try {
                    Object va = resolve(from, a, path);
                    Object vb = resolve(from, b, path);
                    if (va == null || vb == null) {
                        int n = va == null ? (vb == null ? 0 : -1) : 1;
                        return nullsFirst ? n : -n;
                    }
                    int c = Soql.compareValues(va, vb);
                    return order.descending ? -c : c;
                } catch (Soql.SoqlException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
            };
            try {
                matched.sort(cmp);
            } catch (IllegalArgumentException e) {
                throw new Soql.SoqlException(e.getMessage());
            }
        }
        int offset = query.offset == null ? 0 : query.offset;
        int end = query.limit == null ? matched.size() : Math.min(matched.size(), offset + query.limit);
        return offset >= matched.size() ? new ArrayList<Map<String, Object>>() : matched.subList(offset, end);
    }

    private List<Map<String, Object>> records(String object) throws Soql.SoqlException {
        for (Map.Entry<String, List<Map<String, Object>>> entry : data.entrySet())
            if (entry.getKey().equalsIgnoreCase(object))
                return entry.getValue();
        throw new Soql.SoqlException("sObject type '" + object + "' is not supported.");
    }

    private String objectName(String object) throws Soql.SoqlException {
        for (String name : data.keySet())
            if (name.equalsIgnoreCase(object))
                return name;
        throw new Soql.SoqlException("sObject type '" + object + "' is not supported.");
    }

    private static String stripPrefix(String path, String object, String alias) {
        int dot = path.indexOf('.');
        if (dot > 0) {
            String first = path.substring(0, dot);
            if ((alias != null && first.equalsIgnoreCase(alias)) || first.equalsIgnoreCase(object))
                return path.substring(dot + 1);
        }
        return path;
    }

    private String[] parentRelationship(String object, String relationship) throws Soql.SoqlException {
        Map<String, String[]> declared = parentRelationships.get(object);
        if (declared != null && declared.containsKey(relationship.toLowerCase()))
            return declared.get(relationship.toLowerCase());
        if (relationship.toLowerCase().endsWith("__r")) {
            String base = relationship.substring(0, relationship.length() - 3);
            return new String[]{objectName(base + "__c"), base + "__c"};
        }
        return new String[]{objectName(relationship), relationship + "Id"};
    }

    private String[] childRelationship(String object, String relationship) throws Soql.SoqlException {
        Map<String, String[]> declared = childRelationships.get(object);
        if (declared != null && declared.containsKey(relationship.toLowerCase()))
            return declared.get(relationship.toLowerCase());
        String singular = relationship.endsWith("ies") ? relationship.substring(0, relationship.length() - 3) + "y"
                : relationship.endsWith("s") ? relationship.substring(0, relationship.length() - 1) : relationship;
        return new String[]{objectName(singular), object + "Id"};
    }

    /** The value of a field path ("Name", "Account.Owner.Name") on a record of object. */
    private Object resolve(String object, Map<String, Object> record, String path) throws Soql.SoqlException {
        int dot = path.indexOf('.');
        if (dot == -1) {
            for (Map.Entry<String, Object> field : record.entrySet())
                if (field.getKey().equalsIgnoreCase(path))
                    return field.getValue();
            if (hasField(object, path))
                return null;
            // A field that no record of the object holds is rejected here as no such column, while
            // Salesforce accepts any field the object defines, even where every value is null.
            throw new Soql.SoqlException("No such column '" + path + "' on entity '" + object + "'.");
        }
        Map<String, Object> parent = parentRecord(object, record, path.substring(0, dot));
        if (parent == null)
            return null;
        return resolve(parentRelationship(object, path.substring(0, dot))[0], parent, path.substring(dot + 1));
    }

    private Map<String, Object> parentRecord(String object, Map<String, Object> record, String relationship) throws Soql.SoqlException {
        String[] parent = parentRelationship(object, relationship);
        Object id = resolve(object, record, parent[1]);
        if (id == null)
            return null;
        for (Map<String, Object> candidate : records(parent[0]))
            if (id.equals(candidate.get("Id")))
                return candidate;
        return null;
    }

    private boolean hasField(String object, String field) throws Soql.SoqlException {
        for (Map<String, Object> record : records(object))
            for (String name : record.keySet())
                if (name.equalsIgnoreCase(field))
                    return true;
        return false;
    }

    /** The record as the partner API sends it: type, then the selected fields as text. */
    private SObject toSObject(Soql.Query query, Map<String, Object> record) throws Soql.SoqlException {
        String object = objectName(query.object);
        SObject result = new SObject(object);
        for (Soql.SelectItem item : query.items) {
            if (item.count)
                throw new Soql.SoqlException("count() must be the only field of the query");
            if (item.subquery != null) {
                Soql.Query sub = item.subquery;
                String relationship = sub.object;
                List<SObject> children = new ArrayList<SObject>();
                for (Map<String, Object> child : run(sub, object, (String) record.get("Id")))
                    children.add(toSObject(sub, child));
                sub.object = relationship;
                // a nested query result, written as Salesforce writes it: done, records..., size
                XmlObject nested = new XmlObject();
                // Child records of a subquery always come in one result marked done here, while
                // Salesforce may split a large child set and return a query locator for the rest.
                nested.addField("done", "true");
                for (SObject child : children)
                    nested.addField("records", child);
                nested.addField("size", String.valueOf(children.size()));
                result.setField(relationship, nested);
                continue;
            }
            String path = stripPrefix(item.path, object, query.alias);
            addPath(result, object, record, path);
        }
        return result;
    }

    private void addPath(SObject target, String object, Map<String, Object> record, String path) throws Soql.SoqlException {
        int dot = path.indexOf('.');
        if (dot == -1) {
            Object value = resolve(object, record, path);
            String name = fieldName(object, path);
            if (target.getChild(name) == null)
                target.setField(name, toText(value));
            return;
        }
        String relationship = path.substring(0, dot);
        Map<String, Object> parent = parentRecord(object, record, relationship);
        Object existing = target.getField(relationship);
        if (parent == null) {
            if (target.getChild(relationship) == null)
                target.setField(relationship, null);
            return;
        }
        String parentObject = parentRelationship(object, relationship)[0];
        SObject nested = existing instanceof SObject ? (SObject) existing : new SObject(parentObject);
        addPath(nested, parentObject, parent, path.substring(dot + 1));
        if (!(existing instanceof SObject))
            target.setField(relationship, nested);
    }

    /** The field's name as the data spells it. */
    private String fieldName(String object, String field) throws Soql.SoqlException {
        for (Map<String, Object> record : records(object))
            for (String name : record.keySet())
                if (name.equalsIgnoreCase(field))
                    return name;
        return field;
    }

    private static String toText(Object value) {
        if (value == null)
            return null;
        if (value instanceof LocalDate)
            return value.toString();
        if (value instanceof LocalDateTime)
            value = Date.from(((LocalDateTime) value).toInstant(java.time.ZoneOffset.UTC));
        if (value instanceof Calendar)
            value = ((Calendar) value).getTime();
        if (value instanceof Date) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format((Date) value);
        }
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).toPlainString();
        return value.toString();
    }

    private DescribeSObjectResult describe(String type) throws Fault {
        String object;
        try {
            object = objectName(type);
        } catch (Soql.SoqlException e) {
            throw new Fault("INVALID_TYPE", e.getMessage());
        }
        Map<String, FieldType> types = new LinkedHashMap<String, FieldType>();
        for (Map<String, Object> record : data.get(object)) {
            for (Map.Entry<String, Object> field : record.entrySet()) {
                if (field.getValue() != null && types.get(field.getKey()) == null)
                    types.put(field.getKey(), typeOf(field.getKey(), field.getValue()));
                else if (!types.containsKey(field.getKey()))
                    types.put(field.getKey(), null);
            }
        }
        List<Field> fields = new ArrayList<Field>();
        for (Map.Entry<String, FieldType> entry : types.entrySet()) {
            Field field = new Field();
            field.setName(entry.getKey());
            field.setLabel(entry.getKey());
            field.setType(entry.getValue() == null ? FieldType.string : entry.getValue());
            field.setNillable(!entry.getKey().equals("Id"));
            field.setFilterable(true);
            field.setSortable(true);
            // Every field is described with soapType string here, while Salesforce gives each
            // field its XML schema type, such as xsd:double or xsd:boolean.
            field.setSoapType(com.sforce.soap.partner.SoapType.string);
            fields.add(field);
        }
        DescribeSObjectResult result = new DescribeSObjectResult();
        result.setName(object);
        result.setLabel(object);
        result.setLabelPlural(object);
        result.setQueryable(true);
        result.setFields(fields.toArray(new Field[0]));
        return result;
    }

    private static FieldType typeOf(String name, Object value) {
        if (name.equals("Id"))
            return FieldType.id;
        if (value instanceof Boolean)
            return FieldType._boolean;
        if (value instanceof Integer || value instanceof Short)
            return FieldType._int;
        if (value instanceof Long)
            return FieldType._long;
        if (value instanceof BigDecimal)
            return FieldType.currency;
        if (value instanceof Number)
            return FieldType._double;
        if (value instanceof LocalDate)
            return FieldType.date;
        if (value instanceof Date || value instanceof Calendar || value instanceof LocalDateTime)
            return FieldType.datetime;
        if (name.endsWith("Id") || name.endsWith("__c") && value instanceof String && ((String) value).matches("[a-zA-Z0-9]{15,18}"))
            return FieldType.reference;
        return FieldType.string;
    }

    /** Reads the data file (see the top of this file). */
    @SuppressWarnings("unchecked")
    static Map<String, List<Map<String, Object>>> readData(File file) throws IOException {
        Map<String, List<Map<String, Object>>> data = new ObjectMapper().readValue(file, LinkedHashMap.class);
        for (List<Map<String, Object>> rows : data.values()) {
            for (Map<String, Object> row : rows) {
                for (Map.Entry<String, Object> prop : row.entrySet()) {
                    if (prop.getValue() instanceof String) {
                        String text = (String) prop.getValue();
                        if (text.matches("\\d{4}-\\d{2}-\\d{2}"))
                            prop.setValue(LocalDate.parse(text));
                        else if (text.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?Z?"))
                            prop.setValue(LocalDateTime.parse(text.endsWith("Z") ? text.substring(0, text.length() - 1) : text));
                    }
                }
            }
        }
        return data;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: SalesforceStandInServer data.json username password+token [port]");
            System.exit(2);
        }
        SalesforceStandInServer server = new SalesforceStandInServer(readData(new File(args[0])), args[1], args[2],
                args.length > 3 ? Integer.parseInt(args[3]) : 0);
        server.start();
        System.out.println(server.getLoginUrl());
        System.out.flush();
    }
}

/*
 * STAND-IN SERVER (test support, not part of the product): a small OData v2 service on loopback
 * (JDK com.sun.net.httpserver), serving read-only entity sets from data it is given, for runs and
 * tests of net.evsavo.datasource.odata.ODataDataSource without any outside service. Apache Olingo
 * odata2 does the protocol work: the $metadata document, URI and $filter / $orderby parsing, and
 * the JSON (verbose) and Atom feeds. The filter and order are evaluated here over the given rows.
 * Offered: GET service document, $metadata, EntitySet[?$filter,$orderby,$top,$skip,$select],
 * EntitySet(key). No navigation properties, no writes.
 *
 * Start from code: new ODataStandInServer(data).start() (data: entity set name -> rows, each row
 * a property name -> value map; the property types come from the Java values: String, Integer,
 * Long, Double, BigDecimal, Boolean, java.util.Date / Calendar (DateTime)); getServiceRoot()
 * gives the URL (http://127.0.0.1:PORT/odata.svc/); stop() ends it.
 * Start as a program: java -cp ... net.evsavo.stubs.odata.ODataStandInServer data.json [port]
 * where data.json is {"Products":[{"ID":1,"Name":"Pen","Price":1.5}, ...], ...}; strings of the
 * form yyyy-MM-dd or yyyy-MM-ddTHH:mm:ss become DateTime. It prints the service root.
 */
package net.evsavo.stubs.odata;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmLiteral;
import org.apache.olingo.odata2.api.edm.EdmLiteralKind;
import org.apache.olingo.odata2.api.edm.EdmProperty;
import org.apache.olingo.odata2.api.edm.EdmSimpleType;
import org.apache.olingo.odata2.api.edm.EdmSimpleTypeKind;
import org.apache.olingo.odata2.api.edm.EdmTyped;
import org.apache.olingo.odata2.api.edm.FullQualifiedName;
import org.apache.olingo.odata2.api.edm.provider.EntityContainer;
import org.apache.olingo.odata2.api.edm.provider.EntitySet;
import org.apache.olingo.odata2.api.edm.provider.EntityType;
import org.apache.olingo.odata2.api.edm.provider.Facets;
import org.apache.olingo.odata2.api.edm.provider.Key;
import org.apache.olingo.odata2.api.edm.provider.Property;
import org.apache.olingo.odata2.api.edm.provider.PropertyRef;
import org.apache.olingo.odata2.api.edm.provider.Schema;
import org.apache.olingo.odata2.api.edm.provider.SimpleProperty;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderWriteProperties;
import org.apache.olingo.odata2.api.processor.ODataResponse;
import org.apache.olingo.odata2.api.uri.KeyPredicate;
import org.apache.olingo.odata2.api.uri.PathSegment;
import org.apache.olingo.odata2.api.uri.UriInfo;
import org.apache.olingo.odata2.api.uri.UriParser;
import org.apache.olingo.odata2.api.uri.expression.BinaryExpression;
import org.apache.olingo.odata2.api.uri.expression.BinaryOperator;
import org.apache.olingo.odata2.api.uri.expression.ExpressionVisitor;
import org.apache.olingo.odata2.api.uri.expression.FilterExpression;
import org.apache.olingo.odata2.api.uri.expression.LiteralExpression;
import org.apache.olingo.odata2.api.uri.expression.MemberExpression;
import org.apache.olingo.odata2.api.uri.expression.MethodExpression;
import org.apache.olingo.odata2.api.uri.expression.MethodOperator;
import org.apache.olingo.odata2.api.uri.expression.OrderByExpression;
import org.apache.olingo.odata2.api.uri.expression.OrderExpression;
import org.apache.olingo.odata2.api.uri.expression.PropertyExpression;
import org.apache.olingo.odata2.api.uri.expression.SortOrder;
import org.apache.olingo.odata2.api.uri.expression.UnaryExpression;
import org.apache.olingo.odata2.api.uri.expression.UnaryOperator;

public class ODataStandInServer {
    private static final String NAMESPACE = "EvsavoStandIn";
    private static final String CONTAINER = "StandInContainer";
    private static final String SERVICE_PATH = "/odata.svc/";

    private final Map<String, List<Map<String, Object>>> data;
    private final int requestedPort;
    private HttpServer server;
    private byte[] metadataXml;
    private Edm edm;

    /**
     * @param data entity set name -> its rows (property name -> value); the first row's
     *             properties (and value types) make the entity type. The key is "ID" or "Id" when
     *             present, else the first property.
     */
    public ODataStandInServer(Map<String, List<Map<String, Object>>> data) {
        this(data, 0);
    }

    /**
     * @param port the loopback port, 0 for any free one.
     */
    public ODataStandInServer(Map<String, List<Map<String, Object>>> data, int port) {
        this.data = data;
        this.requestedPort = port;
    }

    public synchronized void start() throws Exception {
        List<EntityType> types = new ArrayList<EntityType>();
        List<EntitySet> sets = new ArrayList<EntitySet>();
        for (Map.Entry<String, List<Map<String, Object>>> set : data.entrySet()) {
            List<Property> properties = new ArrayList<Property>();
            Map<String, EdmSimpleTypeKind> kinds = new LinkedHashMap<String, EdmSimpleTypeKind>();
            for (Map<String, Object> row : set.getValue()) {
                for (Map.Entry<String, Object> prop : row.entrySet()) {
                    if (prop.getValue() != null && !kinds.containsKey(prop.getKey()))
                        kinds.put(prop.getKey(), kindOf(prop.getValue()));
                    else if (!kinds.containsKey(prop.getKey()))
                        kinds.put(prop.getKey(), null);
                }
            }
            String keyName = kinds.containsKey("ID") ? "ID" : kinds.containsKey("Id") ? "Id" : kinds.keySet().iterator().next();
            for (Map.Entry<String, EdmSimpleTypeKind> kind : kinds.entrySet()) {
                properties.add(new SimpleProperty().setName(kind.getKey())
                        .setType(kind.getValue() == null ? EdmSimpleTypeKind.String : kind.getValue())
                        .setFacets(new Facets().setNullable(!kind.getKey().equals(keyName))));
            }
            String typeName = set.getKey() + "Type";
            types.add(new EntityType().setName(typeName).setProperties(properties)
                    .setKey(new Key().setKeys(Collections.singletonList(new PropertyRef().setName(keyName)))));
            sets.add(new EntitySet().setName(set.getKey()).setEntityType(new FullQualifiedName(NAMESPACE, typeName)));
        }
        EntityContainer container = new EntityContainer().setName(CONTAINER).setDefaultEntityContainer(true).setEntitySets(sets);
        Schema schema = new Schema().setNamespace(NAMESPACE).setEntityTypes(types)
                .setEntityContainers(Collections.singletonList(container));
        metadataXml = IOUtils.toByteArray(EntityProvider.writeMetadata(Collections.singletonList(schema), null).getEntityAsStream());
        edm = EntityProvider.readMetadata(new ByteArrayInputStream(metadataXml), false);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext(SERVICE_PATH, this::handle);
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

    /** The service root URL, e.g. http://127.0.0.1:PORT/odata.svc/ */
    public String getServiceRoot() {
        return "http://127.0.0.1:" + getPort() + SERVICE_PATH;
    }

    private static EdmSimpleTypeKind kindOf(Object value) {
        if (value instanceof Integer || value instanceof Short)
            return EdmSimpleTypeKind.Int32;
        if (value instanceof Long)
            return EdmSimpleTypeKind.Int64;
        if (value instanceof Double || value instanceof Float)
            return EdmSimpleTypeKind.Double;
        if (value instanceof BigDecimal)
            return EdmSimpleTypeKind.Decimal;
        if (value instanceof Boolean)
            return EdmSimpleTypeKind.Boolean;
        if (value instanceof Date || value instanceof Calendar)
            return EdmSimpleTypeKind.DateTime;
        return EdmSimpleTypeKind.String;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "Only GET is offered".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = exchange.getRequestURI().getRawPath().substring(SERVICE_PATH.length());
            Map<String, String> query = new LinkedHashMap<String, String>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty())
                        continue;
                    int eq = pair.indexOf('=');
                    String name = decode(eq == -1 ? pair : pair.substring(0, eq));
                    String value = eq == -1 ? "" : decode(pair.substring(eq + 1));
                    query.put(name, value);
                }
            }
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            String format = query.remove("$format");
            String contentType = ("json".equals(format) || (format == null && accept != null && accept.contains("json")))
                    ? "application/json" : "application/atom+xml";

            if (path.equals("$metadata")) {
                send(exchange, 200, "application/xml", metadataXml);
                return;
            }
            if (path.isEmpty()) {
                String docType = contentType.equals("application/json") ? "application/json" : "application/atomsvc+xml";
                ODataResponse doc = EntityProvider.writeServiceDocument(docType, edm, getServiceRoot());
                send(exchange, 200, docType + ";charset=utf-8", IOUtils.toByteArray(doc.getEntityAsStream()));
                return;
            }

            List<PathSegment> segments = new ArrayList<PathSegment>();
            for (String segment : path.split("/"))
                segments.add(UriParser.createPathSegment(decode(segment), null));
            // $inlinecount is dropped, so no feed carries a count. In OData v2,
            // $inlinecount=allpages adds the total count to the feed.
            query.remove("$inlinecount");
            UriInfo uri = UriParser.parse(edm, segments, query);
            EdmEntitySet entitySet = uri.getTargetEntitySet();
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(data.get(entitySet.getName()));

            EntityProviderWriteProperties properties = EntityProviderWriteProperties.serviceRoot(new URI(getServiceRoot()))
                    .expandSelectTree(UriParser.createExpandSelectTree(uri.getSelect(), uri.getExpand())).build();

            if (!uri.getKeyPredicates().isEmpty()) {
                for (Map<String, Object> row : rows) {
                    if (matchesKey(row, uri.getKeyPredicates())) {
                        ODataResponse entry = EntityProvider.writeEntry(contentType, entitySet, row, properties);
                        send(exchange, 200, contentType + ";charset=utf-8", IOUtils.toByteArray(entry.getEntityAsStream()));
                        return;
                    }
                }
                send(exchange, 404, "text/plain", "No such entry".getBytes(StandardCharsets.UTF_8));
                return;
            }

            FilterExpression filter = uri.getFilter();
            if (filter != null) {
                List<Map<String, Object>> kept = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> row : rows) {
                    if (Boolean.TRUE.equals(filter.getExpression().accept(new RowEvaluator(row))))
                        kept.add(row);
                }
                rows = kept;
            }
            OrderByExpression orderBy = uri.getOrderBy();
            if (orderBy != null) {
                List<OrderExpression> orders = orderBy.getOrders();
                rows.sort((a, b) -> {
                    for (OrderExpression order : orders) {
                        try {
                            int cmp = compare(order.getExpression().accept(new RowEvaluator(a)), order.getExpression().accept(new RowEvaluator(b)));
                            if (cmp != 0)
                                return order.getSortOrder() == SortOrder.desc ? -cmp : cmp;
                        } catch (Exception e) {
                            throw new IllegalArgumentException(e.getMessage(), e);
                        }
                    }
                    return 0;
                });
            }
            int skip = uri.getSkip() == null ? 0 : uri.getSkip();
            int top = uri.getTop() == null ? Integer.MAX_VALUE : uri.getTop();
            rows = rows.subList(Math.min(skip, rows.size()), (int) Math.min((long) skip + top, rows.size()));

            ODataResponse feed = EntityProvider.writeFeed(contentType, entitySet, rows, properties);
            send(exchange, 200, contentType + ";charset=utf-8", IOUtils.toByteArray(feed.getEntityAsStream()));
        } catch (Exception e) {
            String message = e.getClass().getSimpleName() + ": " + e.getMessage();
            send(exchange, 400, "text/plain", message.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private boolean matchesKey(Map<String, Object> row, List<KeyPredicate> keys) throws Exception {
        for (KeyPredicate key : keys) {
            EdmProperty property = key.getProperty();
            EdmSimpleType type = (EdmSimpleType) property.getType();
            Object wanted = type.valueOfString(key.getLiteral(), EdmLiteralKind.DEFAULT, null, type.getDefaultType());
            if (compare(row.get(property.getName()), wanted) != 0)
                return false;
        }
        return true;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("DataServiceVersion", "2.0");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Orders values of the same kind: numbers by value, dates by time, text and booleans as such; null first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof BigDecimal && b instanceof BigDecimal)
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        if (a.getClass() != b.getClass())
            return a.toString().compareTo(b.toString());
        return ((Comparable) a).compareTo(b);
    }

    private static Object normalize(Object value) {
        if (value instanceof Number)
            return new BigDecimal(value.toString());
        if (value instanceof Calendar)
            return ((Calendar) value).getTimeInMillis();
        if (value instanceof Date)
            return ((Date) value).getTime();
        return value;
    }

    /** Evaluates a $filter or $orderby expression against one row. */
    private static final class RowEvaluator implements ExpressionVisitor {
        private final Map<String, Object> row;

        RowEvaluator(Map<String, Object> row) {
            this.row = row;
        }

        @Override
        public Object visitFilterExpression(FilterExpression filterExpression, String expressionString, Object expression) {
            return expression;
        }

        @Override
        public Object visitBinary(BinaryExpression binaryExpression, BinaryOperator operator, Object left, Object right) {
            switch (operator) {
                case AND:
                    return Boolean.TRUE.equals(left) && Boolean.TRUE.equals(right);
                case OR:
                    return Boolean.TRUE.equals(left) || Boolean.TRUE.equals(right);
                case EQ:
                    return compare(left, right) == 0;
                case NE:
                    return compare(left, right) != 0;
                case LT:
                    return left != null && right != null && compare(left, right) < 0;
                case LE:
                    return left != null && right != null && compare(left, right) <= 0;
                case GT:
                    return left != null && right != null && compare(left, right) > 0;
                case GE:
                    return left != null && right != null && compare(left, right) >= 0;
                default:
                    break;
            }
            if (left == null || right == null)
                return null;
            BigDecimal l = (BigDecimal) normalize(left);
            BigDecimal r = (BigDecimal) normalize(right);
            switch (operator) {
                case ADD:
                    return l.add(r);
                case SUB:
                    return l.subtract(r);
                case MUL:
                    return l.multiply(r);
                case DIV:
                    return l.divide(r, java.math.MathContext.DECIMAL64);
                case MODULO:
                    return l.remainder(r);
                default:
                    throw new UnsupportedOperationException("Operator " + operator + " is not offered");
            }
        }

        @Override
        public Object visitOrderByExpression(OrderByExpression orderByExpression, String expressionString, List<Object> orders) {
            return orders;
        }

        @Override
        public Object visitOrder(OrderExpression orderExpression, Object filterResult, SortOrder sortOrder) {
            return filterResult;
        }

        @Override
        public Object visitLiteral(LiteralExpression literal, EdmLiteral edmLiteral) {
            try {
                EdmSimpleType type = edmLiteral.getType();
                return type.valueOfString(edmLiteral.getLiteral(), EdmLiteralKind.DEFAULT, null, type.getDefaultType());
            } catch (Exception e) {
                throw new IllegalArgumentException("Bad literal " + edmLiteral.getLiteral(), e);
            }
        }

        @Override
        public Object visitMethod(MethodExpression methodExpression, MethodOperator method, List<Object> parameters) {
            Object first = parameters.isEmpty() ? null : parameters.get(0);
            String text = first == null ? null : first.toString();
            switch (method) {
                case SUBSTRINGOF:
                    return parameters.get(1) != null && text != null && parameters.get(1).toString().contains(text);
                case STARTSWITH:
                    return text != null && text.startsWith(String.valueOf(parameters.get(1)));
                case ENDSWITH:
                    return text != null && text.endsWith(String.valueOf(parameters.get(1)));
                case TOLOWER:
                    return text == null ? null : text.toLowerCase();
                case TOUPPER:
                    return text == null ? null : text.toUpperCase();
                case TRIM:
                    return text == null ? null : text.trim();
                case LENGTH:
                    return text == null ? null : text.length();
                case INDEXOF:
                    return text == null ? null : text.indexOf(String.valueOf(parameters.get(1)));
                case CONCAT:
                    return String.valueOf(first) + parameters.get(1);
                case REPLACE:
                    return text == null ? null : text.replace(String.valueOf(parameters.get(1)), String.valueOf(parameters.get(2)));
                case SUBSTRING: {
                    if (text == null)
                        return null;
                    int start = ((Number) parameters.get(1)).intValue();
                    if (parameters.size() > 2)
                        return text.substring(start, Math.min(text.length(), start + ((Number) parameters.get(2)).intValue()));
                    return text.substring(start);
                }
                case YEAR:
                case MONTH:
                case DAY:
                case HOUR:
                case MINUTE:
                case SECOND: {
                    if (first == null)
                        return null;
                    Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    cal.setTimeInMillis((Long) normalize(first));
                    int field = method == MethodOperator.YEAR ? Calendar.YEAR : method == MethodOperator.MONTH ? Calendar.MONTH
                            : method == MethodOperator.DAY ? Calendar.DAY_OF_MONTH : method == MethodOperator.HOUR ? Calendar.HOUR_OF_DAY
                            : method == MethodOperator.MINUTE ? Calendar.MINUTE : Calendar.SECOND;
                    return cal.get(field) + (method == MethodOperator.MONTH ? 1 : 0);
                }
                case ROUND:
                    return first == null ? null : ((BigDecimal) normalize(first)).setScale(0, java.math.RoundingMode.HALF_UP);
                case FLOOR:
                    return first == null ? null : ((BigDecimal) normalize(first)).setScale(0, java.math.RoundingMode.FLOOR);
                case CEILING:
                    return first == null ? null : ((BigDecimal) normalize(first)).setScale(0, java.math.RoundingMode.CEILING);
                default:
                    throw new UnsupportedOperationException("Method " + method + " is not offered");
            }
        }

        @Override
        public Object visitMember(MemberExpression memberExpression, Object path, Object property) {
            throw new UnsupportedOperationException("Navigation is not offered by the stand-in");
        }

        @Override
        public Object visitProperty(PropertyExpression propertyExpression, String uriLiteral, EdmTyped edmProperty) {
            return row.get(uriLiteral);
        }

        @Override
        public Object visitUnary(UnaryExpression unaryExpression, UnaryOperator operator, Object operand) {
            if (operator == UnaryOperator.NOT)
                return !Boolean.TRUE.equals(operand);
            return operand == null ? null : ((BigDecimal) normalize(operand)).negate();
        }
    }

    /** Reads the data file (see the top of this file) into the rows the server serves. */
    @SuppressWarnings("unchecked")
    static Map<String, List<Map<String, Object>>> readData(File file) throws IOException {
        Map<String, List<Map<String, Object>>> data = new ObjectMapper().readValue(file, LinkedHashMap.class);
        for (List<Map<String, Object>> rows : data.values()) {
            for (Map<String, Object> row : rows) {
                for (Map.Entry<String, Object> prop : row.entrySet()) {
                    if (prop.getValue() instanceof String) {
                        String text = (String) prop.getValue();
                        if (text.matches("\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?)?")) {
                            java.time.LocalDateTime time = text.length() == 10 ? java.time.LocalDate.parse(text).atStartOfDay() : java.time.LocalDateTime.parse(text);
                            Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                            cal.setTimeInMillis(time.toInstant(java.time.ZoneOffset.UTC).toEpochMilli());
                            prop.setValue(cal);
                        }
                    } else if (prop.getValue() instanceof Float) {
                        prop.setValue(((Float) prop.getValue()).doubleValue());
                    }
                }
            }
        }
        return data;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ODataStandInServer data.json [port]");
            System.exit(2);
        }
        ODataStandInServer server = new ODataStandInServer(readData(new File(args[0])), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        server.start();
        System.out.println(server.getServiceRoot());
        System.out.flush();
    }
}

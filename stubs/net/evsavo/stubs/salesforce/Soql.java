/*
 * STAND-IN SERVER PART (test support, not part of the product): parses and evaluates the SOQL the
 * Salesforce stand-in (SalesforceStandInServer) is asked, over the records it was given. Offered:
 * SELECT field, parent.field, count(), (SELECT ... FROM ChildRelationship ...) FROM Object [alias]
 * [WHERE with = != <> < <= > >= LIKE IN NOT IN, AND OR NOT, parentheses; literals 'text', numbers,
 * true/false, null, dates yyyy-MM-dd and date-times] [ORDER BY field [ASC|DESC] [NULLS FIRST|LAST]]
 * [LIMIT n] [OFFSET n]. Not offered: GROUP BY, aggregates other than count(), date literals such
 * as TODAY, semi-joins.
 */
package net.evsavo.stubs.salesforce;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Soql {

    /** A SOQL query that failed to parse or to run; the server answers it as MALFORMED_QUERY. */
    static final class SoqlException extends Exception {
        SoqlException(String message) {
            super(message);
        }
    }

    /** One entry of the select list: a field path, count(), or a subquery. */
    static final class SelectItem {
        String path;
        boolean count;
        Query subquery;
    }

    static final class OrderItem {
        String path;
        boolean descending;
        Boolean nullsFirst;
    }

    static final class Query {
        List<SelectItem> items = new ArrayList<SelectItem>();
        String object;
        String alias;
        Object where; // condition tree
        List<OrderItem> orderBy = new ArrayList<OrderItem>();
        Integer limit;
        Integer offset;
    }

    /** Condition tree nodes. */
    static final class And {
        Object left, right;
    }

    static final class Or {
        Object left, right;
    }

    static final class Not {
        Object inner;
    }

    static final class Compare {
        String path;
        String op; // = != < <= > >= LIKE IN NOTIN
        Object value; // literal, or List of literals for IN
    }

    // ---------------------------------------------------------------- tokenizer

    private final List<String> tokens = new ArrayList<String>();
    /** For each token whether it was a quoted string. */
    private final List<Boolean> quoted = new ArrayList<Boolean>();
    private int pos;

    private Soql(String text) throws SoqlException {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < text.length() && text.charAt(i) != '\'') {
                    if (text.charAt(i) == '\\' && i + 1 < text.length()) {
                        char e = text.charAt(++i);
                        sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
                    } else {
                        sb.append(text.charAt(i));
                    }
                    i++;
                }
                if (i >= text.length())
                    throw new SoqlException("unterminated string literal");
                i++;
                tokens.add(sb.toString());
                quoted.add(Boolean.TRUE);
            } else if ("(),".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                quoted.add(Boolean.FALSE);
                i++;
            } else if ("=!<>".indexOf(c) >= 0) {
                int start = i++;
                if (i < text.length() && (text.charAt(i) == '=' || (c == '<' && text.charAt(i) == '>')))
                    i++;
                tokens.add(text.substring(start, i));
                quoted.add(Boolean.FALSE);
            } else {
                int start = i;
                while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "(),'=!<>".indexOf(text.charAt(i)) < 0)
                    i++;
                tokens.add(text.substring(start, i));
                quoted.add(Boolean.FALSE);
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean peekIs(String keyword) {
        String t = peek();
        return t != null && !quoted.get(pos) && t.equalsIgnoreCase(keyword);
    }

    private String next() throws SoqlException {
        if (pos >= tokens.size())
            throw new SoqlException("unexpected end of query");
        return tokens.get(pos++);
    }

    private void expect(String keyword) throws SoqlException {
        if (!peekIs(keyword))
            throw new SoqlException("expecting " + keyword + " but found " + (peek() == null ? "end of query" : "'" + peek() + "'"));
        pos++;
    }

    static Query parse(String text) throws SoqlException {
        Soql parser = new Soql(text);
        Query query = parser.parseQuery();
        if (parser.peek() != null)
            throw new SoqlException("unexpected token: '" + parser.peek() + "'");
        return query;
    }

    private static final String[] CLAUSES = {"WHERE", "ORDER", "LIMIT", "OFFSET", "GROUP", "HAVING"};

    private boolean atClause() {
        for (String clause : CLAUSES)
            if (peekIs(clause))
                return true;
        return peek() == null || peek().equals(")");
    }

    private Query parseQuery() throws SoqlException {
        Query query = new Query();
        expect("SELECT");
        do {
            SelectItem item = new SelectItem();
            if (peek() != null && peek().equals("(")) {
                next();
                item.subquery = parseQuery();
                expect(")");
            } else {
                String name = next();
                if (name.equalsIgnoreCase("count") && "(".equals(peek())) {
                    next();
                    expect(")");
                    item.count = true;
                } else {
                    if ("(".equals(peek()))
                        throw new SoqlException("function " + name + " is not offered by the stand-in");
                    item.path = name;
                }
            }
            query.items.add(item);
        } while (peek() != null && peek().equals(",") && next() != null);
        expect("FROM");
        query.object = next();
        if (!atClause() && !peekIs("FROM"))
            query.alias = next();
        if (peekIs("WHERE")) {
            next();
            query.where = parseOr();
        }
        if (peekIs("GROUP") || peekIs("HAVING"))
            throw new SoqlException("GROUP BY is not offered by the stand-in");
        if (peekIs("ORDER")) {
            next();
            expect("BY");
            do {
                OrderItem order = new OrderItem();
                order.path = next();
                if (peekIs("ASC")) {
                    next();
                } else if (peekIs("DESC")) {
                    next();
                    order.descending = true;
                }
                if (peekIs("NULLS")) {
                    next();
                    // Any token after NULLS is taken, and anything but FIRST means nulls last,
                    // whereas Salesforce rejects a word other than FIRST or LAST.
                    order.nullsFirst = peekIs("FIRST");
                    next();
                }
                query.orderBy.add(order);
            } while (peek() != null && peek().equals(",") && next() != null);
        }
        if (peekIs("LIMIT")) {
            next();
            query.limit = parseInt(next());
        }
        if (peekIs("OFFSET")) {
            next();
            query.offset = parseInt(next());
        }
        return query;
    }

    private static int parseInt(String text) throws SoqlException {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new SoqlException("not a number: " + text);
        }
    }

    private Object parseOr() throws SoqlException {
        Object left = parseAnd();
        while (peekIs("OR")) {
            next();
            Or or = new Or();
            or.left = left;
            or.right = parseAnd();
            left = or;
        }
        return left;
    }

    private Object parseAnd() throws SoqlException {
        Object left = parseNot();
        while (peekIs("AND")) {
            next();
            And and = new And();
            and.left = left;
            and.right = parseNot();
            left = and;
        }
        return left;
    }

    private Object parseNot() throws SoqlException {
        if (peekIs("NOT")) {
            next();
            Not not = new Not();
            not.inner = parseNot();
            return not;
        }
        if ("(".equals(peek()) && !quoted.get(pos)) {
            next();
            Object inner = parseOr();
            expect(")");
            return inner;
        }
        Compare compare = new Compare();
        compare.path = next();
        String op = next();
        if (op.equalsIgnoreCase("NOT")) {
            expect("IN");
            op = "NOTIN";
        }
        compare.op = op.toUpperCase(Locale.ROOT);
        if (compare.op.equals("<>"))
            compare.op = "!=";
        if (compare.op.equals("IN") || compare.op.equals("NOTIN")) {
            expect("(");
            List<Object> values = new ArrayList<Object>();
            do {
                values.add(parseLiteral());
            } while (peek() != null && peek().equals(",") && next() != null);
            expect(")");
            compare.value = values;
        } else if ("= != < <= > >= LIKE".contains(compare.op)) {
            compare.value = parseLiteral();
        } else {
            throw new SoqlException("unexpected operator: " + op);
        }
        return compare;
    }

    private Object parseLiteral() throws SoqlException {
        boolean wasQuoted = pos < quoted.size() && quoted.get(pos);
        String token = next();
        if (wasQuoted)
            return token;
        if (token.equalsIgnoreCase("null"))
            return null;
        if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false"))
            return Boolean.valueOf(token);
        if (token.matches("\\d{4}-\\d{2}-\\d{2}"))
            return LocalDate.parse(token);
        if (token.matches("\\d{4}-\\d{2}-\\d{2}T.*"))
            return OffsetDateTime.parse(token.endsWith("Z") || token.matches(".*[+-]\\d{2}:\\d{2}$") ? token : token + "Z").toInstant();
        try {
            return new BigDecimal(token);
        } catch (NumberFormatException e) {
            throw new SoqlException("unexpected literal: " + token);
        }
    }

    // ---------------------------------------------------------------- evaluation helpers

    /** Compares a record value with a literal as SOQL does (text case-insensitively). */
    static int compareValues(Object recordValue, Object literal) {
        Object a = normalize(recordValue);
        Object b = normalize(literal);
        if (a instanceof BigDecimal && b instanceof BigDecimal)
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        if (a instanceof java.time.Instant && b instanceof LocalDate)
            b = ((LocalDate) b).atStartOfDay(java.time.ZoneOffset.UTC).toInstant();
        if (a instanceof LocalDate && b instanceof java.time.Instant)
            a = ((LocalDate) a).atStartOfDay(java.time.ZoneOffset.UTC).toInstant();
        if (a instanceof java.time.Instant && b instanceof java.time.Instant)
            return ((java.time.Instant) a).compareTo((java.time.Instant) b);
        if (a instanceof LocalDate && b instanceof LocalDate)
            return ((LocalDate) a).compareTo((LocalDate) b);
        if (a instanceof Boolean && b instanceof Boolean)
            return ((Boolean) a).compareTo((Boolean) b);
        // Values of unlike types fall back to comparing their text instead of failing, whereas
        // Salesforce rejects a literal whose type does not suit the field.
        return a.toString().compareToIgnoreCase(b.toString());
    }

    static Object normalize(Object value) {
        if (value instanceof Number && !(value instanceof BigDecimal))
            return new BigDecimal(value.toString());
        if (value instanceof Calendar)
            return ((Calendar) value).toInstant();
        if (value instanceof Date)
            return ((Date) value).toInstant();
        if (value instanceof java.time.LocalDateTime)
            return ((java.time.LocalDateTime) value).toInstant(java.time.ZoneOffset.UTC);
        return value;
    }

    /** SOQL LIKE: % any run, _ one character, case-insensitive. */
    static boolean like(Object value, Object pattern) {
        if (value == null || pattern == null)
            return false;
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            // The tokenizer has already taken out backslashes, so an escaped \% or \_ still acts
            // as a wildcard here, whereas Salesforce matches it as the plain character.
            if (c == '%')
                regex.append(".*");
            else if (c == '_')
                regex.append('.');
            else
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL)
                .matcher(value.toString()).matches();
    }

    /** Resolves a field path on a record; see SalesforceStandInServer for relationships. */
    interface PathResolver {
        Object resolve(String object, Map<String, Object> record, String path) throws SoqlException;
    }

    static boolean matches(Object condition, String object, Map<String, Object> record, PathResolver resolver) throws SoqlException {
        if (condition == null)
            return true;
        if (condition instanceof And)
            return matches(((And) condition).left, object, record, resolver) && matches(((And) condition).right, object, record, resolver);
        if (condition instanceof Or)
            return matches(((Or) condition).left, object, record, resolver) || matches(((Or) condition).right, object, record, resolver);
        if (condition instanceof Not)
            return !matches(((Not) condition).inner, object, record, resolver);
        Compare compare = (Compare) condition;
        Object value = resolver.resolve(object, record, compare.path);
        switch (compare.op) {
            case "=":
                return compare.value == null ? value == null : value != null && compareValues(value, compare.value) == 0;
            case "!=":
                return compare.value == null ? value != null : value == null || compareValues(value, compare.value) != 0;
            case "<":
                return value != null && compare.value != null && compareValues(value, compare.value) < 0;
            case "<=":
                return value != null && compare.value != null && compareValues(value, compare.value) <= 0;
            case ">":
                return value != null && compare.value != null && compareValues(value, compare.value) > 0;
            case ">=":
                return value != null && compare.value != null && compareValues(value, compare.value) >= 0;
            case "LIKE":
                return like(value, compare.value);
            case "IN":
            case "NOTIN": {
                boolean found = false;
                for (Object literal : (List<?>) compare.value) {
                    if (literal == null ? value == null : value != null && compareValues(value, literal) == 0)
                        found = true;
                }
                return compare.op.equals("IN") == found;
            }
            default:
                throw new SoqlException("unexpected operator " + compare.op);
        }
    }
}

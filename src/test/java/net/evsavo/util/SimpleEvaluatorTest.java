package net.evsavo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SimpleEvaluatorTest {

    private static String mainOutput(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            SimpleEvaluator.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString("UTF-8").trim();
    }

    @Test
    public void mainPrintsTheResultOfABooleanExpression() throws Exception {
        assertEquals("\"3 gt 2 and not (1 > 2)\" is true", mainOutput("3 gt 2 and not (1 > 2)"));
        assertEquals("usage: SimpleEvaluator boolean_expression", mainOutput());
    }

    @Test
    public void andBindsTighterThanOr() throws Exception {
        assertEquals("\"1 = 1 or 1 = 2 and 1 = 2\" is true", mainOutput("1 = 1 or 1 = 2 and 1 = 2"));
    }

    /** The macro evaluator refuses a minus before a group, so these reach the built-in parser. */
    @Test
    public void theBuiltInParserNegatesGroupsAndKeepsPrecedence() throws Exception {
        assertEquals("\"-(2+3) = -5\" is true", mainOutput("-(2+3) = -5"));
        assertEquals("\"not 1 = -(1)\" is true", mainOutput("not 1 = -(1)"));
        assertEquals("\"-(1) = 2 * 3 - 7\" is true", mainOutput("-(1) = 2 * 3 - 7"));
        assertEquals("\"-(7) mod 0 = 1\" is false", mainOutput("-(7) mod 0 = 1"));
    }

    @Test
    public void namesResolveThroughTheResolverAndSpreadIntoAggregates() {
        Map<String, Object[]> vars = new HashMap<>();
        vars.put("qty", new Object[]{5L});
        vars.put("name", new Object[]{"ab"});
        vars.put("vals", new Object[]{1L, 2L, 3L});
        assertTrue(SimpleEvaluator.evaluateBoolean("qty > 2 and name = \"ab\" and sum(vals) = 6", vars::get));
    }

    @Test
    public void badExpressionsAreRefused() {
        String[][] cases = {
            {"1 + 2", "does not evaluateBoolean to a boolean result"},
            {"(1 > 2", "Unbalanced parenthesis"},
            {"1 +", "Illegal statement"},
        };
        for (String[] c : cases) {
            try {
                SimpleEvaluator.evaluateBoolean(c[0], null);
                fail(c[0] + " gave a result");
            } catch (IllegalArgumentException ex) {
                assertTrue(c[0] + ": " + ex.getMessage(), ex.getMessage().contains(c[1]));
            }
        }
    }
}

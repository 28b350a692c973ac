package net.evsavo.util.macro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * MacroEvaluator.main meets the licence check (ProcessReport.init()); these begin at its next step.
 */
public class MacroEvaluatorTest {

    private static Object eval(String formula) throws DataSourceException {
        return MacroEvaluator.evaluate(formula, null, null, new ReportProperties());
    }

    @Test
    public void mainDetailsTheFunctionAtAPosition() throws Exception {
        // what main prints for "=MOD(7,3)" with the cursor on the 7
        FunctionDetails details = MacroEvaluator.evaluate("=MOD(7,3)", null, null, null, null, 5, new ReportProperties());
        assertEquals(1L, ((Number) details.getEquationValue()).longValue());
        assertEquals("MOD", details.getFunctionName());
        assertArrayEquals(new String[]{"7", "3"}, details.getArgumentTexts());
    }

    @Test
    public void formulasGiveTheirValues() throws Exception {
        assertEquals(1L, ((Number) eval("=MOD(7,3)")).longValue());
        assertEquals("Ab Cd", eval("=PROPER(\"ab cd\")"));
        assertEquals("ab", eval("=\"a\"&\"b\""));
        assertEquals(5, ((Number) eval("=MONTH(DATE(2024,5,2))")).intValue());
        assertEquals(Boolean.FALSE, eval("=2*3<>6"));
        assertEquals(-10L, ((Number) eval("=-5*2")).longValue());
    }

    @Test
    public void textThatIsNotAFormulaIsKept() throws Exception {
        assertEquals("abc", eval("abc"));
        assertEquals("=1", eval("'=1"));
        assertNull(eval("="));
    }

    @Test
    public void badFormulasGiveTheEnginesErrors() throws Exception {
        assertEquals(MacroEvaluator.DIV_ZERO_ERROR, eval("=1/0"));
        assertEquals(MacroEvaluator.NAME_ERROR, eval("=NOSUCH(1)"));
        try {
            eval("=MOD(7,");
            fail("unbalanced formula evaluated");
        } catch (DataSourceException ex) {
            assertTrue(ex.getCause() instanceof IllegalArgumentException);
            assertTrue(ex.getCause().getMessage().contains("Unbalanced parenthesis"));
        }
        try {
            eval("=1+");
            fail("formula missing an operand evaluated");
        } catch (DataSourceException ex) {
            assertTrue(ex.getCause() instanceof EquationException);
        }
    }

    @Test
    public void exclusivePercentRankIsTheRankOverOneMoreThanTheCount() throws Exception {
        assertEquals(2.0 / 6, ((Number) eval("=PERCENTILERANK.EXC(1,2,3,4,5,2)")).doubleValue(), 1e-12);
        assertEquals(0.5, ((Number) eval("=PERCENTILERANK.EXC(1,2,4,5,3)")).doubleValue(), 1e-12);
    }

    @Test
    public void workdayCountsTheDaysAndSkipsItsHoliday() throws Exception {
        assertEquals(4, ((Number) eval("=DAY(WORKDAY(2024,1,1,3))")).intValue());
        assertEquals(5, ((Number) eval("=DAY(WORKDAY(2024,1,1,3,2024,1,3))")).intValue());
    }
}

package net.evsavo.util.macro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.Test;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.EvsavoDateTime;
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

    @Test
    public void decimalModeKeepsLiteralsAndQuotientsExact() throws Exception {
        ReportProperties decimal = new ReportProperties();
        decimal.set("use.decimal", true);
        assertEquals(0, new BigDecimal("0.3").compareTo((BigDecimal) MacroEvaluator.evaluate("=0.1+0.2", null, null, decimal)));
        assertEquals(new BigDecimal("0.333333"), MacroEvaluator.evaluate("=1/3", null, null, decimal));
    }

    @Test
    public void dateRollsOutOfRangeMonthsAndDaysOverAsExcelDoes() throws Exception {
        assertEquals(LocalDate.of(2025, 1, 1), ((EvsavoDateTime) eval("=DATE(2024,13,1)")).getLocalDate());
        assertEquals(LocalDate.of(2024, 5, 1), ((EvsavoDateTime) eval("=DATE(2024,4,31)")).getLocalDate());
    }

    @Test
    public void dateValueOfJanuaryAndFebruaryInALeapYearIsExcelsSerial() throws Exception {
        assertEquals(45306L, ((Number) eval("=DATEVALUE(2024,1,15)")).longValue());
        assertEquals(45351L, ((Number) eval("=DATEVALUE(2024,2,29)")).longValue());
    }

    @Test
    public void dateTextAndNumberFunctionsGiveValuesOnOddInput() throws Exception {
        assertEquals(1, ((Number) eval("=DATEDIF(DATE(2023,1,15),DATE(2024,2,29),\"YM\")")).intValue());
        assertEquals(MacroEvaluator.NUM_ERROR, eval("=DECIMAL(\"2\",2)"));
        assertEquals(MacroEvaluator.VALUE_ERROR, eval("=FLOOR(\"abc\")"));
        assertEquals(MacroEvaluator.NA_ERROR, eval("=MID(\"hello\",0,10)"));
        // what main prints as the value of a formula that its function refuses
        for (String formula : new String[]{"=HOUR(NULL())", "=MINUTE(NULL())", "=MONTH(NULL())", "=DAYS(NULL(),DATE(2024,1,1))",
                "=LASTINDEXOF(\"abc\")", "=DATETIME(2024,1,1,24,0,0)", "=DAY(NULL())", "=SECOND(NULL())", "=YEAR(NULL())",
                "=YEARFRAC(NULL(),DATE(2024,1,1))", "=INDEXOF(\"abc\")"})
            assertEquals(formula, "", MacroEvaluator.evaluate(formula, null, null, null, null, 0, new ReportProperties()).getEquationValue());
    }

    @Test
    public void percentilesAreValuesInterpolatedFromTheSortedData() throws Exception {
        assertEquals(25.0, ((Number) eval("=PERCENTILE.INC(40,10,30,20,0.5)")).doubleValue(), 1e-12);
        assertEquals(25.0, ((Number) eval("=PERCENTILE.EXC(40,10,30,20,0.5)")).doubleValue(), 1e-12);
    }

    @Test
    public void searchAndSubstituteTakeTheirTextLiterally() throws Exception {
        assertEquals(3, ((Number) eval("=SEARCH(\".\",\"ab.c\")")).intValue());
        assertEquals(1, ((Number) eval("=SEARCH(\"a\",\"abc\",1)")).intValue());
        assertEquals("1-5-2", eval("=SUBSTITUTE(\"1.5.2\",\".\",\"-\")"));
    }

    @Test
    public void splitWithNoSplitCharactersGivesTheWholeText() throws Exception {
        assertEquals("a,b", eval("=CONCATENATE(SPLIT(\"a,b\",\"\"))"));
    }

    @Test
    public void numbersPlusTextAreJoinedAsTextEachOne() throws Exception {
        assertEquals("1a", eval("=1+\"a\""));
        assertArrayEquals(new Object[]{"1a", "2a", "3a"}, (Object[]) eval("=RANGEARRAY(1,3)+\"a\""));
    }

    @Test
    public void aDatePlusOrMinusManyDaysLandsOnItsDay() throws Exception {
        assertEquals(LocalDate.of(2082, 2, 19), ((EvsavoDateTime) eval("=DATE(2000,1,1)+30000")).getLocalDate());
        assertEquals(LocalDate.of(2000, 1, 1), ((EvsavoDateTime) eval("=DATE(2082,2,19)-30000")).getLocalDate());
    }

    @Test
    public void argumentsOutOfReachGiveValuesNotExceptions() throws Exception {
        assertEquals(MacroEvaluator.NUM_ERROR, eval("=RANDBETWEEN(5,3)"));
        assertEquals(MacroEvaluator.VALUE_ERROR, eval("=ROUND(1.5,\"a\")"));
        assertEquals("", eval("=SUBSTRING(\"\",0)"));
        // a blank cell in a resolved range comes in as an empty argument
        assertEquals(MacroEvaluator.NA_ERROR, MacroEvaluator.evaluate("=SUMPRODUCT(x,y)",
            name -> name.equals("x") ? new Object[]{2L} : name.equals("y") ? new Object[]{null} : null, null, new ReportProperties()));
    }
}

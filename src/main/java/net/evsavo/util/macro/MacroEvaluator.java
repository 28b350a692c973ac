package net.evsavo.util.macro;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EquationException;
import net.evsavo.env.Log;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.reflect.FieldInfo;
import net.evsavo.env.reflect.MethodInfo;
import net.evsavo.env.reflect.ReflectClass;
import net.evsavo.util.macro.function.Abs;
import net.evsavo.util.macro.function.AddTotal;
import net.evsavo.util.macro.function.Add;
import net.evsavo.util.macro.function.AndOperator;
import net.evsavo.util.macro.function.AvedevFunction;
import net.evsavo.util.macro.function.AverageFunction;
import net.evsavo.util.macro.function.Base64DecodeFunction;
import net.evsavo.util.macro.function.BaseFunction;
import net.evsavo.util.macro.function.BooleanLiteral;
import net.evsavo.util.macro.function.CeilingFunction;
import net.evsavo.util.macro.function.CharFunction;
import net.evsavo.util.macro.function.CloseParenToken;
import net.evsavo.util.macro.function.CommaToken;
import net.evsavo.util.macro.function.ConcatOperator;
import net.evsavo.util.macro.function.ConcatenateFunction;
import net.evsavo.util.macro.function.ContainsFunction;
import net.evsavo.util.macro.function.CountFunction;
import net.evsavo.util.macro.function.CustomFunction;
import net.evsavo.util.macro.function.DataFunction;
import net.evsavo.util.macro.function.DateDataFunction;
import net.evsavo.util.macro.function.DateDifFunction;
import net.evsavo.util.macro.function.DateFunction;
import net.evsavo.util.macro.function.DateSpanFunction;
import net.evsavo.util.macro.function.DateTimeFunction;
import net.evsavo.util.macro.function.DateValueFunction;
import net.evsavo.util.macro.function.DayFunction;
import net.evsavo.util.macro.function.DaysFunction;
import net.evsavo.util.macro.function.DecimalFunction;
import net.evsavo.util.macro.function.DegreesFunction;
import net.evsavo.util.macro.function.DistinctFunction;
import net.evsavo.util.macro.function.DivideOperator;
import net.evsavo.util.macro.function.EndsWithFunction;
import net.evsavo.util.macro.function.EqualOperator;
import net.evsavo.util.macro.function.EvenFunction;
import net.evsavo.util.macro.function.FactFunction;
import net.evsavo.util.macro.function.FalseFunction;
import net.evsavo.util.macro.function.FloorFunction;
import net.evsavo.util.macro.function.Function;
import net.evsavo.util.macro.function.GetTotalFunction;
import net.evsavo.util.macro.function.GreaterOrEqualOperator;
import net.evsavo.util.macro.function.GreaterThanOperator;
import net.evsavo.util.macro.function.HourFunction;
import net.evsavo.util.macro.function.IfErrorFunction;
import net.evsavo.util.macro.function.IfFunction;
import net.evsavo.util.macro.function.IndexOfFunction;
import net.evsavo.util.macro.function.IsEvenFunction;
import net.evsavo.util.macro.function.IsNumberFunction;
import net.evsavo.util.macro.function.IsOddFunction;
import net.evsavo.util.macro.function.LastIndexOfFunction;
import net.evsavo.util.macro.function.LeftFunction;
import net.evsavo.util.macro.function.LenFunction;
import net.evsavo.util.macro.function.LessOrEqualOperator;
import net.evsavo.util.macro.function.LessThanOperator;
import net.evsavo.util.macro.function.LongLiteral;
import net.evsavo.util.macro.function.LowerFunction;
import net.evsavo.util.macro.function.MaxFunction;
import net.evsavo.util.macro.function.MedianFunction;
import net.evsavo.util.macro.function.MidFunction;
import net.evsavo.util.macro.function.MinFunction;
import net.evsavo.util.macro.function.MinuteFunction;
import net.evsavo.util.macro.function.ModFunction;
import net.evsavo.util.macro.function.MonthFunction;
import net.evsavo.util.macro.function.MultiplyOperator;
import net.evsavo.util.macro.function.NotEqualOperator;
import net.evsavo.util.macro.function.NotOperator;
import net.evsavo.util.macro.function.NowFunction;
import net.evsavo.util.macro.function.NullFunction;
import net.evsavo.util.macro.function.NumberLiteral;
import net.evsavo.util.macro.function.BigDecimalLiteral;
import net.evsavo.util.macro.function.NumberValueFunction;
import net.evsavo.util.macro.function.OddFunction;
import net.evsavo.util.macro.function.OffsetTotalMinutesFunction;
import net.evsavo.util.macro.function.OpenParenToken;
import net.evsavo.util.macro.function.OrOperator;
import net.evsavo.util.macro.function.ParameterizedToken;
import net.evsavo.util.macro.function.PercentileExc;
import net.evsavo.util.macro.function.PercentileInc;
import net.evsavo.util.macro.function.PercentileRankExc;
import net.evsavo.util.macro.function.PercentileRankInc;
import net.evsavo.util.macro.function.Pi;
import net.evsavo.util.macro.function.Power;
import net.evsavo.util.macro.function.Product;
import net.evsavo.util.macro.function.Proper;
import net.evsavo.util.macro.function.Quotient;
import net.evsavo.util.macro.function.Rand;
import net.evsavo.util.macro.function.RandBetween;
import net.evsavo.util.macro.function.RangeArrayFunction;
import net.evsavo.util.macro.function.RangeFunction;
import net.evsavo.util.macro.function.RangeToken;
import net.evsavo.util.macro.function.RegexExtractFunction;
import net.evsavo.util.macro.function.RegexMatchFunction;
import net.evsavo.util.macro.function.RegexReplaceFunction;
import net.evsavo.util.macro.function.ReplaceFunction;
import net.evsavo.util.macro.function.RightFunction;
import net.evsavo.util.macro.function.RoundFunction;
import net.evsavo.util.macro.function.SearchFunction;
import net.evsavo.util.macro.function.SecFunction;
import net.evsavo.util.macro.function.SecondFunction;
import net.evsavo.util.macro.function.SplitFunction;
import net.evsavo.util.macro.function.SqrtFunction;
import net.evsavo.util.macro.function.StandardizeFunction;
import net.evsavo.util.macro.function.StartsWithFunction;
import net.evsavo.util.macro.function.StdDevP;
import net.evsavo.util.macro.function.StdDevPA;
import net.evsavo.util.macro.function.StdDevS;
import net.evsavo.util.macro.function.StdevFunction;
import net.evsavo.util.macro.function.StdevaFunction;
import net.evsavo.util.macro.function.Substitute;
import net.evsavo.util.macro.function.Substring;
import net.evsavo.util.macro.function.Subtract;
import net.evsavo.util.macro.function.Sum;
import net.evsavo.util.macro.function.SumProduct;
import net.evsavo.util.macro.function.Text;
import net.evsavo.util.macro.function.TimeFunction;
import net.evsavo.util.macro.function.TimeValue;
import net.evsavo.util.macro.function.TimeZone;
import net.evsavo.util.macro.function.TimespanFunction;
import net.evsavo.util.macro.function.ToLocalTime;
import net.evsavo.util.macro.function.ToUtcTime;
import net.evsavo.util.macro.function.Today;
import net.evsavo.util.macro.function.Token;
import net.evsavo.util.macro.function.True;
import net.evsavo.util.macro.function.Trim;
import net.evsavo.util.macro.function.Upper;
import net.evsavo.util.macro.function.UrlDecode;
import net.evsavo.util.macro.function.UrlEncode;
import net.evsavo.util.macro.function.UtcNow;
import net.evsavo.util.macro.function.ValueFunction;
import net.evsavo.util.macro.function.VariableRef;
import net.evsavo.util.macro.function.WeekNumFunction;
import net.evsavo.util.macro.function.WeekdayFunction;
import net.evsavo.util.macro.function.WorkdayFunction;
import net.evsavo.util.macro.function.WorkdayIntlFunction;
import net.evsavo.util.macro.function.XPathFunction;
import net.evsavo.util.macro.function.XorOperator;
import net.evsavo.util.macro.function.YearFracFunction;
import net.evsavo.util.macro.function.YearFunction;
import net.evsavo.util.macro.function.LiteralToken;
import net.evsavo.util.macro.function.Expression;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.MacroState;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.SetupException;

public class MacroEvaluator {


    public static final String DIV_ZERO_ERROR = "#DIV/0!";
    public static final String NAME_ERROR = "#NAME?";
    public static final String NUM_ERROR = "#NUM!";
    public static final String VALUE_ERROR = "#VALUE!";
    public static final String NA_ERROR = "#N/A";
    public static final String NUMBER_ERROR = "#NUM!";
    public static final String CIRCULAR_ERROR = "#CIRCULAR!";

    public static final String CAT_DATE_TIME = "Date & Time";
    public static final String CAT_MATH_TRIG = "Math & Trig";
    public static final String CAT_STATISTICAL = "Statistical";
    public static final String CAT_DATABASE = "Database";
    public static final String CAT_TEXT = "Text";
    public static final String CAT_LOGICAL = "Logical";
    public static final String CAT_CUSTOM = "Custom";
    public static final String[] CATEGORY_NAMES = {CAT_DATE_TIME, CAT_MATH_TRIG, CAT_STATISTICAL, CAT_DATABASE, CAT_TEXT, CAT_LOGICAL, CAT_CUSTOM};
    private static final String[] ERROR_STRINGS = {DIV_ZERO_ERROR, NAME_ERROR, NUM_ERROR, VALUE_ERROR, NA_ERROR, NUMBER_ERROR, CIRCULAR_ERROR};


    public static boolean isErrorString(String str) {
        for (String errOn : ERROR_STRINGS) {
            if (errOn.equals(str))
                return true;
        }
        return false;
    }

    private static Log log = Log.getLogger(MacroEvaluator.class);

    public static Map<String, Token> functions = new HashMap<String, Token>();
    private static Map<String, Constructor> constructorCache = new HashMap<String, Constructor>();


    static {
        functions.put("(", new OpenParenToken());
        functions.put(")", new CloseParenToken());
        functions.put(",", new CommaToken());

        functions.put("*", new MultiplyOperator());
        functions.put("/", new DivideOperator());
        functions.put("div", new DivideOperator());
        functions.put("%", new ModFunction());
        functions.put("mod", new ModFunction());
        functions.put("+", new Add());
        functions.put("-", new Subtract());

        functions.put("=", new EqualOperator());
        functions.put("==", new EqualOperator());
        functions.put("eq", new EqualOperator());
        functions.put("!=", new NotEqualOperator());
        functions.put("<>", new NotEqualOperator());
        functions.put("ne", new NotEqualOperator());
        functions.put("<", new LessThanOperator());
        functions.put("lt", new LessThanOperator());
        functions.put(">", new GreaterThanOperator());
        functions.put("gt", new GreaterThanOperator());
        functions.put("<=", new LessOrEqualOperator());
        functions.put("le", new LessOrEqualOperator());
        functions.put(">=", new GreaterOrEqualOperator());
        functions.put("ge", new GreaterOrEqualOperator());

        functions.put("&&", new AndOperator());
        functions.put("and", new AndOperator());
        functions.put("||", new OrOperator());
        functions.put("or", new OrOperator());
        functions.put("!", new NotOperator());
        functions.put("not", new NotOperator());
        functions.put("xor", new XorOperator());
        functions.put("^", new XorOperator());

        functions.put("&", new ConcatOperator());

        functions.put("abs", new Abs());
        functions.put("average", new AverageFunction());
        functions.put("median", new MedianFunction());
        functions.put("avedev", new AvedevFunction());
        functions.put("percentile.exc", new PercentileExc());
        functions.put("percentile.inc", new PercentileInc());
        functions.put("percentilerank.inc", new PercentileRankInc());
        functions.put("percentilerank.exc", new PercentileRankExc());
        functions.put("contains", new ContainsFunction());
        functions.put("startswith", new StartsWithFunction());
        functions.put("endswith", new EndsWithFunction());
        functions.put("count", new CountFunction());
        functions.put("data", new DataFunction());
        functions.put("range", new RangeFunction());
        functions.put("rangearray", new RangeArrayFunction());
        functions.put("date", new DateFunction());
        functions.put("datetime", new DateTimeFunction());
        functions.put("datedata", new DateDataFunction());
        functions.put("datedif", new DateDifFunction());
        functions.put("datespan", new DateSpanFunction());
        functions.put("datevalue", new DateValueFunction());
        functions.put("day", new DayFunction());
        functions.put("distinct", new DistinctFunction());
        functions.put("month", new MonthFunction());
        functions.put("offsettotalminutes", new OffsetTotalMinutesFunction());
        functions.put("year", new YearFunction());
        functions.put("yearfrac", new YearFracFunction());
        functions.put("days", new DaysFunction());
        functions.put("tolocaltime", new ToLocalTime());
        functions.put("toutctime", new ToUtcTime());
        functions.put("if", new IfFunction());
        functions.put("indexof", new IndexOfFunction());
        functions.put("lastindexof", new LastIndexOfFunction());
        functions.put("max", new MaxFunction());
        functions.put("mid", new MidFunction());
        functions.put("min", new MinFunction());
        functions.put("now", new NowFunction());
        functions.put("today", new Today());
        functions.put("substring", new Substring());
        functions.put("text", new Text());
        functions.put("concatenate", new ConcatenateFunction());
        functions.put("proper", new Proper());
        functions.put("regexextract", new RegexExtractFunction());
        functions.put("regexmatch", new RegexMatchFunction());
        functions.put("regexreplace", new RegexReplaceFunction());
        functions.put("numbervalue", new NumberValueFunction());
        functions.put("search", new SearchFunction());
        functions.put("split", new SplitFunction());
        functions.put("substitute", new Substitute());
        functions.put("sum", new Sum());
        functions.put("product", new Product());
        functions.put("sumproduct", new SumProduct());
        functions.put("time", new TimeFunction());
        functions.put("timevalue", new TimeValue());
        functions.put("hour", new HourFunction());
        functions.put("minute", new MinuteFunction());
        functions.put("second", new SecondFunction());
        functions.put("trim", new Trim());
        functions.put("timespan", new TimespanFunction());
        functions.put("timezone", new TimeZone());
        functions.put("utcnow", new UtcNow());
        functions.put("weekday", new WeekdayFunction());
        functions.put("weeknum", new WeekNumFunction());
        functions.put("workd.intl", new WorkdayIntlFunction());
        functions.put("workday", new WorkdayFunction());
        functions.put("base", new BaseFunction());
        functions.put("decimal", new DecimalFunction());
        functions.put("standardize", new StandardizeFunction());
        functions.put("stdev", new StdevFunction());
        functions.put("stdeva", new StdevaFunction());
        functions.put("stdevs", new StdDevS());
        functions.put("stdevp", new StdDevP());
        functions.put("stdevpa", new StdDevPA());
        functions.put("power", new Power());
        functions.put("sqrt", new SqrtFunction());
        functions.put("pi", new Pi());
        functions.put("rand", new Rand());
        functions.put("randbetween", new RandBetween());
        functions.put("degrees", new DegreesFunction());
        functions.put("sec", new SecFunction());
        functions.put("odd", new OddFunction());
        functions.put("isodd", new IsOddFunction());
        functions.put("even", new EvenFunction());
        functions.put("iseven", new IsEvenFunction());
        functions.put("floor", new FloorFunction());
        functions.put("round", new RoundFunction());
        functions.put("ceiling", new CeilingFunction());
        functions.put("fact", new FactFunction());
        functions.put("quotient", new Quotient());
        functions.put("isnumber", new IsNumberFunction());
        functions.put("null", new NullFunction());
        functions.put("true", new True());
        functions.put("false", new FalseFunction());
        functions.put("upper", new Upper());
        functions.put("lower", new LowerFunction());
        functions.put("char", new CharFunction());
        functions.put("len", new LenFunction());
        functions.put("value", new ValueFunction());
        functions.put("replace", new ReplaceFunction());
        functions.put("right", new RightFunction());
        functions.put("left", new LeftFunction());
        functions.put("addtotal", new AddTotal());
        functions.put("gettotal", new GetTotalFunction());
        functions.put("base64decode", new Base64DecodeFunction());
        functions.put("urldecode", new UrlDecode());
        functions.put("urlencode", new UrlEncode());
        functions.put("iferror", new IfErrorFunction());
        functions.put("xpath", new XPathFunction());

        // Custom functions are registered last. A custom name equal to a built-in key replaces it,
        // because put overwrites.
        SystemWrapper.registerCustomFunctions();
    }


    /**
     * Register all the methods in the class specified.
     *
     * @param obj object which implements the functions
     */
    public static void registerCustomFunctions(Object obj) {
        // Reads metadata from the static fields whose names start with "function". These are
        // parallel arrays indexed together: entry j of functionName pairs with entry j of every
        // other array.
        ReflectClass cls = ReflectClass.wrap(obj);
        FieldInfo[] fields = cls.getFields();

        String[] functionName = null;
        String[] functionFullName = null;
        String[] functionDescription = null;
        Integer[] functionNumberOfArgument = null;
        String[][] functionArgumentName = (String[][]) null;
        String[][] functionArgumentDescription = (String[][]) null;
        String[][] functionArgumentType = (String[][]) null;

        try {
            for (FieldInfo aF : fields) {
                String text = aF.getName();

                if (text.compareTo("functionName") == 0)
                    functionName = (String[]) aF.getValue(null);

                else if (text.compareTo("functionFullName") == 0)
                    functionFullName = (String[]) aF.getValue(null);

                else if (text.compareTo("functionDescription") == 0)
                    functionDescription = (String[]) aF.getValue(null);

                else if (text.compareTo("functionNumberOfArgument") == 0)
                    functionNumberOfArgument = (Integer[]) aF.getValue(null);

                else if (text.compareTo("functionArgumentName") == 0)
                    functionArgumentName = (String[][]) aF.getValue(null);

                else if (text.compareTo("functionArgumentDescription") == 0)
                    functionArgumentDescription = (String[][]) aF.getValue(null);

                else if (text.compareTo("functionArgumentType") == 0)
                    functionArgumentType = (String[][]) aF.getValue(null);
            }
            MethodInfo[] methods = cls.getMethods();
            for (MethodInfo aM : methods) {
                // Method names are matched to functionName entries without regard to case; the
                // first match wins. A method with no entry is registered with only its name and
                // parameter count.
                String currentFunctionName = aM.getName().toLowerCase();
                Integer descriptionIndex = null;

                if (functionName != null) {
                    for (int j = 0; j < functionName.length; j++) {
                        if (functionName[j] != null) {
                            if (currentFunctionName.compareTo(functionName[j].toLowerCase()) == 0) {
                                descriptionIndex = Integer.valueOf(j);
                                break;
                            }
                        }
                    }
                }
                if (log.isDebugEnabled()) log.debug("Adding custom function " + aM.getName());

                if (descriptionIndex != null) {
                    // When a name matches, every metadata array must have an entry at the same
                    // index. A null array or a short one throws, and that is caught below.
                    functions.put(aM.getName().toLowerCase(),
                            new CustomFunction(aM, functionName[descriptionIndex.intValue()], functionFullName[descriptionIndex.intValue()], functionDescription[descriptionIndex.intValue()],
                                    functionNumberOfArgument[descriptionIndex.intValue()], functionArgumentName[descriptionIndex.intValue()], functionArgumentDescription[descriptionIndex.intValue()],
                                    functionArgumentType[descriptionIndex.intValue()]));
                } else {
                    functions.put(aM.getName().toLowerCase(),
                            new CustomFunction(aM, aM.getName().toLowerCase(), null, null, aM.getParameterTypes().length, null, null, null));
                }
            }
        } catch (Exception e) {
            log.warn("Failed to load default Northgate custom functions. Message = " + e.getMessage(), e);
        }
    }


    /**
     * Registers a new custom function
     *
     * @param obj                    object which implements the function
     * @param fncName                name of the function
     * @param fncFullName            full name of the function (if not written in cell)
     * @param fncDescription         function description
     * @param paramNames             names of the parameters
     * @param paramDescriptions      decriptions of the parameters
     * @param paramTypes             types of the parameters
     */
    public static void registerCustomFunction(Object obj, String fncName, String fncFullName, String fncDescription,
                                              String[] paramNames, String[] paramDescriptions, String[] paramTypes) {
        try {
            MethodInfo method = findMethod(obj, fncName);

            // If no method matches, findMethod returns null, addCustomFunction throws, and the
            // failure is only logged at debug level.
            addCustomFunction(method, fncName, fncFullName, fncDescription, paramNames, paramDescriptions, paramTypes);
        } catch (Exception e) {
            if (log.isDebugEnabled()) log.debug("Failed to load default Northgate custom functions. Message = " + e.getMessage());
        }
    }

    /**
     * adds the new function to the functions cache
     *
     * @param method                 method of the function
     * @param fncName                name of the function
     * @param fncFullName            full name of the function (if not written in cell)
     * @param fncDescription         function description
     * @param paramNames             names of the parameters
     * @param paramDescriptions      descriptions of the parameters
     * @param paramTypes             types of the parameters
     */
    private static void addCustomFunction(MethodInfo method, String fncName, String fncFullName, String fncDescription,
                                          String[] paramNames, String[] paramDescriptions, String[] paramTypes) {
        CustomFunction token = new CustomFunction(method, fncName, fncFullName, fncDescription, method.getParameterTypes().length, paramNames, paramDescriptions, paramTypes);
        // Registered under the method's own lowercased name, not fncName. The two can differ in
        // case only, because findMethod matches without regard to case.
        functions.put(method.getName().toLowerCase(), token);
    }

    /**
     * Determines if a method with passed parameters is present and returns such method
     *
     * @param obj object which implements the function
     * @param fncName name of the function
     * @return method object
     */
    private static MethodInfo findMethod(Object obj, String fncName) {
        ReflectClass cls = ReflectClass.wrap(obj);
        MethodInfo[] methods = cls.getMethods();

        // Returns the first method whose name matches without regard to case, so among overloads
        // the one chosen depends on getMethods order.
        for (MethodInfo method : methods) {
            // check if the method is present

            if (method.getName().toLowerCase().equals(fncName.toLowerCase())) {
                return method;
            }
        }
        return null;
    }


    /**
     * Evaluates an expression (equation) which should return a boolean value.
     *
     * @param expr       expression (equation) to evaluate.
     * @param evaluator  an object implementing VariableResolver to resolve variable references. Can be null.
     * @param topNode    the starting DataSourceNode. Can be null if no DataSourceNode exists for the cell/textbox/etc
     * @param nodeStack  the ascendant StackNode's in reverse order (the order stored by ProcessReport). Can be null.
     *                   (This is *not* used for variable/range resolution).
     * @param locale     if not null, the locale for dates, numbers, and strings.
     * @param state      current state, used for custom functions.
     * @param properties report/template properties
     * @return the value in the expression.
     * @throws DataSourceException if an exception occurs.
     */
    public static boolean evaluateBoolean(String expr, MacroEvaluator.VariableResolver evaluator, DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, IMacroState state, ReportProperties properties)
        throws DataSourceException {
        Object val = null;
        try {
            val = MacroEvaluator.evaluate(state, expr, evaluator, topNode, nodeStack, locale, properties);

            // null counts as false, and a number is true when it is non-zero. Strings "true" and
            // "false" are read in any case. An error string or any other value throws.
            if (val == null)
                return false;

            if (val instanceof Boolean)
                return (Boolean) val;

            if (val instanceof Number)
                return ((Number) val).doubleValue() != 0;

            if (val instanceof String) {
                String str = (String) val;
                if (str.toLowerCase().equals("true"))
                    return true;
                if (str.toLowerCase().equals("false"))
                    return false;
                if (MacroEvaluator.isErrorString(str))
                    throw new EquationException("\"evaluateBoolean(\"" + expr + "\") returned error " + str, 2);
            }

            throw new EquationException("\"evaluateBoolean(\"" + expr + "\") returned " + val, 2);
        }
        catch (ClassCastException npe) {
            throw new IllegalArgumentException("evaluateBoolean(\"" + expr + "\") = " + val +  " class:" + (val == null ? "null" : val.getClass().getName()) + ", requires a boolean result. ", npe);
        }
        catch (Exception ex) {
            throw new IllegalArgumentException("evaluateBoolean(\"" + expr + "\")", ex);
        }
    }

    /**
     * Evaluates an expression (equation) which should return a boolean value.
     *
     * @param expr       expression (equation) to evaluate.
     * @param evaluator  an object implementing VariableResolver to resolve variable references. Can be null.
     * @param properties report/template properties
     * @return the value in the expression.
     * @throws DataSourceException if an exception occurs.
     */
    public static boolean evaluateBoolean(String expr, MacroEvaluator.VariableResolver evaluator, ReportProperties properties)
        throws DataSourceException {
        return MacroEvaluator.evaluateBoolean(expr, evaluator, null, null, null, null, properties);
    }


    /**
     * Evaluates an expression (equation) and returns the result. The result is either a POJO (such as a String/Date/Double)
     * or an array of POJOs, representing a range. If the equation returns an error, this will be a string starting with #.
     * NOTE: No XML markup or conversions to strings occur.
     *
     * @param expr      expression (equation) to evaluate.
     * @param evaluator an object implementing VariableResolver to resolve variable references. Can be null.
     * @param topNode   the starting DataSourceNode. Can be null if no DataSourceNode exists for the cell/textbox/etc
     * @param nodeStack the ascendant StackNode's in reverse order (the order stored by ProcessReport). Can be null.
     *          * (This is *not* used for variable/range resolution).
     * @param locale    if not null, the locale for dates, numbers, and strings.
     * @param state     current state, used for custom functions.
     * @param properties report/template properties
     * @return the value in the expression.
     * @throws DataSourceException if an exception occurs.
     */
    public static Object evaluate(IMacroState state, String expr, MacroEvaluator.VariableResolver evaluator, DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,
                                  ReportProperties properties)
        throws DataSourceException {
        // Text starting with an apostrophe is returned without it. Text not starting with '=' is
        // returned unchanged. A lone "=" gives null, and an expression that is empty after the '='
        // gives the value error.
        try {
            if (log.isDebugEnabled())
                log.debug("evaluate( " + expr + ", " + evaluator + ", ...)");
            if (expr.startsWith("'"))
                return expr.substring(1);

            if (!expr.startsWith("="))
                return expr;

            if (expr.equals("="))
                return null;
            expr = expr.substring(1);

            if ((expr == null) || (expr.length() == 0))
                return MacroEvaluator.VALUE_ERROR;

            TokenReader parser = (properties != null) ? new TokenReader(expr, properties) : new TokenReader(expr);
            List<Token> listToken = new ArrayList<Token>();
            Token tok[];

            while ((tok = parser.nextToken(evaluator)) != null)
                listToken.addAll(Arrays.asList(tok));

            // small perf tweak - convert leading Add/Subtract to a literal
            Token tokPrev = null;
            IMacroState macroState = (state != null ? state : new MacroState(null, null));
            // Rewrites unary signs before the tree is built. A '+' or '-' counts as unary when it
            // is first, or when the token before it is not an Expression, a ')' or a range. A
            // unary '+' is dropped. A unary '-' in front of an Expression is folded into it with
            // negate(); any other unary '-' is kept as a Subtract token. For example, "-5*2"
            // becomes the literal -5 followed by * and 2, but in "3-5" the '-' follows the
            // Expression 3 and stays a binary Subtract.
            for (int ind = 0; ind <= listToken.size() - 1; ) {
                Token tokOn = listToken.get(ind);
                if (tokOn instanceof Function)   //need to populate with userState
                    ((Function) tokOn).macroState = macroState;
                if (tokOn instanceof VariableRef)   //need to populate with userState
                    ((VariableRef) tokOn).macroState = macroState;

                // The guard matches only unary signs. Every other token advances ind and becomes
                // tokPrev. Every token visited here also has the shared macroState attached, so
                // functions and variable references built by the tokenizer can reach the caller's
                // state.
                if (!((tokOn instanceof Subtract) || (tokOn instanceof Add)) || ((ind != 0) && ((tokPrev instanceof Expression) || (tokPrev instanceof CloseParenToken) || (tokPrev instanceof RangeToken)))) {
                    tokPrev = tokOn;
                    ++ind;
                    continue;
                }

                // convert Subtract to negative literal
                final boolean isNegative = tokOn instanceof Subtract;

                // Reads the operand after the sign. This assumes the sign is not the last token;
                // if it is, get throws, and the outer catch reports that as a DataSourceException.
                tokOn = listToken.get(ind + 1);

                if (!isNegative)
                    listToken.remove(ind);

                else if (tokOn instanceof Expression) {
                    listToken.remove(ind);
                    ((Expression) tokOn).negate();
                }

                else
                    ++ind;

                // Clearing tokPrev makes a second sign right after this one count as unary too. So
                // "--5" folds twice and yields 5.
                tokPrev = null;
            }

            if (listToken.size() == 0)
                return null;

            // Arrays from the tree are unwrapped: a zero-length array becomes null and a
            // one-element array becomes its element. Longer arrays are returned as a range.
            Token root = MacroEvaluator.buildTree(listToken.iterator(), true, topNode, nodeStack, locale, properties).root;
            Object rtn = root.evaluate(topNode, nodeStack, locale, properties);
            if (rtn instanceof Object[]) {
                Object[] arr = (Object[]) rtn;
                if (arr.length == 0)
                    rtn = null;

                else if (arr.length == 1)
                    rtn = arr[0];
            }
            if (log.isDebugEnabled())
                log.debug("evaluate( " + expr + ", " + evaluator + ", ...) = " + rtn + " ; " + (rtn != null ? rtn.getClass().getName() : null));
            return EvsavoWrapper.unbox(rtn);
        }
        catch (Exception ex) {
            // Every failure, including tokenizer and tree errors, is reported as a
            // DataSourceException that wraps the cause and names the expression.
            throw new DataSourceException("evaluate(\"" + expr + "\")", ex, 9);
        }
    }

    /**
     * Evaluates an expression (equation) and returns the result. The result is either a POJO (such as a String/Date/Double)
     * or an array of POJOs, representing a range. If the equation returns an error, this will be a string starting with #.
     * NOTE: No XML markup or conversions to strings occur.
     *
     * @param expr      expression (equation) to evaluate.
     * @param evaluator an object implementing VariableResolver to resolve variable references. Can be null.
     * @param state     current state, used for custom functions.
     * @param properties report/template properties
     * @return the value in the expression.
     * @throws DataSourceException if an exception occurs.
     */
    public static Object evaluate(String expr, MacroEvaluator.VariableResolver evaluator, IMacroState state, ReportProperties properties)
        throws DataSourceException {
        return MacroEvaluator.evaluate(state, expr, evaluator, null, null, null, properties);
    }

    /**
     * Evaluates an expression (equation) and returns the result. The result is either a POJO (such as a String/Date/Double)
     * or an array of POJOs, representing a range. If the equation returns an error, this will be a string starting with #.
     * NOTE: No XML markup or conversions to strings occur.
     *
     * @param expr      expression (equation) to evaluate.
     * @param evaluator an object implementing VariableResolver to resolve variable references. Can be null.
     * @param state     current state, used for custom functions.
     * @param locale    if not null, the locale for dates, numbers, and strings.
     * @param properties report/template properties
     * @return the value in the expression.
     * @throws DataSourceException if an exception occurs.
     */
    public static Object evaluate(String expr, MacroEvaluator.VariableResolver evaluator, IMacroState state, Locale locale, ReportProperties properties)
            throws DataSourceException {
        return MacroEvaluator.evaluate(state, expr, evaluator, null, null, locale, properties);
    }

    /**
     * Evaluates an expression (equation) and returns the function
     *
     * @param expr      expression (equation) to evaluate.
     * @param evaluator an object implementing VariableResolver to resolve variable references. Can be null.
     * @param topNode   the starting DataSourceNode. Can be null if no DataSourceNode exists for the cell/textbox/etc
     * @param nodeStack the ascendant StackNode's in reverse order (the order stored by ProcessReport). Can be null.
     *                  * (This is *not* used for variable/range resolution).
     * @param locale    if not null, the locale for dates, numbers, and strings.
     * @param position  position of the cursor in the equation.
     * @param properties report/template properties
     * @return the result.
     * @throws DataSourceException if an exception occurs.
     */
    public static FunctionDetails evaluate(String expr, MacroEvaluator.VariableResolver evaluator, DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, Number position, ReportProperties properties)
        throws DataSourceException {

        try {
            if (expr.startsWith("'"))
                return new FunctionDetails(expr.substring(1));
            if (!expr.startsWith("=") || expr.equals("="))
                return new FunctionDetails(expr);

            expr = expr.substring(1);

            // The cursor position counts the leading '=', which has just been removed, so it moves
            // back one to index into the stripped text. Position 0 stays 0.
            if (position.intValue() != 0) {
                position = position.intValue() - 1;
            }

            if ((expr == null) || (expr.length() == 0))
                return new FunctionDetails(MacroEvaluator.VALUE_ERROR);

            ExpressionParser parser = new ExpressionParser(expr, position.intValue(), properties);
            List<Token> listToken = new ArrayList<Token>();
            Token tok[];

            while ((tok = parser.nextToken(evaluator)) != null)
                listToken.addAll(Arrays.asList(tok));

            // small perf tweak - convert leading Subtract to a literal
            Token tokPrev = null;
            // Simpler sign folding than in evaluate: only a leading '-' in front of an Expression
            // is negated. The bound size()-1 keeps ind+1 inside the list, and unary '+' stays as a
            // token.
            for (int ind = 0; ind < listToken.size() - 1; ) {
                Token tokOn = listToken.get(ind);
                if (!(tokOn instanceof Subtract) || ((ind != 0) && ((tokPrev instanceof Expression) || (tokPrev instanceof CloseParenToken)))) {
                    tokPrev = tokOn;
                    ++ind;
                    continue;
                }

                // convert Subtract to negative literal

                tokOn = listToken.get(ind + 1);

                if (tokOn instanceof Expression) {
                    listToken.remove(ind);
                    ((Expression) tokOn).negate();
                }

                else
                    ++ind;

                tokPrev = null;
            }

            if (listToken.size() == 0)
                return null;

            Token root = MacroEvaluator.buildTree(listToken.iterator(), true, topNode, nodeStack, locale, properties).root;
            FunctionDetails rtn = new FunctionDetails();

            Function targetFunction = parser.getTargetFunction();

            // With no function at the cursor, only the whole-equation value is reported. An
            // EquationException yields an empty string instead of failing.
            if (targetFunction == null) {
                try {
                    rtn.setEquationValue(root.evaluateScalar(topNode, nodeStack, locale, properties));
                }
                catch (EquationException ex) {
                    rtn.setEquationValue((Object) "");
                }
                rtn.setFunctionName((String) null);
                return rtn;
            }
            int startPos = parser.getStartPos();
            // startPos from the parser points at a token inside the call. Searching backwards for
            // "name(" in the lowercased text up to that point finds where the call's name begins.
            // For "=1+sum(2,3)" with the cursor on 2, this finds the index of "sum(".
            startPos = expr.toLowerCase().substring(0, startPos + 1).lastIndexOf(targetFunction.getName().toLowerCase() + "(");
            int endPos = parser.getEndPos();

            String functionStatement = expr.substring(startPos, endPos).trim();

            // The argument text is what lies between the first '(' and the final character, which
            // is taken to be the closing ')'.
            String argumentStatement = functionStatement.substring(functionStatement.indexOf("(") + 1, functionStatement.length() - 1);
            ArrayList<String> argTextArray = new ArrayList<String>();
            String arg = "";
            int paren = 0;
            int doubleQuote = 0;
            // Splits the arguments at top-level commas. Commas inside nested parentheses or inside
            // double quotes stay in the argument. A quote preceded by a backslash does not toggle
            // the quoted state. For the text sum(1,max(2,3),"a,b") this gives 1 / max(2,3) /
            // "a,b".
            for (int i = 0; i < argumentStatement.length(); i++) {
                if (argumentStatement.charAt(i) == '(' && doubleQuote == 0)
                    paren++;

                else if (argumentStatement.charAt(i) == ')' && doubleQuote == 0)
                    paren--;

                if (argumentStatement.charAt(i) == '"') {
                    if (i == 0)
                        doubleQuote = Math.abs(doubleQuote - 1);

                    else if (argumentStatement.charAt(i - 1) != '\\')
                        doubleQuote = Math.abs(doubleQuote - 1);
                }

                if (argumentStatement.charAt(i) == ',' && paren == 0 && doubleQuote == 0) {
                    argTextArray.add(argTextArray.size(), arg);
                    arg = "";
                }

                else
                    arg = arg + argumentStatement.charAt(i);
            }

            // A trailing empty argument, as in "f(1,)", is not added.
            if (!arg.equals(""))
                argTextArray.add(argTextArray.size(), arg);


            String[] argTextStringArray = new String[argTextArray.size()];
            for (int i = 0; i < argTextArray.size(); i++) {
                argTextStringArray[i] = argTextArray.get(i);
            }

            // Argument values come from the parsed child tokens, not from the split text. The two
            // lists can differ in length. An argument that fails to evaluate is reported as an
            // empty string.
            Object[] argValueArray = new Object[targetFunction.childCount()];
            for (int i = 0; i < targetFunction.childCount(); i++) {
                try {
                    argValueArray[i] = targetFunction.getChild(i).evaluateScalar(topNode, nodeStack, locale, properties);
                }
                catch (EquationException ex) {
                    argValueArray[i] = "";
                }
            }

            try {
                rtn.setEquationValue(root.evaluateScalar(topNode, nodeStack, locale, properties));
            }
            catch (EquationException ex) {
                rtn.setEquationValue((Object) "");
            }
            rtn.setFunctionName(targetFunction.getName());
            rtn.setFunctionDescription(targetFunction.getDescription());

            try {
                rtn.setFunctionValue(targetFunction.evaluateScalar(topNode, nodeStack, locale, properties));
            }
            catch (EquationException ex) {
                rtn.setFunctionValue((Object) "");
            }

            rtn.setNumberOfArguments(targetFunction.getParamCount().intValue());
            rtn.setArgumentNames(targetFunction.getParamNames());
            rtn.setArgumentDescriptions(targetFunction.getParamDescriptions());
            rtn.setArgumentValues(argValueArray);
            rtn.setArgumentTypes(targetFunction.getParamTypes());
            rtn.setArgumentTexts(argTextStringArray);
            rtn.setFunctionPrefix(expr.substring(0, startPos));
            rtn.setFunctionPostfix(expr.substring(endPos));

            return rtn;
        }
        catch (Exception ex) {
            throw new DataSourceException("evaluate(\"" + expr + "\")", ex, 9);
        }
    }


    /**
     * Returns true if the expression contains a function (as opposed to just a reference to a variable).
     *
     * @param expr      expression (equation) to evaluate.
     * @param evaluator an object implementing VariableResolver to resolve variable references. Can be null.
     * @return if the expression contains a function.
     * @throws DataSourceException if an exception occurs.
     */
    public static boolean containsFunction(String expr, MacroEvaluator.VariableResolver evaluator)
        throws DataSourceException {

        // The function check uses only the tokenizer and never evaluates anything. Plain text,
        // quoted text and a lone "=" never count as containing a function.
        if ((expr == null) || (expr.length() <= 1) || expr.startsWith("'"))
            return false;
        if (!expr.startsWith("=") || expr.equals("="))
            return false;

        expr = expr.substring(1);

        TokenReader parser = new TokenReader(expr);
        Token tok[];

        while ((tok = parser.nextToken(evaluator)) != null) {
            for (Token aTok : tok) {
                if (aTok instanceof Function)
                    return true;
            }
        }
        return false;

    }

    /**
     * List of all the equation functions.
     *
     * @return list of all the functions as Token's.
     */
    public static Object[] getFunctions() {
        return MacroEvaluator.functions.values().toArray();
    }

    /**
     * A pair of Token's bundled together - the root of a tree and the end node (either the ) or , that stopped the run.
     */
    private static class TokenPair {
        public Token root;
        public Token end;

        public TokenPair(Token root, Token end) {
            this.root = root;
            this.end = end;
        }
    }

    /**
     * Called via recursion to create a tree from a given iterator.
     * Modifies the iterator.
     * Throws and exception on any problem, such as an extra ')'.
     *
     * @param it        the Iterator for the input Token[]
     * @param base      true if we are at the 'base' - false if we are in a parenthesis.
     * @param topNode   the starting DataSourceNode. Can be null if no DataSourceNode exists for the cell/textbox/etc
     * @param nodeStack the ascendant StackNode's in reverse order (the order stored by ProcessReport). Can be null.
     *                  * (This is *not* used for variable/range resolution).
     * @param locale    if not null, the locale for dates, numbers, and strings.
     * @return a TokenPair - root is the root Token of the tree, end is the ending token (either , or ) ).
     */
    private static TokenPair buildTree(Iterator it, boolean base, DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties)
        throws EquationException {
        Token root = null;
        Token pos = null;

        while (it.hasNext()) {
            Token tok = (Token) it.next();

            // A ')' or ',' ends the current sub-expression. At the base level no caller is waiting
            // for it, so it means the parentheses are unbalanced. Inside a recursive call, the
            // terminator goes back to the caller so it can tell "another argument follows" (',')
            // from "argument list closed" (')').
            if ((tok instanceof CloseParenToken) || (tok instanceof CommaToken)) {
                if (base)
                    throw new IllegalArgumentException("NorthgateMacroEvaluatoruator - Unbalanced parenthesis");
                return new TokenPair(root, tok);
            }

            if (tok instanceof OpenParenToken) {
                TokenPair param;

                // A '(' right after a function or parameterized token starts its argument list.
                // Each recursive call returns one argument, which is appended as a child in order.
                // The loop stops only when an argument ends on ')', so "f(a,b,c)" adds three
                // children.
                if ((pos instanceof Function) || (pos instanceof ParameterizedToken)) {
                    do {
                        param = MacroEvaluator.buildTree(it, false, topNode, nodeStack, locale, properties);
                        pos.addChild(param.root);
                    }
                    while (!(param.end instanceof CloseParenToken));

                    continue;
                }

                // A literal root followed by '(' is how an unknown name such as "foo(" shows up.
                // If that literal is the name error, the error is returned at once instead of
                // building a grouped sub-expression under it.
                if (root instanceof LiteralToken) {
                    String val = (String) root.evaluateScalar(topNode, nodeStack, locale, properties);
                    if (val.equalsIgnoreCase(MacroEvaluator.NAME_ERROR))
                        return new TokenPair(root, tok);
                }

                // A plain '(' groups a sub-expression. The subtree becomes a single operand, and
                // priority 1 keeps the precedence walk below from pulling it apart or re-parenting
                // into it.
                tok = MacroEvaluator.buildTree(it, false, topNode, nodeStack, locale, properties).root;
                tok.setPriority(1);
            }

            if (root == null) {
                pos = tok;
                root = tok;
            }

            else {
                // An aggregate root is wrapped by the next token: the old root becomes the new
                // token's first child, and the new token becomes both root and insertion point.
                if (root.isAggregate()) {
                    tok.setChild(0, root);
                    pos = tok;
                    root = tok;
                }

                else if (tok.isAggregate()) {
                    pos.addChild(tok);
                }

                else if (!tok.isVolatile() && (pos.getPriority() <= tok.getPriority())) {
                    while ((pos != root) && (pos.getPriority() <= tok.getPriority()) && (pos.getParent().getPriority() <= tok.getPriority())) {
                        pos = pos.getParent();
                    }

                    final Token par = pos.getParent();
                    tok.setChild(0, pos);

                    // Puts the new token in the parent slot the displaced node held. Only slots 0
                    // and 1 are checked, so this assumes binary parents.
                    if (par != null) {
                        if (par.getChild(0) == pos)
                            par.setChild(0, tok);

                        else
                            par.setChild(1, tok);
                    }

                    if (pos == root)
                        root = tok;

                    pos = tok;
                }

                else {
                    // Otherwise the token binds tighter, or is volatile, and goes below the
                    // insertion point. It fills the first free slot. If slot 1 is already taken,
                    // the token first adopts that child as its own left operand, so "1+2*3"
                    // becomes +(1, *(2,3)).
                    if (pos.getChild(0) == null)
                        pos.setChild(0, tok);

                    else {
                        if (pos.getChild(1) != null)
                            tok.setChild(0, pos.getChild(1));
                        pos.setChild(1, tok);
                    }

                    pos = tok;
                }
            }
        }

        // Running out of tokens inside a recursive call means a '(' was never closed.
        if (!base)
            throw new IllegalArgumentException("NorthgateMacroEvaluatoruator - Unbalanced parenthesis");

        return new TokenPair(root, null);
    }

    /**
     * Class which does the low-level parsing of the equation into Tokens.
     */
    private static class TokenReader {
        private final ReportProperties properties;
        private StringBuffer buffer;
        private int pos = 0;
        private int length;

        TokenReader(String expr) {
            this(expr, new ReportProperties());
        }

        TokenReader(String expr, ReportProperties properties) {
            this.properties = properties;
            this.buffer = new StringBuffer(expr.trim());
            this.length = buffer.length();
        }

        /**
         * Returns the next token or tokens, or null at the end of the input. A resolved variable
         * can expand to several tokens. The scan works one character at a time and uses the
         * following character (chAfter) to decide whether the current run of characters is
         * complete.
         */
        Token[] nextToken(MacroEvaluator.VariableResolver evaluator) {
            while ((pos < length) && Character.isWhitespace(buffer.charAt(pos)))
                pos++;

            if (pos >= length)
                return null;

            StringBuffer tok = new StringBuffer();
            char ch = buffer.charAt(pos);
            // The first character sets the mode. Digits, '-' and '.' may start a number. A quote
            // starts a string literal that may contain whitespace and ends on the same kind of
            // quote. Letters and '$' may start a variable or cell reference.
            boolean maybeNum = Character.isDigit(ch) || (ch == '-') || (ch == '.');
            boolean isString = (ch == '"') || (ch == '\'');
            boolean maybeVar = Character.isLetter(ch) || (ch == '$');
            final char strCh = ch;

            if (isString)
                pos++;

            boolean hitEnd = false;
            boolean hitDecimal = false;
            boolean hitExponent = false;

            while (!hitEnd && (pos < length) && (isString || !Character.isWhitespace(buffer.charAt(pos)))) {
                ch = buffer.charAt(pos);
                tok.append(ch);

                if (isString) {
                    final boolean hasNextChar = pos + 1 < length;
                    final char nextChar = hasNextChar ? buffer.charAt(pos + 1) : '\0';

                    // check for escaped char
                    if (hasNextChar && ((ch == '"') && (nextChar == '"') || (ch == '\\') && (nextChar == '"') || (ch == '\\') && (nextChar == '\''))) {
                        tok.setCharAt(tok.length() - 1, nextChar);
                        ++pos;
                    }

                    // check for end of string
                    else if (ch == strCh) {
                        tok.deleteCharAt(tok.length() - 1);
                        hitEnd = true;
                    }
                }

                boolean varComplete = (pos >= buffer.length() - 1);

                //handle special variable with a space in them
                if ((tok.length() == 2) && tok.toString().equals("${")) {
                    int end = buffer.toString().indexOf('}', pos);
                    if (end != -1) {
                        tok.append(buffer.substring(pos + 1, end + 1));
                        pos = end;
                        ch = '}';
                    }
                    else {
                        DebugException2.breakIfDebug();
                    }
                }

                final char chAfter = pos < buffer.length() - 1 ? buffer.charAt(pos + 1) : '\0';
                if (!varComplete && !hitEnd) {
                    // While the text still looks like a partial cell reference such as "A1:B", the
                    // token is kept open so the whole range is read as one name.
                    if (MacroEvaluator.TokenReader.this.isCellReference(tok, chAfter)) {
                        varComplete = false;
                    }
                    else if (Character.isLetterOrDigit(chAfter) || Character.isWhitespace(chAfter)) {
                        varComplete = true;
                    }
                    else {
                        // Before an operator character, the token stays open only if appending
                        // that character forms a known key. This is how "<" followed by "="
                        // becomes "<=" instead of two tokens.
                        varComplete = MacroEvaluator.functions.get((tok.toString() + chAfter).toLowerCase()) == null;
                    }
                }
                Object vars[] = null;
                // A complete token that is a registered function or operator ends the scan here,
                // so function names take priority over variable lookup.
                if (!isString && varComplete && (MacroEvaluator.functions.get(tok.toString().toLowerCase()) != null)) {
                    hitEnd = true;
                }
                else {
                    // if we know we're not a number, check for a variable
                    if (!maybeNum && !isString && varComplete && (evaluator != null) && (MacroEvaluator.functions.get(tok.toString().toLowerCase()) == null)) {
                        // For a complete non-number, non-string token, the resolver is asked
                        // first. A null answer ends the token; what it becomes is decided by
                        // createToken below.
                        vars = evaluator.lookupVariable(tok.toString());
                        if (vars == null)
                            hitEnd = true;
                    }

                    // if we know we're a number then don't check for other tokens, the numeric token may have the following parameters : -, ., E
                    if (maybeNum && !Character.isDigit(ch)) {
                        if ((ch == '.') && !hitDecimal)
                            hitDecimal = true;

                        else if ((ch == 'E') && !hitExponent)
                            hitExponent = true;

                        else {
                            hitEnd = true;
                            tok.deleteCharAt(tok.length() - 1);
                            pos--;
                        }
                    }
                }
                
                // check if we have reached the end of the parameter
                boolean parameterComplete = (pos >= buffer.length() - 1);
                // A token starting with '$' ends at '}' so that "${name}" is one token.
                if (!parameterComplete && !hitEnd && (tok.charAt(0) == '$')) { // if the buffer's first char is $
                    parameterComplete = (ch == '}');
                }
                if (!isString && parameterComplete)
                    hitEnd = true;

                // we may have a variable off someone's report, test for . but quickly return variables off our report.
                if ((evaluator != null) && maybeVar && (chAfter != ':') && (chAfter != '$') && !Character.isLetterOrDigit(chAfter)) {
                    if (vars == null)
                        vars = evaluator.lookupVariable(tok.toString());
                    if (vars != null) {
                        pos++;
                        return tokensFromVars(vars);
                    }
                    if ((tok.toString().indexOf(' ') != -1) || (tok.toString().indexOf('(') != -1) || (tok.toString().indexOf(')') != -1) || (tok.toString().indexOf(',') != -1)) {
                        DebugException2.breakIfDebug();
                        pos++;
                        return new Token[]{new LiteralToken(MacroEvaluator.NAME_ERROR)};
                    }

                }

                pos++;
            }

            // Input can run out while a name is still open; it gets one last lookup here.
            if (!hitEnd && (evaluator != null) && maybeVar) {
                Object var[] = evaluator.lookupVariable(tok.toString());
                if (var != null)
                    return tokensFromVars(var);
            }

            //if we end a string or a function and it is NOT a function, then must be variable name or error
            Token rtn = MacroEvaluator.createToken(tok.toString(), isString, true, properties);
            // Closed strings and anything createToken maps to a non-literal (function, number,
            // boolean, variable reference) are returned as is. A bare literal word is kept only if
            // it is one of the error strings; otherwise it becomes the name error.
            if ((isString && hitEnd) || !(rtn instanceof LiteralToken))
                return new Token[]{rtn};

            if (MacroEvaluator.isErrorString(((LiteralToken) rtn).value))
                return new Token[]{rtn};

            return new Token[]{new LiteralToken(MacroEvaluator.NAME_ERROR)};
        }

        /**
         * Turns n resolved values into 2n-1 tokens with commas between them, so a range can be
         * spliced into an argument list. Three values a, b, c give a , b , c. An empty result
         * gives no tokens.
         */
        private Token[] tokensFromVars(Object var[]) {
            if (var.length == 0)
                return new Token[0];
            Token arr[] = new Token[var.length * 2 - 1];
            for (int ind = 0; ind < arr.length; ind += 2) {
                arr[ind] = MacroEvaluator.createToken(var[ind / 2], false, false, properties);
                if (ind < arr.length - 1)
                    arr[ind + 1] = MacroEvaluator.createToken(",", false, false, properties);
            }
            return arr;
        }

        /**
         * State machine over the token text that tells whether appending chAfter could still form
         * a cell reference like "A1", "$A$1" or "A1:B2". The modes are: 0 start, 1 after a leading
         * '$', 2 in column letters, 3 after a '$' before the row, 4 in row digits, 6 rejected. A
         * single ':' after the row digits goes back to mode 0 for the second cell; a second ':'
         * rejects. For "$A$1:B" the state ends in mode 2, so a following digit continues the
         * reference.
         */
        private boolean isCellReference(StringBuffer tok, char chAfter) {
            int mode = 0;
            for (int index = 0; index < tok.length(); index++) {
                final char tokChar = tok.charAt(index);
                switch (mode) {
                    case 0:     //leading nothing, $
                        mode = tokChar == '$' ? 1 : (Character.isLetter(tokChar) ? 2 : 6);
                        break;

                    case 1:     //leading $, letters
                        mode = Character.isLetter(tokChar) ? 2 : 6;
                        break;

                    case 2:     //isLetter, $, digits or isLetter ("AA")
                        mode = Character.isLetter(tokChar) ? 2 : (tokChar == '$' ? 3 : (Character.isDigit(tokChar) ? 4 : 6));
                        break;

                    case 3:     //mid $, digits
                        mode = Character.isDigit(tokChar) ? 4 : 6;
                        break;

                    case 4:     //after digits, digits or :
                        if (tokChar == ':') {
                            mode = tok.indexOf(":") == tok.lastIndexOf(":") ? 0 : 6;
                        }
                        else {
                            mode = Character.isDigit(tokChar) ? 4 : 6;
                        }
                        break;

                    default:
                        break;
                }
                if (mode == 6)
                    break;
            }
            // The final mode decides which next characters still extend the reference. For
            // example, in mode 3 only a digit can follow "A$".
            switch (mode) {
                case 0:     //leading nothing
                    return Character.isLetter(chAfter) || (chAfter == '$');

                case 1:     //leading $, letters
                    return Character.isLetter(chAfter);

                case 2:     //isLetter, $, digits or isLetter ("AA")
                    return Character.isLetterOrDigit(chAfter) || (chAfter == '$');

                case 3:     //mid $, digits
                    return Character.isDigit(chAfter);

                case 4:     //after digits, digits or :
                    return Character.isDigit(chAfter) || (chAfter == ':');

                case 5:     //not used
                    return Character.isLetter(chAfter) || (chAfter == '$');

                default:
                    return false;
            }
        }
    }

    /**
     * Class which does the low-level parsing of the equation into Tokens. It is the same as TokenReader with
     * the exception that it records the position of the cursor within this string. If the cursor was inside a
     * function statement then this position will be of the starting and ending of string representing the function
     * that contains this cursor.
     */
    private static class ExpressionParser {
        private final ReportProperties properties;
        private StringBuffer buffer;
        private int pos = 0;
        private int length;
        private int curPos = -1;
        private ArrayList funcStack = new ArrayList();
        private Function targetFunction = null;
        private int startPos = -1;
        private int endPos = -1;

        ExpressionParser(String expr, int curPos, ReportProperties properties) {
            this.properties = properties;
            this.buffer = new StringBuffer(expr.trim());
            this.length = buffer.length();
            this.curPos = curPos;
        }

        /**
         * Same scan as TokenReader with one addition: it records which function call holds the
         * cursor and where that call starts and ends. Its name and escape rules are narrower, and
         * '$' does not start a name here.
         */
        Token[] nextToken(MacroEvaluator.VariableResolver evaluator) {
            while ((pos < length) && Character.isWhitespace(buffer.charAt(pos)))
                pos++;

            if (pos >= length)
                return null;

            StringBuffer tok = new StringBuffer();
            char ch = buffer.charAt(pos);
            boolean maybeNum = Character.isDigit(ch) || (ch == '-') || (ch == '.');
            boolean isString = (ch == '"') || (ch == '\'');
            boolean maybeVar = Character.isLetter(ch);
            final char strCh = ch;

            if (isString)
                pos++;

            boolean hitEnd = false;
            boolean hitDecimal = false;
            boolean hitExponent = false;

            while (!hitEnd && (pos < length) && (isString || !Character.isWhitespace(buffer.charAt(pos)))) {
                ch = buffer.charAt(pos);
                tok.append(ch);

                if (isString) {
                    // Only backslash-quote is handled as an escape here, and it reads pos+1
                    // without a bounds check.
                    if ((ch == '\\') && (buffer.charAt(pos + 1) == '"')) {
                        tok.setCharAt(tok.length() - 1, '"');
                        ++pos;
                    }

                    else if (ch == strCh) {
                        tok.deleteCharAt(tok.length() - 1);
                        hitEnd = true;
                    }
                }

                boolean varComplete = (pos >= buffer.length() - 1);
                final char chAfter = pos < buffer.length() - 1 ? buffer.charAt(pos + 1) : '\0';
                if (!varComplete && !hitEnd) {
                    // A token starting with a letter ends as soon as the next character is not a
                    // letter or digit, so names are split before operators.
                    if (Character.isLetter(tok.charAt(0))) {      // if the tok's first char is a letter
                        varComplete = !Character.isLetterOrDigit(chAfter);    // then make sure we aren't following a name
                    }

                    else if (Character.isLetterOrDigit(chAfter) || Character.isWhitespace(chAfter)) {
                        varComplete = true;
                    }
                    else {
                        varComplete = MacroEvaluator.functions.get((tok.toString() + buffer.charAt(pos + 1)).toLowerCase()) == null;
                    }
                }
                Object vars[] = null;
                if (!isString && varComplete && (MacroEvaluator.functions.get(tok.toString().toLowerCase()) != null)) {
                    hitEnd = true;
                }
                else {
                    // if we know we're not a number, check for a variable
                    if (!maybeNum && !isString && varComplete && (evaluator != null) && (MacroEvaluator.functions.get(tok.toString().toLowerCase()) == null)) {
                        vars = evaluator.lookupVariable(tok.toString());
                        if (vars == null)
                            hitEnd = true;
                    }

                    // if we know we're a number then don't check for other tokens, the numeric token may have the following parameters : -, ., E
                    if (maybeNum && !Character.isDigit(ch)) {
                        if ((ch == '.') && !hitDecimal)
                            hitDecimal = true;

                        else if ((ch == 'E') && !hitExponent)
                            hitExponent = true;

                        else {
                            hitEnd = true;
                            tok.deleteCharAt(tok.length() - 1);
                            pos--;
                        }
                    }
                }

                // check if we have reached the end of the parameter
                boolean parameterComplete = (pos >= buffer.length() - 1);
                if (!parameterComplete && !hitEnd && (tok.charAt(0) == '$')) { // if the buffer's first char is $
                    parameterComplete = (ch == '}');
                }
                if (!isString && parameterComplete)
                    hitEnd = true;

                // we may have a variable off someone's report, test for but quickly return variables off our report.
                if ((evaluator != null) && maybeVar && (chAfter != ':') && !Character.isLetterOrDigit(chAfter)) {
                    if (vars == null)
                        vars = evaluator.lookupVariable(tok.toString());
                    if (vars != null) {
                        pos++;
                        return tokensFromVars(vars);
                    }

                    if ((tok.toString().indexOf(' ') != -1) || (tok.toString().indexOf('(') != -1) || (tok.toString().indexOf(')') != -1) || (tok.toString().indexOf(',') != -1)) {
                        DebugException2.breakIfDebug();
                        pos++;
                        return new Token[]{new LiteralToken(MacroEvaluator.NAME_ERROR)};
                    }

                }

                pos++;
            }

            if (!hitEnd && (evaluator != null) && maybeVar) {
                Object var[] = evaluator.lookupVariable(tok.toString());
                if (var != null)
                    return tokensFromVars(var);
            }

            //if we end a string or a function and it is NOT a function, then must be variable name or error
            Token rtn = MacroEvaluator.createToken(tok.toString(), isString, false, properties);
            if ((isString && hitEnd) || !(rtn instanceof LiteralToken)) {
                // Open function calls are kept on funcStack. The first token returned at or after
                // the cursor picks the innermost open function as the target, and startPos records
                // the scan position at that point.
                if (rtn instanceof Function) {
                    funcStack.add(rtn);
                }
                if (curPos != -1 && targetFunction == null) {
                    if ((curPos <= pos) && (funcStack.size() > 0)) {
                        targetFunction = (Function) funcStack.get(funcStack.size() - 1);
                        startPos = pos;
                    }
                }
                // On a ')', endPos is set only if the call being closed is the target. The
                // innermost open call is then popped from the stack.
                if (rtn instanceof CloseParenToken) {
                    if (funcStack.size() > 0) {
                        if (targetFunction == funcStack.get(funcStack.size() - 1)) {
                            endPos = pos;
                        }
                        if (funcStack != null && funcStack.size() > 0) {
                            funcStack.remove(funcStack.size() - 1);
                        }
                    }
                }
                return new Token[]{rtn};
            }

            // Unresolved literals are kept only if they start with '#', so error strings pass
            // through. Anything else becomes the name error.
            if (((LiteralToken) rtn).value.startsWith("#"))
                return new Token[]{rtn};

            return new Token[]{new LiteralToken(MacroEvaluator.NAME_ERROR)};
        }

        private Token[] tokensFromVars(Object var[]) {
            if (var.length == 0)
                return new Token[0];
            Token arr[] = new Token[var.length * 2 - 1];
            for (int ind = 0; ind < arr.length; ind += 2) {
                arr[ind] = MacroEvaluator.createToken(var[ind / 2], false, false, properties);
                if (ind < arr.length - 1)
                    arr[ind + 1] = MacroEvaluator.createToken(",", false, false, properties);
            }
            return arr;
        }

        Function getTargetFunction() {
            return targetFunction;
        }

        int getStartPos() {
            return startPos;
        }

        int getEndPos() {
            return endPos;
        }
    }

    /**
     * Method to resolve variable references.
     */
    public interface VariableResolver {
        /**
         * Resolves a variable reference.
         *
         * @param name the reference/variable to resolve - can handle ranges (such as C12:C55 ).
         * @return the value as an array of the results. Or null if the name is not a valid reference.
         */
        Object[] lookupVariable(String name);
    }

    /**
     * Compares two dates, treating them as equal when they differ by no more than 50 milliseconds.
     *
     * @param a   date to compare.
     * @param b   date to compare.
     * @return 0 if the two dates are close enough to be considered equal, else the result of a.compareTo(b).
     */
    @Deprecated
    public static int compareDates(Date a, Date b) {
        // Dates within 50 ms of each other compare as equal. For example, 1000 ms and 1040 ms give
        // 0, while 1000 ms and 1051 ms give -1.
        if (Math.abs(a.getTime() - b.getTime()) <= 50)
            return 0;
        return a.compareTo(b);
    }

    /**
     * Compares two LocalDate's.
     *
     * @param a   date to compare.
     * @param b   date to compare.
     * @return 0 if the two dates are equal, else the result of a.compareTo(b).
     */
    public static int compareLocalDates(LocalDate a, LocalDate b) {
        // isEqual and compareTo agree for LocalDate, so this returns the plain ordering.
        if (a.isEqual(b))
            return 0;
        return a.compareTo(b);
    }


    /**
     * Given a literal, returns the Token for it.
     *
     * @param obj             an POJO object (such as Double, Date, Boolean, String).
     * @param isStr           if true, treat as string.
     * @param leadingZeroOk   if true, do not have a leading digit as a string (such as "0" or "0001" ).
     * @param properties      report/template properties
     * @return the Token.
     */
    public static Token createToken(Object obj, boolean isStr, boolean leadingZeroOk, ReportProperties properties) {
        return createToken(obj, isStr, leadingZeroOk, properties, null, null);
    }

    /**
     * Given a literal, returns the Token for it.
     *
     * @param obj             an POJO object (such as Double, Date, Boolean, String).
     * @param isStr           if true, treat as string.
     * @param leadingZeroOk   if true, do not have a leading digit as a string (such as "0" or "0001" ).
     * @param properties      report/template properties
     * @return the Token.
     */
    public static Token createToken(Object obj, boolean isStr, boolean leadingZeroOk, ReportProperties properties, IMacroState macroState) {
        return createToken(obj, isStr, leadingZeroOk, properties, null, macroState);
    }

    /**
     * Given a literal, returns the Token for it.
     *
     * @param obj             an POJO object (such as Double, Date, Boolean, String).
     * @param isStr           if true, treat as string.
     * @param leadingZeroOk   if true, do not have a leading digit as a string (such as "0" or "0001" ).
     * @param properties      report/template properties
     * @param inputFormat     dates, numbers locale format.
     * @return the Token.
     */
    public static Token createToken(Object obj, boolean isStr, boolean leadingZeroOk, ReportProperties properties, String inputFormat, IMacroState macroState) {
        // null becomes an empty RangeToken.
        if (obj == null)
            return new RangeToken();

        if (obj instanceof Number) {
            final Number num = (Number) obj;

            // Integer-typed numbers become long literals and floating types become double
            // literals. BigDecimal and BigInteger keep arbitrary precision through BigDecimalLiteral.
            if (NumberUtils.isIntegerType(num)) {
                return new LongLiteral(Long.valueOf(num.longValue()));
            }

            else if (NumberUtils.isFloatingPoint(num)) {
                return new NumberLiteral(Double.valueOf(num.doubleValue()));
            }

            else if (num instanceof BigDecimal) {
                return new BigDecimalLiteral((BigDecimal) num);
            }

            else if (num instanceof BigInteger) {
                return new BigDecimalLiteral(new BigDecimal((BigInteger) num));
            }

            DebugException2.breakIfDebug();
            return new NumberLiteral(Double.valueOf(num.doubleValue()));
        }

        final String tok = (obj instanceof String) ? ((String) obj) : obj.toString();

        if (!isStr) {
            // Registered names get a new token each time, because tokens carry their own children
            // and state; the map entries are only prototypes. Custom functions are copied field by
            // field. Built-ins are created through their no-argument constructor, which is cached
            // under the lowercased name. If that reflection fails, the text falls through and is
            // treated as a literal.
            final Object tokObj = MacroEvaluator.functions.get(tok.toLowerCase());

            if (tokObj != null) {
                try {
                    if (tokObj instanceof CustomFunction) {
                        CustomFunction cusTokObj = (CustomFunction) tokObj;
                        return new CustomFunction(cusTokObj.customFunction, cusTokObj.getName(), cusTokObj.getFullName(), cusTokObj.getDescription(), cusTokObj.getParamCount(),
                                cusTokObj.getParamNames(), cusTokObj.getParamDescriptions(), cusTokObj.getParamTypes());
                    }

                    else {
                        Constructor ctor = constructorCache.get(tok.toLowerCase());

                        if (ctor == null) {
                            ctor = tokObj.getClass().getConstructor(new Class[]{});
                            constructorCache.put(tok.toLowerCase(), ctor);
                        }

                        return (Token) ctor.newInstance(new Object[]{});
                    }
                }
                catch (Exception e) {
                    // no function
                }
            }
        }

        final String str = tok.toLowerCase().trim();
        // "true", "false", "true()" and "false()" become booleans in any case, with surrounding
        // whitespace ignored.
        if (str.equals("true") || str.equals("true()"))
            return new BooleanLiteral(true);

        if (str.equals("false") || str.equals("false()"))
            return new BooleanLiteral(false);

        try {
            boolean isNum = NumberUtils.isNumeric(tok);
            boolean assumeStr = false;
            // Unless leading zeros are allowed, a numeric string such as "0012" stays text so its
            // zeros are kept. A single "0" and "0.5" are still numbers.
            if (isNum && !leadingZeroOk)
                assumeStr = (tok.length() > 1) && (tok.charAt(0) == '0') && Character.isDigit(tok.charAt(1));
            if (!isNum || assumeStr) {
                if (inputFormat == null) {
                    // "${...}" text becomes a variable reference. Anything else that is not a
                    // number is a plain literal.
                    if (tok.startsWith("${") && tok.endsWith("}"))
                        return new VariableRef(tok, macroState);
                    return new LiteralToken(tok);
                }
            }

            if (inputFormat == null) {
                // With the "use.decimal" property set, numbers are parsed as decimals. Without it,
                // text with no '.' becomes a long and text with a '.' becomes a double. So "42"
                // becomes a long and "4.2" a double.
                if (properties.getBoolean("use.decimal"))
                    return new BigDecimalLiteral(tok);
                if (tok.indexOf('.') == -1)
                    return new LongLiteral(tok);
            }
            return new NumberLiteral(tok, inputFormat);
        }
        catch (Exception ex) {
        }
        if (tok.startsWith("${") && tok.endsWith("}"))
            return new VariableRef(tok, macroState);
        return new LiteralToken(tok);
    }


    /**
     * A simple test.
     *
     * @param args the equation to evaluate (optional).
     * @throws DataSourceException if there is a problem accessing the DataSource, or dealing with it.
     * @throws SetupException if there is an error initalizing
     */
    public static void main(String[] args)
        throws DataSourceException, SetupException {
        final ReportProperties properties = new ReportProperties();
        ProcessReport.init();
        final String equation = (args.length > 0) ? args[0] : "=workd.intl(2012,1,1,90,11)";
        int position = 0;       //index number in the equation
        FunctionDetails details = MacroEvaluator.evaluate(equation, null, null, null, null, Integer.valueOf(position), properties);
        System.out.println();
        System.out.println("Equation text: " + equation);
        System.out.println("Equation position: " + position);
        System.out.println("Equation value: " + details.getEquationValue());
        System.out.println();
        System.out.println("Function name: " + details.getFunctionName());
        System.out.println("Function description: " + details.getFunctionDescription());
        System.out.println("Function value: " + details.getFunctionValue());
        System.out.println();
        System.out.println("Number of arguments: " + details.getNumberOfArguments());
        if (details.getArgumentNames() == null) {
            System.out.println("No argument names found.");
        }
        else {
            for (int i = 0; i < details.getArgumentNames().length; i++) {
                System.out.println("Argument name: " + details.getArgumentNames()[i]);
            }
        }
        if (details.getArgumentDescriptions() == null) {
            System.out.println("No argument descriptions found.");
        }
        else {
            for (int i = 0; i < details.getArgumentDescriptions().length; i++) {
                System.out.println("Argument description: " + details.getArgumentDescriptions()[i]);
            }
        }
        if (details.getArgumentValues() == null) {
            System.out.println("No argument values found.");
        }
        else {
            for (int i = 0; i < details.getArgumentValues().length; i++) {
                System.out.println("Argument value: " + details.getArgumentValues()[i]);
            }
        }
        if (details.getArgumentTypes() == null) {
            System.out.println("No argument types found.");
        }
        else {
            for (int i = 0; i < details.getArgumentTypes().length; i++) {
                System.out.println("Argument type: " + details.getArgumentTypes()[i]);
            }
        }
        if (details.getArgumentTexts() == null) {
            System.out.println("No argument text values found.");
        }
        else {
            for (int i = 0; i < details.getArgumentTexts().length; i++) {
                System.out.println("Argument text: " + details.getArgumentTexts()[i]);
            }
        }
        System.out.println();
        for (int i = 0; i < equation.length(); i++) {
            System.out.println("Position " + i + "(" + equation.charAt(i) + "): " + MacroEvaluator.evaluate(equation, null, null, null, null, Integer.valueOf(i), properties).getFunctionName());
        }
    }
}

package net.evsavo.util.macro;

/**
 * Details of a Function.
 *
 */
public class FunctionDetails {
    /**
     * Whole value of the expression below this function, set by the constructor or
     * setEquationValue; null when the no-argument constructor is used and no setter has run.
     */
    private Object equationValue;

    private String functionName;
    private String functionDescription;
    private Object functionValue;

    /**
     * Kept separately from the array fields, so nothing here keeps it equal to the length of
     * argumentNames or the other argument arrays.
     */
    private int numberOfArguments;
    /**
     * The array setters store the caller's reference and the getters return it as is, so later
     * changes to the array show through this object.
     */
    private String[] argumentNames;
    private String[] argumentDescriptions;
    private Object[] argumentValues;
    private String[] argumentTypes;
    private String[] argumentTexts;

    private String functionPrefix;
    private String functionPostfix;


    /**
     * Leaves every field at its default: null references and zero arguments until the setters are
     * called.
     */
    public FunctionDetails(){
    }
    public FunctionDetails(Object equationValue){
        this.equationValue = equationValue;
    }

    public Object getEquationValue() {
        return equationValue;
    }

    /**
     * Save the entire value below this function.
     * @param equationValue The entire value below this function
     */
    public void setEquationValue(Object equationValue) {
        this.equationValue = equationValue;
    }

    /**
     * The name of the function used. Exs: average, round, etc.
     * @return The name of the function used.
     */
    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    /**
     * A description of the function to display within a help tip. Exs: "Returns the + of its arguments.".
     * @return A description of the function
     */
    public String getFunctionDescription() {
        return functionDescription;
    }

    public void setFunctionDescription(String functionDescription) {
        this.functionDescription = functionDescription;
    }

    /**
     * The ouput value of the function. Ex: 6 is for round(5.5)
     * @return The ouput value of the function.
     */
    public Object getFunctionValue() {
        return functionValue;
    }

    public void setFunctionValue(Object functionValue) {
        this.functionValue = functionValue;
    }

    /**
     * How many arguments are expected by the underlying function. Ex: 0 for nowDate, 1 for round, 2 for max.
     * @return How many arguments are expected by the underlying function.
     */
    public int getNumberOfArguments() {
        return numberOfArguments;
    }

    public void setNumberOfArguments(int numberOfArguments) {
        this.numberOfArguments = numberOfArguments;
    }

    /**
     * A list of the name of all the function's parameters. If the function requires 3 parameters, this will have
     * 3 entries. Ex: { "Value" }
     * @return A list of the name of all the function's parameters.
     */
    public String[] getArgumentNames() {
        return argumentNames;
    }

    public void setArgumentNames(String[] argumentNames) {
        this.argumentNames = argumentNames;
    }

    /**
     * A list of the descriptions for each parameter. If the function has 3 parameters, it will have
     * 3 entries.
     * @return A list of the descriptions for each parameter.
     */
    public String[] getArgumentDescriptions() {
        return argumentDescriptions;
    }

    public void setArgumentDescriptions(String[] argumentDescriptions) {
        this.argumentDescriptions = argumentDescriptions;
    }

    /**
     * A list of the values passed into the function. Ex: { 3.333333 } contains the 3.333333 that was passed
     * into round as the first parameter.
     * @return a list of the values passed into the function.
     */
    public Object[] getArgumentValues() {
        return argumentValues;
    }

    public void setArgumentValues(Object[] argumentValues) {
        this.argumentValues = argumentValues;
    }

    /**
     * A list of the types of values passed into the function. Ex: { "number" } for floor().
     * @return A list of the types of values passed into the function.
     */
    public String[] getArgumentTypes() {
        return argumentTypes;
    }
    public void setArgumentTypes(String[] argumentTypes) {
        this.argumentTypes = argumentTypes;
    }

    /**
     * A list of the literal strings passed into the function. Ex: { "3" } for floor(3.33). Useful
     * when you need to show the code passed in exactly as is.
     * @return A list of the literal strings passed into the function.
     */
    public String[] getArgumentTexts() {
        return argumentTexts;
    }

    public void setArgumentTexts(String[] argumentTexts) {
        this.argumentTexts = argumentTexts;
    }

    /**
     * If this method returns y and getFunctionPostfix returns z, then it represents the declaration of the
     * function it represents followed by the definition.  For example, the lambda declaration "(x,y) => x + y" returns
     * "(x,y)" from getFunctionPrefix and "x + y" from getFunctionPostfix.
     * @return The first part of the lambda expression
     */
    public String getFunctionPrefix() {
        // Prefix and postfix describe lambda-style functions only; for other functions both may
        // stay null.
        return functionPrefix;
    }

    public void setFunctionPrefix(String functionPrefix) {
        this.functionPrefix = functionPrefix;
    }

    /**
     * If this method returns z and getFunctionPrefix returns y, then it represents the declaration of the
     * function it represents followed by the definition.  For example, the lambda declaration "(x,y) => x + y" returns
     * "(x,y)" from getFunctionPrefix and "x + y" from getFunctionPostfix.
     * @return The second part of the lambda expression
     */
    public String getFunctionPostfix() {
        return functionPostfix;
    }

    public void setFunctionPostfix(String functionPostfix) {
        this.functionPostfix = functionPostfix;
    }
}

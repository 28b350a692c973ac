/*
 * Evaluates small expressions with arithmetic, comparisons, boolean logic and the aggregates sum,
 * average, count, max and min, carrying errors as values such as #DIV/0!. evaluate first hands the
 * expression, prefixed with '=', to MacroEvaluator, and uses its own parser only when that call
 * throws. The built-in path has three stages. Tokenizer splits the text into tokens and resolves
 * names through the caller's VariableResolver; a pass over the token list folds leading signs into
 * literals or groups; parseTokens then builds a tree of Token nodes by priority, and the root of
 * that tree is evaluated recursively. Operator nodes are created fresh from the shared OPERATORS
 * prototypes, so each call owns its tree.
 */
package net.evsavo.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.env.DebugException2;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Has no instance state. The only shared field is OPERATORS, which the static initializer fills
 * once and which is only read afterwards. Each evaluate call builds its own token list and tree.
 */
public class SimpleEvaluator {
    /**
     * Error results are returned as ordinary String values rather than thrown. Operators and
     * aggregates recognise them by their leading '#' and pass them upward; DivideOperator, for
     * example, returns the left error operand before the right one.
     */
    public static final String DIV0_ERROR = "#DIV/0!";
    public static final String NAME_ERROR = "#NAME?";
    public static final String NUM_ERROR = "#NUM!";
    public static final String VALUE_ERROR = "#VALUE!";
    public static final String NA_ERROR = "#N/A";
    public static final String CIRCULAR_ERROR = "#CIRCULAR!";

    /**
     * Collects the six error strings declared above in one array.
     */
    public static final String[] ERROR_VALUES = {DIV0_ERROR, NAME_ERROR, NUM_ERROR, VALUE_ERROR, NA_ERROR, CIRCULAR_ERROR};

    /**
     * Maps each lower-case spelling to a prototype token. Lookups lowercase the text first, so
     * "AND" or "Sum" match as well. toToken hands out newInstance copies, so each occurrence in an
     * expression gets its own node with its own parent and children.
     */
    private static Map<String, Token> OPERATORS = new HashMap<>();

    static {
        // Parentheses and commas are registered so the tokenizer can end a token on them and
        // toToken can build their marker tokens. parseTokens consumes these markers rather than
        // placing them in the tree.
        OPERATORS.put("(", new OpenParenToken());
        OPERATORS.put(")", new CloseParenToken());
        OPERATORS.put(",", new CommaToken());
        // Priorities, where a lower number binds tighter: parenthesised groups and aggregate calls
        // are 1, * / % are 2, + - are 3, comparisons are 4 and the logical operators are 5. So
        // 2+3*4 is 14, and 1+2 = 3 compares 3 with 3.
        OPERATORS.put("*", new MultiplyOperator());
        OPERATORS.put("/", new DivideOperator());
        OPERATORS.put("div", new DivideOperator());
        OPERATORS.put("%", new ModuloOperator());
        OPERATORS.put("mod", new ModuloOperator());
        OPERATORS.put("+", new AddOperator());
        OPERATORS.put("-", new SubtractOperator());

        OPERATORS.put("=", new EqualsOperator());
        OPERATORS.put("==", new EqualsOperator());
        OPERATORS.put("eq", new EqualsOperator());
        OPERATORS.put("!=", new NotEqualsOperator());
        OPERATORS.put("ne", new NotEqualsOperator());
        OPERATORS.put("<", new LessThanOperator());
        OPERATORS.put("lt", new LessThanOperator());
        OPERATORS.put(">", new GreaterThanOperator());
        OPERATORS.put("gt", new GreaterThanOperator());
        OPERATORS.put("<=", new LessOrEqualOperator());
        OPERATORS.put("le", new LessOrEqualOperator());
        OPERATORS.put(">=", new GreaterOrEqualOperator());
        OPERATORS.put("ge", new GreaterOrEqualOperator());

        // and, or and not share priority 5, and equal priorities group left to right, so a or b
        // and c is read as (a or b) and c.
        OPERATORS.put("&&", new AndOperator());
        OPERATORS.put("and", new AndOperator());
        OPERATORS.put("||", new OrOperator());
        OPERATORS.put("or", new OrOperator());
        OPERATORS.put("!", new NotOperator());
        OPERATORS.put("not", new NotOperator());

        // The aggregates take a parenthesised, comma-separated argument list, which parseTokens
        // recognises through AggregateFunction and takesArgList.
        OPERATORS.put("sum", new SumFunction());
        OPERATORS.put("average", new AverageFunction());
        OPERATORS.put("count", new CountFunction());
        OPERATORS.put("max", new MaxFunction());
        OPERATORS.put("min", new MinFunction());
    }

    /**
     * Runs evaluate and requires a Boolean result. A null result becomes false. Any other
     * non-Boolean value raises IllegalArgumentException, including an error string such as the
     * #VALUE! returned for an empty expression.
     */
    public static boolean evaluateBoolean(String expr, MacroEvaluator.VariableResolver evaluator) {
        Object val = evaluate(expr, evaluator);
        if (val == null)
            return false;
        try {
            return (Boolean) val;
        } catch (ClassCastException npe) {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Statement \"" + expr + "\" does not evaluateBoolean to a boolean result");
        }
    }

    /**
     * A null or empty expression gives #VALUE! without any parsing. Otherwise MacroEvaluator gets
     * the first attempt, and its result is returned as is. The built-in tokenizer and parser run
     * only when that call throws; on that path the result is a Long, Double, Boolean, String or
     * null.
     */
    public static Object evaluate(String expr, MacroEvaluator.VariableResolver evaluator) {
        if ((expr == null) || (expr.length() == 0))
            return VALUE_ERROR;
        try {
            // MacroEvaluator receives the text as a formula, so a leading '=' is added unless one
            // is present: "1+2" is passed as "=1+2", and "=1+2" is passed unchanged.
            String formula = (expr.startsWith("=") ? expr : "=" + expr);
            return MacroEvaluator.evaluate(formula, evaluator, null, new ReportProperties());
        } catch (Exception e) {
            // fall back to the built-in parser below
        }

        // The tokenizer keeps its own cursor, so nextTokens is called until it returns null. One
        // call can return several tokens when a name resolves to multiple values.
        Tokenizer parser = new Tokenizer(expr);
        List<Token> listToken = new ArrayList<>();
        Token[] tok;
        while ((tok = parser.nextTokens(evaluator)) != null) {
            listToken.addAll(Arrays.asList(tok));
        }

        // Resolves unary signs before parsing, because parseTokens only knows binary operators. A
        // + or - counts as unary at the start of the list, or when the token before it is not a
        // literal, a closing parenthesis or an empty value, as in 2*-3 or (-x).
        Token tokPrev = null;
        // The bound is re-read on each pass because the body removes and inserts tokens. The last
        // token is never examined, since a sign there has nothing to apply to.
        for (int ind = 0; ind < listToken.size() - 1; ) {
            Token tokOn = listToken.get(ind);
            if (!(tokOn instanceof SubtractOperator || tokOn instanceof AddOperator) || (ind != 0 && (tokPrev instanceof Literal || tokPrev instanceof CloseParenToken || tokPrev instanceof EmptyToken))) {
                tokPrev = tokOn;
                ind++;
                continue;
            }

            boolean isNegative = (tokOn instanceof SubtractOperator);
            tokOn = listToken.get(ind + 1);
            // A unary plus is simply dropped. ind is not advanced, so the token that moves into
            // its slot is checked next, and because tokPrev is reset, a following sign is also
            // treated as unary: +-3 becomes -3.
            if (!isNegative)
                listToken.remove(ind);
            else if (tokOn instanceof Literal) {
                // A minus before a literal is folded into it, so 2*-3 becomes 2 * (-3). negate
                // throws for text and boolean literals, so something like -true ends in
                // IllegalArgumentException.
                listToken.remove(ind);
                ((Literal) tokOn).negate();
            } else if (tokOn instanceof OpenParenToken) {
                // A minus before a group is rewritten as "(0 - (...))" so the group is negated as
                // one operand.
                int depth = 0, end = ind + 1;
                // Scans forward from the open parenthesis for its match. For -(2+3) the tokens are
                // -, (, 2, +, 3, ) and the scan stops on the ')' at index 5. The list then becomes
                // (, 0, -, (, 2, +, 3, ), ) and evaluates to -5.
                for (; end < listToken.size(); end++) {
                    if (listToken.get(end) instanceof OpenParenToken)
                        depth++;
                    else if (listToken.get(end) instanceof CloseParenToken && --depth == 0)
                        break;
                }
                // When no match is found, end equals the list size, and the clamp puts the extra
                // ')' at the end of the list.
                listToken.add(Math.min(end + 1, listToken.size()), new CloseParenToken());
                listToken.add(ind, new LongToken(0L));
                listToken.add(ind, new OpenParenToken());
                // Skips the inserted '(' and 0 and the original minus, leaving ind on the original
                // '('. The next pass steps over it as an ordinary token.
                ind += 3;
            } else {
                // A minus before any other non-literal stays in the list and is parsed as a
                // binary operator with no left operand.
                ind++;
            }
            tokPrev = null;
        }
        // Reached for a blank expression, which the tokenizer turns into no tokens at all.
        if (listToken.size() == 0)
            return null;

        // With base set to true, a stray ')' or ',' at the top level is an error, and the returned
        // end token is null.
        Token root = parseTokens(listToken.iterator(), true).root;
        try {
            // An operator that is missing an operand calls evaluate on a null child. For "2+" the
            // AddOperator has only its left child, and the resulting NullPointerException is
            // reported as an illegal statement.
            return root.evaluate();
        } catch (NullPointerException npe) {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Illegal statement \"" + expr + "\"");
        }
    }

    /**
     * Returned by parseTokens. root is the subtree built so far. end is the ')' or ',' that
     * stopped a nested call, or null at the top level; the aggregate loop uses it to tell another
     * argument from the last one.
     */
    private static class ParseResult {
        public Token root;
        public Token end;

        public ParseResult(Token root, Token end) {
            this.root = root;
            this.end = end;
        }
    }

    /**
     * Builds an operator tree from the iterator, recursing for each parenthesised group or
     * aggregate argument. root is the top of the tree, and pos is the node the next token attaches
     * to. When base is false, the call must stop on a ')' or ',', which it returns in end; running
     * out of tokens first means an unbalanced parenthesis. When base is true, any ')' or ',' is an
     * error.
     */
    private static ParseResult parseTokens(Iterator<Token> it, boolean base) {
        Token root = null;
        Token pos = null;

        while (it.hasNext()) {
            Token tok = it.next();
            if ((tok instanceof CloseParenToken) || (tok instanceof CommaToken)) {
                if (base)
                    throw new IllegalArgumentException("EvsavoSimpleEvaluator - Unbalanced parenthesis");
                else
                    return new ParseResult(root, tok);
            } else if (tok instanceof OpenParenToken) {
                // A '(' after an aggregate opens its argument list. Each nested call returns one
                // argument ended by ',' or ')', and the loop stops at ')'; sum(1,2+3) therefore
                // gets the children 1 and the 2+3 subtree. The aggregate stays as pos for the
                // tokens that follow.
                if (pos instanceof AggregateFunction) {
                    ParseResult param;
                    do {
                        // This is a aggregate function - keep parsing comma separared children until we hit the end paren.
                        param = parseTokens(it, false);
                        pos.addChild(param.root);
                    } while (!(param.end instanceof CloseParenToken));
                    continue;
                } else if (root instanceof TextToken) {
                    String val = (String) root.evaluate();
                    if (val.equalsIgnoreCase(NAME_ERROR)) {
                        // #NAME? ( is missing the '(' variable reference, so just return here.
                        return new ParseResult(root, tok);
                    }
                }

                // The group is parsed as one subtree and given priority 1, tighter than any
                // operator, so later operators treat it as a unit. (3+4)*5 is 35; if the group
                // kept priority 3, the * would descend into it and the result would be 3+(4*5).
                ParseResult innerPReturn = parseTokens(it, false);
                tok = innerPReturn.root;
                tok.setPriority(1);
            }

            // Attaches tok in one of five ways. A first token becomes the root. An operator after
            // a complete operand takes the current root as its left child. An operand fills the
            // next free slot of pos. A tighter-binding or argument-taking operator descends below
            // pos. Anything else climbs.
            if (root == null) {
                // This operand is the new root.
                pos = tok;
                root = tok;
            } else if (root.isOperand()) {
                // Ok new statement using current as operand
                tok.setChild(0, root);
                pos = tok;
                root = tok;
            } else if (tok.isOperand()) {
                // The current root > tok - so add it as the rhs
                pos.addChild(tok);
            } else if (tok.takesArgList() || (pos.getPriority() > tok.getPriority())) {
                // Here tok binds tighter than pos, so it takes over pos's right operand. For
                // 2+3*4, the * takes 3 from + and the tree becomes 2+(3*4), giving 14. If pos has
                // no left child yet, as for the second not in not not true, tok becomes that
                // child.
                if (pos.getChild(0) == null)
                    pos.setChild(0, tok);
                else if (pos instanceof NotOperator) {
                    tok.setChild(0, pos.getChild(0));
                    pos.setChild(0, tok);
                } else {
                    if (pos.getChild(1) != null)
                        tok.setChild(0, pos.getChild(1));
                    pos.setChild(1, tok);
                }
                // The operator just placed is now where the next operand goes.
                pos = tok;
            } else {
                // A looser or equal-priority operator climbs while the parent binds at least as
                // tightly, then takes that subtree as its left child; equal priorities
                // therefore group left to right, so "8-2-1" gives 5.
                while ((pos != root) && (pos.getParent().getPriority() <= tok.getPriority()))
                    pos = pos.getParent();

                // tok replaces the subtree at pos within its parent, on the same side, and becomes
                // the root when pos was the root. For 1+2*3-4 the climb goes from * to +, giving
                // (1+(2*3))-4.
                Token par = pos.getParent();
                tok.setChild(0, pos);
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
        }
        if (!base)
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Unbalanced parenthesis");

        return new ParseResult(root, null);
    }

    /**
     * Splits the trimmed expression into tokens using a cursor, pos, over buffer. The caller keeps
     * calling nextTokens until it returns null.
     */
    private static class Tokenizer {
        private StringBuffer buffer;
        private int pos = 0, length;

        Tokenizer(String expr) {
            buffer = new StringBuffer(expr.trim());
            length = buffer.length();
        }

        /**
         * Reads one token, or the several tokens a resolved name expands to, and leaves pos on the
         * first character after it. A token ends when the text so far is a complete operator, when
         * a number meets a character that cannot continue it, when a quoted string reaches its
         * closing quote, when a name cannot be resolved, or when unquoted whitespace is hit. If
         * evaluator is null, no lookups happen and unknown words end up as #NAME? text.
         */
        Token[] nextTokens(MacroEvaluator.VariableResolver evaluator) {
            while (pos < length && Character.isWhitespace(buffer.charAt(pos))) {
                pos++;
            }
            if (pos >= length)
                return null;

            StringBuilder tok = new StringBuilder();
            char ch = buffer.charAt(pos);
            // The first character decides the kind of token: a digit, '-' or '.' may start a
            // number, a quote starts a string closed by the same quote, and a letter or '$' may
            // start a name. A leading '-' still ends up as the minus operator, since "-" matches
            // OPERATORS before any digit is read.
            boolean maybeNum = Character.isDigit(ch) || ch == '-' || ch == '.';
            boolean isString = ch == '"' || ch == '\'';
            boolean maybeVar = Character.isLetter(ch) || ch == '$';
            char strCh = ch;
            // The opening quote is skipped so it is not part of the text; strCh remembers which
            // quote closes the string.
            if (isString)
                pos++;

            boolean hitEnd = false, hitDecimal = false, hitExponent = false;
            // Whitespace ends only unquoted tokens; inside quotes it is kept as part of the text.
            while (!hitEnd && pos < length && (isString || !Character.isWhitespace(buffer.charAt(pos)))) {
                ch = buffer.charAt(pos);
                tok.append(ch);
                String lcTok = tok.toString().toLowerCase();
                if (isString) {
                    // A backslash before a double quote stores just the quote and skips past it,
                    // so \" inside a string does not end it.
                    if (ch == '\\' && buffer.charAt(pos + 1) == '"') {
                        tok.setCharAt(tok.length() - 1, '"');
                        pos++;
                    } else if (ch == strCh) {
                        // The closing quote is removed from the text and ends the token.
                        tok.deleteCharAt(tok.length() - 1);
                        hitEnd = true;
                    }
                }

                // varComplete tells whether the text so far cannot grow into a longer operator or
                // name. It is true at the last character. For a token not starting with a letter
                // or '$', it is true when the next character is a letter, digit or blank, or when
                // adding that character gives no operator: '<' followed by '=' carries on to "<=",
                // while '(' followed by '(' stops at "(". For a name, it is true when the next
                // character is not a letter, digit or '$'.
                boolean varComplete = pos >= buffer.length() - 1;
                char chAfter = (pos < buffer.length() - 1 ? buffer.charAt(pos + 1) : '\0');
                if (!varComplete && !hitEnd) {
                    if (!Character.isLetter(tok.charAt(0)) && tok.charAt(0) != '$') {
                        if (Character.isLetterOrDigit(chAfter) || Character.isWhitespace(chAfter)) {
                            varComplete = true;
                        } else
                            varComplete = OPERATORS.get(lcTok + Character.toLowerCase(buffer.charAt(pos + 1))) == null;
                    } else
                        varComplete = !Character.isLetterOrDigit(chAfter) && chAfter != '$';
                }
                Object[] vars = null;
                // notRange is true only for a name whose next character cannot continue a
                // reference; ':' and '$' are excluded as well as letters and digits. So a resolved
                // prefix such as A1 in A1:B2 does not end the token through the early return
                // below.
                boolean notRange = evaluator != null && maybeVar && chAfter != ':' && chAfter != '$' && !Character.isLetterOrDigit(chAfter);

                // A complete operator ends the token here and skips the lookup on the next lines.
                if (!isString && varComplete && OPERATORS.get(lcTok) != null)
                    hitEnd = true;
                else {
                    // A complete name that is not an operator is looked up. A null result ends the
                    // token, which sends the unresolved name down the text path below.
                    if (!maybeNum && !isString && varComplete && evaluator != null && OPERATORS.get(lcTok) == null) {
                        vars = evaluator.lookupVariable(tok.toString());
                        if (vars == null)
                            hitEnd = true;
                    }

                    // A number grows through digits, one '.' and one upper-case 'E'. Any other
                    // character is dropped from the text, and pos is stepped back so that the
                    // pos++ below leaves the cursor on that character for the next token. For 3-2
                    // the first token is 3, and the '-' is read next.
                    if (maybeNum && !Character.isDigit(ch)) {
                        if (ch == '.' && !hitDecimal)
                            hitDecimal = true;
                        else if (ch == 'E' && !hitExponent)
                            hitExponent = true;
                        else {
                            hitEnd = true;
                            tok.deleteCharAt(tok.length() - 1);
                            pos--;
                        }
                    }
                }

                // For a name at a point where it cannot grow, any values found are returned at
                // once as tokens, with pos moved past the name's last character.
                if (notRange) {
                    if (vars == null)
                        vars = evaluator.lookupVariable(tok.toString());
                    if (vars != null) {
                        pos++;
                        return varsToTokens(vars);
                    } else if ((tok.toString().indexOf(' ') != -1) || (tok.toString().indexOf('(') != -1) || (tok.toString().indexOf(')') != -1) || (tok.toString().indexOf(',') != -1)) {
                        // Probably script so just mark as name (invalid variable name) error.
                        DebugException2.breakIfDebug();
                        pos++;
                        return new Token[]{new TextToken(NAME_ERROR)};
                    }
                }
                pos++;
            }

            // A name whose loop ended without hitEnd and without an early return gets one more
            // lookup of its full text.
            if (!hitEnd && evaluator != null && maybeVar) {
                Object[] var = evaluator.lookupVariable(tok.toString());
                if (var != null)
                    return varsToTokens(var);
            }

            // Anything still unresolved is converted by toToken. Quoted text skips the operator
            // table there, but a quoted true or 12 still becomes a boolean or a number.
            Token rtn = toToken(tok.toString(), isString);
            // Unquoted text, and a string whose closing quote was never found, is kept only when
            // it starts with '#', as error values do. Any other such text becomes #NAME?.
            if (!isString || !hitEnd) {
                if (rtn instanceof TextToken) {
                    if (!((TextToken) rtn).value.startsWith("#"))
                        return new Token[]{new TextToken(NAME_ERROR)};
                }
            }
            return new Token[]{rtn};
        }

        /**
         * Expands resolved values into a comma-separated run of tokens so they read as an argument
         * list. For example, [1, 2.5, null] becomes 1 , 2.5 , followed by an empty value, which
         * fits a name used inside sum(...) or the other aggregates.
         */
        private static Token[] varsToTokens(Object[] var) {
            Token[] arr = new Token[var.length * 2 - 1];
            for (int ind = 0; ind < arr.length; ind += 2) {
                arr[ind] = toToken(var[ind / 2], false);
                if (ind < arr.length - 1)
                    arr[ind + 1] = toToken(",", false);
            }
            return arr;
        }
    }

    /**
     * Base node for both the token list and the parse tree. Operators keep their left operand in
     * slot 0 and their right operand in slot 1 of children, and aggregates keep one child per
     * argument. parent lets parseTokens climb back up when a looser operator arrives.
     */
    private static abstract class Token {
        private Token parent;

        /**
         * Binding strength used by parseTokens, where lower binds tighter. It is changed only for
         * parenthesised groups, which are set to 1.
         */
        private int priority;
        protected ArrayList<Token> children = new ArrayList<>();

        public Token(int priority) {
            this.priority = priority;
        }

        /**
         * Returns a fresh, unlinked node of the same kind. The literal classes throw instead; none
         * of them is registered in OPERATORS.
         */
        public abstract Token newInstance();

        /**
         * Returns null for a missing slot, which parseTokens uses to see whether an operand is
         * still free.
         */
        public Token getChild(int index) {
            if (children.size() <= index)
                return null;
            else
                return children.get(index);
        }

        /**
         * Appends when index equals the current size and replaces the entry otherwise, then points
         * tok back at this node. parseTokens writes slot 1 only after slot 0 is set.
         */
        public void setChild(int index, Token tok) {
            if (children.size() <= index)
                children.add(index, tok);
            else
                children.set(index, tok);
            tok.setParent(this);
        }

        public Token getParent() {
            return parent;
        }

        public void setParent(Token parent) {
            this.parent = parent;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        /**
         * True for not and the aggregates. Such a token always descends below pos rather than
         * climbing, because it starts a new operand.
         */
        public boolean takesArgList() {
            return false;
        }

        /**
         * Evaluates this subtree, computing the children first. Depending on the node, errors are
         * either returned as '#' strings or thrown as IllegalArgumentException.
         */
        abstract Object evaluate();

        /**
         * True only for literals. parseTokens uses it to tell a finished operand from an operator
         * still waiting for its operands.
         */
        boolean isOperand() {
            return false;
        }

        /**
         * Appends an operand in the next free slot. parseTokens uses it for right operands and for
         * aggregate arguments.
         */
        void addChild(Token tok) {
            tok.setParent(this);
            children.add(tok);
        }
    }

    /**
     * Leaf values with priority 0. They refuse children, so two operands in a row, as in 2 3 or
     * 2(3), fail with the message below when parseTokens tries to give the second one a left
     * child.
     */
    private static abstract class Literal extends Token {
        Literal() {
            super(0);
        }

        /**
         * Only LongToken and DoubleToken override this; it is called by the unary-minus pass in
         * evaluate.
         */
        public void negate() {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Cannot call this for types other than long or double");
        }

        @Override
        public void setChild(int index, Token left) {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Cannot have two literals in a row");
        }

        public void rejectRightOperand(int index, Token right) {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Cannot have two literals in a row");
        }
    }

    /**
     * Stands for a missing value, such as a null among a resolved name's values. It counts as 0
     * when evaluated directly and is skipped by every aggregate. In the unary pass, a '-' that
     * follows it is binary.
     */
    private static class EmptyToken extends Token {
        public EmptyToken() {
            super(0);
        }

        @Override
        public Token newInstance() {
            return new EmptyToken();
        }

        @Override
        boolean isOperand() {
            return false;
        }

        @Override
        Object evaluate() {
            return 0L;
        }
    }

    /**
     * Holds text: quoted strings, the #NAME? produced for unresolved names, and error values.
     * evaluate returns the text unchanged.
     */
    private static class TextToken extends Literal {
        String value;

        TextToken(String val) {
            this.value = val;
        }

        @Override
        public Token newInstance() {
            throw new UnsupportedOperationException("not an op");
        }

        @Override
        boolean isOperand() {
            return true;
        }

        @Override
        Object evaluate() {
            return value;
        }
    }

    /**
     * Floating-point literal; negate flips its sign for the unary-minus pass.
     */
    private static class DoubleToken extends Literal {
        double value;

        public DoubleToken(Double val) {
            this.value = val;
        }

        public DoubleToken(String val) {
            this.value = Double.parseDouble(val);
        }

        @Override
        public Token newInstance() {
            throw new UnsupportedOperationException("not an op");
        }

        @Override
        public void negate() {
            value = -value;
        }

        @Override
        boolean isOperand() {
            return true;
        }

        @Override
        Object evaluate() {
            return value;
        }
    }

    /**
     * Integer literal. Arithmetic on two LongTokens stays in long wherever the operator allows it.
     */
    private static class LongToken extends Literal {
        long value;

        public LongToken(Long val) {
            this.value = val;
        }

        public LongToken(String val) {
            this.value = Long.parseLong(val);
        }

        @Override
        public Token newInstance() {
            throw new UnsupportedOperationException("not an op");
        }

        @Override
        public void negate() {
            value = -value;
        }

        @Override
        boolean isOperand() {
            return true;
        }

        @Override
        Object evaluate() {
            return value;
        }
    }

    /**
     * Produced by toToken for true, false, true() and false(), in any letter case.
     */
    private static class BooleanToken extends Literal {
        boolean value;

        public BooleanToken(boolean val) {
            this.value = val;
        }

        @Override
        public Token newInstance() {
            throw new UnsupportedOperationException("not an op");
        }

        @Override
        boolean isOperand() {
            return true;
        }

        @Override
        Object evaluate() {
            return value ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    /**
     * Marker token that appears only in the token list. parseTokens consumes it, so evaluate
     * throws if one is ever reached.
     */
    private static class OpenParenToken extends Token {
        public OpenParenToken() {
            super(0);
        }

        @Override
        public Token newInstance() {
            return new OpenParenToken();
        }

        @Override
        Object evaluate() {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Illegal paranthesis usage");
        }
    }

    private static class CloseParenToken extends Token {
        public CloseParenToken() {
            super(0);
        }

        @Override
        public Token newInstance() {
            return new CloseParenToken();
        }

        @Override
        Object evaluate() {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Illegal paranthesis usage");
        }
    }

    /**
     * Separates aggregate arguments, and parseTokens ends a nested level on it. Its evaluate
     * throws for the same reason as the parenthesis markers.
     */
    private static class CommaToken extends Token {
        public CommaToken() {
            super(100);
        }

        @Override
        public Token newInstance() {
            return new CommaToken();
        }

        @Override
        Object evaluate() {
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Illegal paranthesis usage");
        }
    }

    private static abstract class ArithmeticOperator extends Token {
        public ArithmeticOperator(int priority) {
            super(priority);
        }
    }

    private static abstract class LogicalOperator extends Token {
        public LogicalOperator(int priority) {
            super(priority);
        }
    }

    /**
     * parseTokens checks for this type to read the following '(' as an argument list rather than a
     * group.
     */
    private static abstract class AggregateFunction extends Token {
        public AggregateFunction(int priority) {
            super(priority);
        }
    }

    /**
     * Two Longs multiply as long, with Java's wraparound on overflow. Any Double operand makes the
     * result a double. Other operands, including error strings, throw.
     */
    private static class MultiplyOperator extends ArithmeticOperator {
        public MultiplyOperator() {
            super(2);
        }

        @Override
        public Token newInstance() {
            return new MultiplyOperator();
        }

        @Override
        Object evaluate() {
            Object x = getChild(0).evaluate(), y = getChild(1).evaluate();
            if ((x instanceof Long) && (y instanceof Long))
                return (Long) x * (Long) y;
            if (((x instanceof Long) || (x instanceof Double)) && ((y instanceof Long) || (y instanceof Double)))
                return ((Number) x).doubleValue() * ((Number) y).doubleValue();
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Can only perform arithmetic on numbers");
        }
    }

    /**
     * Two Longs give a long only when the division is exact: 6/3 is 2, but 7/2 falls through to
     * the double branch and gives 3.5. A zero long divisor gives #DIV/0!, while division with a
     * double follows Java and can give an infinity or NaN. Error strings are passed on, the left
     * one first.
     */
    private static class DivideOperator extends ArithmeticOperator {
        public DivideOperator() {
            super(2);
        }

        @Override
        public Token newInstance() {
            return new DivideOperator();
        }

        @Override
        Object evaluate() {
            Object x = getChild(0).evaluate(), y = getChild(1).evaluate();
            try {
                if ((x instanceof Long) && (y instanceof Long)) {
                    long num = (Long) x, denom = (Long) y;
                    if (denom == 0)
                        return DIV0_ERROR;
                    if (num % denom == 0)
                        return num / denom;
                }
                if (((x instanceof Long) || (x instanceof Double)) && ((y instanceof Long) || (y instanceof Double)))
                    return ((Number) x).doubleValue() / ((Number) y).doubleValue();
                if (x instanceof String && ((String) x).startsWith("#"))
                    return x;
                if (y instanceof String && ((String) y).startsWith("#"))
                    return y;
                throw new IllegalArgumentException("EvsavoSimpleEvaluator - Can only perform arithmetic on numbers");
            } catch (ArithmeticException e) {
                return DIV0_ERROR;
            }
        }
    }

    /**
     * A long result takes the sign of the left operand, as Java's % does, so -7 % 3 is -1.
     */
    private static class ModuloOperator extends ArithmeticOperator {
        public ModuloOperator() {
            super(2);
        }

        @Override
        public Token newInstance() {
            return new ModuloOperator();
        }

        @Override
        Object evaluate() {
            Object x = getChild(0).evaluate(), y = getChild(1).evaluate();
            // Long % 0 gives the divide-by-zero error value, as in DivideOperator.
            if ((x instanceof Long) && (y instanceof Long))
                return (Long) y == 0 ? DIV0_ERROR : (Long) x % (Long) y;
            if (((x instanceof Long) || (x instanceof Double)) && ((y instanceof Long) || (y instanceof Double)))
                return ((Number) x).doubleValue() % ((Number) y).doubleValue();
            throw new IllegalArgumentException("EvsavoSimpleEvaluator - Can only perform arithmetic on numbers");
        }
    }

    /**
     * Non-numeric operands give #VALUE! here, where *, / and % throw instead, so 1 + 'a' evaluates
     * to #VALUE!.
     */
    private static class AddOperator extends ArithmeticOperator {
        public AddOperator() {
            super(3);
        }

        @Override
        public Token newInstance() {
            return new AddOperator();
        }

        @Override
        Object evaluate() {
            Object x = getChild(0).evaluate(), y = getChild(1).evaluate();
            if ((x instanceof Long) && (y instanceof Long))
                return (Long) x + (Long) y;
            if (((x instanceof Long) || (x instanceof Double)) && ((y instanceof Long) || (y instanceof Double)))
                return ((Number) x).doubleValue() + ((Number) y).doubleValue();
            return VALUE_ERROR;
        }
    }

    /**
     * Same typing rules as AddOperator: long when both operands are Long, double when either is a
     * Double, and #VALUE! otherwise.
     */
    private static class SubtractOperator extends ArithmeticOperator {
        public SubtractOperator() {
            super(3);
        }

        @Override
        public Token newInstance() {
            return new SubtractOperator();
        }

        @Override
        Object evaluate() {
            Object x = getChild(0).evaluate(), y = getChild(1).evaluate();
            if ((x instanceof Long) && (y instanceof Long))
                return (Long) x - (Long) y;
            if (((x instanceof Long) || (x instanceof Double)) && ((y instanceof Long) || (y instanceof Double)))
                return ((Number) x).doubleValue() - ((Number) y).doubleValue();
            return VALUE_ERROR;
        }
    }

    /**
     * Compares by type: two Booleans, two Longs, or numbers as doubles, so 2 = 2.0 is true. A
     * #NAME? operand is returned as the result. Everything else is compared through toString, so
     * 'a' = 'a' is true and true = 1 is false.
     */
    private static class EqualsOperator extends LogicalOperator {
        public EqualsOperator() {
            super(4);
        }

        @Override
        public Token newInstance() {
            return new EqualsOperator();
        }

        @Override
        Object evaluate() {
            Object x = getChild(0).evaluate(), y = getChild(1).evaluate();
            if ((x instanceof Boolean) && (y instanceof Boolean))
                return ((Boolean) x).booleanValue() == ((Boolean) y).booleanValue() ? Boolean.TRUE : Boolean.FALSE;
            if ((x instanceof Long) && (y instanceof Long))
                return ((Long) x).longValue() == ((Long) y).longValue() ? Boolean.TRUE : Boolean.FALSE;
            if (((x instanceof Long) || (x instanceof Double)) && ((y instanceof Long) || (y instanceof Double)))
                return ((Number) x).doubleValue() == ((Number) y).doubleValue() ? Boolean.TRUE : Boolean.FALSE;

            if ((x instanceof String) && x.equals(NAME_ERROR))
                return x;
            else if ((y instanceof String) && y.equals(NAME_ERROR))
                return y;

            return x.toString().equals(y.toString()) ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    /**
     * Works like EqualsOperator with the result negated, except that a #NAME? operand is compared
     * as text rather than returned.
     */
    private static class NotEqualsOperator extends LogicalOperator {
        public NotEqualsOperator() {
            super(4);
        }

        @Override
        public Token newInstance() {
            return new NotEqualsOperator();
        }

        @Override
        Object evaluate() {
            Object x = getChild(0).evaluate(), y = getChild(1).evaluate();
            if ((x instanceof Boolean) || (y instanceof Boolean))
                return ((Boolean) x).booleanValue() != ((Boolean) y).booleanValue() ? Boolean.TRUE : Boolean.FALSE;
            if ((x instanceof Long) && (y instanceof Long))
                return ((Long) x).longValue() != ((Long) y).longValue() ? Boolean.TRUE : Boolean.FALSE;
            if (((x instanceof Long) || (x instanceof Double)) && ((y instanceof Long) || (y instanceof Double)))
                return ((Number) x).doubleValue() != ((Number) y).doubleValue() ? Boolean.TRUE : Boolean.FALSE;
            return !x.toString().equals(y.toString()) ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    /**
     * Orders numbers only, as long when both operands are Long and as double otherwise; any
     * non-number yields #VALUE!. GreaterThanOperator, LessOrEqualOperator and
     * GreaterOrEqualOperator follow the same rules.
     */
    private static class LessThanOperator extends LogicalOperator {
        public LessThanOperator() {
            super(4);
        }

        @Override
        public Token newInstance() {
            return new LessThanOperator();
        }

        @Override
        Object evaluate() {
            Object x = getChild(0).evaluate(), y = getChild(1).evaluate();
            if ((x instanceof Long) && (y instanceof Long))
                return ((Long) x).longValue() < ((Long) y).longValue() ? Boolean.TRUE : Boolean.FALSE;
            if (((x instanceof Long) || (x instanceof Double)) && ((y instanceof Long) || (y instanceof Double)))
                return ((Number) x).doubleValue() < ((Number) y).doubleValue() ? Boolean.TRUE : Boolean.FALSE;
            return VALUE_ERROR;
        }
    }

    private static class GreaterThanOperator extends LogicalOperator {
        public GreaterThanOperator() {
            super(4);
        }

        @Override
        public Token newInstance() {
            return new GreaterThanOperator();
        }

        @Override
        Object evaluate() {
            Object x = getChild(0).evaluate(), y = getChild(1).evaluate();
            if ((x instanceof Long) && (y instanceof Long))
                return ((Long) x).longValue() > ((Long) y).longValue() ? Boolean.TRUE : Boolean.FALSE;
            if (((x instanceof Long) || (x instanceof Double)) && ((y instanceof Long) || (y instanceof Double)))
                return !(((Number) x).doubleValue() <= ((Number) y).doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
            return VALUE_ERROR;
        }
    }

    private static class LessOrEqualOperator extends LogicalOperator {
        public LessOrEqualOperator() {
            super(4);
        }

        @Override
        public Token newInstance() {
            return new LessOrEqualOperator();
        }

        @Override
        Object evaluate() {
            Object x = getChild(0).evaluate(), y = getChild(1).evaluate();
            if ((x instanceof Long) && (y instanceof Long))
                return ((Long) x).longValue() <= ((Long) y).longValue() ? Boolean.TRUE : Boolean.FALSE;
            if (((x instanceof Long) || (x instanceof Double)) && ((y instanceof Long) || (y instanceof Double)))
                return !(((Number) x).doubleValue() > ((Number) y).doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
            return VALUE_ERROR;
        }
    }

    private static class GreaterOrEqualOperator extends LogicalOperator {
        public GreaterOrEqualOperator() {
            super(4);
        }

        @Override
        public Token newInstance() {
            return new GreaterOrEqualOperator();
        }

        @Override
        Object evaluate() {
            Object x = getChild(0).evaluate(), y = getChild(1).evaluate();
            if ((x instanceof Long) && (y instanceof Long))
                return ((Long) x).longValue() >= ((Long) y).longValue() ? Boolean.TRUE : Boolean.FALSE;
            if (((x instanceof Long) || (x instanceof Double)) && ((y instanceof Long) || (y instanceof Double)))
                return ((Number) x).doubleValue() >= ((Number) y).doubleValue() ? Boolean.TRUE : Boolean.FALSE;
            return VALUE_ERROR;
        }
    }

    /**
     * Both operands are evaluated before the type check, so there is no short-circuit, and an
     * exception on the right still surfaces. Anything but two Booleans gives #VALUE!.
     */
    private static class AndOperator extends LogicalOperator {
        public AndOperator() {
            super(5);
        }

        @Override
        public Token newInstance() {
            return new AndOperator();
        }

        @Override
        Object evaluate() {
            Object x = getChild(0).evaluate(), y = getChild(1).evaluate();
            if ((x instanceof Boolean) && (y instanceof Boolean))
                return (!(Boolean) x || !(Boolean) y) ? Boolean.FALSE : Boolean.TRUE;
            return VALUE_ERROR;
        }
    }

    /**
     * Same rules as AndOperator; the result is false only when both operands are false.
     */
    private static class OrOperator extends LogicalOperator {
        public OrOperator() {
            super(5);
        }

        @Override
        public Token newInstance() {
            return new OrOperator();
        }

        @Override
        Object evaluate() {
            Object x = getChild(0).evaluate(), y = getChild(1).evaluate();
            if ((x instanceof Boolean) && (y instanceof Boolean))
                return (!(Boolean) x && !(Boolean) y) ? Boolean.FALSE : Boolean.TRUE;
            return VALUE_ERROR;
        }
    }

    /**
     * Unary. takesArgList makes parseTokens place it in an operand slot of the operator before it,
     * and its single operand sits in slot 0. A second child or a non-Boolean operand throws.
     */
    private static class NotOperator extends LogicalOperator {
        public NotOperator() {
            super(5);
        }

        @Override
        public Token newInstance() {
            return new NotOperator();
        }

        @Override
        public boolean takesArgList() {
            return true;
        }

        @Override
        Object evaluate() {
            if (getChild(1) != null)
                throw new IllegalArgumentException("EvsavoSimpleEvaluator - Can only have 1 operand for not");
            Object x1 = getChild(0).evaluate();
            if (!(x1 instanceof Boolean))
                throw new IllegalArgumentException("EvsavoSimpleEvaluator - Can only perform boolean operation on boolean values");
            return !(Boolean) x1 ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    /**
     * Adds the arguments, staying in long until the first non-Long value, at which point the
     * running long total is copied into the double total. For sum(1,2,0.5), the long total reaches
     * 3, then 3.0 + 0.5 gives 3.5. An error string among the arguments is returned at once, and
     * empty values are skipped.
     */
    private static class SumFunction extends AggregateFunction {
        public SumFunction() {
            super(1);
        }

        @Override
        public Token newInstance() {
            return new SumFunction();
        }

        @Override
        public boolean takesArgList() {
            return true;
        }

        @Override
        Object evaluate() {
            long lTotal = 0;
            double dTotal = 0.0;
            boolean isLong = true;
            for (int index = 0; index < children.size(); index++) {
                Token tok = children.get(index);
                if (tok instanceof EmptyToken)
                    continue;
                Object value = tok.evaluate();
                if ((value instanceof String) && ((String) value).startsWith("#"))
                    return value;
                else if (isLong && !(value instanceof Long)) {
                    isLong = false;
                    dTotal = lTotal;
                }

                if (isLong)
                    lTotal += (Long) value;
                else
                    dTotal += ((Number) value).doubleValue();
            }
            if (isLong)
                return lTotal;
            else
                return dTotal;
        }
    }

    /**
     * Averages only Long and Double arguments; other values that are not errors are skipped and
     * not counted. Whole-number input stays long when the division is exact: average(2,4) is 3,
     * while average(1,2) is 1.5. With no numeric arguments the result is #DIV/0!.
     */
    private static class AverageFunction extends AggregateFunction {
        /**
         * Number of numeric arguments added, used as the divisor. It starts at zero when the node
         * is created.
         */
        private int count = 0;

        @Override
        public Token newInstance() {
            return new AverageFunction();
        }

        public AverageFunction() {
            super(1);
        }

        @Override
        public boolean takesArgList() {
            return true;
        }

        @Override
        Object evaluate() {
            long lTotal = 0;
            double dTotal = 0.0;
            boolean isLong = true;
            for (int index = 0; index < children.size(); index++) {
                Token tok = children.get(index);
                if (tok instanceof EmptyToken)
                    continue;
                Object value = tok.evaluate();
                if ((value instanceof String) && ((String) value).startsWith("#"))
                    return value;
                else if (isLong && (value instanceof Double)) {
                    // Switches to double on the first Double only, carrying the long total over.
                    isLong = false;
                    dTotal = lTotal;
                }

                if (isLong && (value instanceof Long)) {
                    lTotal += (Long) value;
                    count++;
                } else if ((value instanceof Long) || (value instanceof Double)) {
                    dTotal += ((Number) value).doubleValue();
                    count++;
                }
            }
            if (count == 0)
                return DIV0_ERROR;
            else if (isLong) {
                if (lTotal % count == 0)
                    return lTotal / count;
                else
                    return lTotal / (double) count;
            } else
                return dTotal / count;
        }
    }

    /**
     * Counts the arguments that evaluate to a Long or Double. Empty values, text and error strings
     * are not counted, and none of them stops the count.
     */
    private static class CountFunction extends AggregateFunction {
        public CountFunction() {
            super(1);
        }

        @Override
        public Token newInstance() {
            return new CountFunction();
        }

        @Override
        public boolean takesArgList() {
            return true;
        }

        @Override
        Object evaluate() {
            long count = 0;
            for (int index = 0; index < children.size(); index++) {
                Token tok = children.get(index);
                if (tok instanceof EmptyToken)
                    continue;
                Object value = tok.evaluate();
                if ((value instanceof Long) || (value instanceof Double))
                    count++;
            }

            return count;
        }
    }

    /**
     * Keeps the current maximum in lmax or dmax, with isDouble saying which one holds it, so the
     * result has the type of the winning argument: max(3, 2.5, 4) is the Long 4, and max(1, 2.5)
     * is the Double 2.5. Error strings are returned at once, other non-numbers are ignored, and
     * with no numeric argument the result is null.
     */
    private static class MaxFunction extends AggregateFunction {
        public MaxFunction() {
            super(1);
        }

        @Override
        public Token newInstance() {
            return new MaxFunction();
        }

        @Override
        public boolean takesArgList() {
            return true;
        }

        @Override
        Object evaluate() {
            Double dmax = null;
            Long lmax = null;
            boolean isDouble = false, isFirstTok = true;
            for (int index = 0; index < children.size(); index++) {
                Token tok = children.get(index);
                if (tok instanceof EmptyToken)
                    continue;
                Object value = tok.evaluate();
                if ((value instanceof String) && ((String) value).startsWith("#"))
                    return value;
                if (value instanceof Long) {
                    if (isFirstTok) {
                        isFirstTok = false;
                        lmax = (Long) value;
                        isDouble = false;
                    } else {
                        if (!isDouble) {
                            if (lmax < (Long) value)
                                lmax = (Long) value;
                        } else if (dmax < (Long) value) {
                            isDouble = false;
                            lmax = (Long) value;
                        }

                    }
                }

                if (value instanceof Double) {
                    if (isFirstTok) {
                        isFirstTok = false;
                        dmax = (Double) value;
                        isDouble = true;
                    } else {
                        if (isDouble) {
                            if (dmax < (Double) value)
                                dmax = (Double) value;
                        } else if (lmax < (Double) value) {
                            isDouble = true;
                            dmax = (Double) value;
                        }

                    }
                }
            }
            if (isDouble)
                return dmax;
            else
                return lmax;
        }
    }

    /**
     * Mirrors MaxFunction with the comparisons reversed: min(3, 2.5) is the Double 2.5, and min(1,
     * 2.5) is the Long 1.
     */
    private static class MinFunction extends AggregateFunction {
        public MinFunction() {
            super(1);
        }

        @Override
        public Token newInstance() {
            return new MinFunction();
        }

        @Override
        public boolean takesArgList() {
            return true;
        }

        @Override
        Object evaluate() {
            Double dmin = null;
            Long lmin = null;
            boolean isDouble = false, isFirstTok = true;
            for (int index = 0; index < children.size(); index++) {
                Token tok = children.get(index);
                if (tok instanceof EmptyToken)
                    continue;
                Object value = tok.evaluate();
                if ((value instanceof String) && ((String) value).startsWith("#"))
                    return value;
                if (value instanceof Long) {
                    if (isFirstTok) {
                        isFirstTok = false;
                        lmin = (Long) value;
                        isDouble = false;
                    } else {
                        if (!isDouble) {
                            if (lmin > (Long) value)
                                lmin = (Long) value;
                        } else if (dmin > (Long) value) {
                            isDouble = false;
                            lmin = (Long) value;
                        }
                    }
                }

                if (value instanceof Double) {
                    if (isFirstTok) {
                        isFirstTok = false;
                        dmin = (Double) value;
                        isDouble = true;
                    } else {
                        if (isDouble) {
                            if (dmin > (Double) value)
                                dmin = (Double) value;
                        } else if (lmin > (Double) value) {
                            isDouble = true;
                            dmin = (Double) value;
                        }
                    }
                }
            }
            if (isDouble)
                return dmin;
            else
                return lmin;
        }
    }

    /**
     * Converts a raw value to a token. null becomes EmptyToken, and a Long or Double becomes a
     * literal. Text is tried, in this order, as an operator (skipped when isStr is set), a
     * boolean, and a number, and otherwise stays text. A number is recognised by a leading digit,
     * '-' or '.', and is long without a '.' and double with one: "12" gives 12, "-1.5" gives -1.5,
     * and "1.2.3" fails to parse and stays text.
     */
    private static Token toToken(Object obj, boolean isStr) {
        if (obj == null)
            return new EmptyToken();
        if (obj instanceof Double)
            return new DoubleToken((Double) obj);
        else if (obj instanceof Long)
            return new LongToken((Long) obj);

        String tok;
        if (obj instanceof String)
            tok = (String) obj;
        else
            tok = obj.toString();
        String lcTok = tok.toLowerCase();
        if (!isStr) {
            Token tokObj = OPERATORS.get(lcTok);
            if (tokObj != null) {
                try {
                    return tokObj.newInstance();
                } catch (Exception e) {
                }
            }
        }
        // True & false are special conditions so override the defaults.
        if (lcTok.equals("true") || lcTok.equals("true()")) {
            return new BooleanToken(true);
        } else if (lcTok.equals("false") || lcTok.equals("false()")) {
            return new BooleanToken(false);
        }

        try {
            boolean isNum = (tok.length() > 0 && Character.isDigit(tok.charAt(0)));
            if (isNum || (tok.length() > 0 && (tok.charAt(0) == '-' || tok.charAt(0) == '.'))) {
                if (tok.indexOf('.') == -1)
                    return new LongToken(tok);
                else
                    return new DoubleToken(tok);
            }
        } catch (Exception e) {
        }
        return new TextToken(tok);
    }

    /**
     * Evaluates its single argument with evaluateBoolean and no variable resolver, then prints the
     * result. Any other number of arguments prints the usage line instead.
     */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("usage: SimpleEvaluator boolean_expression");
            return;
        }

        System.out.println("\"" + args[0] + "\" is " + evaluateBoolean(args[0], null));
    }
}

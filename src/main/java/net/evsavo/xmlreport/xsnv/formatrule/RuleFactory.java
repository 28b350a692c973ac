/*
 * Maps rule names to constructors when the class loads, then builds rules from "name!!value"
 * strings. Registration constructs each rule class once with a type argument and files the
 * constructor under the rule name that instance reports. The argument is "" for plain rules and
 * each side for border rules. createRule looks the name up in lower case, builds a fresh instance
 * and sets its value. Missing separators, unknown names and construction failures are raised as
 * ConditionalFormatException.
 */
package net.evsavo.xmlreport.xsnv.formatrule;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import net.evsavo.env.Log;
import net.evsavo.xmlreport.spreadsheet.conditional.ConditionalFormatException;

public class RuleFactory {
    private static Log logger = Log.getLogger(RuleFactory.class);
    /**
     * Keys are rule names as instances report them, such as "bold", "leftborder" or "bordercolor".
     */
    private static HashMap<String, Constructor> constructors = new HashMap<String, Constructor>();

    static {
        registerRule(BoldRule.class);
        registerRule(ItalicRule.class);
        registerRule(StrikethroughRule.class);
        registerRule(UnderlineRule.class);
        registerRule(FontNameRule.class);
        registerRule(FontSizeRule.class);
        registerRule(BackcolorRule.class);
        registerRule(ForeColorRule.class);
        registerRule(CellColorRule.class);
        registerRule(VertAlignmentRule.class);
        registerRule(AlignmentRule.class);
        registerRule(TextFormatRule.class);
        // Registers one name per entry in BorderSideRule.sides. For BorderWidthRule, "right"
        // yields "rightborder", and the empty entry yields plain "border".
        registerSides(BorderWidthRule.class);
        registerSides(BordercolorRule.class);
    }

    public FormatRule createRule(String rule) throws ConditionalFormatException {
        if (!rule.contains("!!")) {
            throw new ConditionalFormatException(rule + " does not contain a value");
        } else {
            // "bold!!yes" splits into "bold" and "yes". Text after a second "!!" is ignored.
            // "bold!!" splits into one piece, because split drops trailing empty strings, so
            // reading the value throws ArrayIndexOutOfBoundsException.
            String[] splitRule = rule.split("!!");
            String ruleName = splitRule[0];
            String formatCode = splitRule[1];
            FormatRule formatRule = findConstructor(ruleName);
            formatRule.setValue(formatCode);
            return formatRule;
        }

    }

    private FormatRule findConstructor(String ruleName) throws ConditionalFormatException {
        Constructor constructor = constructors.get(ruleName.toLowerCase());
        if (constructor == null) {
            throw new ConditionalFormatException(ruleName);
        }
        try {
            // Passes the lowercased name. Plain rules ignore it, while border rules strip their
            // property name from it to get the side: "topbordercolor" gives "top". Each call
            // returns a new instance, so values are never shared between rules.
            return (FormatRule) constructor.newInstance(ruleName.toLowerCase());
        } catch (Exception e) {
            throw new ConditionalFormatException(ruleName);
        }
    }

    static private void registerSides(Class borderRuleClass) {
        for (String side : BorderSideRule.sides) {
            registerConstructor(borderRuleClass, side);
        }
    }

    static private void registerRule(Class ruleClass) {
        registerConstructor(ruleClass, "");
    }

    static private void registerConstructor(Class ruleClass, String typeArg) {
        try {
            Constructor constructor = ruleClass.getDeclaredConstructor(String.class);
            FormatRule testRule = (FormatRule) constructor.newInstance(typeArg);
            constructors.put(testRule.getRuleName(), constructor);
        } catch (Exception e) {
            // Registration continues after a failure; the failed rule's name stays unregistered,
            // so createRule throws for it.
            logger.fatal("Conditional format rules failed to initialize Rule Name: " + ruleClass.getName() + "Message: " + e.getMessage());
        }
    }
}

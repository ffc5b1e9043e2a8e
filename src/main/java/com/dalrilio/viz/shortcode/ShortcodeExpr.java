/*
 * Parses shortcode template text such as "Hi [user:name(\"x\")->upper]" into a tree of
 * ShortcodeExpr nodes, and evaluates that tree to a string. The fields that are set decide each
 * node's kind: literal text; a shortcode with a code, optional arguments and format names; an
 * expression list that joins its children; or a boolean operator over one or two children.
 * parseSubstitution scans the text and splits literals from bracketed shortcodes, parsing each
 * shortcode's quoted argument text again with the same scanner. eval walks the tree with arguments
 * first, runs the RFShortcode built for the code prefix, and then applies the format names.
 * toString and exprToString rebuild the source syntax from a tree.
 */
package com.dalrilio.viz.shortcode;

import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShortcodeExpr {
    protected static final String TAG = "ShortcodeExpr";
    /**
     * Set only on literal nodes; the parsing code leaves every other field null for them.
     */
    public String mLiteral = null;
    /**
     * Shortcode code, either "prefix:sourceId" or a bare prefix. A non-null value makes the node a
     * shortcode, and that kind is checked first in eval and exprToString.
     */
    public String mCode = null;
    /**
     * Children of the node: a shortcode's arguments, the parts of an expression list, or the one
     * or two operands of a boolean node.
     */
    public List<ShortcodeExpr> mArguments = null;
    /**
     * Format names that formatValue applies in order to a shortcode's result; null means no
     * formatting.
     */
    public String mFormat[];
    /**
     * Operator text such as "!", "==" or "&&"; non-null marks a boolean node.
     */
    public String mBoolOperator;

    public ShortcodeExpr(String literal) {
        mLiteral = literal;
    }


    public ShortcodeExpr(String code, List<ShortcodeExpr> arguments) {
        mCode = code;
        mArguments = arguments;
        mFormat = null;
    }

    /**
     * Each operand list is wrapped in an expression-list node. If leftArguments is null or empty,
     * only the right operand is added, at index 0. eval and exprToString treat that one-child form
     * as a unary operator such as "!".
     */
    ShortcodeExpr(String boolOperator, List<ShortcodeExpr> leftArguments, List<ShortcodeExpr> rightArguments) {
        mBoolOperator = boolOperator;
        mArguments = new ArrayList<ShortcodeExpr>();
        if(leftArguments  != null && !leftArguments.isEmpty()) {
            ShortcodeExpr leftExpr = new ShortcodeExpr(null, leftArguments);
            mArguments.add(leftExpr);
        }

        ShortcodeExpr rightExpr = new ShortcodeExpr(null, rightArguments);
        mArguments.add(rightExpr);
    }

    /**
     * Returns the text after the first colon, so "data:price" gives "price". A code without a
     * colon, or a node that is not a shortcode, gives null, and evalShortcode passes that null on
     * as the shortcode reference.
     */
    public String getSourceID() {
        if(mCode!= null) {
            int ichColon = mCode.indexOf(':');
            if(ichColon != -1)
                return mCode.substring(ichColon + 1);
        }
        return null;
    }


    public ShortcodeExpr(String code, List<ShortcodeExpr> arguments, String[] format) {
        mCode = code;
        mArguments = arguments;
        mFormat = format;
    }

    /**
     * Returns the text before the first colon, or the whole code when it has none; mCode must be
     * non-null. "data:price" gives "data", and evalShortcode uses that prefix to pick the
     * RFShortcode.
     */
    public String getShortcodePrefixCode() {
        int ichColon  = mCode.indexOf(':');
        if(ichColon != -1)
            return mCode.substring(0, ichColon);
        else
            return mCode;
    }

    public String getCode() {
        return mCode;
    }

    public boolean isShortcode() {
        return mCode != null;
    }

    public boolean isLiteral() {
        return mLiteral != null;
    }

    public boolean isLiteral(String literal) {
        return mLiteral != null && mLiteral.equals(literal);
    }

    /**
     * This is the kind parseSubstitutionInternal returns for any input.
     */
    public boolean isExpressionList() {
        return mCode == null && mBoolOperator == null && mArguments != null;
    }

    public boolean isBooleanExpression() {
        return mBoolOperator != null;
    }

    /**
     * Copies the leading run of letters, digits, '_', '-' and ':' and stops at the first other
     * character. "data:price(\"x\")" gives "data:price"; a string that starts with any other
     * character gives "".
     */
    public static String getShortcodeCode(String s) {
        StringBuffer sb = new StringBuffer();
        for(int ich = 0;ich < s.length();ich++) {
            if(!(Character.isLetterOrDigit(s.charAt(ich)) ||
                s.charAt(ich) == '_'
                || s.charAt(ich) == '-' || s.charAt(ich) == ':')
                )
                    break;
            sb.append(s.charAt(ich));
        }
        return sb.toString();
    }

    /**
     * Scans only the text after the close paren that matches the first unquoted '('. It counts the
     * "->name" matches in a first pass to size the array, then fills it in a second pass.
     * "d:x(\"a\")->upper->trim" gives {"upper","trim"}. With no '(' or no matching ')' it returns
     * null, so a shortcode written without arguments gets no formats.
     */
    public static String[] getFormatStringList(String s) {
        String[] formatList = null;
        StringBuffer sb = new StringBuffer();
        int ichOpenParen= StringUtil.searchCharIgnoreQuotes(s, '(', 0);
        if(ichOpenParen != -1) {
             int ichCloseParen = StringUtil.findClosingParen(s, ichOpenParen, '(', ')', '\\', '"');
            if(ichCloseParen != -1) {
                Pattern pattern = Pattern.compile("->[A-Za-z_]*");
                // The pattern allows zero name characters, so a bare "->" yields an empty format
                // name.
                Matcher m= pattern.matcher(s.substring(ichCloseParen + 1));
                int count = 0;
                while(m.find()) {
                    count++;
                }
                formatList = new String[count];
                int iFormat = 0;
                m= pattern.matcher(s.substring(ichCloseParen + 1));
                while(m.find()) {
                    String expr= m.group();
                    formatList[iFormat++] = expr.substring(2);
                 }
             }
         }
        return formatList;
     }

    /**
     * Each format step receives the previous step's output, for example trimming and then
     * upper-casing. Null in gives null out.
     */
    public String formatValue(Object obj) {
        String s;

        if(obj != null) {
            try {
                // A value that is not a String fails this cast, and the exception handler below
                // turns the failure into "".
                s = (String)obj;
                if(mFormat != null) {
                    for(int iFormat = 0;iFormat < mFormat.length;iFormat++) {
                        s = RFFormat.formatString(s, mFormat[iFormat]);
                    }
                }
            }
            catch(Exception ex) {
                // Any failing format step throws away the partial result, and the method returns
                // "" instead.
                Log.e(TAG, "formatValue expression = " + this.toString() + " exception " + ex.getMessage());
                s = "";
            }
        }
        else {
            s = null;
        }
        return s;
    }

    /**
     * Returns the text inside the first unquoted parentheses with one character dropped at each
     * end, which are the double quotes of the form "(\"...\")". For x("abc"), '(' is at 1 and ')'
     * at 7, so substring(3, 6) gives "abc".
     */
    public static String getShortcodeArguments(String s) {
        String argString = null;
        int ichOpenParen = StringUtil.searchCharIgnoreQuotes(s, '(', 0);
        if(ichOpenParen == -1)
            argString = null;
        else {
            int ichCloseParen = StringUtil.findClosingParen(s, ichOpenParen, '(', ')', '\\', '"');
            // The close paren must be at least three places after the open paren. x("") gives an
            // empty string, while "()" gives null, and a shortcode with null here gets no argument
            // list.
            if(ichCloseParen >= ichOpenParen + 3)
                argString = s.substring(ichOpenParen + 2, ichCloseParen - 1);
            else
                argString = null;
        }
        return argString;
    }

    /**
     * A depth-first search that compares the whole code, including any ":id" part. It checks this
     * node before its arguments and stops at the first match.
     */
    public boolean findCode(String code) {

        if(isShortcode() && getCode().equals(code))
            return true;
        if(mArguments != null) {
            for (ShortcodeExpr argument : mArguments) {
                if (argument.findCode(code))
                    return true;
            }
        }
        return false;
    }

    /**
     * A top-level expression list is unwrapped so that each of its parts becomes a separate
     * shortcode argument. A result of any other kind becomes a one-element list. s must be
     * non-null.
     */
    public static List<ShortcodeExpr> parseSubstitutionArguments(String s) {
        ShortcodeExpr expr = null;

        expr = parseSubstitutionInternal(s);
        List<ShortcodeExpr> arguments;

        if(expr.mLiteral == null && expr.mCode == null && expr.mBoolOperator == null)
            arguments = expr.mArguments;
        else {
            arguments = new ArrayList<ShortcodeExpr>(1);
            arguments.add(expr);
        }

        return arguments;
    }

    public static boolean isLogicalOperator(String s) {
        String trims = s.trim();
        return trims.equals("||") || trims.equals("&&");
    }

    /**
     * Unlike startsLogicalOperator, this test counts "!" together with the equality operators.
     * Both operator tests trim first, so " == " matches.
     */
    public static boolean isBooleanOperator(String s) {
        String trims = s.trim();
        return trims.equals("!") || trims.equals("==") || trims.equals("!=");
    }

    /**
     * Matches only when at least one more character follows ich, and this holds for the
     * one-character operators too, so a '<' in the last position is not reported.
     */
    public static boolean startsBooleanOperator(String s, int ich) {
        return (ich < s.length() - 1) && (s.startsWith("==", ich) || s.startsWith("!=", ich) || s.startsWith("<=", ich) || s.startsWith("<=", ich) || s.startsWith("<", ich) || s.startsWith(">", ich));
    }

    /**
     * A '!' counts as logical only when it does not start "!=". The same rule applies: ich must
     * not be the last index.
     */
    public static boolean startsLogicalOperator(String s, int ich) {
        return (ich < s.length() - 1) && (s.startsWith("!", ich) && !s.startsWith("!=", ich) || s.startsWith("||", ich) || s.startsWith("&&", ich));
    }

    /**
     * Returns two characters for "||" or "&&" and one otherwise, which covers the '!' that
     * startsLogicalOperator accepts.
     */
    public static String getLogicalOperator(String s, int ich) {
        if(s.startsWith("||", ich) || s.startsWith("&&", ich))
            return s.substring(ich, ich + 2);
        else
            return	s.substring(ich, ich + 1);
    }

    /**
     * "!=" takes two characters and "!" takes one; every other case takes two characters, so a
     * two-character comparison is expected at ich.
     */
    public static String getBooleanOperator(String s, int ich) {
        if(s.startsWith("!=", ich))
            return s.substring(ich, ich + 2);
        else if(s.startsWith("!", ich))
            return s.substring(ich, ich + 1);
        else
            return s.substring(ich, ich + 2);
    }
    /**
     * Decides whether the '[' at ichStart opens a shortcode. Letters, '_' and '-' count as prefix
     * before a colon and as code after one. Digits are accepted only once a code letter has been
     * seen, and the scan stops at any other character. "[data:price]" and "[data:]" give true,
     * while "[note]" and "[1:2]" give false. ichStart must be a valid index.
     */
    public static boolean isShortcodePrefix(String s, int ichStart) {
        boolean fFoundColon = false;
        boolean fFoundPrefix = false;
        boolean fFoundCode = false;

        if(s.charAt(ichStart) != '[')
            return false;

        for(int ich = ichStart + 1;ich < s.length();ich++) {
            char ch = s.charAt(ich);

            if(ch == ':')
                fFoundColon = true;
            else if((Character.isLetter(ch) || s.charAt(ich) == '_' || s.charAt(ich) == '-')) {
                if(fFoundColon)
                    fFoundCode = true;
                else
                    fFoundPrefix = true;
            }
            else if(fFoundCode && Character.isDigit(ch))
                ;
            else
                break;
        }

        // A code after the colon is not required; the result needs only a prefix and a colon.
        return fFoundColon && fFoundPrefix;
    }

    /**
     * Any exception thrown while parsing is logged and rethrown as RFShortcodeException, with a
     * message that names the input text.
     */
    public static ShortcodeExpr parseSubstitution(String s) throws RFShortcodeException {

         try {
            return  parseSubstitutionInternal(s);
        }
        catch(Exception ex) {
            Utility.LogException(TAG, ex);
            throw new RFShortcodeException("while parsing " + s + " " + ex.getMessage());
        }
    }

    /**
     * Skips whitespace, then returns the text from ichStart, leading whitespace included, through
     * one phrase. A phrase is a balanced (...) or [...] group, a run of letters and digits that
     * starts with a letter, or a run of digits; anything else returns the rest of the string.
     * getNextPhrase("  abc1 def", 0) gives "  abc1", and an all-whitespace tail is returned whole.
     */
    public static String getNextPhrase(String s, int ichStart) {
        int ich;


        for(ich = ichStart;ich < s.length(); ich++) {
            char ch = s.charAt(ich);
            if(!Character.isWhitespace(ch))
                break;
        }
        // Reached when the scan stopped on a non-whitespace character; otherwise the whitespace
        // tail falls through and is returned as it is.
        if(ich < s.length()) {

            char ch = s.charAt(ich);


            // Return parenthesis and all characters between parenthesis.
            if(ch == '(') {
                int ichClose = StringUtil.findClosingParen(s, ich, '(', ')', '\\', '"');
                return s.substring(ichStart, ichClose + 1);
            }

            // Return brackets and all characters between brackets.
            if(ch == '[') {
                int ichClose = StringUtil.findClosingParen(s, ich, '[', ']', '\\', '"');
                return s.substring(ichStart, ichClose + 1);
            }

            // Return a series of letters and digits.
            if(Character.isLetter(ch)) {
                StringBuffer sb = new StringBuffer();
                for (; ich < s.length(); ich++) {
                    char ch2 = s.charAt(ich);
                    if (!Character.isLetterOrDigit(ch2))
                        break;
                }
                return s.substring(ichStart, ich);
            }


            // Return series of digits.
            if(Character.isDigit(ch)) {
                StringBuffer sb = new StringBuffer();
                for (; ich < s.length(); ich++) {
                    char ch2 = s.charAt(ich);
                    if (!Character.isDigit(ch2))
                        break;
                }
                return s.substring(ichStart, ich);
            }
        }

        // Return everything else to end of string.
        return s.substring(ichStart);
    }

    /**
     * If a pair of single quotes appears anywhere from ich onward, returns everything from ich
     * through the closing quote, including any text before the opening quote. "ab 'x y' c" from 0
     * gives "ab 'x y'". Otherwise it uses getNextPhrase.
     */
    public static String getNextTerm(String s, int ich) {
        int ichQuote = s.indexOf('\'', ich);
        if(ichQuote  != -1) {
               int ichClose = s.indexOf('\'', ichQuote + 1);
            if(ichClose != -1)
                return s.substring(ich, ichClose + 1);
        }
        return getNextPhrase(s, ich);
    }

    /**
     * Wraps the parsed text as the only argument of an "eval" shortcode. That code has no colon,
     * so evaluation builds the RFShortcode for "eval" with a null reference.
     */
    public static ShortcodeExpr parseCondition(String s) throws RFShortcodeException {
        ShortcodeExpr arg = parseSubstitution(s);
         List<ShortcodeExpr> argList = new ArrayList<ShortcodeExpr>(1);
        argList.add(arg);
        return new ShortcodeExpr("eval", argList);
    }

    /**
     * Scans left to right. The text between shortcodes becomes literal nodes, and each '[' that
     * isShortcodePrefix accepts becomes a shortcode node with its code, argument text and formats
     * read from the bracket body. The result is always an expression list. "Hi [user:name]!" gives
     * the literal "Hi ", the shortcode "user:name" with null arguments, and the literal "!".
     */
    public static ShortcodeExpr parseSubstitutionInternal(String s) {
        List<ShortcodeExpr> exprList = new ArrayList<ShortcodeExpr>();
        boolean fInQuotes = false;
        int ichLastToken = 0;
        ShortcodeExpr expr;
        String literal , code, argString;

        for(int ich = 0;ich < s.length();ich++) {
            char ch = s.charAt(ich);
            // A backslash skips the next character, so an escaped '[' never starts a shortcode;
            // the backslash itself stays in the literal text.
            if(ch == '\\') {
                ich++;
                continue;
            }

            if(ch == '\'') {
                if(!fInQuotes)
                    fInQuotes = true;
                else
                    fInQuotes = false;
            }


            if(isShortcodePrefix(s, ich)) {
                // When two shortcodes are adjacent or the text starts with one, the pending
                // literal is empty and is not added.
                if(ich > 0) {
                    literal = s.substring(ichLastToken, ich);
                    if(literal.length() > 0) {
                        ShortcodeExpr constExpr = new ShortcodeExpr(literal);
                        exprList.add(constExpr);
                    }
                }
                // The body runs from after '[' to the matching ']', so nested shortcodes inside
                // the quoted arguments stay in the body and are parsed by the recursive call.
                int ichClose = StringUtil.findClosingParen(s, ich, '[', ']', '\\', '"');
                String childString = s.substring(ich + 1, ichClose);
                code = getShortcodeCode(childString);
                argString = getShortcodeArguments(childString);
                String[] formatStringList = getFormatStringList(childString);

                List<ShortcodeExpr> arguments = null;

                if(argString != null) {
                    arguments = parseSubstitutionArguments(argString);
                }
                ShortcodeExpr shortcodeExpr = new ShortcodeExpr(code, arguments, formatStringList);
                exprList.add(shortcodeExpr);
                // Resumes after the ']'. ich is set one lower because the loop increment adds one;
                // in the "Hi [user:name]!" example, ']' is at 13, so the scan continues at 14.
                ichLastToken = ichClose + 1;
                ich = ichLastToken - 1;
            }
        }
        // Text after the last shortcode, or the whole input when there is none, becomes a final
        // literal before the list is wrapped; exprList is never null here.
        if(ichLastToken < s.length()) {
            expr = new ShortcodeExpr(s.substring(ichLastToken, s.length()));

            if(exprList != null) {
                exprList.add(expr);
                expr = new ShortcodeExpr(null, exprList);
            }
        }

        else
            expr = new ShortcodeExpr(null,  exprList);

        return expr;
    }

    /**
     * Adds each format as "->name" before the closing bracket, the form getFormatStringList reads back.
     */
    public String toString() {
        String expr = exprToString();
        if(mFormat != null) {
            for(int iFormat = 0;iFormat < mFormat.length;iFormat++) {
                // exprToString ends a shortcode with ']', so each format is spliced in just before
                // that last character: "[a:b(\"x\")]" with {"up"} becomes "[a:b(\"x\")->up]".
                expr = expr.substring(0, expr.length() - 1) + "->" + mFormat[iFormat] + "]";
            }
        }
        return expr;
     }

    /**
     * Rebuilds the source text for each kind of node. Children are printed with toString, so their
     * formats are included. A node of no kind gives "".
     */
    public String exprToString() {
        String s;

        if(isShortcode()) {
            StringBuffer sb = new StringBuffer();

            sb.append("[" + mCode);
            if(mArguments != null) {
                sb.append("(\"");
                for (ShortcodeExpr argument : mArguments) {
                    sb.append(argument.toString());
                }
                sb.append("\")");
            }
            sb.append("]");
            s = sb.toString();
        }
        else if(isExpressionList()) {
            StringBuffer sb = new StringBuffer();

            for (ShortcodeExpr argument : mArguments) {
                sb.append(argument.toString());
            }
            s = sb.toString();
        }
        else if(isLiteral())
            s = mLiteral;
        else if(isBooleanExpression()) {
            StringBuffer sb = new StringBuffer();
            if(mArguments.size() == 1) {
               // The one-operand form is printed with the operator first and no space, for example
               // "!" followed by the operand text.
               sb.append(mBoolOperator);
               sb.append(mArguments.get(0).toString());
            }
            else {
                sb.append(mArguments.get(0).toString());
                sb.append(mBoolOperator);
                sb.append(mArguments.get(1).toString());
            }

            s = sb.toString();
        }

        else
            s = "";

        return s;
    }

    /**
     * Joins each expression's result in order; a null list gives "". StringBuffer appends a null
     * result as the text "null".
     */
    public static String eval(List<ShortcodeExpr> exprList, RFObject rfObject, List<RFObject> rfObjectList) throws RFShortcodeException {
        StringBuffer sb = new StringBuffer();
        if(exprList != null) {
            for(ShortcodeExpr argument : exprList) {
                sb.append(argument.eval(rfObject, rfObjectList));
            }
        }
        return sb.toString();
    }

    /**
     * Unlike evalArgumentList, this needs mArguments to be non-null, and it does not stop on a
     * null child result.
     */
    public String evaluateArgumentList(RFObject rfObject, List<RFObject> rfObjectList) throws Exception {

        StringBuffer sb = new StringBuffer();
        for(ShortcodeExpr argument : mArguments) {
            sb.append(argument.eval(rfObject, rfObjectList));
        }
        return sb.toString();
    }

    /**
     * Finds the only argument whose result is a String[] vector and returns its index, for example
     * 1 for {"a", {"x","y"}, "b"}. It returns -1 for a null array or when every result is a
     * scalar, and throws when it finds a second vector.
     */
    protected static int getVectorIndex(Object[] argumentList) throws RFShortcodeException {
        int vectorIndex;

        if(argumentList ==null)
            return -1;

        vectorIndex = -1;

        for(int iArg = 0;iArg < argumentList.length;iArg++) {
            if(argumentList[iArg] instanceof String[]) {
                if(vectorIndex != -1) {
                    throw(new RFShortcodeException("evalShortcode, multiple vector arguments found"));
                }
                else {
                    vectorIndex = iArg;
                }
            }
        }
        return vectorIndex;
    }

    /**
     * Joins the already evaluated argument strings into one string, or uses null when the
     * shortcode had no argument list. It then creates the RFShortcode for the code prefix and
     * executes it with the source id taken from after the colon.
     */
    public String evalShortcode(Object[] argumentList, RFObject rfObject, List<RFObject> rfObjectList) throws RFShortcodeException {
        String strArguments = null;
        if(argumentList != null) {
            StringBuffer sbArguments = new StringBuffer();

            for (int iArg = 0; iArg < argumentList.length; iArg++) {
                // Every element must be a String; eval supplies the String[] from
                // evalArgumentList.
                String sArg = (String) argumentList[iArg];
                sbArguments.append(sArg);
            }
            strArguments = sbArguments.toString();
        }


        String prefixCode = getShortcodePrefixCode();
        RFShortcode shortcode = RFObjectFactory.createShortcode(prefixCode);
        String shortcodeReference = getSourceID();
        return shortcode.execute(shortcodeReference, strArguments, rfObject, rfObjectList);
    }


    /**
     * Joins the scalar argument results in order; each element must be a String.
     */
    protected  static String composeArguments(Object[] argResultList) {

        StringBuffer sb = new StringBuffer();
        for (int iArg = 0; iArg < argResultList.length; iArg++) {
            sb.append((String) argResultList[iArg]);
        }
        return sb.toString();
    }

    /**
     * Expands the vector argument: for each element of the vector at vectorIndex, it builds one
     * string from all the arguments in order, with that element in the vector's place. {"a",
     * {"x","y"}, "b"} gives "axb" then "ayb".
     */
    protected static Object composeArgumentList(int vectorIndex, Object[] argResultList) {

        String[] vectorArg = (String[]) argResultList[vectorIndex];
        int length = vectorArg.length * argResultList.length;
        String[] resultList = new String[length];
        for (int iVector = 0; iVector < vectorArg.length; iVector++) {
            StringBuffer sb = new StringBuffer();

            for (int iArg = 0; iArg < argResultList.length; iArg++) {
                if (iArg == vectorIndex) {
                    sb.append(((String[]) argResultList[iArg])[iVector]);
                } else
                    sb.append((String) argResultList[iArg]);
            }
            resultList[iVector] = sb.toString();
        }
        return resultList;
    }

    /**
     * Returns "YES" or "NO". "==" and "!=" compare the strings exactly, so "2.0" == "2" gives
     * "NO". "||" and "&&" go through Utility.getBoolean. The ordering operators parse both sides
     * as floats, so ">" with "10" and "9.5" gives "YES", and non-numeric text throws
     * NumberFormatException. Any other operator gives "NO".
     */
    protected static String applyBooleanOperator(String boolOperator, String leftArgument, String rightArgument) {
        if (boolOperator.equals("==")) {
            return leftArgument.equals(rightArgument) ? "YES" : "NO";
        } else if (boolOperator.equals("!=")) {
            return !leftArgument.equals(rightArgument) ? "YES" : "NO";
        } else if (boolOperator.equals("||")) {
            return (Utility.getBoolean(leftArgument) || Utility.getBoolean(rightArgument)) ? "YES" : "NO";
        } else if (boolOperator.equals("&&")) {
            return (Utility.getBoolean(leftArgument) && Utility.getBoolean(rightArgument)) ? "YES" : "NO";
        } else if (boolOperator.equals(">")) {
            return Float.parseFloat(leftArgument) > Float.parseFloat(rightArgument) ? "YES" : "NO";
        } else if (boolOperator.equals("<")) {
            return Float.parseFloat(leftArgument) < Float.parseFloat(rightArgument) ? "YES" : "NO";
        } else if (boolOperator.equals("<=")) {
            return Float.parseFloat(leftArgument) <= Float.parseFloat(rightArgument) ? "YES" : "NO";
        } else if (boolOperator.equals(">=")) {
            return Float.parseFloat(leftArgument) >= Float.parseFloat(rightArgument) ? "YES" : "NO";
        }
        else
            return "NO";
    }


    /**
     * A scalar is a single String result, as opposed to the String[] vector that getVectorIndex
     * looks for.
     */
    protected static boolean isScalar(Object object) {
        return (object instanceof String);
    }

    /**
     * A depth-first search for a shortcode whose prefix and post-colon source id both match. It
     * checks this node before its arguments and stops at the first match.
     */
    public boolean findShortcode(String shortcodePrefix, String shortcodeValue) {


        if(isShortcode() && getShortcodePrefixCode().equals(shortcodePrefix) && getSourceID().equals(shortcodeValue))
            return true;
        if(mArguments != null) {
            for (ShortcodeExpr argument : mArguments) {
                if (argument.findShortcode(shortcodePrefix, shortcodeValue))
                    return true;
            }
        }
        return false;
    }

    /**
     * Evaluates the arguments in order into an array. The first null result stops the loop and
     * returns null, so callers pass null up instead of using partial text. No arguments also gives
     * null.
     */
    public String[] evalArgumentList(RFObject rfObject, List<RFObject> rfObjectList) throws RFShortcodeException {
        if(mArguments != null) {
            String[] argResultList = new String[mArguments.size()];
            int iArg = 0;
            for (ShortcodeExpr argument : mArguments) {
                String argumentResult = argument.eval(rfObject, rfObjectList);
                if (argumentResult == null)
                    return null;
                argResultList[iArg++] = argumentResult;
            }
            return argResultList;
        }
        else
            return null;
    }

    /**
     * Dispatches on node kind in a fixed order: shortcode, expression list, literal, boolean; a
     * node of no kind gives "". A null result from any child is passed up, so a parent shortcode
     * is never executed with a missing argument.
     */
    public String eval(RFObject rfObject, List<RFObject> rfObjectList) throws RFShortcodeException {
            String s;


        if(isShortcode()) {
            String value;
            String argResultList[] = null;

             // Arguments are evaluated before the shortcode runs. If any argument is null, the
             // whole shortcode result is null and execute is not called.
             if(mArguments != null) {
                 argResultList = evalArgumentList(rfObject, rfObjectList);
                 if(argResultList == null)
                     return null;
            }

            // The raw shortcode value goes through the node's format names before it is returned.
            value = evalShortcode(argResultList, rfObject, rfObjectList);
            s = formatValue(value);
        }
        else if(isExpressionList()) {
            String[] argResultList = evalArgumentList(rfObject, rfObjectList);
            if(argResultList == null)
                s = null;
            else
                s = composeArguments(argResultList);
        }
        else if(isLiteral())
            s = mLiteral;
        else if(isBooleanExpression()) {
             // Results are "YES" and "NO" text, so a boolean node can feed another boolean node or
             // a shortcode argument.
             if(mBoolOperator.equals("!")) {

                // The one-child form made by the boolean constructor holds the operand at index 0.
                // The trimmed operand is negated through Utility.getBoolean.
                String argument = mArguments.get(0).eval(rfObject, rfObjectList);
                if(argument == null)
                    s = null;
                else
                    s = Utility.getBoolean(argument.trim()) ? "NO" : "YES";
            }
            else {
                // Both operands are evaluated for every binary operator, "&&" and "||" included;
                // only a null left result skips the right one. The values are trimmed before they
                // are compared.
                String leftArgument = mArguments.get(0).eval(rfObject, rfObjectList);
                if(leftArgument == null)
                    s = null;
                else {
                    String rightArgument = mArguments.get(1).eval(rfObject, rfObjectList);
                    if(rightArgument == null)
                        s = null;
                    else
                        s= applyBooleanOperator(mBoolOperator, leftArgument.trim(), rightArgument.trim());
                }
            }

        }
        else
            s = "";
    return s;
   }

     public  boolean contains(String id) {
         boolean result = true;
        if(isLiteral()) {
            result = mLiteral.equals(id);
        }
        else if(isShortcode()) {
             if(mArguments != null) {
                 List<ShortcodeExpr> arguments = new ArrayList<ShortcodeExpr>(mArguments.size());

                 // Each argument is searched in turn, and the first child that reports a match
                 // makes this node return result, which is still true at that point.
                 for (ShortcodeExpr arg : mArguments) {
                     if (arg.contains(id))
                         return result;
                 }
             }
        }
        else if(isBooleanExpression()) {
            List<ShortcodeExpr> leftArguments = new ArrayList<ShortcodeExpr>(mArguments.size());

            if (leftArguments.contains(id))
                return result;
            List<ShortcodeExpr> rightArguments = new ArrayList<ShortcodeExpr>(mArguments.size());

            if (rightArguments.contains(id))
                return result;
        }
        else {
            {
                List<ShortcodeExpr> arguments = new ArrayList<ShortcodeExpr>(mArguments.size());


                for (ShortcodeExpr arg : mArguments) {
                    if (arg.contains(id))
                        return result;
                }
            }

        }
        result = false;
        return result;

     }


}

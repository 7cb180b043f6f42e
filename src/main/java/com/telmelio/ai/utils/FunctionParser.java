/*
 * Turns model output text into a function name and an argument list. The first <nexa_N> token is
 * looked up in a fixed table, and the first parenthesised group is split into arguments. Both
 * scans read the same input independently, and their results are packed into a ParseResult.
 */
package com.telmelio.ai.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunctionParser {
    private static final Map<String, String> tokenToFunctionName = new HashMap<>();

    static {
        tokenToFunctionName.put("<nexa_6>", "take_a_photo");
        tokenToFunctionName.put("<nexa_9>", "send_email");
    }

    public static ParseResult parseFunctionAndArguments(String input) {
        String token = extractFunctionToken(input);
        // Any token without a table entry, such as "<nexa_7>" or the "<irrelevant_function>"
        // fallback, resolves to "irrelevant_function".
        String functionName = tokenToFunctionName.getOrDefault(token, "irrelevant_function");
        List<String> arguments = extractFunctionArguments(input);
        return new ParseResult(functionName, arguments);
    }

    private static String extractFunctionToken(String input) {
        Pattern pattern = Pattern.compile("<(nexa_\\d+)>");
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            return matcher.group(0); // This will return the full token, e.g., "<nexa_6>"
        }
        return "<irrelevant_function>";
    }

    private static List<String> extractFunctionArguments(String input) {
        List<String> arguments = new ArrayList<>();
        // Only the first (...) group is read, and [^)]+ needs at least one character, so "()"
        // yields no arguments and a ')' inside quotes ends the group early.
        Pattern pattern = Pattern.compile("\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            String argumentsStr = matcher.group(1);
            // Each match fills one alternative: a single-quoted, double-quoted or bare run without
            // commas or whitespace, so "'a b', 3" gives [a b, 3].
            Pattern argPattern = Pattern.compile("'(.*?)'|\"(.*?)\"|([^,\\s]+)");
            Matcher argMatcher = argPattern.matcher(argumentsStr);
            while (argMatcher.find()) {
                for (int i = 1; i <= argMatcher.groupCount(); i++) {
                    String group = argMatcher.group(i);
                    // Null skips the alternatives that did not match, and empty quoted values like
                    // '' are dropped as well.
                    if (group != null && !group.isEmpty()) {
                        arguments.add(group);
                    }
                }
            }
        }
        return arguments;
    }


    public static class ParseResult {
        private final String functionName;
        private final List<String> functionArguments;

        public ParseResult(String functionName, List<String> functionArguments) {
            this.functionName = functionName;
            this.functionArguments = functionArguments;
        }

        // Getters
        public String getFunctionName() { return functionName; }
        public List<String> getFunctionArguments() { return functionArguments; }

        @Override
        public String toString() {
            return "FunctionName: " + functionName + ", Arguments: " + functionArguments;
        }
    }
}

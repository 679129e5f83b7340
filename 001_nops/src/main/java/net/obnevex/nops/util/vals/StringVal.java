/*
 * Evaluates a string element that may contain ${name} placeholders, resolving each name through
 * the shared lookup function, where null means the name is unknown. evalString produces one string
 * and substitutes string values recursively. evalArray produces every combination when
 * placeholders resolve to arrays.
 */
package net.obnevex.nops.util.vals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.text.NMsg;

public class StringVal implements Val {

    NElement raw;
    Function<String, Val> vars;

    public StringVal(NElement raw, Function<String, Val> vars) {
        this.raw = raw;
        this.vars = vars;
    }

    @Override
    public NElement raw() {
        return raw;
    }

    /**
     * Expands a pattern like "${w}x${h}" recursively to an array of strings,
     * creating the cartesian product of all possible values.
     *
     * @return An array containing all possible expanded strings
     *
     * Example: with vars w=["1","2","3"] and h=["4","5"]
     * the pattern "${w}x${h}" expands to:
     * ["1x4", "1x5", "2x4", "2x5", "3x4", "3x5"]
     */
    public String[] evalArray() {
        // A raw element without a string value yields an empty array, not null.
        String n=raw.asStringValue().orNull();
        if(n==null){
            return new String[0];
        }
        List<String> results = new ArrayList<>();
        expandPatternRecursive(n, results);
        return results.toArray(new String[0]);
    }

    /**
     * Depth-first expansion that handles only the leftmost placeholder per call; results are
     * appended in order, so earlier placeholders vary slowest, as in the example above.
     */
    private void expandPatternRecursive(
            String currentPattern,
            List<String> results
    ) {
        // Find the next placeholder in the pattern
        Pattern placeholderPattern = Pattern.compile("\\$\\{(\\w+)\\}");
        // A name may contain only word characters, so text like ${a.b} is never treated as a
        // placeholder.
        Matcher matcher = placeholderPattern.matcher(currentPattern);

        if (!matcher.find()) {
            // No more placeholders, add current string to results
            results.add(currentPattern);
            return;
        }

        String placeholder = matcher.group(1);
        String fullPlaceholder = matcher.group(0);
        // A resolved value that is neither a StringVal nor an array adds no results for this
        // pattern.
        Val paramValue = vars.apply(placeholder);

        // For an unknown name, the text up to the end of that placeholder is kept and only what
        // follows is expanded, so the placeholder is not matched again; e.g. "${x}-${w}" with x
        // unknown and w = ["1","2"] gives "${x}-1" and "${x}-2".
        if (paramValue == null) {
            // Placeholder not found, keep as is and continue with literal placeholder
            int end = matcher.end();
            String before = currentPattern.substring(0, end);
            String remaining = currentPattern.substring(end);

            // Recursively expand the remaining part
            List<String> remainingResults = new ArrayList<>();
            expandPatternRecursive(remaining, remainingResults);

            // Prepend the kept placeholder marker to all results
            for (String remResult : remainingResults) {
                results.add(before + remResult);
            }
        } else if (paramValue instanceof StringVal) {
            // String value: substitute and continue expanding
            String value = paramValue.evalString();
            // Quoting makes $ and \ in the value literal; the whole new string is rescanned, so
            // placeholders inside a substituted value are expanded too.
            String newPattern = currentPattern.replaceFirst(
                    Pattern.quote(fullPlaceholder),
                    Matcher.quoteReplacement(value)
            );
            expandPatternRecursive(newPattern, results);
        } else if (paramValue.raw().isArray()) {
            // Array value: create variants for each element
            List<Val> values = paramValue.raw().asArray().get()
                    .children().stream().map(x -> Val.of(x,vars)).collect(Collectors.toList());

            // Each array element becomes a Val, is used through its string evaluation and starts
            // its own branch, which gives the cartesian product.
            for (Val value : values) {
                String newPattern = currentPattern.replaceFirst(
                        Pattern.quote(fullPlaceholder),
                        Matcher.quoteReplacement(((StringVal)value).evalString())
                );
                expandPatternRecursive(newPattern, results);
            }
        }
    }


    @Override
    public String evalString() {
        // Returns null when the element holds no string value.
        String n=raw.asStringValue().orNull();
        if(n==null){
            return n;
        }
        // NMsg.ofV resolves each variable through this function: string values are evaluated
        // recursively, other values are passed as their raw element, and unknown names yield null.
        return NMsg.ofV(n, s -> {
            Val t = vars.apply(s);
            if (t instanceof StringVal) {
                return t.evalString();
            } else if (t != null) {
                return t.raw();
            } else {
                return null;
            }
        }).toString();
    }


    @Override
    public String toString() {
        return "StringVal{" + raw +
                '}';
    }

}

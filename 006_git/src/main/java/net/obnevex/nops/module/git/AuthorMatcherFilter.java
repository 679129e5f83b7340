/*
 * Decides whether an author name matches a list of include and exclude patterns. The constructor
 * turns each token into a case-insensitive predicate and files it as positive, or as negative when
 * the token starts with "!". A token becomes either a glob-based regex or a substring test widened
 * by the configured git user synonyms. test checks positives first, so a positive match wins over
 * any negative one.
 */
package net.obnevex.nops.module.git;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.obnevex.nuts.expr.NGlob;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NStringUtils;

public class AuthorMatcherFilter implements Predicate<String>{

    List<Predicate<String>> positive;
    List<Predicate<String>> negative;

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * plain-name branch calls findAll.
     */
    Synonyms synonyms = NopsGitConf.of().getGitUserSynonyms();

    public AuthorMatcherFilter(String[] positive) {
        Set<String> parts=new LinkedHashSet<>();

        // A null array throws NullPointerException. Blank entries are skipped, and the set removes
        // tokens repeated across entries.
        for (String name : positive) {
            if (!NBlankable.isBlank(name)) {
                parts.addAll(NStringUtils.split(name.trim(), ",;|"));
            }
        }
        List<Predicate<String>> positivePredicates = new ArrayList<>();
        List<Predicate<String>> negativePredicates = new ArrayList<>();
        for (String s : parts) {

            boolean pos=true;
            if(s.startsWith("!")){
                pos=false;
                s=s.substring(1);
            }
            // Any of these marks turns the token into a regex. Without ^ or $ the pattern is
            // wrapped in .*, so the whole-string matches() call still finds the glob anywhere in
            // the name; "^al*" only matches names that start with al.
            if(s.contains("*")||s.contains("^")||s.contains("$")){
                String start=".*";
                String end=".*";
                if(s.startsWith("^")){
                    start="^";
                    s=s.substring(1);
                }
                if(s.endsWith("$")){
                    end="$";
                    s=s.substring(0,s.length()-1);
                }
                Pattern p = Pattern.compile(start+ NGlob.of().toPatternString(s)+end, Pattern.CASE_INSENSITIVE);
                if(pos) {
                    positivePredicates.add(v ->
                            p.matcher(v).matches()
                    );
                }else{
                    negativePredicates.add(v ->
                            p.matcher(v).matches()
                    );
                }
            }else {
                String sl = s.toLowerCase();
                Set<String> lowerSynonyms = synonyms.findAll(sl).stream().map(x -> x.toLowerCase()).collect(Collectors.toSet());
                // Matches when the name contains the token, or when the whole name equals one of
                // the names findAll returned for it, all compared in lower case.
                Predicate<String> predicate = (v -> {
                    String lc = v.toLowerCase();
                    if (lc.contains(sl)) {
                        return true;
                    }
                    for (String lowerSynonym : lowerSynonyms) {
                        if (lc.equals(lowerSynonym)) {
                            return true;
                        }
                    }
                    return false;
                });
                if(pos) {
                    positivePredicates.add(predicate);
                }else{
                    negativePredicates.add(predicate);
                }
            }
        }
        this.positive = positivePredicates;
        this.negative = negativePredicates;
    }

    @Override
    public boolean test(String any) {
        // A filter with no tokens accepts everything. Otherwise any positive match accepts, and
        // then any negative match rejects. When nothing matches, a filter of only negatives
        // accepts and any filter with positives rejects. For example, "alice,!bob" rejects
        // "carol", while "!bot*" accepts "carol" and rejects "bot-ci".
        if(positive.isEmpty() && negative.isEmpty()){
            return true;
        }

        for (Predicate<String> n : positive) {
            if(n.test(any)){
                return true;
            }
        }
        for (Predicate<String> n : negative) {
            if(n.test(any)){
                return false;
            }
            if(n.test(any)){
                return false;
            }
        }
        if(positive.isEmpty() && negative.isEmpty()){
            return true;
        }
        if(negative.isEmpty()){
            return false;
        }
        if(positive.isEmpty()){
            return true;
        }
        return false;
    }

    @Override
    public AuthorMatcherFilter clone() {
        return this;
    }

}

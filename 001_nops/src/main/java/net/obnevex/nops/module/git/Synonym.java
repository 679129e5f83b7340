/*
 * Represents a group of equivalent names, one of which is chosen as its id, built by parsing
 * separated strings. The factory methods split the inputs, drop duplicates while keeping the order
 * in which names were first seen, and make the first name the id. Instances are used as values:
 * add, merge and changeId leave the receiver alone and return a new group, or the same one when
 * nothing changes. Every group keeps its id inside its value set.
 */
package net.obnevex.nops.module.git;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NCopiable;
import net.obnevex.nuts.util.NOptional;
import net.obnevex.nuts.util.NStringUtils;

public class Synonym implements Cloneable, NCopiable {

    private String id;
    /**
     * Always contains id, because the constructor adds it before the other names.
     */
    private Set<String> values = new HashSet<>();

    public static List<Synonym> ofMulti(List<String> all) {
        return ofMulti(all == null ? null : all.toArray(new String[0]));
    }

    /**
     * Each argument becomes its own group. Arguments that yield no names are skipped, so the list
     * can be shorter than the input, and null gives an empty list.
     */
    public static List<Synonym> ofMulti(String... all) {
        List<Synonym> result = new ArrayList<>();
        if (all != null) {
            for (String s : all) {
                NOptional<Synonym> p = of(s);
                if (p.isPresent()) {
                    result.add(p.get());
                }
            }
        }
        return result;
    }

    public static NOptional<Synonym> of(List<String> all) {
        return of(all == null ? null : all.toArray(new String[0]));
    }

    public static NOptional<Synonym> of(String... all) {
        // The linked set merges the tokens of all arguments into one group and drops repeats. It
        // keeps order, so the first token seen becomes the id: for tokens x, y, z in that order
        // the id is x and the values are {x, y, z}.
        Set<String> names = new LinkedHashSet<>();
        if (all != null) {
            for (String s : all) {
                names.addAll(NStringUtils.split(s, ",;", true, true));
            }
        }
        List<String> others = new ArrayList<>(names);
        if (others.size() == 0) {
            return NOptional.ofNamedEmpty("synonyms");
        }
        // Removing the id from the list still leaves it in the group, because the constructor adds
        // it back to values.
        String id = others.remove(0);
        return NOptional.of(new Synonym(id, others));
    }

    private Synonym(String id, Collection<String> others) {
        this.id = id;
        values.add(id);
        values.addAll(others);
    }


    @Override
    public Synonym copy() {
        return clone();
    }

    @Override
    protected Synonym clone() {
        try {
            Synonym s = (Synonym) super.clone();
            // super.clone copies only the field reference, so the set is replaced to stop the copy
            // from sharing, and changing, the original's names.
            s.values = new HashSet<>(values);
            return s;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public String id() {
        return id;
    }

    public Set<String> values() {
        return Collections.unmodifiableSet(values);
    }

    Synonym changeId(String newId) {
        Set<String> newValues = new HashSet<>();
        newValues.addAll(values);
        newValues.add(id);
        newValues.add(newId);
        return new Synonym(newId, newValues);
    }

    Synonym add(String other) {
        // Blank input returns the same instance. The name is stripped before the duplicate check,
        // so " x " counts as already present when x is a value.
        if (NBlankable.isNonBlank(other)) {
            other = NStringUtils.strip(other);
            if (values.contains(other)) {
                return this;
            }
            Set<String> newValues = new HashSet<>();
            newValues.addAll(values);
            newValues.add(id);
            newValues.add(other);
            return new Synonym(id, newValues);
        }
        return this;
    }

    Synonym merge(Synonym other) {
        return merge(other, id);
    }

    /**
     * Both the old id and newId stay in the result, so merging under a new id loses no name from
     * either group.
     */
    Synonym merge(Synonym other, String newId) {
        Set<String> newValues = new HashSet<>();
        newValues.addAll(values);
        newValues.addAll(other.values);
        newValues.add(id);
        newValues.add(newId);
        return new Synonym(newId, newValues);
    }
}

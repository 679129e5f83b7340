/*
 * Keeps groups of interchangeable names, each group a Synonym, in one index where every id and
 * value of a group maps to the same Synonym object. Adding a pair links both names into one group
 * by creating, extending or merging groups. Removal and re-registration always touch every key of
 * a group at once, which keeps the index consistent. Lookups resolve a name to its group's id, or
 * expand queries into all equivalent names.
 */
package net.obnevex.nops.module.git;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.obnevex.nuts.util.NCopiable;

public class Synonyms implements Cloneable, NCopiable {
    /**
     * Several keys share one Synonym instance; Synonym is immutable, so a changed group is
     * registered again under every key.
     */
    private Map<String, Synonym> map = new HashMap<>();

    public Set<String> ids() {
        return map.values().stream().map(x -> x.id()).collect(Collectors.toSet());
    }

    @Override
    public Synonyms copy() {
        return clone();
    }

    @Override
    protected Synonyms clone() {
        try {
            Synonyms s = (Synonyms) super.clone();
            // The inherited shallow clone would share this map with the original, so a fresh map
            // is filled with a copy of each key's group.
            s.map = new HashMap<>();
            for (Map.Entry<String, Synonym> e : map.entrySet()) {
                s.map.put(e.getKey(), e.getValue().copy());
            }
            return s;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public Set<String> keys() {
        return map.values().stream().flatMap(x -> x.values().stream()).collect(Collectors.toSet());
    }

    public Set<String> findAll(String ... any) {
        return findAll(Arrays.asList(any));
    }

    /**
     * A null or empty query returns every value of every group. Otherwise each string is parsed by
     * Synonym.of, and strings that fail are skipped. Each parsed value that is a key then pulls in
     * its whole group.
     */
    public Set<String> findAll(Collection<String> any) {
        Set<String> all = new HashSet<>();
        if (any == null || any.isEmpty()) {
            map.values().forEach(x -> all.addAll(x.values()));
        } else {
            for (String a : any) {
                Synonym v = Synonym.of(a).orNull();
                if (v != null) {
                    for (String value : v.values()) {
                        Synonym s = map.get(value);
                        if (s != null) {
                            all.addAll(s.values());
                        }
                    }
                }
            }
        }
        return all;
    }

    /**
     * Names in no group come back unchanged.
     */
    public String id(String name) {
        Synonym s = map.get(name);
        if (s != null) {
            return s.id();
        }
        return name;
    }

    public void addSynonym(String... all) {
        if(all!=null){
            // Nulls are dropped first. The first remaining name is then linked to each of the
            // others, so a single name alone adds nothing.
            all = Arrays.stream(all).filter(Objects::nonNull).toArray(String[]::new);
            if(all.length>0) {
                for (int i = 1; i < all.length; i++) {
                    addSynonym(all[0], all[i]);
                }
            }
        }
    }

    private  Synonym findOrCreate(String name){
        Synonym s = map.get(name);
        if(s==null){
            Synonym created = Synonym.of(name).get();
            addSynonym(created);
            return created;
        }else{
            return s;
        }
    }

    /**
     * If neither name is known, a group is created for a and b is added to it. If one is known,
     * its group takes the other name. If both are known, both groups are unregistered and their
     * merge is registered, so every old key points at the merged group.
     */
    public void addSynonym(String a, String b) {
        Synonym s1 = map.get(a);
        Synonym s2 = map.get(b);
        if (s1 == null && s2 == null) {
            addSynonym(findOrCreate(a).add(b));
        } else if (s1 == null) {
            addSynonym(s2.add(a));
        } else if (s2 == null) {
            addSynonym(s1.add(b));
        } else {
            removeSynonym(s1);
            removeSynonym(s2);
            addSynonym(s1.merge(s2));
        }
    }

    public void addSynonyms(Synonyms other) {
        if(other!=null) {
            for (Synonym value : other.map.values()) {
                addSynonym(value);
            }
        }
    }

    public void addSynonyms(Synonym... others) {
        if(others!=null) {
            for (Synonym value : others) {
                addSynonym(value);
            }
        }
    }
    /**
     * Overwrites existing mappings for these keys, but does not unregister other keys of a group
     * that was there before.
     */
    public void addSynonym(Synonym s) {
        if(s!=null) {
            map.put(s.id(), s);
            for (String value : s.values()) {
                map.put(value, s);
            }
        }
    }

    public void removeSynonym(Synonym s) {
        if(s!=null) {
            map.remove(s.id());
            for (String value : s.values()) {
                map.remove(value);
            }
        }
    }

    public void clear() {
        map.clear();
    }
}

// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.io;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import net.obnevex.nuts.spi.NComponent;
import net.obnevex.nuts.util.NOptional;
import net.obnevex.nuts.util.NScoredValue;

/**
 * The services registered in META-INF/services of a class loader, best scored first. An NComponent
 * gives its own score for the criteria (0 or less: left out); other services get NComponent.DEFAULT_SCORE.
 */
public class NServiceLoader<T> {
    private final Class<T> serviceType;
    private final ClassLoader classLoader;

    private NServiceLoader(Class<T> serviceType, ClassLoader classLoader) {
        this.serviceType = serviceType;
        this.classLoader = classLoader;
    }

    /** criteriaType: type of the criteria given to the load methods (null when none); not needed here. */
    public static <T> NServiceLoader<T> of(Class<T> serviceType, Class<?> criteriaType, ClassLoader classLoader) {
        return new NServiceLoader<>(serviceType, classLoader);
    }

    public List<T> loadAll(Object criteria) {
        return loadScoredValues(criteria).stream().map(NScoredValue::value).collect(Collectors.toList());
    }

    public List<NScoredValue<T>> loadScoredValues(Object criteria) {
        List<NScoredValue<T>> r = new ArrayList<>();
        Iterator<T> it = ServiceLoader.load(serviceType, classLoader).iterator();
        while (true) {
            try {
                if (!it.hasNext()) {
                    break;
                }
                T t = it.next();
                int score = t instanceof NComponent ? ((NComponent) t).getScore(criteria) : NComponent.DEFAULT_SCORE;
                if (score > 0) {
                    r.add(new NScoredValue<>(t, score));
                }
            } catch (ServiceConfigurationError e) {
                // a provider that cannot be loaded is skipped, the iterator goes on with the next one
            }
        }
        r.sort(Comparator.comparingInt(x -> -x.score()));
        return r;
    }

    public NOptional<T> loadBest(Object criteria) {
        List<NScoredValue<T>> r = loadScoredValues(criteria);
        return r.isEmpty() ? NOptional.ofNamedEmpty(serviceType.getSimpleName() + " service") : NOptional.of(r.get(0).value());
    }
}

// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.obnevex.nuts.text.NMsg;

/**
 * Optional value that remembers a name (for the "missing" message) or an error message.
 */
public class NOptional<T> {
    private final T value;
    private final String name;
    private final NMsg msg;
    private final boolean error;

    private NOptional(T value, String name, NMsg msg, boolean error) {
        this.value = value;
        this.name = name;
        this.msg = msg;
        this.error = error;
    }

    public static <T> NOptional<T> of(T value) { return new NOptional<>(value, null, null, false); }

    public static <T> NOptional<T> ofNamed(T value, String name) { return new NOptional<>(value, name, null, false); }

    public static <T> NOptional<T> ofNamedEmpty(String name) { return new NOptional<>(null, name, null, false); }

    public static <T> NOptional<T> ofNamedEmpty(NMsg msg) { return new NOptional<>(null, null, msg, false); }

    public static <T> NOptional<T> ofError(NMsg msg) { return new NOptional<>(null, null, msg, true); }

    public static <T> NOptional<T> ofNamedFirst(List<T> list, String name) {
        return ofNamed(list == null || list.isEmpty() ? null : list.get(0), name);
    }

    public static <T> NOptional<T> ofNamedSingleton(List<T> list, String name) {
        if (list != null && list.size() > 1) {
            return ofError(NMsg.ofC("too many values for %s: %s", name, list.size()));
        }
        return ofNamedFirst(list, name);
    }

    private NMsg message() {
        return msg != null ? msg : NMsg.ofC("missing %s", name == null ? "value" : name);
    }

    public T get() {
        if (value == null) {
            throw new NIllegalArgumentException(message());
        }
        return value;
    }

    public T orNull() { return value; }

    public T orElse(T other) { return value != null ? value : other; }

    public T orElseGet(Supplier<? extends T> s) { return value != null ? value : s.get(); }

    public boolean isPresent() { return value != null; }

    @SuppressWarnings("unchecked")
    public <R> NOptional<R> map(Function<? super T, ? extends R> f) {
        return value == null ? (NOptional<R>) this : ofNamed(f.apply(value), name);
    }

    @SuppressWarnings("unchecked")
    public <R> NOptional<R> flatMap(Function<? super T, NOptional<R>> f) {
        if (value == null) {
            return (NOptional<R>) this;
        }
        NOptional<R> r = f.apply(value);
        return r == null ? ofNamedEmpty(name) : r;
    }

    @SuppressWarnings("unchecked")
    public <R> NOptional<R> instanceOf(Class<R> type) {
        return value != null && !type.isInstance(value) ? ofNamedEmpty(name) : (NOptional<R>) this;
    }

    public NOptional<T> onBlankEmpty() {
        return value != null && NBlankable.isBlank(value) ? ofNamedEmpty(name) : this;
    }

    public NOptional<T> ifErrorThrow() {
        if (error) {
            throw new NIllegalArgumentException(message());
        }
        return this;
    }

    @Override
    public String toString() {
        return value != null ? "NOptional[" + value + "]" : error ? "NOptional.error[" + msg + "]" : "NOptional.empty[" + (name != null ? name : msg) + "]";
    }
}

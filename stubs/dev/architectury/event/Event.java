// Stand-in for Architectury's Event (not the real library): listeners in order behind one invoker.
package dev.architectury.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    /** The combiner turns the live listener list into the invoker. */
    public Event(Function<List<T>, T> combiner) {
        this.invoker = combiner.apply(listeners);
    }

    /** An EventResult event: its invoker asks the listeners in order and stops at the first that interrupts. */
    public static <T> Event<T> result(Function<Listeners<T>, T> shape) {
        return new Event<>(ls -> shape.apply(call -> {
            for (T l : List.copyOf(ls)) {
                EventResult r = call.apply(l);
                if (r.interruptsFurtherEvaluation()) return r;
            }
            return EventResult.pass();
        }));
    }

    /** Runs a call on each listener in order until one interrupts; that result, else pass. */
    public interface Listeners<T> {
        EventResult each(Function<T, EventResult> call);
    }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }
}

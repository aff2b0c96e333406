package com.prireto.sc3.commons;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes each dispatched value to the listeners added, in the order they were added.
 */
public class EventDispatcher<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<T> listener) {
        listeners.remove(listener);
    }

    public void dispatch(T value) {
        for (Consumer<T> listener : listeners) {
            listener.accept(value);
        }
    }
}

package app.holder;

import provider.Provider;

/**
 * Холдер значения: одновременно источник и провайдер значения.
 */
public interface ValueHolder<V> extends ValueSource<V>, Provider<V> {
    /**
     * Возвращает значение
     */
    V get();
}

package app.holder;

import java.util.function.Supplier;

import javax.inject.Provider;

/**
 * Холдер значения: одновременно источник и провайдер значения.
 */
public interface ValueHolder<V> extends Supplier<V>, Provider<V> {
    /**
     * Возвращает значение
     */
    V get();
}

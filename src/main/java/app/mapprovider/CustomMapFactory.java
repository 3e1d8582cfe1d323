package app.mapprovider;

import app.util.SuppressAwareStrategy;

import app.random.RandomProvider;

import app.provider.Provider;

public class CustomMapFactory extends SuppressAwareStrategy {
    @Override
    public Provider createProvider() {
        // Each call returns a new RandomProvider; no instance is shared between callers.
        return new RandomProvider();
    }
}

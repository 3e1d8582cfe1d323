/*
 * Overrides the inherited factory hook so each call returns a new RandomProvider as a Random.
 */
package app.mapprovider;

import app.util.SuppressAwareStrategy;

import app.random.RandomProvider;

import kotlin.random.Random;

public class CustomMapFactory extends SuppressAwareStrategy {
    @Override
    public Random createStackTraceBuilder() {
        return new RandomProvider();
    }
}

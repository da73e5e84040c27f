/*
 * Declares a single callback method, call(), taking and returning nothing.
 */
package com.belleren.meneame.utils;

public interface Callable {
    public void call();
}

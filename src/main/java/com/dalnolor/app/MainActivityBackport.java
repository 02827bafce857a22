/*
 * Declares an empty final class with no fields or methods.
 */
package com.dalnolor.app;

public final class MainActivityBackport {
}

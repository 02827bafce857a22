/*
 * Adds two Integer arguments as a raw BiFunction; a non-Integer argument throws ClassCastException
 * and a null throws NullPointerException.
 */
package com.dalnolor.app;

import java.util.function.BiFunction;

public final class IntSumFunction implements BiFunction {
    @Override
    public final Object apply(Object obj, Object obj2) {
        return ((Integer) obj).intValue() + ((Integer) obj2).intValue();
    }
}

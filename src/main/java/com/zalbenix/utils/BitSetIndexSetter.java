/*
 * Sets one bit in the held BitSet for each integer accepted, so a forEach over indexes can fill
 * it.
 */
package com.zalbenix.utils;

import java.util.BitSet;
import java.util.function.Consumer;

public final class BitSetIndexSetter implements Consumer<Integer> {
    public final BitSet bits;

    public BitSetIndexSetter(final BitSet bits) {
        this.bits = bits;
    }

    @Override
    public final void accept(final Integer value) {
        // A null value fails on unboxing, and a negative index makes BitSet.set throw.
        bits.set(value.intValue());
    }
}

/*
 * Wraps UspV1CoreSegment.isValidCharacter as a Predicate<Character>, so the character check can be
 * passed as a function.
 */
package com.iab.gpp.encoder.segment;

import java.util.function.Predicate;

public final class CoreSegmentCharPredicate implements Predicate<Character> {
    @Override
    public final boolean test(final Character value) {
        return UspV1CoreSegment.isValidCharacter(value);
    }
}

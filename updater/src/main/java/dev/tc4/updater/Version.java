/*
 * Parses and orders release versions of two to four dot-separated decimal parts without leading
 * zeros; a fourth part must be nonzero. Two-part input is padded to three parts, so 1.2 equals
 * 1.2.0. Three parts mark a stable release and four a testing one. compareTo pads to four parts
 * with zeros, so 1.2.3 sorts before 1.2.3.1. BigInteger keeps very long parts from overflowing.
 */
package dev.tc4.updater;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public record Version(List<BigInteger> parts) implements Comparable<Version> {
    public static Version parse(String value) {
        if (value == null || !value.matches(
            "(?:0|[1-9][0-9]*)\\.(?:0|[1-9][0-9]*)"
                + "(?:\\.(?:0|[1-9][0-9]*)(?:\\.[1-9][0-9]*)?)?")) {
            throw new IllegalArgumentException("Invalid release version: " + value);
        }
        var parsed = Arrays.stream(value.split("\\.")).map(BigInteger::new).toList();
        return new Version(parsed.size() == 2
            ? List.of(parsed.get(0), parsed.get(1), BigInteger.ZERO)
            : parsed);
    }

    public boolean stable() {
        return parts.size() == 3;
    }

    @Override
    public int compareTo(Version other) {
        for (var i = 0; i < 4; i++) {
            var left = i < parts.size() ? parts.get(i) : BigInteger.ZERO;
            var right = i < other.parts.size() ? other.parts.get(i) : BigInteger.ZERO;
            var result = left.compareTo(right);
            if (result != 0) return result;
        }
        return 0;
    }
}

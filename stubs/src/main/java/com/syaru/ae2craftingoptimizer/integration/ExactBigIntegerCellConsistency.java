// Stand-in for AE2 Crafting Optimizer's exact cell consistency check: only the members the mod
// calls. A recorded cell total must equal the sum of its exact amounts.
package com.syaru.ae2craftingoptimizer.integration;

import java.math.BigInteger;
import java.util.Map;
import java.util.Optional;

public final class ExactBigIntegerCellConsistency {
    public static Optional<BigInteger> expectedTotal(Map<?, BigInteger> amounts) {
        if (amounts == null) return Optional.empty();
        return Optional.of(amounts.values().stream().reduce(BigInteger.ZERO, BigInteger::add));
    }

    public static void record(Map<?, BigInteger> amounts, BigInteger total) {
        BigInteger expected = expectedTotal(amounts).orElse(BigInteger.ZERO);
        if (!expected.equals(total)) {
            throw new IllegalStateException("Exact cell total " + total + " does not match its amounts " + expected);
        }
    }
}

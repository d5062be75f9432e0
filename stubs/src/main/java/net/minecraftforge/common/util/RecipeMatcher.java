// Stand-in for Forge's RecipeMatcher: only the members the mod calls. Plain backtracking: tries each
// free test for each input in turn, so a large grid with no full match takes exponential time.
package net.minecraftforge.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public class RecipeMatcher {
    public static <T> int[] findMatches(List<T> inputs, List<? extends Predicate<T>> tests) {
        if (inputs.size() != tests.size()) return null;
        int[] ret = new int[inputs.size()];
        Arrays.fill(ret, -1);
        return match(inputs, tests, 0, new boolean[tests.size()], ret) ? ret : null;
    }

    private static <T> boolean match(List<T> inputs, List<? extends Predicate<T>> tests, int input, boolean[] used, int[] ret) {
        if (input == inputs.size()) return true;
        for (int test = 0; test < tests.size(); test++) {
            if (used[test] || !tests.get(test).test(inputs.get(input))) continue;
            used[test] = true;
            ret[input] = test;
            if (match(inputs, tests, input + 1, used, ret)) return true;
            used[test] = false;
        }
        return false;
    }
}

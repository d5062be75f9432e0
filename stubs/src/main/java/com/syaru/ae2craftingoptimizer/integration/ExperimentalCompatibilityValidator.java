// Stand-in for AE2 Crafting Optimizer's experimental feature audit: only the members the mod calls.
// Lists what the installed game lacks for the compiled crafting graph; the AE2 build it finds is a
// patch release it does not list.
package com.syaru.ae2craftingoptimizer.integration;

import java.util.ArrayList;
import java.util.List;

public final class ExperimentalCompatibilityValidator {
    private static final String SUPPORTED_AE2 = "15.2.";
    private static final String INSTALLED_AE2 = "15.4.12";

    /** What is missing; empty when the experimental features may run. */
    public static List<String> missingRequirements() {
        List<String> missing = new ArrayList<>();
        requireSupportedAe2Version(missing);
        return missing;
    }

    private static void requireSupportedAe2Version(List<String> missing) {
        if (!INSTALLED_AE2.startsWith(SUPPORTED_AE2)) missing.add("AE2 " + SUPPORTED_AE2 + "x (found " + INSTALLED_AE2 + ")");
    }
}

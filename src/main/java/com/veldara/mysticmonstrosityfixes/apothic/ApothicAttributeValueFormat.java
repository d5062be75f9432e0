/*
 * Rewrites translatable chat components so that a single numeric string argument under a key
 * starting with "attributeslib.value." is shown in a shortened form. formatComponent walks the
 * component tree, and formatArgs rewrites the argument array of each translatable node and
 * recurses into component arguments. formatNumber then chooses between grouped plain output, an
 * M/B/T suffix and mantissa-e-exponent notation. Unchanged parts are returned as the same
 * instances, so callers can test for change by identity.
 */
package com.veldara.mysticmonstrosityfixes.apothic;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Formats Apothic Attributes {@code attributeslib.value.*} display strings.
 *
 * <p>Large values are shortened with a suffix or scientific notation
 * (1,234,567 → {@code 1.23M}, 1.23e21 → {@code 1.23e21}).
 */
public final class ApothicAttributeValueFormat {
    private static final String VALUE_PREFIX = "attributeslib.value.";
    private static final double MILLION = 1_000_000.0D;
    private static final double BILLION = 1_000_000_000.0D;
    private static final double TRILLION = 1_000_000_000_000.0D;
    private static final double SCIENTIFIC_CUTOFF = 1_000_000_000_000_000.0D;
    private static final String[] SUFFIXES = {"M", "B", "T"};

    /**
     * Grouped display format in the default locale; it only produces final output and is never
     * parsed back.
     */
    private static final ThreadLocal<DecimalFormat> PLAIN_FORMAT =
            ThreadLocal.withInitial(() -> new DecimalFormat("#,##0.##",
                    DecimalFormatSymbols.getInstance(Locale.getDefault(Locale.Category.FORMAT))));
    /**
     * Ungrouped format with a fixed '.' separator, so its output can be fed back to
     * Double.parseDouble to detect rounding up to the next unit. DecimalFormat is not thread-safe,
     * hence one instance per thread.
     */
    private static final ThreadLocal<DecimalFormat> COMPACT_FORMAT =
            ThreadLocal.withInitial(() -> new DecimalFormat("0.##",
                    DecimalFormatSymbols.getInstance(Locale.ROOT)));

    private ApothicAttributeValueFormat() {
    }

    public static MutableComponent formatComponent(MutableComponent component) {
        if (component == null) {
            return null;
        }

        MutableComponent formatted = component;
        ComponentContents contents = component.m_214077_();
        if (contents instanceof TranslatableContents translatable) {
            Object[] args = translatable.m_237523_();
            Object[] formattedArgs = formatArgs(translatable.m_237508_(), args);
            // formatArgs returns the same array when nothing changed, so a new component is only
            // built when an argument was actually rewritten.
            if (formattedArgs != args) {
                formatted = MutableComponent.m_237204_(
                        new TranslatableContents(
                                translatable.m_237508_(),
                                translatable.m_264577_(),
                                formattedArgs));
                formatted.m_6270_(component.m_7383_());
            }
        }

        if (!component.m_7360_().isEmpty()) {
            // When the translatable node was left untouched, a separate component from m_6881_ is
            // used so the original's sibling list, iterated below, is not cleared. Input that has
            // siblings therefore always yields a new object.
            MutableComponent withSiblings = formatted == component ? component.m_6881_() : formatted;
            withSiblings.m_7360_().clear();
            for (Component sibling : component.m_7360_()) {
                // Only mutable siblings can be rebuilt recursively; other sibling types are kept
                // as they are.
                withSiblings.m_7220_(sibling instanceof MutableComponent mutable
                        ? formatComponent(mutable)
                        : sibling);
            }
            withSiblings.m_6270_(component.m_7383_());
            formatted = withSiblings;
        }

        return formatted;
    }

    public static String formatNumber(double value) {
        if (!Double.isFinite(value)) {
            return PLAIN_FORMAT.get().format(value);
        }

        double absolute = Math.abs(value);
        if (absolute >= SCIENTIFIC_CUTOFF) {
            return formatScientific(value);
        }
        if (absolute >= MILLION) {
            return formatSuffixed(value);
        }
        return PLAIN_FORMAT.get().format(value);
    }

    private static String formatSuffixed(double value) {
        double absolute = Math.abs(value);
        // Picks the unit from the magnitude: 2.5e9 selects index 1, the billion divisor.
        int suffix = absolute >= TRILLION ? 2 : absolute >= BILLION ? 1 : 0;
        String text = COMPACT_FORMAT.get().format(value / suffixDivisor(suffix));
        // Two-decimal rounding can reach the next unit. For example, 999,999,999 gives 999.999999,
        // which formats as "1000", so the value moves to the next suffix and is shown as "1B".
        if (Math.abs(Double.parseDouble(text)) < 1000.0D) {
            return text + SUFFIXES[suffix];
        }

        suffix++;
        // There is no unit above trillion, so values that round up to "1000T" fall back to
        // scientific notation.
        if (suffix >= SUFFIXES.length) {
            return formatScientific(value);
        }

        text = COMPACT_FORMAT.get().format(value / suffixDivisor(suffix));
        return Math.abs(Double.parseDouble(text)) < 1000.0D
                ? text + SUFFIXES[suffix]
                : formatScientific(value);
    }

    private static String formatScientific(double value) {
        // The exponent comes from the magnitude's base-10 logarithm; for 1.23e21 it is 21 and the
        // mantissa is "1.23".
        int exponent = (int) Math.floor(Math.log10(Math.abs(value)));
        String mantissa = COMPACT_FORMAT.get().format(value / Math.pow(10.0D, exponent));
        // Rounding may turn a mantissa like 9.999 into "10", so the exponent is raised and the
        // mantissa recomputed to keep it below ten. For example, 9.999e20 becomes "1e21".
        if (Math.abs(Double.parseDouble(mantissa)) >= 10.0D) {
            exponent++;
            mantissa = COMPACT_FORMAT.get().format(value / Math.pow(10.0D, exponent));
        }
        return mantissa + "e" + exponent;
    }

    private static double suffixDivisor(int suffix) {
        return switch (suffix) {
            case 0 -> MILLION;
            case 1 -> BILLION;
            default -> TRILLION;
        };
    }

    private static Object[] formatArgs(String key, Object[] args) {
        // Only the single-string-argument form under the value prefix is reformatted; for any
        // other key or argument shape, only the component arguments are visited.
        if (key.startsWith(VALUE_PREFIX)
                && args.length == 1
                && args[0] instanceof String text) {
            String formatted = formatNumberText(text);
            return formatted.equals(text) ? args : new Object[] {formatted};
        }

        Object[] formatted = args;
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof MutableComponent child) {
                MutableComponent replacement = formatComponent(child);
                if (replacement != child) {
                    // Copies the array on the first change only, leaving the caller's array
                    // untouched.
                    if (formatted == args) {
                        formatted = args.clone();
                    }
                    formatted[i] = replacement;
                }
            }
        }
        return formatted;
    }

    private static String formatNumberText(String text) {
        try {
            return formatNumber(Double.parseDouble(text));
        } catch (NumberFormatException exception) {
            return text;
        }
    }
}

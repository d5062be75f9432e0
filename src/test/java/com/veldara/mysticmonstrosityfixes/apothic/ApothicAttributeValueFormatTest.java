/*
 * Checks how attribute values are shown and reformatted. Screen values are grouped with two
 * decimals, shortened with a unit letter, or written in scientific form, and rounding that reaches
 * the next unit moves up to it. formatComponent changes only numeric arguments of value
 * components, also inside nested components and attached ones. It returns a new component and
 * leaves the one passed in unchanged.
 */
package com.veldara.mysticmonstrosityfixes.apothic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.shadowsoffire.attributeslib.api.IFormattableAttribute;
import dev.shadowsoffire.attributeslib.client.AttributesGui;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.junit.jupiter.api.Test;

class ApothicAttributeValueFormatTest {
    @Test
    void attributeScreenValuesAreGroupedShortenedOrScientific() {
        AttributesGui gui = new AttributesGui();
        IFormattableAttribute attribute = new IFormattableAttribute() {
        };
        // Each rendered value becomes one line in the list returned by drawn().
        gui.renderEntry(attribute, 1234.567D);
        gui.renderEntry(attribute, 1_234_567D);
        gui.renderEntry(attribute, 1e15D);

        String[] shown = gui.drawn().stream()
                .map(line -> (String) ((TranslatableContents) line.m_214077_()).m_237523_()[0])
                .toArray(String[]::new);
        // 1234.567 is grouped and rounded to 1,234.57, 1234567 is shortened to 1.23M, and 1e15
        // goes scientific.
        assertArrayEquals(new String[] {"1,234.57", "1.23M", "1e15"}, shown);
    }

    @Test
    void roundingThatReachesTheNextUnitMovesUp() {
        // 999,999,999 rounds to 1000.00M, so it is shown as 1B instead.
        assertEquals("1B", ApothicAttributeValueFormat.formatNumber(999_999_999D));
        // 999,999,999,999,999 rounds up to the next unit, which is written in scientific form,
        // 1e15.
        assertEquals("1e15", ApothicAttributeValueFormat.formatNumber(999_999_999_999_999D));
        // The mantissa 9.996 rounds to 10, so the exponent rises to 21.
        assertEquals("1e21", ApothicAttributeValueFormat.formatNumber(9.996e20D));
    }

    @Test
    void onlyNumericValueArgumentsChangeAndNestedOnesAreReached() {
        MutableComponent notANumber = Component.m_237110_("attributeslib.value.flat", "abc");
        // A non-numeric argument gives back the same instance, not a copy.
        assertSame(notANumber, ApothicAttributeValueFormat.formatComponent(notANumber));

        MutableComponent line = Component.m_237110_("attributeslib.modifier.plus",
                Component.m_237110_("attributeslib.value.flat", "2500000"), "1234567");
        line.m_7220_(Component.m_237110_("attributeslib.value.flat", "1234.5"));
        MutableComponent formatted = ApothicAttributeValueFormat.formatComponent(line);

        Object[] args = ((TranslatableContents) formatted.m_214077_()).m_237523_();
        assertEquals("2.5M", arg(args[0]));
        // A numeric string passed directly as an argument is kept as it is; only the value
        // component's digits became 2.5M.
        assertEquals("1234567", args[1]);
        // The component given to m_7220_ comes back formatted as the single element of m_7360_()
        // on the result.
        assertEquals("1,234.5", arg(formatted.m_7360_().get(0)));
        assertEquals(1, formatted.m_7360_().size());
        // The input line still holds 2500000, so formatting built new components instead of
        // changing the old ones.
        assertEquals("2500000", arg(((TranslatableContents) line.m_214077_()).m_237523_()[0]));
    }

    private static Object arg(Object component) {
        return ((TranslatableContents) ((Component) component).m_214077_()).m_237523_()[0];
    }
}

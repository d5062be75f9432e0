// Stand-in for Apothic Attributes' IFormattableAttribute: an attribute value as display text.
package dev.shadowsoffire.attributeslib.api;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public interface IFormattableAttribute {
    default MutableComponent toValueComponent(AttributeModifier.Operation op, double value) {
        // Ignores op; Apothic Attributes gives multiply operations as percentages.
        return Component.m_237110_("attributeslib.value.flat",
                new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value));
    }
}

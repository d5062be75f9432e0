/*
 * Wraps the single toValueComponent call in AttributesGui.renderEntry. The attribute still builds
 * its component from the same operation and value, and ApothicAttributeValueFormat.formatComponent
 * then returns the component that is drawn in its place.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.apothic.ApothicAttributeValueFormat;

import dev.shadowsoffire.attributeslib.api.IFormattableAttribute;
import dev.shadowsoffire.attributeslib.client.AttributesGui;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = AttributesGui.class, remap = false)
public abstract class ApothicAttributeNumberFormatFix {
    /**
     * The value text of each attribute entry is reformatted before the screen draws it.
     */
    @Redirect(
            method = "renderEntry",
            at = @At(value = "INVOKE", target = "Ldev/shadowsoffire/attributeslib/api/IFormattableAttribute;toValueComponent(Lnet/minecraft/world/entity/ai/attributes/AttributeModifier$Operation;D)Lnet/minecraft/network/chat/MutableComponent;"),
            remap = false
    )
    private MutableComponent mysticmonstrosityfixes$formatValue(final IFormattableAttribute attribute,
            final AttributeModifier.Operation operation, final double value) {
        // Calling toValueComponent first keeps the attribute's own text as the starting point, so
        // only the formatter's result reaches the screen.
        return ApothicAttributeValueFormat.formatComponent(attribute.toValueComponent(operation, value));
    }
}

package com.veldara.mysticmonstrosityfixes.apothic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import dev.shadowsoffire.attributeslib.api.IFormattableAttribute;
import dev.shadowsoffire.attributeslib.client.AttributesGui;

import net.minecraft.network.chat.contents.TranslatableContents;

import org.junit.jupiter.api.Test;

class ApothicAttributeValueFormatTest {
    @Test
    void attributeScreenValuesAreGroupedShortenedOrScientific() {
        AttributesGui gui = new AttributesGui();
        IFormattableAttribute attribute = new IFormattableAttribute() {
        };
        gui.renderEntry(attribute, 1234.567D);
        gui.renderEntry(attribute, 1_234_567D);
        gui.renderEntry(attribute, 1e15D);

        String[] shown = gui.drawn().stream()
                .map(line -> (String) ((TranslatableContents) line.m_214077_()).m_237523_()[0])
                .toArray(String[]::new);
        assertArrayEquals(new String[] {"1,234.57", "1.23M", "1e15"}, shown);
    }
}

// Stand-in for Apothic Attributes' AttributesGui: keeps the value text each entry would draw.
package dev.shadowsoffire.attributeslib.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import dev.shadowsoffire.attributeslib.api.IFormattableAttribute;

public class AttributesGui {
    private final List<Component> drawn = new ArrayList<>();

    public void renderEntry(IFormattableAttribute attribute, double value) {
        drawn.add(attribute.toValueComponent(null, value));
    }

    public List<Component> drawn() {
        return drawn;
    }
}

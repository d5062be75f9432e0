// Stand-in for Minecraft's AttributeModifier: its amount.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    private final double amount;

    public AttributeModifier(String name, double amount, Operation operation) {
        // The name and operation are dropped here, while Minecraft keeps both.
        this.amount = amount;
    }

    /** getAmount */
    public double m_22218_() {
        return amount;
    }

    public enum Operation {
        ADDITION,
        MULTIPLY_BASE,
        MULTIPLY_TOTAL
    }
}

// Stand-in for Minecraft's AnvilMenu: combining the left and right item's level of one enchantment.
package net.minecraft.world.inventory;

public class AnvilMenu {
    private int leftLevel;
    private int rightLevel;
    private int maxLevel;
    private int resultLevel;

    /** The enchantment's level on the left and right item, and the enchantment's max level. */
    public void setInputs(int leftLevel, int rightLevel, int maxLevel) {
        this.leftLevel = leftLevel;
        this.rightLevel = rightLevel;
        this.maxLevel = maxLevel;
    }

    /** Equal levels combine one higher, others keep the higher one; never past the max level. */
    public void createResult() {
        int level = leftLevel == rightLevel ? leftLevel + 1 : Math.max(leftLevel, rightLevel);
        resultLevel = Math.min(level, maxLevel);
    }

    public int getResultLevel() {
        return resultLevel;
    }
}

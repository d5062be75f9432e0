// Stand-in for Forge's ICondition: only the members the mod calls.
package net.minecraftforge.common.crafting.conditions;

public interface ICondition {
    interface IContext {
        IContext EMPTY = new IContext() {
        };
    }
}

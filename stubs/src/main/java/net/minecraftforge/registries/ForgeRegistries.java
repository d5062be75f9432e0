// Stand-in for Forge's ForgeRegistries: only the members the mod calls.
package net.minecraftforge.registries;

import net.minecraft.world.level.block.Block;

public class ForgeRegistries {
    /**
     * Held by no RegistryManager stage, unlike Forge's, which is the ACTIVE stage's block
     * registry.
     */
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>();
}

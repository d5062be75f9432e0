/*
 * Checks how ForgeRegistry.sync treats aliases. Syncing from a staging registry must let a name
 * that is now a real entry resolve to itself instead of to its stale alias, while other aliases
 * still resolve. Syncing from the FROZEN registry must drop the aliases altogether.
 */
package com.veldara.mysticmonstrosityfixes.gameplay;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

import org.junit.jupiter.api.Test;

class ForgeRegistryAliasSyncTest {
    private static final ResourceLocation A = new ResourceLocation("test", "a");
    private static final ResourceLocation B = new ResourceLocation("test", "b");
    private static final ResourceLocation C = new ResourceLocation("test", "c");

    @Test
    void syncedNameSkipsStaleAliasDuringSyncAndAliasesResolveAfter() {
        ResourceLocation name = new ResourceLocation("test", "staged");
        ForgeRegistry<String> active = new ForgeRegistry<>(RegistryManager.ACTIVE, name);
        // Both A and C alias B before the sync. Staging then registers A as a real entry, so A's
        // alias is stale while C's still applies.
        active.addAlias(A, B);
        active.addAlias(C, B);
        ForgeRegistry<String> staging = new ForgeRegistry<>(new RegistryManager("STAGING"), name);
        staging.register(B, "b");
        staging.register(A, "a");

        active.sync(name, staging);

        assertEquals("a", active.getValue(A));
        assertEquals("b", active.getValue(C));
    }

    @Test
    void syncFromTheFrozenRegistryDropsAliases() {
        ResourceLocation name = new ResourceLocation("test", "frozen");
        ForgeRegistry<String> active = new ForgeRegistry<>(RegistryManager.ACTIVE, name);
        ForgeRegistry<String> frozen = new ForgeRegistry<>(RegistryManager.FROZEN, name);
        frozen.register(B, "b");
        // The alias is added to the active registry only, and after syncing from FROZEN, C
        // resolves to null while B keeps its value.
        active.addAlias(C, B);

        active.sync(name, frozen);

        assertEquals("b", active.getValue(B));
        assertNull(active.getValue(C));
    }
}

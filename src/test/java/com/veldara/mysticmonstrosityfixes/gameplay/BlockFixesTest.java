/*
 * Checks block fixes: Minecontrollers skull blocks accepted by the skull block entity type, an
 * elevator cabin level lending Colorful Lighting's attachments from the level it wraps, and where
 * bamboo, saplings and dead bushes may grow or stand with Placeable's rules. Each plant test
 * builds a level with an untagged floor under ON_STONE and a tagged one under ON_SOIL, then acts
 * at both positions. main repeats the plant checks and is run in a separate start whose mods.toml
 * is removed, and the last test reads its output.
 */
package com.veldara.mysticmonstrosityfixes.gameplay;

import static org.junit.jupiter.api.Assertions.*;

import com.abadon.minecontrollers.MinecontrollersBlocks;
import com.placeable.PlaceableRules;
import com.supermartijn642.movingelevators.elevator.ElevatorCabinLevel;

import com.veldara.mysticmonstrosityfixes.StartSupport;

import java.nio.file.Path;

import me.erykczy.colorfullighting.api.CLWrapperAttachments;
import me.erykczy.colorfullighting.common.BlockEntityNbtCache;
import me.erykczy.colorfullighting.common.ColoredLightEngine;
import me.erykczy.colorfullighting.common.accessors.LevelAccessor;
import me.erykczy.colorfullighting.common.accessors.mixin.LevelAttachments;
import me.erykczy.colorfullighting.compat.flywheel.FlywheelCompat;
import me.erykczy.colorfullighting.compat.valkyrienskies.VsCompat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DeadBushBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockFixesTest {
    /**
     * Two positions four blocks apart at the same height, so each plant test can compare an
     * untagged floor with a tagged one in one level.
     */
    private static final BlockPos ON_STONE = new BlockPos(0, 64, 0);
    private static final BlockPos ON_SOIL = new BlockPos(4, 64, 0);

    /** A level whose floor is stone under ON_STONE and the given soil under ON_SOIL. */
    private static ServerLevel level(Block soil) {
        ServerLevel level = new ServerLevel();
        // A new Block with no bindTags call serves as the stone floor, while the soil passed in
        // carries whatever tags the caller gave it.
        level.m_7731_(ON_STONE.m_7495_(), new Block().m_49966_(), 3);
        level.m_7731_(ON_SOIL.m_7495_(), soil.m_49966_(), 3);
        return level;
    }

    @Test
    void minecontrollersSkullsAreValidForTheSkullBlockEntity() {
        // The skull blocks must be registered before the loop, since skullBlocks is read straight
        // after.
        MinecontrollersBlocks.registerSkullBlocks();

        for (RegistryObject<Block> skull : MinecontrollersBlocks.skullBlocks) {
            assertTrue(BlockEntityType.f_58931_.m_155262_(skull.get().m_49966_()));
        }
        // The vanilla block Blocks.f_50316_ must still be accepted after the extra skulls are
        // added.
        assertTrue(BlockEntityType.f_58931_.m_155262_(Blocks.f_50316_.m_49966_()));
    }

    /** A level carrying Colorful Lighting's attachments. */
    private static final class LitLevel extends ClientLevel implements LevelAttachments {
        final ColoredLightEngine engine = new ColoredLightEngine();
        final BlockEntityNbtCache nbtCache = new BlockEntityNbtCache();

        @Override public ColoredLightEngine colorfullighting$getEngine() { return engine; }
        @Override public VsCompat colorfullighting$getVSCompat() { return null; }
        @Override public LevelAccessor colorfullighting$getAccessor() { return null; }
        @Override public BlockEntityNbtCache colorfullighting$getNbtCache() { return nbtCache; }
        @Override public FlywheelCompat colorfullighting$getFlywheelCompat() { return null; }
    }

    @Test
    void elevatorCabinLendsTheWrappedLevelsLightEngine() {
        LitLevel level = new LitLevel();
        // The cabin is held as Object so that assertInstanceOf checks at run time that the
        // attachment interface was added.
        Object cabin = new ElevatorCabinLevel(level);

        CLWrapperAttachments wrapper = assertInstanceOf(CLWrapperAttachments.class, cabin);
        assertSame(level, wrapper.colorfullighting$getWrappedLevel());
        assertSame(level.engine, wrapper.colorfullighting$getEngine());
        assertSame(level.nbtCache, wrapper.colorfullighting$getNbtCache());
    }

    @Test
    void bambooGrowsOnlyOnBambooSoilWithPlaceable() {
        Block bamboo = new Block();
        BambooSaplingBlock shoot = new BambooSaplingBlock(bamboo);
        ServerLevel level = level(new Block().bindTags(BlockTags.f_13065_));

        // Both shoots get a tick with a fresh random, so the only difference between them is the
        // floor under each one.
        shoot.randomTick(shoot.m_49966_(), level, ON_STONE, RandomSource.create());
        shoot.randomTick(shoot.m_49966_(), level, ON_SOIL, RandomSource.create());

        // Above the stone floor the block stays empty, and above the soil tagged
        // BlockTags.f_13065_ it becomes the bamboo block.
        assertTrue(level.m_8055_(ON_STONE.m_7494_()).m_60795_());
        assertTrue(level.m_8055_(ON_SOIL.m_7494_()).m_60713_(bamboo));
    }

    @Test
    void saplingGrowsOnlyOnDirtOrFarmlandWithPlaceable() {
        Block log = new Block();
        SaplingBlock sapling = new SaplingBlock(log);
        ServerLevel level = level(Blocks.f_50093_);

        // advanceTree replaces the sapling with the log only where the floor is Blocks.f_50093_.
        sapling.advanceTree(level, ON_STONE, sapling.m_49966_(), RandomSource.create());
        sapling.advanceTree(level, ON_SOIL, sapling.m_49966_(), RandomSource.create());

        assertFalse(level.m_8055_(ON_STONE).m_60713_(log));
        assertTrue(level.m_8055_(ON_SOIL).m_60713_(log));
    }

    @Test
    void deadBushStandsOnPlaceableFloorsUnlessSkipped() {
        ServerLevel level = level(new Block().bindTags(PlaceableRules.FLOORS));
        DeadBushBlock bush = new DeadBushBlock();
        // bindTags returns a Block, hence the cast back to DeadBushBlock when placement is
        // checked.
        Block skipped = new DeadBushBlock().bindTags(PlaceableRules.SKIPPED);

        assertTrue(bush.m_7898_(bush.m_49966_(), level, ON_SOIL));
        assertFalse(bush.m_7898_(bush.m_49966_(), level, ON_STONE));
        assertFalse(((DeadBushBlock) skipped).m_7898_(skipped.m_49966_(), level, ON_SOIL));
    }

    /** A start without Placeable Plants: where bamboo grows, a sapling grows and a dead bush stands. */
    public static void main(String[] args) {
        Block bamboo = new Block();
        BambooSaplingBlock shoot = new BambooSaplingBlock(bamboo);
        Block log = new Block();
        SaplingBlock sapling = new SaplingBlock(log);
        DeadBushBlock bush = new DeadBushBlock();
        ServerLevel level = level(new Block().bindTags(PlaceableRules.FLOORS));
        shoot.randomTick(shoot.m_49966_(), level, ON_STONE, RandomSource.create());
        sapling.advanceTree(level, ON_STONE, sapling.m_49966_(), RandomSource.create());
        System.out.println("PLANTS " + level.m_8055_(ON_STONE.m_7494_()).m_60713_(bamboo) + " "
                + level.m_8055_(ON_STONE).m_60713_(log) + " " + bush.m_7898_(bush.m_49966_(), level, ON_SOIL));
    }

    @Test
    void withoutPlaceablePlantsKeepVanillasRules(@TempDir Path game) throws Exception {
        // The mods.toml entry is left out of the built jar, and the start runs this class's main
        // and returns what it printed. The expected "true true false" means both plants grow on
        // the untagged floor while the bush refuses the FLOORS-tagged one.
        Path withoutMods = StartSupport.trimmedStubsJar(game.resolve("stubs.jar"), "META-INF/mods.toml", "-", "-");
        String output = StartSupport.start(game, withoutMods, BlockFixesTest.class.getName());
        assertTrue(output.contains("PLANTS true true false"), output);
    }
}

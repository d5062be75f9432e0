/*
 * Runs mixed-in AE2-related classes in this JVM. It checks that a pattern provider whose owner
 * accepts the automation card offers its pattern to a machine crafting job but not to a player's
 * job, and that three pattern lookups query the crafting service only twice. It also checks how
 * the split cell storage keeps exact amounts, and that a mixin can be removed from its config
 * without hitting a same-named one. The remaining tests check that the optimizer's version audit
 * is skipped and counted, and what a paused quantum host reports.
 */
package com.veldara.mysticmonstrosityfixes.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingCalculation;
import appeng.crafting.CraftingTreeNode;
import appeng.me.service.CraftingService;

import com.extendedae_plus.api.storage.InfinityBigIntegerCellInventory;
import com.extendedae_plus.util.storage.InfinityDataStorage;
import com.syaru.advancedquantumengineering.integration.AQEHostSnapshot;
import com.syaru.advancedquantumengineering.integration.PausedOpaqueBigCraftingHost;
import com.syaru.ae2craftingoptimizer.access.ExtendedAePlusBigIntegerCellInventoryAccess;
import com.syaru.ae2craftingoptimizer.integration.ExperimentalCompatibilityValidator;
import com.veldara.mysticmonstrosityfixes.mixin.MixinConfigAccess;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.oktawia.crazyae2addons.entities.CrazyPatternProviderBE;
import net.oktawia.insaneae2addons.defs.regs.InsaneItemRegistrar;

import org.junit.jupiter.api.Test;

public class Ae2FixesTest {
    @Test
    void automationCardProviderServesMachinesOnlyThroughTheOptimizersMemo() {
        // An empty anonymous key, equal only to itself.
        AEKey gear = new AEKey() {};
        IPatternDetails pattern = () -> new GenericStack(gear, 1);
        ICraftingProvider provider = () -> List.of(pattern);
        // The owner's predicate is true only for the automation upgrade card.
        CrazyPatternProviderBE owner = new CrazyPatternProviderBE(card -> card == InsaneItemRegistrar.AUTOMATION_UPGRADE_CARD.get());
        // A one-element array lets the grid lambda return the node that is assigned right after
        // it.
        IGridNode[] node = new IGridNode[1];
        IGrid grid = () -> List.of(node[0]);
        node[0] = new IGridNode() {
            public IGrid getGrid() { return grid; }
            // The node returns the provider for any service type the provider implements, and null
            // otherwise.
            public <T> T getService(Class<T> type) { return type.isInstance(provider) ? type.cast(provider) : null; }
            public Object getOwner() { return owner; }
        };
        // The counter is an array so the anonymous service can change it.
        int[] queries = new int[1];
        CraftingService service = new CraftingService(grid) {
            @Override
            public Collection<IPatternDetails> getCraftingFor(AEKey what) {
                queries[0]++;
                return super.getCraftingFor(what);
            }
        };
        Player player = new Player(new Level() {}) {};
        CraftingCalculation machineJob = job(IActionSource.ofMachine(new IActionHost() {}), node[0]);

        // A job started by a player gets no patterns from this provider.
        assertEquals(List.of(), new CraftingTreeNode(service, job(IActionSource.ofPlayer(player), node[0]), gear).getPatterns());
        // A machine's job gets the provider's pattern.
        assertEquals(List.of(pattern), new CraftingTreeNode(service, machineJob, gear).getPatterns());
        assertEquals(List.of(pattern), new CraftingTreeNode(service, machineJob, gear).getPatterns());
        // Three lookups gave two getCraftingFor calls, so one of them was answered without
        // querying the service.
        assertEquals(2, queries[0]);
    }

    private static CraftingCalculation job(IActionSource source, IGridNode node) {
        return new CraftingCalculation(new ICraftingSimulationRequester() {
            public IActionSource getActionSource() { return source; }
            public IGridNode getGridNode() { return node; }
        });
    }

    @Test
    void splitCellStorageReadsAndWritesExactAmountsForTheOptimizer() {
        InfinityBigIntegerCellInventory cell = new InfinityBigIntegerCellInventory();
        // The cast goes through Object because the compile-time types are unrelated; the access
        // interface is present on the cell only at run time.
        ExtendedAePlusBigIntegerCellInventoryAccess access = (ExtendedAePlusBigIntegerCellInventoryAccess) (Object) cell;
        AEKey iron = new AEKey() {};
        AEKey gold = new AEKey() {};
        // huge is Long.MAX_VALUE + 10, so it does not fit in a long.
        BigInteger huge = BigInteger.valueOf(Long.MAX_VALUE).add(BigInteger.TEN);
        // Writes to this map reach the cell's storage, as the asserts below show.
        Map<AEKey, BigInteger> amounts = access.aco$getExactStoredAmounts();

        amounts.put(iron, huge);
        amounts.put(gold, BigInteger.valueOf(5));
        // Three gold are inserted on top of 5, making 8.
        cell.insert(gold, 3, Actionable.MODULATE, null);
        InfinityDataStorage storage = ((MmfExactStorageHolder) cell).mmf$storage(false);
        // Amounts that fit in a long are kept in longAmounts, and larger ones in bigAmounts.
        assertEquals(Map.of(iron, huge), storage.bigAmounts);
        assertEquals(Map.of(gold, 8L), storage.longAmounts);
        assertEquals(huge.add(BigInteger.valueOf(8)), access.aco$getExactStoredTotal());
        assertEquals(Map.of(iron, huge, gold, BigInteger.valueOf(8)), amounts);

        // Putting zero removes iron from storage, leaving the total at 8 and one stored type.
        amounts.put(iron, BigInteger.ZERO);
        assertTrue(storage.bigAmounts.isEmpty());
        assertEquals(BigInteger.valueOf(8), access.aco$getExactStoredTotal());
        assertEquals(1, access.aco$getExactStoredTypeCount());
        // The optimizer's mixin config still lists its memo mixin but no longer lists any
        // ExtendedAePlus mixin.
        List<String> acoMixins = MixinConfigAccess.mixinClassNames("ae2_crafting_optimizer.mixins.json");
        assertTrue(acoMixins.contains("com.syaru.ae2craftingoptimizer.mixin.CraftingTreeCalculationMemoMixin"));
        assertFalse(acoMixins.stream().anyMatch(name -> name.contains("ExtendedAePlus")), acoMixins.toString());
    }

    @Test
    void removingAMixinFromItsConfigKeepsOneOfTheSameSimpleNameInAnotherPackage() {
        // The object has only a mixinClasses list and a getMixinPackage method, which is all
        // removeMixinClass needs here.
        var config = new Object() {
            final List<String> mixinClasses = new ArrayList<>(List.of("ExtendedAePlusFix", "compat.ExtendedAePlusFix"));

            String getMixinPackage() {
                return "aco.mixin";
            }
        };
        // The package plus the entry compat.ExtendedAePlusFix gives the requested name. The plain
        // ExtendedAePlusFix entry gives aco.mixin.ExtendedAePlusFix, so it stays.
        assertTrue(MixinConfigAccess.removeMixinClass(config, "aco.mixin.compat.ExtendedAePlusFix"));
        assertEquals(List.of("ExtendedAePlusFix"), config.mixinClasses);
    }

    @Test
    void optimizerAe2VersionAuditIsSkippedAndRecorded() {
        // The count is static and other tests may already have raised it, so only the increase of
        // one is checked.
        int before = AcoVersionAudit.bypassCount();
        assertEquals(List.of(), ExperimentalCompatibilityValidator.missingRequirements());
        assertEquals(before + 1, AcoVersionAudit.bypassCount());
    }

    @Test
    void pausedQuantumHostGivesValidSnapshots() {
        // Total 100 with 30 in use leaves 70 available, and the given backend id is kept.
        AQEHostSnapshot normal = new PausedOpaqueBigCraftingHost(BigInteger.valueOf(100), BigInteger.valueOf(30), "aco").snapshot(4);
        assertEquals(BigInteger.valueOf(70), normal.available());
        assertFalse(normal.overcommitted());
        assertEquals("aco", normal.backendId());

        // 130 in use out of 100 clamps available to zero and marks the host overcommitted. A null
        // backend id reads as paused, and a snapshot taken with -1 reports revision 0.
        AQEHostSnapshot over = new PausedOpaqueBigCraftingHost(BigInteger.valueOf(100), BigInteger.valueOf(130), null).snapshot(-1);
        assertEquals(BigInteger.ZERO, over.available());
        assertTrue(over.overcommitted());
        assertEquals("paused", over.backendId());
        assertEquals(0, over.revision());
    }
}

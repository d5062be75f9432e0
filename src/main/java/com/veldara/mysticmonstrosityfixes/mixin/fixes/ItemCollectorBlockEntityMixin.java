/*
 * Lets the collector block entity test item stacks against its filter and insert them directly
 * into a neighbouring block's item handler, through CollectorAccess. collect runs matchesFilter
 * first, then getOutput, which caches the LazyOptional from resolveOutput together with the tick
 * value read from the level when it was taken. The cache is rebuilt when that value changes or the
 * optional is no longer present, so one lookup serves every collect call with the same tick value.
 * The neighbour is located from the block state's DIRECTION property.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.itemcollectors.CollectorAccess;
import com.supermartijn642.itemcollectors.CollectorBlock;
import com.supermartijn642.itemcollectors.CollectorBlockEntity;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = CollectorBlockEntity.class, remap = false)
public abstract class ItemCollectorBlockEntityMixin implements CollectorAccess {
    @Shadow @Final private Supplier<Boolean> hasFilter;
    @Shadow @Final private List<ItemStack> filter;
    @Shadow private boolean filterWhitelist;
    @Shadow private boolean filterDurability;

    /**
     * Cached capability of the output block; it starts empty, which forces a resolve on the first
     * getOutput call.
     */
    @Unique
    private LazyOptional<IItemHandler> mysticmonstrosityfixes$output = LazyOptional.empty();

    /**
     * Long.MIN_VALUE is also the value used when the level is null, so with no level only the
     * isPresent check can trigger a re-resolve.
     */
    @Unique
    private long mysticmonstrosityfixes$outputTick = Long.MIN_VALUE;

    @Override
    public boolean mysticmonstrosityfixes$matchesFilter(ItemStack stack) {
        // With no filter set, every stack passes.
        if (!this.hasFilter.get())
            return true;

        boolean matched = false;
        // Only the first nine filter entries are checked, so the filter list must hold at least
        // nine stacks; the durability comparison is added only when filterDurability is set.
        for (int i = 0; i < 9; i++) {
            ItemStack filterStack = this.filter.get(i);
            if (!filterStack.m_41619_() && ItemStack.m_41656_(filterStack, stack) &&
                (!this.filterDurability || ItemStack.m_150942_(filterStack, stack))) {
                matched = true;
                break;
            }
        }

        // A whitelist passes only matched stacks and a blacklist only unmatched ones; for example
        // matched true with filterWhitelist false gives false, so the stack is rejected.
        return matched == this.filterWhitelist;
    }

    @Override
    public ItemStack mysticmonstrosityfixes$collect(ItemStack stack) {
        // Rejected stacks come back unchanged, so the caller keeps the whole stack.
        if (stack.m_41619_() || !this.mysticmonstrosityfixes$matchesFilter(stack))
            return stack;

        IItemHandler output = this.mysticmonstrosityfixes$getOutput();
        if (output == null || output.getSlots() <= 0)
            return stack;

        // Slots are tried in order and each insert's remainder feeds the next slot; the returned
        // stack is whatever could not be placed.
        for (int slot = 0; slot < output.getSlots() && !stack.m_41619_(); slot++) {
            if (output.isItemValid(slot, stack))
                stack = output.insertItem(slot, stack, false);
        }
        return stack;
    }

    @Unique
    private IItemHandler mysticmonstrosityfixes$getOutput() {
        CollectorBlockEntity self = (CollectorBlockEntity) (Object) this;
        Level level = self.m_58904_();
        long currentTick = level == null ? Long.MIN_VALUE : level.m_46467_();
        if (currentTick != this.mysticmonstrosityfixes$outputTick || !this.mysticmonstrosityfixes$output.isPresent()) {
            this.mysticmonstrosityfixes$output = this.mysticmonstrosityfixes$resolveOutput();
            this.mysticmonstrosityfixes$outputTick = currentTick;
        }
        // An absent capability gives null here, which collect treats as having nowhere to insert.
        return this.mysticmonstrosityfixes$output.orElse(null);
    }

    @Unique
    private LazyOptional<IItemHandler> mysticmonstrosityfixes$resolveOutput() {
        CollectorBlockEntity self = (CollectorBlockEntity) (Object) this;
        Level level = self.m_58904_();
        if (level == null)
            return LazyOptional.empty();

        BlockState state = self.m_58900_();
        // A state without the DIRECTION property has no output side.
        if (!state.m_61138_(CollectorBlock.DIRECTION))
            return LazyOptional.empty();

        Direction direction = state.m_61143_(CollectorBlock.DIRECTION);
        BlockPos outputPos = self.m_58899_().m_121945_(direction);
        if (!level.m_46749_(outputPos))
            return LazyOptional.empty();

        BlockEntity output = level.m_7702_(outputPos);
        if (output == null)
            return LazyOptional.empty();

        return output.getCapability(ForgeCapabilities.ITEM_HANDLER, direction.m_122424_());
    }
}

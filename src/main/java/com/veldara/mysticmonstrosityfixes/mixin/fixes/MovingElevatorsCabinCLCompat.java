package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.supermartijn642.movingelevators.elevator.ElevatorCabinLevel;

import me.erykczy.colorfullighting.api.CLWrapperAttachments;
import me.erykczy.colorfullighting.common.BlockEntityNbtCache;
import me.erykczy.colorfullighting.common.ColoredLightEngine;
import me.erykczy.colorfullighting.common.accessors.LevelAccessor;
import me.erykczy.colorfullighting.common.accessors.mixin.LevelAttachments;
import me.erykczy.colorfullighting.compat.flywheel.FlywheelCompat;
import me.erykczy.colorfullighting.compat.valkyrienskies.VsCompat;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Gives Moving Elevators' cabin level Colorful Lighting's wrapper attachments, forwarding every
 * attachment to the {@link Level} the cabin level wraps.
 */
@Mixin(value = ElevatorCabinLevel.class, remap = false)
public abstract class MovingElevatorsCabinCLCompat implements CLWrapperAttachments {

    /**
     * Every getter below casts this wrapped level to LevelAttachments, so it must carry Colorful
     * Lighting's level attachments or each call throws ClassCastException.
     */
    @Shadow private Level level;

    @Override
    public Level colorfullighting$getWrappedLevel() {
        return this.level;
    }

    /**
     * The cabin keeps no attachment state of its own; the engine and every other attachment are
     * the wrapped level's own objects, shared rather than copied.
     */
    @Override
    public ColoredLightEngine colorfullighting$getEngine() {
        return ((LevelAttachments)this.level).colorfullighting$getEngine();
    }

    @Override
    public VsCompat colorfullighting$getVSCompat() {
        return ((LevelAttachments)this.level).colorfullighting$getVSCompat();
    }

    @Override
    public LevelAccessor colorfullighting$getAccessor() {
        return ((LevelAttachments)this.level).colorfullighting$getAccessor();
    }

    @Override
    public BlockEntityNbtCache colorfullighting$getNbtCache() {
        return ((LevelAttachments)this.level).colorfullighting$getNbtCache();
    }

    @Override
    public FlywheelCompat colorfullighting$getFlywheelCompat() {
        return ((LevelAttachments)this.level).colorfullighting$getFlywheelCompat();
    }
}

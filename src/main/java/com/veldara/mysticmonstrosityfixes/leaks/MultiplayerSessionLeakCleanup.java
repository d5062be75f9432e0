/*
 * Drops client-side references to levels, players, entities, menus and cached data that optional
 * classes keep in static fields or singletons, so these values do not outlive a connection or a
 * level switch. Three entry points, for connection close, level clear and level change, each run a
 * fixed list of cleanup steps through runSafely, so a failing step is logged and the later steps
 * still run. Each step looks its target up by reflection on first use and caches the resulting
 * Field or Method in a static slot. A missing class or member, or one with an unexpected shape,
 * sets an unavailable flag instead; other resolution errors leave both unset so the next call
 * retries. On a level change, values tied to the new level are kept and only stale ones are
 * cleared.
 */
package com.veldara.mysticmonstrosityfixes.leaks;

import com.google.common.collect.ImmutableList;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * Holds only static members. Every cache slot below is plain static state with no locking, and all
 * three entry points share it, so each resolver's first successful lookup is reused by every later
 * call from any entry point.
 */
public final class MultiplayerSessionLeakCleanup {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Checked through ModList before any class lookup for the ambient-handler step. That step is
     * the only one gated on the mod list; every other step relies on Class.forName or
     * getDeclaredField failing when its target is absent.
     */
    private static final String BLUE_SKIES_MOD_ID = "blue_skies";
    /**
     * The class-name constants are passed to Class.forName(name, false, loader). That call does
     * not run static initializers itself, though a later static field read through reflection
     * does. A ClassNotFoundException is treated as the owning code not being present.
     */
    private static final String BLUE_SKIES_EVENTS =
            "com.legacy.blue_skies.client.events.SkiesClientEvents";
    private static final String BLUE_SKIES_AMBIENT_HANDLER =
            "com.legacy.blue_skies.client.audio.ambient.DungeonAmbientSoundHandler";
    /**
     * Name of a static Map field looked up directly on Player, not on a separate holder class, so
     * no Class.forName call is needed for this step.
     */
    private static final String TETRATIC_PLAYER_MAP = "playerItemStackMap";
    private static final String RSLS_WORLD_RANDOM_HOLDER = "com.ishland.fabric.rsls.common.WorldRandomHolder";
    private static final String TINY_MULTIBLOCK_FAKE_LEVEL = "net.nikdo53.tinymultiblocklib.client.FakeClientLevel";
    private static final String CYCLIC_UTIL_PACKAGER = "com.lothrazar.cyclic.block.packager.UtilPackager";
    private static final String AE2WTLIB_CRAFTING_HANDLER = "de.mari_023.ae2wtlib.wct.CraftingTerminalHandler";
    private static final String GECKOLIB_NETWORK = "software.bernie.geckolib.network.GeckoLibNetwork";
    private static final String GECKOLIB_SYNCED_ANIMATABLES = "SYNCED_ANIMATABLES";
    private static final String SMART_PARTICLES_HEAP = "spHeapParticles";
    private static final String SMART_PARTICLES_KEEP = "spKeep";
    private static final String OPPOSING_FORCE_CLIENT_PROXY = "com.unusualmodding.opposing_force.utils.ClientProxy";
    private static final String OPPOSING_FORCE_SOUND_MAP = "ENTITY_SOUND_INSTANCE_MAP";
    private static final String SOPHISTICATED_LINKER_DIAGNOSTICS =
            "net.p3pp3rf1y.sophisticatedcore.client.LinkerCraftingDiagnostics";
    private static final String SOPHISTICATED_REQUESTED_MENU = "lastRequestedMenu";
    /**
     * This class belongs to the base game, so its lookup is expected to succeed and only the field
     * named by the next constant can be missing. A NoSuchFieldException for that field marks the
     * step unavailable.
     */
    private static final String COMBATNOUVEAU_PROJECTILE_UTIL =
            "net.minecraft.world.entity.projectile.ProjectileUtil";
    private static final String COMBATNOUVEAU_PICKED_ENTITY = "combatnouveau$pickedEntity";
    private static final String RYOAMICLIGHTS_PLAYER_LAST_WORLD = "ryoamiclights$lastWorld";
    private static final String COO_ZETA_WRAPPER_MEMO =
            "com.misanthropy.collections_of_optimizations.core.ZetaWrapperMemo";
    private static final String COO_IAF_ENTITY_DATA = "coo$iafEntityData";
    private static final String IAF_ENTITY_DATA_PROVIDER =
            "com.github.alexthe666.iceandfire.entity.props.EntityDataProvider";
    private static final String IAF_CLIENT_CACHE = "CLIENT_CACHE";
    private static final String IMMERSIVE_HOTBAR_CAMERA_PLAYER = "immersiveHotbar$cameraPlayer";
    /**
     * Index i here matches index i of the three parallel arrays declared further down (owner
     * fields, captured instances, unavailable flags). Each controller is resolved and cleared on
     * its own, so one missing class does not block the other.
     */
    private static final String[] IMMERSIVE_HOTBAR_CONTROLLERS = {
            "derp.immersivehotbar.animation.hotbar.OffhandTransferController",
            "derp.immersivehotbar.animation.hotbar.HotbarDropController"
    };
    private static final String IMMERSIVE_HOTBAR_CONTROLLER_OWNER = "owner";
    private static final String IMMERSIVE_HOTBAR_CONTROLLER_INSTANCE = "HUD";
    private static final String NUCLEARCRAFT_TOOLTIP_HANDLER =
            "igentuman.nc.handler.event.client.TooltipHandler";
    private static final String NUCLEARCRAFT_PROCESSED_EVENT = "processedEvent";
    private static final String ITEM_TOOLTIP_EVENT = "net.minecraftforge.event.entity.player.ItemTooltipEvent";
    private static final String MOWZIES_GECKO_FIRST_PERSON_RENDERER =
            "com.bobmowzie.mowziesmobs.client.render.entity.player.GeckoFirstPersonRenderer";
    private static final String MOWZIES_GECKO_FIRST_PERSON = "GECKO_PLAYER_FIRST_PERSON";
    /**
     * Types identified by a name string are compared against Class.getName(), so nested types use
     * the '$' form, as here. Comparing names needs no compile-time reference to the class itself.
     */
    private static final String MOWZIES_GECKO_FIRST_PERSON_TYPE =
            "com.bobmowzie.mowziesmobs.client.render.entity.player.GeckoPlayer$GeckoPlayerFirstPerson";
    private static final String IRONS_ADJUSTMENT_MODIFIER =
            "io.redspace.ironsspellbooks.render.animation.IronsAdjustmentModifier";
    private static final String IRONS_ADJUSTMENT_INSTANCE = "INSTANCE";
    private static final String IRONS_ADJUSTMENT_ANIM = "anim";
    private static final String PLAYER_ANIMATION = "dev.kosmx.playerAnim.api.layered.IAnimation";
    private static final String WOOT_GUIDE_LIVING_ENTITIES =
            "wootrevived.woot.events.client.GuideCacheLivingEntities";
    private static final String WOOT_LIVING_ENTITIES = "livingEntities";
    private static final String FORESTRY_BREEDING_TRACKER_MANAGER =
            "forestry.core.genetics.root.BreedingTrackerManager";
    private static final String FORESTRY_BREEDING_HANDLER = "BREEDING_HANDLER";
    private static final String FORESTRY_TRACKER_MAP = "trackerByUID";
    private static final String ARS_CAMERA_CONTROLLER =
            "com.hollingsworth.arsnouveau.common.camera.CameraController";
    private static final String ARS_CAMERA_STORAGE = "cameraStorage";
    private static final String HEXCASTING_BRAINSWEEPEE =
            "at.petrak.hexcasting.common.recipe.ingredient.brainsweep.BrainsweepeeIngredient";
    private static final String HEXCASTING_EXAMPLE_ENTITIES = "cachedExampleEntity";
    private static final String EUPHORIA_SHADER_REFRESH =
            "com.euphoriapatches.euphoria_patcher.integration.iris.DimensionShaderRefresh";
    private static final String EUPHORIA_LAST_LEVEL = "lastLevel";
    private static final String PNEUMATICCRAFT_AREA_RENDER_MANAGER =
            "me.desht.pneumaticcraft.client.render.area.AreaRenderManager";
    private static final String PNEUMATICCRAFT_LEVEL = "level";
    private static final String MEKANISM = "mekanism.common.Mekanism";
    private static final String MEKANISM_PLAYER_STATE = "playerState";
    private static final String MEKANISM_PLAYER_STATE_WORLD = "world";
    private static final String CAPSULE_PREVIEW_HANDLER = "capsule.client.CapsulePreviewHandler";
    private static final String CAPSULE_DISPATCHER = "dispatcher";
    private static final String SECURITYCRAFT_CAMERA_VIEW =
            "net.geforcemods.securitycraft.entity.camera.CameraViewAreaExtension";
    private static final String SECURITYCRAFT_DISPATCHER = "chunkRenderDispatcher";
    /**
     * Shared by two resolvers, capsuleDispatcherField and securityCraftDispatcherField. Both
     * require their dispatcher field's declared type name to equal this string exactly; a subclass
     * type would be rejected.
     */
    private static final String CHUNK_RENDER_DISPATCHER =
            "net.minecraft.client.renderer.chunk.ChunkRenderDispatcher";

    /**
     * Each row is {holder class name, static field name}. staticLevelCacheFields resolves every
     * row separately, so a missing class or renamed field drops only that row. A resolved field is
     * nulled only when it currently holds a ClientLevel other than the one being kept.
     */
    private static final String[][] STATIC_LEVEL_CACHES = {
            {"com.github.alexmodguy.alexcaves.client.ClientProxy", "lastBossLevel"},
            {"com.natamus.collective_common_forge.events.CollectiveClientEvents", "lastPickerCacheLevel"},
            {"dev.norevy.weatherrefind.WeatherEngine", "lastLevel"},
            {"com.github.dumann089.theatricalextralights.client.ConfettiBurstClient", "batchedLevel"},
            {"com.lion.graveyard.entities.animation.AnimationPreviewClient", "lastWorld"},
            {"dev.cataclysmnouveau.client.VortexDiagnostics", "world"},
            {"jp.aquafactory.apprenticecodex.event.client.PsychicDriveGauntletsClientEvents",
                    "presentationLevel"},
            {"jp.aquafactory.apprenticecodex.event.client.PsychicDriveGauntletsClientState", "level"},
            {"jp.aquafactory.apprenticecodex.event.client.PsychicDriveGauntletsEffects", "level"},
            {"jp.aquafactory.apprenticecodex.event.client.PsychicDriveGauntletsInputEvents", "inputLevel"},
            {"jp.aquafactory.apprenticecodex.event.client.PsychicDriveGauntletsUseInput", "level"},
            {"jp.aquafactory.apprenticecodex.event.client.SpellrifleSprintState", "level"},
            {"jp.aquafactory.apprenticecodex.item.spellreaperscythe.ScytheRecallRenderEvent", "world"},
            {"jp.aquafactory.apprenticecodex.renderer.HoverrideBroomImpulseRenderEvent", "lastRushEffectLevel"},
            {"jp.aquafactory.apprenticecodex.spell.deepsensor.DeepSensorClientDisplay", "trackedLevel"},
            {"jp.aquafactory.apprenticecodex.spell.otherworldlens.OtherworldLensClientController",
                    "activationLevel"}
    };

    /**
     * All five names must resolve to static Map-typed fields on the same class. If any one is
     * missing or has another shape, the whole group is marked unavailable and none of the five is
     * ever cleared.
     */
    private static final String[] CYCLIC_PACKAGER_CACHES = {
            "fourItemRecipeCache", "nineItemRecipeCache", "ingredientsInRecipeCache",
            "itemValidCache", "recipeValidCache"
    };

    /**
     * Resolution cache pattern used throughout. A non-null Field or Method means the lookup
     * succeeded and is reused. A true Unavailable flag means the target is absent or has an
     * unexpected shape, and it is never looked up again. Both unset means the lookup has not been
     * tried yet or last hit an unexpected error, so the next call retries.
     */
    private static Field blueSkiesHandlerField;
    /**
     * Resolved lazily inside clearBlueSkiesAmbientHandler from the handler object's runtime class,
     * not inside blueSkiesHandlerField. It therefore stays null until a handler instance has been
     * seen at least once.
     */
    private static Field blueSkiesPlayerField;
    private static boolean blueSkiesUnavailable;
    private static Field tetraticPlayerMapField;
    private static boolean tetraticUnavailable;
    private static Field worldRandomLockField;
    private static Field worldRandomSetField;
    private static boolean worldRandomUnavailable;
    private static Field fakeClientLevelInstanceField;
    private static boolean fakeClientLevelUnavailable;
    private static Field[] cyclicPackagerCacheFields;
    private static boolean cyclicPackagerUnavailable;
    private static Field ae2PlayersField;
    private static boolean ae2Unavailable;
    private static Field geckoLibSyncedAnimatableField;
    private static boolean geckoLibUnavailable;
    private static Field smartParticlesHeapField;
    private static Field smartParticlesKeepField;
    private static boolean smartParticlesUnavailable;
    private static Field opposingForceSoundMapField;
    private static boolean opposingForceUnavailable;
    private static Field sophisticatedRequestedMenuField;
    private static boolean sophisticatedUnavailable;
    private static Field combatNouveauPickedEntityField;
    private static boolean combatNouveauUnavailable;
    private static Field ryoamicLightsLastWorldField;
    private static boolean ryoamicLightsUnavailable;
    private static Method cooZetaForgetEventsMethod;
    private static boolean cooZetaMemoUnavailable;
    private static Field cooIafEntityDataField;
    private static boolean cooIafEntityDataUnavailable;
    private static Field iafClientCacheField;
    private static boolean iafClientCacheUnavailable;
    private static Field immersiveHotbarCameraPlayerField;
    private static boolean immersiveHotbarUnavailable;
    /**
     * Per-controller cache slots indexed like IMMERSIVE_HOTBAR_CONTROLLERS. The instance slot
     * stores the value of the static HUD field as read at resolution time, and that same object is
     * reused on every later call.
     */
    private static final Field[] immersiveHotbarControllerOwnerFields =
            new Field[IMMERSIVE_HOTBAR_CONTROLLERS.length];
    private static final Object[] immersiveHotbarControllerInstances =
            new Object[IMMERSIVE_HOTBAR_CONTROLLERS.length];
    private static final boolean[] immersiveHotbarControllerUnavailable =
            new boolean[IMMERSIVE_HOTBAR_CONTROLLERS.length];
    private static Field nuclearCraftTooltipEventField;
    private static boolean nuclearCraftTooltipUnavailable;
    private static Field mowziesGeckoFirstPersonField;
    private static boolean mowziesGeckoUnavailable;
    private static Field ironsAdjustmentAnimField;
    /**
     * Singleton objects like this one, forestryBreedingHandler, pneumaticAreaRenderManager and
     * mekanismPlayerState are captured together with their Field. The clear methods check both the
     * Field and the captured object before writing.
     */
    private static Object ironsAdjustmentInstance;
    private static boolean ironsAdjustmentUnavailable;
    private static Field wootLivingEntitiesField;
    private static boolean wootLivingEntitiesUnavailable;
    private static Field forestryTrackerMapField;
    private static Object forestryBreedingHandler;
    private static boolean forestryUnavailable;
    private static Field arsCameraStorageField;
    private static boolean arsCameraStorageUnavailable;
    private static Field hexcastingExampleEntitiesField;
    private static boolean hexcastingUnavailable;
    private static Field euphoriaLastLevelField;
    private static boolean euphoriaUnavailable;
    private static Field pneumaticAreaLevelField;
    private static Object pneumaticAreaRenderManager;
    private static boolean pneumaticUnavailable;
    private static Field mekanismPlayerStateWorldField;
    private static Object mekanismPlayerState;
    private static boolean mekanismUnavailable;
    private static Field capsuleDispatcherField;
    private static boolean capsuleUnavailable;
    private static Field securityCraftDispatcherField;
    private static boolean securityCraftUnavailable;
    private static Method securityCraftClearMethod;
    private static boolean securityCraftClearUnavailable;
    /**
     * Holds only the rows of STATIC_LEVEL_CACHES that passed every check. An empty array is a
     * valid cached result and means none of the listed caches exist in this runtime.
     */
    private static Field[] staticLevelCacheFields;
    private static boolean staticLevelCachesResolved;

    private MultiplayerSessionLeakCleanup() {
    }

    /**
     * Runs only the two steps whose targets hold a player reference. onLevelCleared repeats both
     * steps, and since each one only nulls a field or empties a map, running it twice has no
     * further effect.
     */
    public static void onConnectionClosed() {
        runSafely("Blue Skies ambient handler", MultiplayerSessionLeakCleanup::clearBlueSkiesAmbientHandler);
        runSafely("Tetratic Combat player cache", MultiplayerSessionLeakCleanup::clearTetraticPlayerCache);
    }

    /**
     * Runs every step with nothing to keep. Static level caches are cleared whatever ClientLevel
     * they hold, the world random set is emptied rather than pruned, and the particle step calls
     * m_107342_(null) on the engine before emptying the extra particle fields. Steps run in the
     * order listed, each wrapped by runSafely.
     */
    public static void onLevelCleared() {
        runSafely("Blue Skies ambient handler", MultiplayerSessionLeakCleanup::clearBlueSkiesAmbientHandler);
        runSafely("Tetratic Combat player cache", MultiplayerSessionLeakCleanup::clearTetraticPlayerCache);
        runSafely("RSLS world random registry", MultiplayerSessionLeakCleanup::clearWorldRandomHolder);
        runSafely("TinyMultiBlockLib fake level", MultiplayerSessionLeakCleanup::clearFakeClientLevel);
        runSafely("Cyclic packager caches", MultiplayerSessionLeakCleanup::clearCyclicPackagerCaches);
        runSafely("AE2WTLib crafting handlers", MultiplayerSessionLeakCleanup::clearAe2WtlibHandlers);
        runSafely("GeckoLib animatable registry", MultiplayerSessionLeakCleanup::clearGeckoLibAnimatableRegistry);
        runSafely("Smart Particles heap", MultiplayerSessionLeakCleanup::clearSmartParticles);
        runSafely("Opposing Force entity sounds", MultiplayerSessionLeakCleanup::clearOpposingForceSoundCache);
        runSafely("Sophisticated Core linker menu", MultiplayerSessionLeakCleanup::clearSophisticatedLinkerMenu);
        runSafely("CombatNouveau picked entity", MultiplayerSessionLeakCleanup::clearCombatNouveauPickedEntity);
        runSafely("CoO memoized event wrappers", MultiplayerSessionLeakCleanup::clearCooZetaWrapperMemos);
        runSafely("CoO Ice and Fire entity data", MultiplayerSessionLeakCleanup::clearCooIceAndFireEntityData);
        runSafely("Immersive Hotbar camera player", MultiplayerSessionLeakCleanup::clearImmersiveHotbarCameraPlayer);
        runSafely("Immersive Hotbar animation owners",
                MultiplayerSessionLeakCleanup::clearImmersiveHotbarControllerOwners);
        runSafely("NuclearCraft tooltip event", MultiplayerSessionLeakCleanup::clearNuclearCraftTooltipEvent);
        runSafely("Mowzie's Gecko first-person player", MultiplayerSessionLeakCleanup::clearMowziesGeckoFirstPerson);
        runSafely("Iron's Spellbooks animation modifier", MultiplayerSessionLeakCleanup::clearIronsAdjustmentModifier);
        runSafely("Woot guide living entities", MultiplayerSessionLeakCleanup::clearWootLivingEntities);
        runSafely("Forestry breeding trackers", MultiplayerSessionLeakCleanup::clearForestryBreedingTrackers);
        runSafely("HUD overlay level caches", MultiplayerSessionLeakCleanup::clearHudOverlayLevelCaches);
        runSafely("Ars Nouveau camera storage", MultiplayerSessionLeakCleanup::clearArsCameraStorage);
        runSafely("Hexcasting example entities", MultiplayerSessionLeakCleanup::clearHexcastingExampleEntities);
        runSafely("Euphoria Patcher dimension level", MultiplayerSessionLeakCleanup::clearEuphoriaShaderLevel);
        runSafely("PneumaticCraft area render level", MultiplayerSessionLeakCleanup::clearPneumaticCraftAreaLevel);
        runSafely("Mekanism player state world", MultiplayerSessionLeakCleanup::clearMekanismPlayerStateWorld);
        runSafely("Capsule preview dispatcher", MultiplayerSessionLeakCleanup::clearCapsulePreviewDispatcher);
        runSafely("SecurityCraft camera dispatcher", MultiplayerSessionLeakCleanup::clearSecurityCraftCameraDispatcher);
        // A null keep makes level != keep true for every cached ClientLevel, so every resolved
        // static cache that holds a ClientLevel is nulled here.
        runSafely("static level caches", () -> clearStaleStaticLevelCaches(null));
    }

    /**
     * Does nothing when there is no new level. Otherwise runs a subset of the steps; the
     * level-aware ones receive newLevel and keep values that belong to it. Steps that only make
     * sense at session end, such as nulling dispatchers, fake levels or HUD overlay fields, are
     * not run here.
     */
    public static void onLevelChanged(Level oldLevel, net.minecraft.client.multiplayer.ClientLevel newLevel) {
        if (newLevel == null) {
            return;
        }

        runSafely("Blue Skies ambient handler", MultiplayerSessionLeakCleanup::clearBlueSkiesAmbientHandler);
        runSafely("Tetratic Combat player cache", MultiplayerSessionLeakCleanup::clearTetraticPlayerCache);
        runSafely("AE2WTLib crafting handlers", MultiplayerSessionLeakCleanup::clearAe2WtlibHandlers);
        runSafely("GeckoLib animatable registry", MultiplayerSessionLeakCleanup::clearGeckoLibAnimatableRegistry);
        // Calls clearSmartParticlesFields rather than clearSmartParticles, so m_107342_ is not
        // invoked on a level change. Only the heap array and the kept-particles set are emptied.
        runSafely("Smart Particles heap", MultiplayerSessionLeakCleanup::clearSmartParticlesFields);
        runSafely("Opposing Force entity sounds", MultiplayerSessionLeakCleanup::clearOpposingForceSoundCache);
        runSafely("Sophisticated Core linker menu", MultiplayerSessionLeakCleanup::clearSophisticatedLinkerMenu);
        runSafely("CombatNouveau picked entity", MultiplayerSessionLeakCleanup::clearCombatNouveauPickedEntity);
        runSafely("CoO memoized event wrappers", MultiplayerSessionLeakCleanup::clearCooZetaWrapperMemos);
        runSafely("CoO Ice and Fire entity data", MultiplayerSessionLeakCleanup::clearCooIceAndFireEntityData);
        runSafely("Immersive Hotbar camera player", MultiplayerSessionLeakCleanup::clearImmersiveHotbarCameraPlayer);
        runSafely("NuclearCraft tooltip event", MultiplayerSessionLeakCleanup::clearNuclearCraftTooltipEvent);
        runSafely("Woot guide living entities", MultiplayerSessionLeakCleanup::clearWootLivingEntities);
        runSafely("Hexcasting example entities", MultiplayerSessionLeakCleanup::clearHexcastingExampleEntities);
        // Caches already pointing at newLevel survive. For example, a static field holding the
        // previous level is nulled, while one already set to newLevel is left untouched.
        runSafely("static level caches", () -> clearStaleStaticLevelCaches(newLevel));
        // Prunes instead of clearing. Randoms whose owner resolves to a different ClientLevel are
        // removed, while randoms owned by newLevel, or whose owner cannot be determined, stay in
        // the set.
        runSafely("RSLS world random registry", () -> pruneWorldRandomHolder(newLevel));
        // This step walks the old level's player list, so it needs a non-null old level. It is
        // skipped when the level object did not actually change, because then every player's field
        // would already match.
        if (oldLevel != null && oldLevel != newLevel) {
            runSafely("RyoamicLights player worlds", () -> clearRyoamicLightsLastWorld(oldLevel, newLevel));
        }
    }

    /**
     * Isolates one cleanup step. VirtualMachineError and ThreadDeath are rethrown, since the JVM
     * or thread cannot meaningfully continue. Any other Throwable, including a LinkageError from a
     * class that fails to link, is logged at error level with the step name and swallowed, so the
     * caller moves on to the next step.
     */
    private static void runSafely(String name, Runnable cleanup) {
        try {
            cleanup.run();
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable throwable) {
            LOGGER.error("Client session cleanup step '{}' failed", name, throwable);
        }
    }

    /**
     * Nulls the player field on the object held in the static handler field, leaving the handler
     * itself in place. If the player field is not Player-typed, the method returns without
     * caching, so that check repeats on every call. A missing player field surfaces as
     * NoSuchFieldException and is only logged at debug level.
     */
    private static void clearBlueSkiesAmbientHandler() {
        Field handlerField = blueSkiesHandlerField();
        if (handlerField == null) {
            return;
        }

        try {
            Object handler = handlerField.get(null);
            if (handler == null) {
                return;
            }

            Field player = blueSkiesPlayerField;
            if (player == null) {
                player = handler.getClass().getDeclaredField("player");
                if (!Player.class.isAssignableFrom(player.getType())) {
                    return;
                }
                // setAccessible runs before the Field is cached, so later calls can write through
                // the cached Field directly without repeating the access step.
                player.setAccessible(true);
                blueSkiesPlayerField = player;
            }
            player.set(handler, null);
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear the Blue Skies ambient handler's player", exception);
        }
    }

    /**
     * Resolves the static handler field only when ModList reports the mod loaded. The field must
     * be static, and its declared type name must equal BLUE_SKIES_AMBIENT_HANDLER. A mismatch, or
     * a missing class or field, marks the step unavailable for good; other exceptions and
     * LinkageError leave it unresolved so the next call retries.
     */
    private static Field blueSkiesHandlerField() {
        if (blueSkiesHandlerField != null) {
            return blueSkiesHandlerField;
        }
        if (blueSkiesUnavailable) {
            return null;
        }
        if (!ModList.get().isLoaded(BLUE_SKIES_MOD_ID)) {
            blueSkiesUnavailable = true;
            return null;
        }

        try {
            Class<?> events = Class.forName(BLUE_SKIES_EVENTS,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field handler = events.getDeclaredField("dungeonAmbientSoundHandler");
            if (!Modifier.isStatic(handler.getModifiers())
                    || !BLUE_SKIES_AMBIENT_HANDLER.equals(handler.getType().getName())) {
                blueSkiesUnavailable = true;
                return null;
            }
            handler.setAccessible(true);
            blueSkiesHandlerField = handler;
            return handler;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            blueSkiesUnavailable = true;
            LOGGER.debug("Blue Skies ambient handler not found; skipping its logout cleanup", exception);
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve the Blue Skies ambient handler; will retry on the next logout",
                    exception);
            return null;
        }
    }

    /**
     * Empties the static Map in place rather than replacing it, so any code holding the same map
     * instance sees it empty. On failure the cached Field is reset to null, so the next call
     * resolves it again; the unavailable flag is not set here.
     */
    private static void clearTetraticPlayerCache() {
        Field playerMapField = tetraticPlayerMapField();
        if (playerMapField == null) {
            return;
        }

        try {
            // The pattern match also covers a null field value or a non-Map value at this moment.
            // In those cases nothing is cleared and no error is logged.
            if (playerMapField.get(null) instanceof Map<?, ?> playerMap) {
                playerMap.clear();
            }
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear Tetratic Combat's player cache", exception);
            tetraticPlayerMapField = null;
        }
    }

    /**
     * Looks the field up on Player itself, so there is no class lookup to fail. Only
     * NoSuchFieldException, or a field that is non-static or not Map-typed, marks the step
     * unavailable.
     */
    private static Field tetraticPlayerMapField() {
        if (tetraticPlayerMapField != null) {
            return tetraticPlayerMapField;
        }
        if (tetraticUnavailable) {
            return null;
        }

        try {
            Field playerMap = Player.class.getDeclaredField(TETRATIC_PLAYER_MAP);
            if (!Modifier.isStatic(playerMap.getModifiers())
                    || !Map.class.isAssignableFrom(playerMap.getType())) {
                tetraticUnavailable = true;
                return null;
            }
            playerMap.setAccessible(true);
            tetraticPlayerMapField = playerMap;
            return playerMap;
        } catch (NoSuchFieldException exception) {
            tetraticUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Tetratic Combat's player cache; will retry on the next logout",
                    exception);
            return null;
        }
    }

    /**
     * Empties the whole randoms set while holding the lock stored next to it, so the clear is
     * ordered with any other code that takes the same lock. When that lock is neither a
     * StampedLock nor a Lock, or is null, the set is left untouched and only a debug line is
     * logged.
     */
    private static void clearWorldRandomHolder() {
        Field lockField = worldRandomLockField();
        Field setField = worldRandomSetField();
        if (lockField == null || setField == null) {
            return;
        }

        try {
            Object randoms = setField.get(null);
            if (!(randoms instanceof Set<?> randomSet)) {
                return;
            }
            // randomSet::clear is passed as the action, so the set is cleared only inside the
            // locked region that withWorldRandomLock provides.
            if (!withWorldRandomLock(lockField.get(null), randomSet::clear)) {
                LOGGER.debug("RSLS's world random registry no longer uses a supported lock; skipping its cleanup");
            }
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear RSLS's world random registry", exception);
        }
    }

    /**
     * Runs the action under the write side of a StampedLock, or under a plain Lock, and returns
     * true. For any other lock type, including null, it returns false without running the action.
     * StampedLock is tested first because it does not implement Lock. The finally blocks release
     * the lock even if the action throws, and the exception then reaches the caller's catch.
     */
    private static boolean withWorldRandomLock(Object lock, Runnable action) {
        if (lock instanceof StampedLock stampedLock) {
            long stamp = stampedLock.writeLock();
            try {
                action.run();
            } finally {
                stampedLock.unlockWrite(stamp);
            }
            return true;
        }
        if (lock instanceof Lock typedLock) {
            typedLock.lock();
            try {
                action.run();
            } finally {
                typedLock.unlock();
            }
            return true;
        }
        return false;
    }

    /**
     * Removes randoms whose owner resolves to a ClientLevel other than keep, under the same lock
     * as the full clear. Entries whose level cannot be determined are kept. Example: {r1 owned by
     * level A, r2 owned by keep, r3 unresolvable} becomes {r2, r3}.
     */
    private static void pruneWorldRandomHolder(net.minecraft.client.multiplayer.ClientLevel keep) {
        Field lockField = worldRandomLockField();
        Field setField = worldRandomSetField();
        if (lockField == null || setField == null) {
            return;
        }

        try {
            Object randoms = setField.get(null);
            if (!(randoms instanceof Set<?> randomSet)) {
                return;
            }

            // Removal goes through the iterator, so the set is edited during the loop without this
            // loop triggering a ConcurrentModificationException.
            Runnable prune = () -> {
                Iterator<?> iterator = randomSet.iterator();
                while (iterator.hasNext()) {
                    net.minecraft.client.multiplayer.ClientLevel ownerLevel =
                            worldRandomOwnerLevel(iterator.next());
                    if (ownerLevel != null && ownerLevel != keep) {
                        iterator.remove();
                    }
                }
            };
            if (!withWorldRandomLock(lockField.get(null), prune)) {
                LOGGER.debug("RSLS's world random registry no longer uses a supported lock; skipping its cleanup");
            }
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not prune RSLS's world random registry", exception);
        }
    }

    /**
     * Finds the ClientLevel a random belongs to in two hops of reflection: first an owner Supplier
     * field on the random, then a Level-typed field inside that Supplier object. Returns null on
     * any ambiguity, mismatch or exception, and pruneWorldRandomHolder treats null as keep.
     */
    private static net.minecraft.client.multiplayer.ClientLevel worldRandomOwnerLevel(
            Object random) {
        if (random == null) {
            return null;
        }

        try {
            Field[] fields = random.getClass().getDeclaredFields();
            Field ownerField = null;
            // A field literally named owner takes priority over everything else. Only when no such
            // field exists does the search fall back to matching by type.
            for (Field field : fields) {
                if ("owner".equals(field.getName())) {
                    ownerField = field;
                    break;
                }
            }
            if (ownerField == null) {
                // The fallback accepts exactly one Supplier-typed field; a second one makes the
                // owner ambiguous and returns null. Example: fields {Supplier a, Supplier b}
                // return null, while {Supplier a, long seed} pick a.
                for (Field field : fields) {
                    if (Supplier.class.isAssignableFrom(field.getType())) {
                        if (ownerField != null) {
                            return null;
                        }
                        ownerField = field;
                    }
                }
            }
            // Also rejects a field that is named owner but is not Supplier-typed, because the name
            // match above does not check the type.
            if (ownerField == null || !Supplier.class.isAssignableFrom(ownerField.getType())) {
                return null;
            }

            ownerField.setAccessible(true);
            if (!(ownerField.get(random) instanceof Supplier<?> owner)) {
                return null;
            }

            net.minecraft.client.multiplayer.ClientLevel clientLevel = null;
            // Scans only the fields declared on the supplier's own class, not its superclasses.
            // Several Level fields are allowed if they hold the same ClientLevel or non-client
            // levels. Two different ClientLevels make the owner ambiguous and return null.
            for (Field field : owner.getClass().getDeclaredFields()) {
                if (Level.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    if (field.get(owner) instanceof net.minecraft.client.multiplayer.ClientLevel level) {
                        if (clientLevel != null && clientLevel != level) {
                            return null;
                        }
                        clientLevel = level;
                    }
                }
            }
            // Null here means the supplier captured no ClientLevel at all, which the pruning loop
            // treats the same as unresolvable and keeps.
            return clientLevel;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve the level of a world random", exception);
            return null;
        }
    }

    /**
     * Nulls the static picked-entity field. On failure the cached Field is dropped, so the next
     * call goes through combatNouveauPickedEntityField again instead of reusing a Field that just
     * failed.
     */
    private static void clearCombatNouveauPickedEntity() {
        Field pickedEntity = combatNouveauPickedEntityField();
        if (pickedEntity == null) {
            return;
        }

        try {
            pickedEntity.set(null, null);
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear CombatNouveau's picked entity", exception);
            combatNouveauPickedEntityField = null;
        }
    }

    /**
     * The field must be static, non-final and Entity-typed; a final field could not be written
     * with Field.set. Only NoSuchFieldException is caught separately, so a ClassNotFoundException
     * falls to the generic catch and is retried on later calls.
     */
    private static Field combatNouveauPickedEntityField() {
        if (combatNouveauPickedEntityField != null) {
            return combatNouveauPickedEntityField;
        }
        if (combatNouveauUnavailable) {
            return null;
        }

        try {
            Class<?> projectileUtil = Class.forName(COMBATNOUVEAU_PROJECTILE_UTIL,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field pickedEntity = projectileUtil.getDeclaredField(COMBATNOUVEAU_PICKED_ENTITY);
            if (!Modifier.isStatic(pickedEntity.getModifiers())
                    || Modifier.isFinal(pickedEntity.getModifiers())
                    || !Entity.class.isAssignableFrom(pickedEntity.getType())) {
                combatNouveauUnavailable = true;
                return null;
            }
            pickedEntity.setAccessible(true);
            combatNouveauPickedEntityField = pickedEntity;
            return pickedEntity;
        } catch (NoSuchFieldException exception) {
            combatNouveauUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve CombatNouveau's picked entity; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Clears the per-player last-world field for every player returned by the old ClientLevel's
     * m_6907_(). It also clears the field for the player in Minecraft.m_91087_().f_91074_, which
     * might not be in that list. If the old level is not a ClientLevel, only the latter player is
     * handled.
     */
    private static void clearRyoamicLightsLastWorld(Level oldLevel, Level newLevel) {
        Field lastWorld = ryoamicLightsLastWorldField();
        if (lastWorld == null) {
            return;
        }

        if (oldLevel instanceof net.minecraft.client.multiplayer.ClientLevel clientLevel) {
            for (AbstractClientPlayer player : clientLevel.m_6907_()) {
                clearRyoamicLightsLastWorld(lastWorld, player, newLevel);
            }
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            clearRyoamicLightsLastWorld(lastWorld, minecraft.f_91074_, newLevel);
        }
    }

    /**
     * Nulls the field unless it already references keep, so a player whose value was already set
     * to the new level keeps it. A failure is confined to one player and logged at debug level.
     */
    private static void clearRyoamicLightsLastWorld(Field lastWorld, Player player, Level keep) {
        try {
            if (lastWorld.get(player) != keep) {
                lastWorld.set(player, null);
            }
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear RyoamicLights' player level", exception);
        }
    }

    /**
     * Invokes the cached static no-argument forgetEvents method with a null receiver. Whatever
     * that method clears is up to it; this step only triggers it.
     */
    private static void clearCooZetaWrapperMemos() {
        Method forgetEvents = cooZetaForgetEventsMethod();
        if (forgetEvents == null) {
            return;
        }

        try {
            forgetEvents.invoke(null);
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear Collections of Optimizations' memoized event wrappers", exception);
        }
    }

    /**
     * The method must be static and take no parameters, so invoke(null) with no arguments is
     * valid. A missing class or method marks the step unavailable.
     */
    private static Method cooZetaForgetEventsMethod() {
        if (cooZetaForgetEventsMethod != null) {
            return cooZetaForgetEventsMethod;
        }
        if (cooZetaMemoUnavailable) {
            return null;
        }

        try {
            Class<?> memo = Class.forName(COO_ZETA_WRAPPER_MEMO,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Method forgetEvents = memo.getDeclaredMethod("forgetEvents");
            if (!Modifier.isStatic(forgetEvents.getModifiers())
                    || forgetEvents.getParameterCount() != 0) {
                cooZetaMemoUnavailable = true;
                return null;
            }

            forgetEvents.setAccessible(true);
            cooZetaForgetEventsMethod = forgetEvents;
            return forgetEvents;
        } catch (ClassNotFoundException | NoSuchMethodException exception) {
            cooZetaMemoUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Collections of Optimizations' event memo; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Performs two independent clears: the LazyOptional field on the player from
     * Minecraft.m_91087_().f_91074_, and the static CLIENT_CACHE map. The map clear runs only when
     * the entity-data field resolved, because the method returns early otherwise.
     */
    private static void clearCooIceAndFireEntityData() {
        Field cachedData = cooIafEntityDataField();
        if (cachedData == null) {
            return;
        }

        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            try {
                // Writes only when a value is present, so a field that is already null is left
                // alone and no write happens.
                if (cachedData.get(player) != null) {
                    cachedData.set(player, null);
                }
            } catch (Exception | LinkageError exception) {
                LOGGER.debug("Could not clear Collections of Optimizations' cached Ice and Fire entity data",
                        exception);
            }
        }

        Field clientCacheField = iafClientCacheField();
        if (clientCacheField == null) {
            return;
        }
        try {
            if (clientCacheField.get(null) instanceof Map<?, ?> clientCache) {
                clientCache.clear();
            }
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear Ice and Fire's client entity data cache", exception);
        }
    }

    /**
     * Instance field declared directly on LivingEntity. It must be non-static, non-final and
     * LazyOptional-typed before it is cached.
     */
    private static Field cooIafEntityDataField() {
        if (cooIafEntityDataField != null) {
            return cooIafEntityDataField;
        }
        if (cooIafEntityDataUnavailable) {
            return null;
        }

        try {
            Field field = LivingEntity.class.getDeclaredField(COO_IAF_ENTITY_DATA);
            if (Modifier.isStatic(field.getModifiers())
                    || Modifier.isFinal(field.getModifiers())
                    || !LazyOptional.class.isAssignableFrom(field.getType())) {
                cooIafEntityDataUnavailable = true;
                return null;
            }
            field.setAccessible(true);
            cooIafEntityDataField = field;
            return field;
        } catch (NoSuchFieldException exception) {
            cooIafEntityDataUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Collections of Optimizations' Ice and Fire entity data field; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Uses its own unavailable flag, separate from the entity-data field's flag, so a missing
     * CLIENT_CACHE does not block the entity-data clear or the other way round.
     */
    private static Field iafClientCacheField() {
        if (iafClientCacheField != null) {
            return iafClientCacheField;
        }
        if (iafClientCacheUnavailable) {
            return null;
        }

        try {
            Class<?> provider = Class.forName(IAF_ENTITY_DATA_PROVIDER,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field clientCache = provider.getDeclaredField(IAF_CLIENT_CACHE);
            if (!Modifier.isStatic(clientCache.getModifiers())
                    || !Map.class.isAssignableFrom(clientCache.getType())) {
                iafClientCacheUnavailable = true;
                return null;
            }
            clientCache.setAccessible(true);
            iafClientCacheField = clientCache;
            return clientCache;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            iafClientCacheUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Ice and Fire's client entity data cache; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Walks both controllers by index. Each one resolves and clears independently, so a missing
     * controller class skips only its own slot. The owner field is nulled on the controller
     * instance captured during resolution, and only when it currently holds a value.
     */
    private static void clearImmersiveHotbarControllerOwners() {
        for (int index = 0; index < IMMERSIVE_HOTBAR_CONTROLLERS.length; index++) {
            Field owner = immersiveHotbarControllerOwnerField(index);
            Object controller = immersiveHotbarControllerInstances[index];
            if (owner == null || controller == null) {
                continue;
            }

            try {
                if (owner.get(controller) != null) {
                    owner.set(controller, null);
                }
            } catch (Exception | LinkageError exception) {
                LOGGER.debug("Could not clear Immersive Hotbar's cached animation player", exception);
            }
        }
    }

    /**
     * Reads the static HUD instance, then checks that instance together with the owner field. A
     * null instance at first resolution marks that controller unavailable for good. The owner must
     * be a non-static, non-final, Player-typed field, and the instance and Field are stored only
     * after every check passes.
     */
    private static Field immersiveHotbarControllerOwnerField(int index) {
        if (immersiveHotbarControllerOwnerFields[index] != null) {
            return immersiveHotbarControllerOwnerFields[index];
        }
        if (immersiveHotbarControllerUnavailable[index]) {
            return null;
        }

        String className = IMMERSIVE_HOTBAR_CONTROLLERS[index];
        try {
            Class<?> controller = Class.forName(className,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field instanceField =
                    controller.getDeclaredField(IMMERSIVE_HOTBAR_CONTROLLER_INSTANCE);
            if (!Modifier.isStatic(instanceField.getModifiers())) {
                immersiveHotbarControllerUnavailable[index] = true;
                return null;
            }
            // The static value is read before the owner field is checked, so a null instance can
            // be rejected in the same condition as a wrongly shaped owner field.
            instanceField.setAccessible(true);
            Object instance = instanceField.get(null);
            Field owner = controller.getDeclaredField(IMMERSIVE_HOTBAR_CONTROLLER_OWNER);
            if (instance == null
                    || Modifier.isStatic(owner.getModifiers())
                    || Modifier.isFinal(owner.getModifiers())
                    || !Player.class.isAssignableFrom(owner.getType())) {
                immersiveHotbarControllerUnavailable[index] = true;
                return null;
            }
            owner.setAccessible(true);
            immersiveHotbarControllerInstances[index] = instance;
            immersiveHotbarControllerOwnerFields[index] = owner;
            return owner;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            immersiveHotbarControllerUnavailable[index] = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Immersive Hotbar controller {}", className, exception);
            return null;
        }
    }

    /**
     * Nulls the static first-person field directly, with no check of the current value. Failures
     * are logged at debug level and leave the cached Field in place.
     */
    private static void clearMowziesGeckoFirstPerson() {
        Field firstPerson = mowziesGeckoFirstPersonField();
        if (firstPerson == null) {
            return;
        }

        try {
            firstPerson.set(null, null);
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear Mowzie's Gecko first-person player", exception);
        }
    }

    /**
     * The field must be static and non-final, and its declared type's name must equal
     * MOWZIES_GECKO_FIRST_PERSON_TYPE exactly.
     */
    private static Field mowziesGeckoFirstPersonField() {
        if (mowziesGeckoFirstPersonField != null) {
            return mowziesGeckoFirstPersonField;
        }
        if (mowziesGeckoUnavailable) {
            return null;
        }

        try {
            Class<?> renderer = Class.forName(MOWZIES_GECKO_FIRST_PERSON_RENDERER,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field firstPerson = renderer.getDeclaredField(MOWZIES_GECKO_FIRST_PERSON);
            if (!Modifier.isStatic(firstPerson.getModifiers())
                    || Modifier.isFinal(firstPerson.getModifiers())
                    || !MOWZIES_GECKO_FIRST_PERSON_TYPE.equals(firstPerson.getType().getName())) {
                mowziesGeckoUnavailable = true;
                return null;
            }
            firstPerson.setAccessible(true);
            mowziesGeckoFirstPersonField = firstPerson;
            return firstPerson;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            mowziesGeckoUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Mowzie's Gecko first-person player; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Scans every registered overlay from GuiOverlayManager.getOverlays() and nulls the mutable
     * instance fields that hold a client level or a player. Nothing is cached, so the reflection
     * scan repeats on every call and also picks up overlays registered later.
     */
    private static void clearHudOverlayLevelCaches() {
        ImmutableList<NamedGuiOverlay> overlays = GuiOverlayManager.getOverlays();
        if (overlays == null) {
            return;
        }

        for (NamedGuiOverlay named : overlays) {
            IGuiOverlay overlay = named.overlay();
            if (overlay == null) {
                continue;
            }

            // Walks from the overlay's runtime class up to, but not including, Object, so fields
            // declared in overlay superclasses are covered too.
            for (Class<?> type = overlay.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    // Static and final fields are skipped, so only per-instance mutable state of
                    // the overlay object is touched.
                    if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                        continue;
                    }

                    boolean levelField = Level.class.isAssignableFrom(field.getType());
                    boolean playerField = Player.class.isAssignableFrom(field.getType());
                    if (!levelField && !playerField) {
                        continue;
                    }

                    // setAccessible sits inside the try, so a field that cannot be opened throws
                    // here, and only that one field is skipped with a debug line.
                    try {
                        field.setAccessible(true);
                        Object value = field.get(overlay);
                        // A Level-typed field is nulled only when it holds a ClientLevel; another
                        // kind of Level, or null, is left. A Player-typed field is nulled only
                        // when it holds a non-null Player.
                        if (levelField && !(value instanceof net.minecraft.client.multiplayer.ClientLevel)) {
                            continue;
                        }
                        if (playerField && !(value instanceof Player)) {
                            continue;
                        }
                        field.set(overlay, null);
                    } catch (Exception | LinkageError exception) {
                        LOGGER.debug("Could not clear HUD overlay field {}.{}",
                                type.getName(), field.getName(), exception);
                    }
                }
            }
        }
    }

    /**
     * Clears the tracker map on the breeding handler captured at resolution time. Both the Field
     * and the handler must be present, and the map is emptied in place.
     */
    private static void clearForestryBreedingTrackers() {
        Field trackers = forestryTrackerMapField();
        if (trackers == null || forestryBreedingHandler == null) {
            return;
        }

        try {
            if (trackers.get(forestryBreedingHandler) instanceof Map<?, ?> trackerMap) {
                trackerMap.clear();
            }
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear Forestry's cached breeding trackers", exception);
        }
    }

    /**
     * Reads the static handler once; if it is null at that moment, the step is marked unavailable
     * permanently. The tracker map is found with findField on the handler's runtime class, so it
     * may be declared in a superclass, and it must be a non-static Map.
     */
    private static Field forestryTrackerMapField() {
        if (forestryTrackerMapField != null) {
            return forestryTrackerMapField;
        }
        if (forestryUnavailable) {
            return null;
        }

        try {
            Class<?> manager = Class.forName(FORESTRY_BREEDING_TRACKER_MANAGER,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field handlerField = manager.getDeclaredField(FORESTRY_BREEDING_HANDLER);
            if (!Modifier.isStatic(handlerField.getModifiers())) {
                forestryUnavailable = true;
                return null;
            }
            handlerField.setAccessible(true);
            Object handler = handlerField.get(null);
            if (handler == null) {
                forestryUnavailable = true;
                return null;
            }

            Field trackers = findField(handler.getClass(), FORESTRY_TRACKER_MAP);
            if (trackers == null
                    || Modifier.isStatic(trackers.getModifiers())
                    || !Map.class.isAssignableFrom(trackers.getType())) {
                forestryUnavailable = true;
                return null;
            }
            trackers.setAccessible(true);
            forestryBreedingHandler = handler;
            forestryTrackerMapField = trackers;
            return trackers;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            forestryUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Forestry's cached breeding trackers; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Empties the static map in place. A null value or a non-Map value is skipped without logging.
     */
    private static void clearWootLivingEntities() {
        Field livingEntities = wootLivingEntitiesField();
        if (livingEntities == null) {
            return;
        }

        try {
            if (livingEntities.get(null) instanceof Map<?, ?> entities) {
                entities.clear();
            }
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear Woot's cached living entities", exception);
        }
    }

    private static Field wootLivingEntitiesField() {
        if (wootLivingEntitiesField != null) {
            return wootLivingEntitiesField;
        }
        if (wootLivingEntitiesUnavailable) {
            return null;
        }

        try {
            Class<?> guideCache = Class.forName(WOOT_GUIDE_LIVING_ENTITIES,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field livingEntities = guideCache.getDeclaredField(WOOT_LIVING_ENTITIES);
            if (!Modifier.isStatic(livingEntities.getModifiers())
                    || !Map.class.isAssignableFrom(livingEntities.getType())) {
                wootLivingEntitiesUnavailable = true;
                return null;
            }
            livingEntities.setAccessible(true);
            wootLivingEntitiesField = livingEntities;
            return livingEntities;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            wootLivingEntitiesUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Woot's cached living entities; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Nulls anim on the captured singleton only when it currently holds a value. Both the Field
     * and the captured instance must be present.
     */
    private static void clearIronsAdjustmentModifier() {
        Field anim = ironsAdjustmentModifierAnimField();
        if (anim == null || ironsAdjustmentInstance == null) {
            return;
        }

        try {
            if (anim.get(ironsAdjustmentInstance) != null) {
                anim.set(ironsAdjustmentInstance, null);
            }
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear Iron's Spellbooks animation modifier", exception);
        }
    }

    /**
     * anim is found with findField starting at the modifier class itself, not at the instance's
     * runtime class. It must be non-static, non-final, and typed exactly as PLAYER_ANIMATION by
     * name. A null static instance at first resolution marks the step unavailable.
     */
    private static Field ironsAdjustmentModifierAnimField() {
        if (ironsAdjustmentAnimField != null) {
            return ironsAdjustmentAnimField;
        }
        if (ironsAdjustmentUnavailable) {
            return null;
        }

        try {
            Class<?> modifier = Class.forName(IRONS_ADJUSTMENT_MODIFIER,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field instanceField = modifier.getDeclaredField(IRONS_ADJUSTMENT_INSTANCE);
            if (!Modifier.isStatic(instanceField.getModifiers())) {
                ironsAdjustmentUnavailable = true;
                return null;
            }
            instanceField.setAccessible(true);
            Object instance = instanceField.get(null);

            Field anim = findField(modifier, IRONS_ADJUSTMENT_ANIM);
            if (instance == null
                    || anim == null
                    || Modifier.isStatic(anim.getModifiers())
                    || Modifier.isFinal(anim.getModifiers())
                    || !PLAYER_ANIMATION.equals(anim.getType().getName())) {
                ironsAdjustmentUnavailable = true;
                return null;
            }
            anim.setAccessible(true);
            ironsAdjustmentInstance = instance;
            ironsAdjustmentAnimField = anim;
            return anim;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            ironsAdjustmentUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Iron's Spellbooks animation modifier; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Nulls the static cached tooltip event unconditionally. A write failure is logged at debug
     * level and the cached Field is kept.
     */
    private static void clearNuclearCraftTooltipEvent() {
        Field event = nuclearCraftTooltipEventField();
        if (event == null) {
            return;
        }

        try {
            event.set(null, null);
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear NuclearCraft's cached tooltip event", exception);
        }
    }

    /**
     * The field must be static, non-final, and declared with exactly the ITEM_TOOLTIP_EVENT type
     * name, so a field declared as a supertype is rejected.
     */
    private static Field nuclearCraftTooltipEventField() {
        if (nuclearCraftTooltipEventField != null) {
            return nuclearCraftTooltipEventField;
        }
        if (nuclearCraftTooltipUnavailable) {
            return null;
        }

        try {
            Class<?> handler = Class.forName(NUCLEARCRAFT_TOOLTIP_HANDLER,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field event = handler.getDeclaredField(NUCLEARCRAFT_PROCESSED_EVENT);
            if (!Modifier.isStatic(event.getModifiers())
                    || Modifier.isFinal(event.getModifiers())
                    || !ITEM_TOOLTIP_EVENT.equals(event.getType().getName())) {
                nuclearCraftTooltipUnavailable = true;
                return null;
            }
            event.setAccessible(true);
            nuclearCraftTooltipEventField = event;
            return event;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            nuclearCraftTooltipUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve NuclearCraft's cached tooltip event; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Takes the GUI object from Minecraft.m_91087_().f_91065_ and nulls its camera-player field
     * when set. The field is resolved against the runtime class of the first GUI object seen and
     * reused after that.
     */
    private static void clearImmersiveHotbarCameraPlayer() {
        Object gui = Minecraft.m_91087_().f_91065_;
        if (gui == null) {
            return;
        }

        Field cameraPlayer = immersiveHotbarCameraPlayerField(gui.getClass());
        if (cameraPlayer == null) {
            return;
        }

        try {
            if (cameraPlayer.get(gui) != null) {
                cameraPlayer.set(gui, null);
            }
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear Immersive Hotbar's cached camera player", exception);
        }
    }

    /**
     * findField searches the given class and its superclasses, and not finding the field marks the
     * step unavailable permanently. There is no Class.forName step here, so every other error
     * falls to the generic catch and is retried.
     */
    private static Field immersiveHotbarCameraPlayerField(Class<?> guiClass) {
        if (immersiveHotbarCameraPlayerField != null) {
            return immersiveHotbarCameraPlayerField;
        }
        if (immersiveHotbarUnavailable) {
            return null;
        }

        try {
            Field cameraPlayer = findField(guiClass, IMMERSIVE_HOTBAR_CAMERA_PLAYER);
            if (cameraPlayer == null) {
                immersiveHotbarUnavailable = true;
                return null;
            }
            if (Modifier.isStatic(cameraPlayer.getModifiers())
                    || Modifier.isFinal(cameraPlayer.getModifiers())
                    || !Player.class.isAssignableFrom(cameraPlayer.getType())) {
                immersiveHotbarUnavailable = true;
                return null;
            }
            cameraPlayer.setAccessible(true);
            immersiveHotbarCameraPlayerField = cameraPlayer;
            return cameraPlayer;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Immersive Hotbar's cached camera player; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Nulls the static chunk storage field unconditionally. Failures are logged at debug level
     * only.
     */
    private static void clearArsCameraStorage() {
        Field storage = arsCameraStorageField();
        if (storage == null) {
            return;
        }

        try {
            storage.set(null, null);
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear Ars Nouveau's camera chunk storage", exception);
        }
    }

    /**
     * The field must be static and non-final, and its declared type name must equal the nested
     * ClientChunkCache$Storage name given inline.
     */
    private static Field arsCameraStorageField() {
        if (arsCameraStorageField != null) {
            return arsCameraStorageField;
        }
        if (arsCameraStorageUnavailable) {
            return null;
        }

        try {
            Class<?> controller = Class.forName(ARS_CAMERA_CONTROLLER,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field storage = controller.getDeclaredField(ARS_CAMERA_STORAGE);
            if (!Modifier.isStatic(storage.getModifiers())
                    || Modifier.isFinal(storage.getModifiers())
                    || !"net.minecraft.client.multiplayer.ClientChunkCache$Storage".equals(storage.getType().getName())) {
                arsCameraStorageUnavailable = true;
                return null;
            }
            storage.setAccessible(true);
            arsCameraStorageField = storage;
            return storage;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            arsCameraStorageUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Ars Nouveau's camera chunk storage; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Resets the static example-entity map, preferring replacement over clearing. The replacement
     * branch avoids mutating the map object that other holders may still share.
     */
    private static void clearHexcastingExampleEntities() {
        Field examples = hexcastingExampleEntitiesField();
        if (examples == null) {
            return;
        }

        try {
            // Replacement needs a writable field whose declared type accepts a HashMap. Example: a
            // field declared Map or HashMap is replaced with a new empty HashMap. A field declared
            // ConcurrentHashMap, or a final field, is cleared in place instead.
            if (!Modifier.isFinal(examples.getModifiers()) && examples.getType().isAssignableFrom(HashMap.class)) {
                examples.set(null, new HashMap<>());
                return;
            }
            if (examples.get(null) instanceof Map<?, ?> cachedEntities) {
                cachedEntities.clear();
            }
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear Hexcasting's cached example entities", exception);
        }
    }

    private static Field hexcastingExampleEntitiesField() {
        if (hexcastingExampleEntitiesField != null) {
            return hexcastingExampleEntitiesField;
        }
        if (hexcastingUnavailable) {
            return null;
        }

        try {
            Class<?> ingredient = Class.forName(HEXCASTING_BRAINSWEEPEE,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field examples = ingredient.getDeclaredField(HEXCASTING_EXAMPLE_ENTITIES);
            if (!Modifier.isStatic(examples.getModifiers())
                    || !Map.class.isAssignableFrom(examples.getType())) {
                hexcastingUnavailable = true;
                return null;
            }
            examples.setAccessible(true);
            hexcastingExampleEntitiesField = examples;
            return examples;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            hexcastingUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Hexcasting's cached example entities; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Nulls the static last-level field. Any reference type passes resolution, because only null
     * is ever written.
     */
    private static void clearEuphoriaShaderLevel() {
        Field lastLevel = euphoriaLastLevelField();
        if (lastLevel == null) {
            return;
        }

        try {
            lastLevel.set(null, null);
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear Euphoria Patcher's cached dimension level", exception);
        }
    }

    /**
     * A primitive field is rejected because it cannot hold null. Final fields are rejected because
     * Field.set would refuse the write.
     */
    private static Field euphoriaLastLevelField() {
        if (euphoriaLastLevelField != null) {
            return euphoriaLastLevelField;
        }
        if (euphoriaUnavailable) {
            return null;
        }

        try {
            Class<?> refresh = Class.forName(EUPHORIA_SHADER_REFRESH,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field lastLevel = refresh.getDeclaredField(EUPHORIA_LAST_LEVEL);
            if (!Modifier.isStatic(lastLevel.getModifiers())
                    || Modifier.isFinal(lastLevel.getModifiers())
                    || lastLevel.getType().isPrimitive()) {
                euphoriaUnavailable = true;
                return null;
            }
            lastLevel.setAccessible(true);
            euphoriaLastLevelField = lastLevel;
            return lastLevel;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            euphoriaUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Euphoria Patcher's cached dimension level; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Nulls the level field on the captured manager instance. Both the Field and the instance must
     * have resolved.
     */
    private static void clearPneumaticCraftAreaLevel() {
        Field level = pneumaticAreaLevelField();
        if (level == null || pneumaticAreaRenderManager == null) {
            return;
        }

        try {
            level.set(pneumaticAreaRenderManager, null);
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear PneumaticCraft's cached area render level", exception);
        }
    }

    /**
     * The static instance is read through the literal name INSTANCE. The level must be a
     * non-static, non-final, Level-typed field declared on the manager class itself.
     */
    private static Field pneumaticAreaLevelField() {
        if (pneumaticAreaLevelField != null) {
            return pneumaticAreaLevelField;
        }
        if (pneumaticUnavailable) {
            return null;
        }

        try {
            Class<?> manager = Class.forName(PNEUMATICCRAFT_AREA_RENDER_MANAGER,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field instanceField = manager.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            Object instance = instanceField.get(null);
            Field level = manager.getDeclaredField(PNEUMATICCRAFT_LEVEL);
            if (instance == null
                    || Modifier.isStatic(level.getModifiers())
                    || Modifier.isFinal(level.getModifiers())
                    || !Level.class.isAssignableFrom(level.getType())) {
                pneumaticUnavailable = true;
                return null;
            }
            level.setAccessible(true);
            pneumaticAreaRenderManager = instance;
            pneumaticAreaLevelField = level;
            return level;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            pneumaticUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve PneumaticCraft's cached area render level; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Nulls the world field on the captured player-state object. Both the Field and the object
     * must have resolved.
     */
    private static void clearMekanismPlayerStateWorld() {
        Field world = mekanismPlayerStateWorldField();
        if (world == null || mekanismPlayerState == null) {
            return;
        }

        try {
            world.set(mekanismPlayerState, null);
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear Mekanism's cached player state world", exception);
        }
    }

    /**
     * Reads the static playerState object once; if it is null at that moment, the step is marked
     * unavailable. The world field is looked up only on the state's runtime class, with no
     * superclass walk, and must be a non-static, non-final LevelAccessor.
     */
    private static Field mekanismPlayerStateWorldField() {
        if (mekanismPlayerStateWorldField != null) {
            return mekanismPlayerStateWorldField;
        }
        if (mekanismUnavailable) {
            return null;
        }

        try {
            Class<?> mekanism = Class.forName(MEKANISM,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field stateField = mekanism.getDeclaredField(MEKANISM_PLAYER_STATE);
            stateField.setAccessible(true);
            Object playerState = stateField.get(null);
            if (playerState == null) {
                mekanismUnavailable = true;
                return null;
            }

            Field world = playerState.getClass().getDeclaredField(MEKANISM_PLAYER_STATE_WORLD);
            if (Modifier.isStatic(world.getModifiers())
                    || Modifier.isFinal(world.getModifiers())
                    || !LevelAccessor.class.isAssignableFrom(world.getType())) {
                mekanismUnavailable = true;
                return null;
            }
            world.setAccessible(true);
            mekanismPlayerState = playerState;
            mekanismPlayerStateWorldField = world;
            return world;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            mekanismUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Mekanism's cached player state world; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Nulls the static preview dispatcher unconditionally. Failures are logged at debug level
     * only.
     */
    private static void clearCapsulePreviewDispatcher() {
        Field dispatcher = capsuleDispatcherField();
        if (dispatcher == null) {
            return;
        }

        try {
            dispatcher.set(null, null);
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear Capsule's cached preview dispatcher", exception);
        }
    }

    private static Field capsuleDispatcherField() {
        if (capsuleDispatcherField != null) {
            return capsuleDispatcherField;
        }
        if (capsuleUnavailable) {
            return null;
        }

        try {
            Class<?> handler = Class.forName(CAPSULE_PREVIEW_HANDLER,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field dispatcher = handler.getDeclaredField(CAPSULE_DISPATCHER);
            if (!Modifier.isStatic(dispatcher.getModifiers())
                    || Modifier.isFinal(dispatcher.getModifiers())
                    || !CHUNK_RENDER_DISPATCHER.equals(dispatcher.getType().getName())) {
                capsuleUnavailable = true;
                return null;
            }
            dispatcher.setAccessible(true);
            capsuleDispatcherField = dispatcher;
            return dispatcher;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            capsuleUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Capsule's cached preview dispatcher; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Invokes the static no-argument clear() first, while the dispatcher field still holds its
     * value, and then nulls the dispatcher. The method and the field resolve with separate flags,
     * so either half can run without the other.
     */
    private static void clearSecurityCraftCameraDispatcher() {
        Method clear = securityCraftClearMethod();
        if (clear != null) {
            try {
                clear.invoke(null);
            } catch (Exception | LinkageError exception) {
                LOGGER.debug("Could not clear SecurityCraft's cached camera sections", exception);
            }
        }

        Field dispatcher = securityCraftDispatcherField();
        if (dispatcher == null) {
            return;
        }

        try {
            dispatcher.set(null, null);
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear SecurityCraft's cached camera dispatcher", exception);
        }
    }

    private static Field securityCraftDispatcherField() {
        if (securityCraftDispatcherField != null) {
            return securityCraftDispatcherField;
        }
        if (securityCraftUnavailable) {
            return null;
        }

        try {
            Class<?> extension = Class.forName(SECURITYCRAFT_CAMERA_VIEW,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field dispatcher = extension.getDeclaredField(SECURITYCRAFT_DISPATCHER);
            if (!Modifier.isStatic(dispatcher.getModifiers())
                    || Modifier.isFinal(dispatcher.getModifiers())
                    || !CHUNK_RENDER_DISPATCHER.equals(dispatcher.getType().getName())) {
                securityCraftUnavailable = true;
                return null;
            }
            dispatcher.setAccessible(true);
            securityCraftDispatcherField = dispatcher;
            return dispatcher;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            securityCraftUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve SecurityCraft's cached camera dispatcher; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Looks up clear on the same class as the dispatcher field but with its own flag. It must be
     * static and take no parameters.
     */
    private static Method securityCraftClearMethod() {
        if (securityCraftClearMethod != null) {
            return securityCraftClearMethod;
        }
        if (securityCraftClearUnavailable) {
            return null;
        }

        try {
            Class<?> extension = Class.forName(SECURITYCRAFT_CAMERA_VIEW,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Method clear = extension.getDeclaredMethod("clear");
            if (!Modifier.isStatic(clear.getModifiers()) || clear.getParameterCount() != 0) {
                securityCraftClearUnavailable = true;
                return null;
            }
            clear.setAccessible(true);
            securityCraftClearMethod = clear;
            return clear;
        } catch (ClassNotFoundException | NoSuchMethodException exception) {
            securityCraftClearUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve SecurityCraft's camera section cleanup; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Walks from type up through its superclasses and returns the first declared field with the
     * given name, private ones included. Returns null when no class in the chain declares it, or
     * when type is null.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Instance field declared on Player. It must be non-static, non-final and Level-typed, since
     * clearRyoamicLightsLastWorld writes null to it per player instance.
     */
    private static Field ryoamicLightsLastWorldField() {
        if (ryoamicLightsLastWorldField != null) {
            return ryoamicLightsLastWorldField;
        }
        if (ryoamicLightsUnavailable) {
            return null;
        }

        try {
            Field lastWorld = Player.class.getDeclaredField(RYOAMICLIGHTS_PLAYER_LAST_WORLD);
            if (Modifier.isStatic(lastWorld.getModifiers())
                    || Modifier.isFinal(lastWorld.getModifiers())
                    || !Level.class.isAssignableFrom(lastWorld.getType())) {
                ryoamicLightsUnavailable = true;
                return null;
            }
            lastWorld.setAccessible(true);
            ryoamicLightsLastWorldField = lastWorld;
            return lastWorld;
        } catch (NoSuchFieldException exception) {
            ryoamicLightsUnavailable = true;
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve RyoamicLights' player level; will retry on the next level change",
                    exception);
            return null;
        }
    }

    /**
     * Nulls each resolved static field whose value is a ClientLevel other than keep, with each
     * field in its own try so one failure does not stop the rest. Example with keep = L2: a field
     * holding L1 becomes null, one holding L2 stays, and a null field stays null.
     */
    private static void clearStaleStaticLevelCaches(net.minecraft.client.multiplayer.ClientLevel keep) {
        Field[] fields = staticLevelCacheFields();
        if (fields == null) {
            return;
        }

        for (Field field : fields) {
            try {
                if (field.get(null) instanceof net.minecraft.client.multiplayer.ClientLevel level && level != keep) {
                    field.set(null, null);
                }
            } catch (Exception | LinkageError exception) {
                LOGGER.debug("Could not clear static level cache {}", field.getName(), exception);
            }
        }
    }

    /**
     * Builds the field list once from STATIC_LEVEL_CACHES and caches it, even when empty. Rows
     * with an absent class are skipped silently. Rows with a missing, non-static, final, or
     * non-ClientLevel field are skipped with a debug line. A bad row never blocks the other rows.
     */
    private static Field[] staticLevelCacheFields() {
        if (staticLevelCacheFields != null) {
            return staticLevelCacheFields;
        }
        if (staticLevelCachesResolved) {
            return null;
        }

        try {
            List<Field> fields = new ArrayList<>();
            for (String[] cache : STATIC_LEVEL_CACHES) {
                try {
                    Class<?> holder = Class.forName(cache[0],
                            false,
                            MultiplayerSessionLeakCleanup.class.getClassLoader());
                    Field field;
                    try {
                        field = holder.getDeclaredField(cache[1]);
                    } catch (NoSuchFieldException exception) {
                        LOGGER.debug("Static level cache {}.{} was not found; skipping it", cache[0], cache[1]);
                        continue;
                    }
                    if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                        LOGGER.debug("Static level cache {}.{} is no longer a mutable static field; skipping it",
                                cache[0], cache[1]);
                        continue;
                    }
                    if (!net.minecraft.client.multiplayer.ClientLevel.class.isAssignableFrom(field.getType())) {
                        LOGGER.debug("Static level cache {}.{} is no longer a ClientLevel field; skipping it",
                                cache[0], cache[1]);
                        continue;
                    }

                    field.setAccessible(true);
                    fields.add(field);
                } catch (ClassNotFoundException ignored) {
                    // The mod that owns this cache is not installed.
                } catch (Exception | LinkageError exception) {
                    LOGGER.debug("Could not resolve static level cache {}.{}; skipping it",
                            cache[0], cache[1], exception);
                }
            }

            // Both slots are set here, so later calls return the cached array from the first
            // check. Only an exception escaping the whole loop leaves them unset and allows a
            // retry.
            staticLevelCacheFields = fields.toArray(new Field[0]);
            staticLevelCachesResolved = true;
            return staticLevelCacheFields;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve static level caches; will retry on the next level change", exception);
            return null;
        }
    }

    /**
     * Empties the two extra fields on the engine from Minecraft.m_91087_().f_91061_. The heap
     * array keeps its length but every slot becomes null, and the kept set is cleared. Each part
     * runs only if its field resolved and currently holds the expected type.
     */
    private static void clearSmartParticlesFields() {
        try {
            ParticleEngine particleEngine = Minecraft.m_91087_().f_91061_;
            if (particleEngine == null) {
                return;
            }

            resolveSmartParticlesFields();
            if (smartParticlesHeapField != null) {
                Object particles = smartParticlesHeapField.get(particleEngine);
                if (particles instanceof Object[] heap) {
                    Arrays.fill(heap, null);
                }
            }
            if (smartParticlesKeepField != null) {
                Object keep = smartParticlesKeepField.get(particleEngine);
                if (keep instanceof Set<?> keptParticles) {
                    keptParticles.clear();
                }
            }
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear the particle engine's session particles", exception);
        }
    }

    /**
     * Both getters trigger the same resolution, which stores the two fields together. After a call
     * they are therefore either both set or both null.
     */
    private static Field worldRandomLockField() {
        resolveWorldRandomHolder();
        return worldRandomLockField;
    }

    private static Field worldRandomSetField() {
        resolveWorldRandomHolder();
        return worldRandomSetField;
    }

    /**
     * Looks up the lock and randoms fields together and stores them only after both are found.
     * Their types are not checked here; withWorldRandomLock and the Set pattern matches check them
     * when the fields are used.
     */
    private static void resolveWorldRandomHolder() {
        if (worldRandomLockField != null && worldRandomSetField != null) {
            return;
        }
        if (worldRandomUnavailable) {
            return;
        }

        try {
            Class<?> holder = Class.forName(RSLS_WORLD_RANDOM_HOLDER,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field lock = holder.getDeclaredField("lock");
            Field randoms = holder.getDeclaredField("randoms");
            lock.setAccessible(true);
            randoms.setAccessible(true);
            worldRandomLockField = lock;
            worldRandomSetField = randoms;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            worldRandomUnavailable = true;
            LOGGER.debug("RSLS world random registry not found; skipping its logout cleanup", exception);
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve RSLS's world random registry; will retry on the next logout",
                    exception);
        }
    }

    /**
     * Nulls the static INSTANCE field. On failure the cached Field is dropped, so the next call
     * re-resolves it.
     */
    private static void clearFakeClientLevel() {
        Field instanceField = fakeClientLevelInstanceField();
        if (instanceField == null) {
            return;
        }

        try {
            instanceField.set(null, null);
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear TinyMultiBlockLib's fake client level", exception);
            fakeClientLevelInstanceField = null;
        }
    }

    /**
     * INSTANCE must be static and declared with exactly the class's own type; a supertype or
     * subtype fails the == check and marks the step unavailable.
     */
    private static Field fakeClientLevelInstanceField() {
        if (fakeClientLevelInstanceField != null) {
            return fakeClientLevelInstanceField;
        }
        if (fakeClientLevelUnavailable) {
            return null;
        }

        try {
            Class<?> fakeLevel = Class.forName(TINY_MULTIBLOCK_FAKE_LEVEL,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field instance = fakeLevel.getDeclaredField("INSTANCE");
            if (Modifier.isStatic(instance.getModifiers()) && instance.getType() == fakeLevel) {
                instance.setAccessible(true);
                fakeClientLevelInstanceField = instance;
                return instance;
            }
            fakeClientLevelUnavailable = true;
            return null;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            fakeClientLevelUnavailable = true;
            LOGGER.debug("TinyMultiBlockLib fake client level not found; skipping its logout cleanup", exception);
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve TinyMultiBlockLib's fake client level; will retry on the next logout",
                    exception);
            return null;
        }
    }

    /**
     * Empties each resolved packager map in place, with each map in its own try, so one failing
     * cache does not stop the others.
     */
    private static void clearCyclicPackagerCaches() {
        Field[] cacheFields = cyclicPackagerCacheFields();
        if (cacheFields == null) {
            return;
        }

        for (Field cacheField : cacheFields) {
            try {
                if (cacheField.get(null) instanceof Map<?, ?> cache) {
                    cache.clear();
                }
            } catch (Exception | LinkageError exception) {
                LOGGER.debug("Could not clear Cyclic's packager cache {}", cacheField.getName(), exception);
            }
        }
    }

    /**
     * Fields are collected into a local array and published only after all five pass. This way a
     * partial array is never cached, and a later failure does not leave some slots set.
     */
    private static Field[] cyclicPackagerCacheFields() {
        if (cyclicPackagerCacheFields != null) {
            return cyclicPackagerCacheFields;
        }
        if (cyclicPackagerUnavailable) {
            return null;
        }

        try {
            Class<?> packager = Class.forName(CYCLIC_UTIL_PACKAGER,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field[] caches = new Field[CYCLIC_PACKAGER_CACHES.length];
            for (int i = 0; i < CYCLIC_PACKAGER_CACHES.length; i++) {
                Field cache = packager.getDeclaredField(CYCLIC_PACKAGER_CACHES[i]);
                if (!Modifier.isStatic(cache.getModifiers())
                        || !Map.class.isAssignableFrom(cache.getType())) {
                    cyclicPackagerUnavailable = true;
                    return null;
                }
                cache.setAccessible(true);
                caches[i] = cache;
            }

            cyclicPackagerCacheFields = caches;
            return caches;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            cyclicPackagerUnavailable = true;
            LOGGER.debug("Cyclic packager caches not found; skipping their logout cleanup", exception);
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Cyclic's packager caches; will retry on the next logout", exception);
            return null;
        }
    }

    /**
     * Empties the static map of crafting-terminal handlers in place. A null value or a non-Map
     * value is skipped.
     */
    private static void clearAe2WtlibHandlers() {
        Field playersField = ae2PlayersField();
        if (playersField == null) {
            return;
        }

        try {
            if (playersField.get(null) instanceof Map<?, ?> players) {
                players.clear();
            }
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear AE2WTLib's crafting terminal handlers", exception);
        }
    }

    private static Field ae2PlayersField() {
        if (ae2PlayersField != null) {
            return ae2PlayersField;
        }
        if (ae2Unavailable) {
            return null;
        }

        try {
            Class<?> handler = Class.forName(AE2WTLIB_CRAFTING_HANDLER,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field players = handler.getDeclaredField("players");
            if (!Modifier.isStatic(players.getModifiers())
                    || !Map.class.isAssignableFrom(players.getType())) {
                ae2Unavailable = true;
                return null;
            }
            players.setAccessible(true);
            ae2PlayersField = players;
            return players;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            ae2Unavailable = true;
            LOGGER.debug("AE2WTLib crafting terminal handler map not found; skipping its logout cleanup", exception);
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve AE2WTLib's crafting terminal handler map; will retry on the next logout",
                    exception);
            return null;
        }
    }

    /**
     * Removes only the entries whose value is an Entity or BlockEntity, editing the map in place
     * through entrySet().removeIf. Entries with any other value type stay.
     */
    private static void clearGeckoLibAnimatableRegistry() {
        Field syncedField = geckoLibSyncedAnimatableField();
        if (syncedField == null) {
            return;
        }

        try {
            if (syncedField.get(null) instanceof Map<?, ?> syncedAnimatables) {
                syncedAnimatables.entrySet().removeIf(entry ->
                        entry.getValue() instanceof Entity || entry.getValue() instanceof BlockEntity);
            }
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear GeckoLib's synced animatable registry", exception);
        }
    }

    private static Field geckoLibSyncedAnimatableField() {
        if (geckoLibSyncedAnimatableField != null) {
            return geckoLibSyncedAnimatableField;
        }
        if (geckoLibUnavailable) {
            return null;
        }

        try {
            Class<?> network = Class.forName(GECKOLIB_NETWORK,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field synced = network.getDeclaredField(GECKOLIB_SYNCED_ANIMATABLES);
            if (!Modifier.isStatic(synced.getModifiers())
                    || !Map.class.isAssignableFrom(synced.getType())) {
                geckoLibUnavailable = true;
                return null;
            }
            synced.setAccessible(true);
            geckoLibSyncedAnimatableField = synced;
            return synced;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            geckoLibUnavailable = true;
            LOGGER.debug("GeckoLib synced animatable registry not found; skipping its logout cleanup", exception);
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve GeckoLib's synced animatable registry; will retry on the next logout",
                    exception);
            return null;
        }
    }

    /**
     * Calls m_107342_(null) on the particle engine first, then empties the extra fields through
     * clearSmartParticlesFields. The level-change path runs only the second part.
     */
    private static void clearSmartParticles() {
        try {
            ParticleEngine particleEngine = Minecraft.m_91087_().f_91061_;
            if (particleEngine == null) {
                return;
            }

            particleEngine.m_107342_(null);
            clearSmartParticlesFields();
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear the particle engine's session particles", exception);
        }
    }

    /**
     * Both fields are declared on ParticleEngine itself. If either is missing,
     * NoSuchFieldException marks the pair unavailable, and both are assigned only after both
     * lookups succeed, so a partial pair is never stored.
     */
    private static void resolveSmartParticlesFields() {
        if (smartParticlesHeapField != null && smartParticlesKeepField != null) {
            return;
        }
        if (smartParticlesUnavailable) {
            return;
        }

        try {
            Field heap = ParticleEngine.class.getDeclaredField(SMART_PARTICLES_HEAP);
            Field keep = ParticleEngine.class.getDeclaredField(SMART_PARTICLES_KEEP);
            heap.setAccessible(true);
            keep.setAccessible(true);
            smartParticlesHeapField = heap;
            smartParticlesKeepField = keep;
        } catch (NoSuchFieldException exception) {
            // Smart Particles is not installed.
            smartParticlesUnavailable = true;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Smart Particles' fields; will retry on the next logout",
                    exception);
        }
    }

    /**
     * Empties the static entity sound map in place. A null value or a non-Map value is skipped.
     */
    private static void clearOpposingForceSoundCache() {
        Field soundMapField = opposingForceSoundMapField();
        if (soundMapField == null) {
            return;
        }

        try {
            if (soundMapField.get(null) instanceof Map<?, ?> soundInstances) {
                soundInstances.clear();
            }
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear Opposing Force's entity sound map", exception);
        }
    }

    private static Field opposingForceSoundMapField() {
        if (opposingForceSoundMapField != null) {
            return opposingForceSoundMapField;
        }
        if (opposingForceUnavailable) {
            return null;
        }

        try {
            Class<?> clientProxy = Class.forName(OPPOSING_FORCE_CLIENT_PROXY,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field soundMap = clientProxy.getDeclaredField(OPPOSING_FORCE_SOUND_MAP);
            if (!Modifier.isStatic(soundMap.getModifiers())
                    || !Map.class.isAssignableFrom(soundMap.getType())) {
                opposingForceUnavailable = true;
                return null;
            }
            soundMap.setAccessible(true);
            opposingForceSoundMapField = soundMap;
            return soundMap;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            opposingForceUnavailable = true;
            LOGGER.debug("Opposing Force entity sound map not found; skipping its logout cleanup", exception);
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Opposing Force's entity sound map; will retry on the next logout",
                    exception);
            return null;
        }
    }

    /**
     * Nulls the static requested-menu field unconditionally. Failures are logged at debug level
     * only.
     */
    private static void clearSophisticatedLinkerMenu() {
        Field requestedMenuField = sophisticatedRequestedMenuField();
        if (requestedMenuField == null) {
            return;
        }

        try {
            requestedMenuField.set(null, null);
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not clear Sophisticated Core's requested menu", exception);
        }
    }

    /**
     * The field must be static and non-final, and typed as AbstractContainerMenu or a subtype, so
     * that a null write is accepted.
     */
    private static Field sophisticatedRequestedMenuField() {
        if (sophisticatedRequestedMenuField != null) {
            return sophisticatedRequestedMenuField;
        }
        if (sophisticatedUnavailable) {
            return null;
        }

        try {
            Class<?> diagnostics = Class.forName(SOPHISTICATED_LINKER_DIAGNOSTICS,
                    false,
                    MultiplayerSessionLeakCleanup.class.getClassLoader());
            Field requestedMenu = diagnostics.getDeclaredField(SOPHISTICATED_REQUESTED_MENU);
            if (!Modifier.isStatic(requestedMenu.getModifiers())
                    || Modifier.isFinal(requestedMenu.getModifiers())
                    || !AbstractContainerMenu.class.isAssignableFrom(requestedMenu.getType())) {
                sophisticatedUnavailable = true;
                return null;
            }
            requestedMenu.setAccessible(true);
            sophisticatedRequestedMenuField = requestedMenu;
            return requestedMenu;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            sophisticatedUnavailable = true;
            LOGGER.debug("Sophisticated Core linker diagnostics not found; skipping their logout cleanup", exception);
            return null;
        } catch (Exception | LinkageError exception) {
            LOGGER.debug("Could not resolve Sophisticated Core's requested menu; will retry on the next logout",
                    exception);
            return null;
        }
    }
}

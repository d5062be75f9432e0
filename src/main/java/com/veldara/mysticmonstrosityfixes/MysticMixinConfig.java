/*
 * Holds a static registry of boolean options, one per fix or tweak, that decides whether each
 * optional mixin is applied. The static initializer fills the registry through fix, option and
 * register, recording each option's default, TOML path, comment and the simple names of its mixin
 * classes. load runs once, on the first isEnabled call: it seeds the effective values from the
 * defaults, then overrides them from the TOML file, or migrates the older properties file into a
 * new TOML file when only that one exists. allow maps a mixin class name to an option key, and
 * isEnabled then checks each dotted prefix of that key, so a false master switch turns off every
 * option beneath it. The package-visible accessors expose the same registry, in registration
 * order, to the Forge config spec.
 */
package com.veldara.mysticmonstrosityfixes;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlWriter;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * File-backed flags for every optional mixin in this mod, read from
 * mysticmonstrosityfixes-common.toml (or migrated once from the older .properties file).
 */
public final class MysticMixinConfig {
    /**
     * Resolved inside the config directory by configFile; the TOML file is read when it exists and
     * written only when migrating.
     */
    public static final String FILE_NAME = "mysticmonstrosityfixes-common.toml";
    /**
     * Read only when the TOML file is absent, and never written.
     */
    private static final String LEGACY_FILE_NAME = "mysticmonstrosityfixes.properties";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Option key to default value; its insertion order sets the order in which options are read,
     * written to TOML and defined in the spec.
     */
    private static final Map<String, Boolean> DEFAULTS = new LinkedHashMap<>();
    /**
     * Option key to TOML path; the path equals the key for every entry except the two master
     * switches, whose paths end in ".enabled".
     */
    private static final Map<String, String> TOML_PATHS = new LinkedHashMap<>();
    /**
     * Option key to the comment written above the entry, which already carries the restart notice
     * appended by fix and option.
     */
    private static final Map<String, String> COMMENTS = new LinkedHashMap<>();
    /**
     * Simple mixin class name to option key, used only for lookups by optionFor, so order does not
     * matter here.
     */
    private static final Map<String, String> MIXIN_KEYS = new HashMap<>();
    /**
     * Effective values after load: the defaults first, then whatever the TOML or legacy file
     * supplies.
     */
    private static final Map<String, Boolean> OPTIONS = new LinkedHashMap<>();
    /**
     * Guards load so it runs only once; it is never reset.
     */
    private static boolean loaded;

    static {
        // One fix per key. Every fix changes vanilla behaviour and defaults on; set false to
        // restore vanilla.
        fix("mixin.fixes.avaritia_recipe_lookup_hang",
                "Replace Avaritia's exponential shapeless recipe matching with a polynomial matcher.",
                "AvaritiaShapelessRecipeHangFix", "AvaritiaCatalystRecipeHangFix");
        // Each call adds a key, a comment and zero or more mixin class names; a group of classes
        // that must switch together shares one key.
        fix("mixin.fixes.botany_pot_lag_fix",
                "Cut Botany Pots tick cost by collapsing repeated syncs and skipping idle pots and empty exports.",
                "BotanyPotLagFix");
        fix("mixin.fixes.botany_pot_lookup",
                "Cache Botany Pots soil and crop recipe lookups instead of scanning the full recipe list on every call.",
                "BotanyPotLookupLagFix", "IngredientAccessor", "RecipeManagerAccessor");
        fix("mixin.fixes.capsule_disable_recall_enchantment",
                "Disable Capsule's recall enchantment tick, which was a source of lag.",
                "CapsuleDisableRecallEnchantment");
        fix("mixin.fixes.eidolon_reprised_heart_lag_fix",
                "Disable Eidolon Repraised's heart overlay, which lagged for players with a lot of health.",
                "EidolonRepraisedHeartLagFix");
        fix("mixin.fixes.embers", "Skip Embers world rendering while Immersive Portals is drawing a portal.",
                "EmbersMixin");
        fix("mixin.fixes.faktocraft_covers",
                "Wrap Faktocraft cover models on first request instead of baking every coverable state during the bake event.",
                "FaktocraftCoverBakeFix", "ModernFixCoverBakeFix");
        fix("mixin.fixes.immersive_convergence",
                "Bake Immersive Convergence split models from the machines it registered instead of walking every baked-model key.",
                "ImmersiveConvergenceBakeFix", "SplitModelHandlerAccessor");
        fix("mixin.fixes.lodestone", "Skip Lodestone's depth-buffer copy while Immersive Portals is drawing a portal.",
                "LodestoneMixin");
        fix("mixin.fixes.modernfix_bake_event_iteration",
                "Keep mods from forcing ModernFix to bake models outside their own namespace when they iterate the bake event registry.",
                "ModernFixBakeEventIterationFix", "ModernFixDynamicModelProviderAccessor");
        fix("mixin.fixes.modernfix_dynamic_model_drain_fix",
                "Drain ModernFix's pending blockstate model set in insertion order so model loading does not scan a growing hash table.",
                "ModernFixDynamicModelDrainFix");
        fix("mixin.fixes.multiplayer_rejoin_leak",
                "Clear client connection and session references on rejoin and level changes to stop memory leaks.",
                "ClientPacketListenerLeakFix", "ClientPacketListenerConnectionLeakFix",
                "ClientPacketListenerSessionDataLeakFix", "LocalPlayerConnectionLeakFix", "MinecraftClearLevelLeakFix",
                "MinecraftSetLevelLeakFix");
        fix("mixin.fixes.resource_reload_leak",
                "Release stale translation caches on language and resource reloads to stop old language maps leaking.",
                "LanguageReloadLeakFix", "TranslatableContentsLeakFix", "TranslatableContentsCacheAccessor");
        fix("mixin.fixes.soulslike_weaponry_load_check",
                "Cache Soulslike Weaponry's combat-mod check instead of repeating it every tick.",
                "MixinSoulslikeWeaponryLoadCheck");
        fix("mixin.fixes.spartan_shields_shield_patterns_atlas",
                "Correct Spartan Shields' shield_patterns atlas source so it reads only entity/shield textures instead of every entity texture.",
                "SpartanShieldsAtlasSourceFix");
        fix("mixin.fixes.voltex_covers",
                "Wrap Voltex cover and structural-glass models on first request instead of baking every coverable state.",
                "VoltexCoverBakeFix", "VoltexDynamicCoverFix");
        fix("mixin.fixes.ae2_crafting_tree_mixin_conflict",
                "Keep AE2 Crafting Optimizer's memoized crafting-tree lookup and Insane AE2 Addons' provider-card filter on the same query.",
                "Ae2CraftingTreeMixinConflictFix");
        fix("mixin.fixes.aco_ae2_version_audit_bypass",
                "Skip ACO's AE2 version requirement in its experimental audit so the compiled crafting graph stays enabled on patch releases such as AE2 15.4.12. The other audit checks still run; if the build is genuinely incompatible, ACO will fail when the feature is used.",
                "AcoAe2VersionAuditBypassFix");
        fix("mixin.fixes.extendedae_aco_exact_storage_compat",
                "Replace ACO 1.5.33's ExtendedAE Plus exact-storage mixins when ExtendedAE Plus 1.6.4 splits its Long/BigInteger amount maps; the replacement access bridge keeps ACO's exact BigInteger cell snapshots and mutations working.",
                "ExtendedAePlusBigIntegerCellAccessFix", "InfinityDataStorageExactTotalFix");
        fix("mixin.fixes.advanced_quantum_engineering_paused_host_snapshot",
                "Repair AQE 2.2.x paused opaque host snapshots when an ACO payload is paused (for example ACO was removed); the paused host currently builds an invalid overcommitted snapshot and crashes CPU loading. The opaque payload is preserved.",
                "AqePausedHostSnapshotFix");
        fix("mixin.fixes.aether_cme",
                "Stop a concurrent modification crash in the game-event listener list, seen with Aether, by iterating a snapshot.",
                "AetherCMEFixMixin");
        fix("mixin.fixes.apothic_attribute_number_format",
                "Format attribute values on Apothic Attributes' attribute screen with locale grouping, M/B/T suffixes below one quadrillion, and scientific notation at or above it.",
                "ApothicAttributeNumberFormatFix");
        // Calls register directly so the comment keeps its own wording about the entry file and
        // restart, without the notice that fix would append.
        register("mixin.fixes.atlas_downscaling", "mixin.fixes.atlas_downscaling", true,
                "Downscale sprites listed in config/mysticmonstrosityfixes_atlas_downscaling_entries.txt (one "
                        + "\"<sprite id regex>=<factor>\" entry per line) before they are stitched into an atlas. Entry "
                        + "file changes apply after a resource reload (F3+T); changing this option requires a game restart.",
                "AtlasDownscalingFix", "AtlasDownscalingNativeImageAccessor", "AtlasDownscalingReloadTimingFix");
        // Lists no mixin classes, so allow never resolves to it; its value is read only through
        // isEnabled with this key, and it sits under mixin.fixes.atlas_downscaling, so that option
        // being false also turns it off.
        option("mixin.fixes.atlas_downscaling_logging", "mixin.fixes.atlas_downscaling_logging", false,
                "Log sprites downscaled by mixin.fixes.atlas_downscaling to "
                        + "logs/mmf_downscaled_atlas_sprites.txt with their resulting dimensions. Does nothing unless "
                        + "both mixin.fixes.atlas_downscaling and this option are enabled.");
        fix("mixin.fixes.atlasviewer_mip_levels",
                "Let AtlasViewer's mip sliders go to each sprite's one-pixel mip level, including odd-sized sprites, "
                        + "and generate the missing mip levels on demand, releasing them when the slider returns to 0, "
                        + "the atlas is switched, or the screen is closed.",
                "AtlasViewerMipLevelsFix", "AtlasTextureMipAccess", "AtlasMipUploadCleanupFix",
                "SpriteInfoScreenMipExportFix");
        fix("mixin.fixes.atmosphere_shader_compile",
                "Rename Let There Be Atmosphere's reserved GLSL word \"packed\" so its sky shaders compile under EmberLens.",
                "AtmosphereShaderCompileFix");
        fix("mixin.fixes.bielgg_broken_script_recursion",
                "Stop BielGG's Spells from stack-overflowing when a projectile's owner chain loops back on itself.",
                "BielGGBrokenScriptRecursionFix");
        fix("mixin.fixes.bielgg_weapon_spell_slots",
                "Stop BielGG's Spells from adding empty Iron's Spellbooks containers and NBT to every sword and axe.",
                "SwordSpellContainerFix", "AxeSpellContainerFix");
        fix("mixin.fixes.blood_magic_null_capability",
                "Fix a crash in Blood Magic when the player does not have a curios inventory.",
                "BloodMagicNullCapabilityFix");
        fix("mixin.fixes.capsule_preview_crash",
                "Fix a crash when Capsule renders a preview for improperly coded blocks.", "CapsulePreviewCrashFix");
        fix("mixin.fixes.dimension_id",
                "Give Applied Energistics 2's spatial storage dimension an Immersive Portals dimension id when the id record is missing it.",
                "DimensionIdManagementMixin", "DimensionIdRecordAccessor");
        fix("mixin.fixes.everlasting_abilities_attributes",
                "Apply Everlasting Abilities attribute bonuses permanently on level changes instead of reapplying them every tick.",
                "EverlastingAbilitiesAttributeFix");
        fix("mixin.fixes.experience_orb_single_award",
                "Spawn each XP award as one orb instead of splitting it into pieces that each scan nearby orbs for merging.",
                "ExperienceOrbSingleAwardFix", "ExperienceOrbValuePersistenceFix");
        fix("mixin.fixes.fastrecipes_condition_context",
                "Give FastRecipes' recipe manager the server's real recipe condition context so tag-based conditions are not silently dropped.",
                "FastRecipesConditionContextFix", "RecipeManagerConditionContextAccessor");
        fix("mixin.fixes.fastrecipes_polymorph_compat",
                "Route FastRecipes' recipe lookups through Polymorph so block entities and player crafting grids can use the selected recipe and the client receives every matching recipe.",
                "FastRecipesPolymorphCompatFix", "TransientCraftingContainerAccessor");
        fix("mixin.fixes.flib_potion_effect_race",
                "Fix a rare FLib potion merge crash when an effect disappears between its check and lookup.",
                "FLibPotionEffectRaceFix", "MobEffectInstanceAccessor");
        fix("mixin.fixes.full_mob_effect_amplifier",
                "Send full-int mob effect amplifiers in the effect update packet and use them when the client builds the effect instance, so levels above 127 no longer wrap negative. Both sides must use the same setting.",
                "ClientboundUpdateMobEffectPacketFullAmplifierFix", "ClientPacketListenerFullEffectAmplifierFix");
        fix("mixin.fixes.forge_registry_alias_sync",
                "Keep synced Forge registry names on their direct registration path so stale aliases cannot orphan ids and crash the client.",
                "ForgeRegistryAliasSyncFix");
        fix("mixin.fixes.ftb_library_null",
                "Fix a crash in FTB Library's JEI integration when the JEI runtime is null.", "FTBLibraryNullFix");
        fix("mixin.fixes.mahou_tsukai_shader_double_close",
                "Close Mahou Tsukai's clip-shader uniform buffers once instead of double-freeing them.",
                "MahouTsukaiShaderDoubleCloseFix");
        fix("mixin.fixes.gui_scale_click",
                "Keep a left click in any menu when GUI Scale Additions rebuilds the open screen on mouse release.",
                "GuiScaleClickFix");
        fix("mixin.fixes.huge_mushroom",
                "Replace Dynamic Trees Plus's broken huge-mushroom rot with normal Dynamic Trees rot behavior.",
                "HugeMushroomSpeciesMixin", "SpeciesAccessor");
        // Only an accessor is tied to this key, so turning it off stops that accessor from being
        // applied.
        fix("mixin.fixes.illage_projectile_category",
                "Tag Illage and Spillage's thrown axe and bone as miscellaneous to stop the \"has no attributes\" error.",
                "EntityTypeCategoryAccessor");
        fix("mixin.fixes.inventory_pets_nbt_null",
                "Fix a crash in Inventory Pets when the item's NBT is missing a required key.",
                "InventoryPetsNbtNullFix");
        fix("mixin.fixes.item_collectors_instant_pickup",
                "Insert new drops into Item Collectors before they become item entities, avoiding loot explosions.",
                "ItemCollectorBlockEntityMixin");
        fix("mixin.fixes.jade_enum_plugin_load",
                "Let Jade load enum plugins, including Applied Quantum Inscriber's Jade plugin.",
                "JadeEnumPluginLoadFix");
        fix("mixin.fixes.jitl_client_essence_null",
                "Fix a crash in Journey Into the Light when the player's essence capability is missing.",
                "JITLClientEssenceNullFix");
        fix("mixin.fixes.jitl_death_crash",
                "Fix a crash in Journey Into the Light when the player's stats capability is missing.",
                "JITLDeathCrashFix");
        fix("mixin.fixes.jitl_offline_crash",
                "Fix a crash in Journey Into the Light when checking for updates while offline.", "JITLOfflineCrashFix");
        fix("mixin.fixes.krypton_reforged_var_int",
                "Raise Krypton Reforged's VarInt byte limit to the size configured by Packet Fixer.",
                "KryptonReforgedVarIntFix");
        fix("mixin.fixes.minecontrollers_skull_register",
                "Stop Minecontrollers from logging a skull-registration error for every unrelated field on the skull block entity.",
                "MinecontrollersSkullRegisterFix");
        fix("mixin.fixes.moving_elevators_cabin_cl",
                "Point Moving Elevators' cabin level at the real world so Colorful Lighting can light it.",
                "MovingElevatorsCabinCLCompat");
        fix("mixin.fixes.remove_all_effects_cme",
                "Remove effects from a snapshot so effect listeners can add or remove effects without a concurrent modification crash.",
                "LivingEntityRemoveAllEffectsCMEFix");
        fix("mixin.fixes.placeable_bamboo_soil",
                "Keep Placeable Plants from crashing on startup and apply its soil rule to bamboo.",
                "PlaceableBambooSoilFix");
        fix("mixin.fixes.placeable_big_dripleaf_soil",
                "Keep Placeable Plants from crashing on startup and apply its soil rule to big dripleaf.",
                "PlaceableBigDripleafSoilFix");
        fix("mixin.fixes.placeable_big_dripleaf_stem_soil",
                "Keep Placeable Plants from crashing on startup and apply its soil rule to big dripleaf stems.",
                "PlaceableBigDripleafStemSoilFix");
        fix("mixin.fixes.placeable_bush_soil",
                "Keep Placeable Plants from crashing on startup and apply its soil rule to bushes.",
                "PlaceableBushSoilFix");
        fix("mixin.fixes.placeable_dead_bush_soil",
                "Keep Placeable Plants from crashing on startup and apply its soil rule to dead bushes.",
                "PlaceableDeadBushSoilFix");
        fix("mixin.fixes.placeable_sapling_soil",
                "Keep Placeable Plants from crashing on startup and apply its soil rule to saplings.",
                "PlaceableSaplingSoilFix");
        fix("mixin.fixes.sol_carrot_foods_null",
                "Fix a crash in Spice of Life: Carrot Edition when the food blacklist list is null.",
                "SoLCarrotFoodsNullFix");
        fix("mixin.fixes.solar_craft_shader_load_crash",
                "Fix a crash in Solar Craft when loading shaders with zero window dimensions.",
                "SolarCraftShaderLoadCrashFix");
        fix("mixin.fixes.vram_debug_line",
                "Add a VRAM usage line below the heap allocation lines on the F3 debug screen. The line is omitted when no VRAM source works.",
                "DebugScreenVramLineFix");

        // Experimental mixins, gated by both their own switch and mixin.experimental.enabled.
        option("mixin.experimental", "mixin.experimental.enabled", false, "Master switch for experimental mixins.");
        // Defaults true, but isEnabled also checks "mixin.experimental", which defaults false, so
        // this stays off until the master switch is enabled.
        option("mixin.experimental.bootcache", "mixin.experimental.bootcache", true,
                "Cache boot-time reads of text and JSON from mod jars and resource packs.");
        option("mixin.experimental.blockatlas", "mixin.experimental.blockatlas", true,
                "Split the block texture atlas into pages and keep block, item, and GUI shaders sampling the right texture.");
        // Behavior changes that only apply when explicitly enabled.
        option("mixin.tweaks", "mixin.tweaks.enabled", false, "Master switch for tweaks.");
        option("mixin.tweaks.alltheimbaium_disable_supply_points", "mixin.tweaks.alltheimbaium_disable_supply_points",
                true, "Disable Alltheimbaium supply point gains and always report 0 supply points.",
                "AllTheImbaiumSupplyDataTweak", "AllTheImbaiumSupplyEventsTweak");
        option("mixin.tweaks.avaritia_catalyst_cookie_consumes", "mixin.tweaks.avaritia_catalyst_cookie_consumes", true,
                "Consume one infinity catalyst cookie when eaten instead of leaving the stack untouched.",
                "AvaritiaCatalystCookieConsumeTweak");
        option("mixin.tweaks.everlasting_abilities_uncap", "mixin.tweaks.everlasting_abilities_uncap", true,
                "Let Everlasting Abilities exceed the max level of abilities whose max level is above one, except Resistance.",
                "EverlastingAbilitiesUncapTweak", "EverlastingAbilitiesCommandUncapTweak",
                "EverlastingAbilitiesAttributeTweak", "EverlastingAbilitiesTooltipTweak");
        // Registers no mixin classes here, so this value only matters to code that queries it with
        // isEnabled.
        option("mixin.tweaks.disable_enchantmentlevelbreak_anvil_mixin",
                "mixin.tweaks.disable_enchantmentlevelbreak_anvil_mixin", true,
                "Disable Enchantment Level Break's anvil mixin and use vanilla anvil combining.");
    }

    private MysticMixinConfig() {}

    /**
     * Safe to call repeatedly; every call after the first returns at once.
     */
    public static void load() {
        if (loaded) {
            return;
        }
        // Set before any file work, so a failed or partial read is not retried and later calls
        // keep the values already in OPTIONS.
        loaded = true;
        // Seeding from DEFAULTS means any key missing from the file, or holding a non-boolean,
        // keeps its default.
        OPTIONS.putAll(DEFAULTS);
        Path file = configFile(FILE_NAME);
        // When the TOML file exists it alone is read, and any legacy file beside it is ignored.
        if (Files.isRegularFile(file)) {
            readToml(file);
        } else {
            // Older builds read a plain .properties file; honour it once, then migrate.
            Path legacy = configFile(LEGACY_FILE_NAME);
            // When neither file exists, nothing is written here and every option keeps its
            // default.
            if (Files.isRegularFile(legacy)) {
                readLegacy(legacy);
                // Runs even when readLegacy failed, in which case the new file holds the defaults;
                // it writes every registered key, including those the legacy file lacked.
                writeToml(file);
                LOGGER.info("Migrated mixin options from {} to {}; the old file can be removed", legacy, file);
            }
        }
        // Logs the two master switches, which appear in OPTIONS under their keys, not their
        // ".enabled" TOML paths.
        LOGGER.info("Mixin options loaded from {} (experimental={}, tweaks={})", file,
                OPTIONS.get("mixin.experimental"), OPTIONS.get("mixin.tweaks"));
    }

    /** Unknown classes and groups are allowed. */
    public static boolean allow(String mixinClassName) {
        // Returns null for names that match no registered class or known package family, and the
        // check below treats that as allowed.
        String option = optionFor(mixinClassName);
        return option == null || isEnabled(option);
    }

    /**
     * Checks the key and each dotted prefix of it. For "mixin.experimental.bootcache" it looks up
     * "mixin.experimental", then the full key; with the defaults (false, true) the first lookup
     * returns false.
     */
    public static boolean isEnabled(String key) {
        // Triggers the one-time load, so callers need no separate setup call.
        load();
        // A null key counts as enabled, which matches how allow treats unmapped classes.
        if (key == null) {
            return true;
        }
        String[] parts = key.split("\\.");
        // The first segment alone is never looked up; the loop adds the second segment before its
        // first lookup.
        StringBuilder path = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            path.append('.').append(parts[i]);
            Boolean value = OPTIONS.get(path.toString());
            // Prefixes that are not registered, such as "mixin.fixes", return null and are
            // skipped; only an explicit false disables.
            if (value != null && !value) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the registry map itself, not a copy, so callers iterate in registration order;
     * writing to it would change the registry.
     */
    static Map<String, Boolean> defaults() {
        return DEFAULTS;
    }

    /**
     * Returns null for a key that was never registered.
     */
    static String tomlPath(String key) {
        return TOML_PATHS.get(key);
    }

    /**
     * Returns null for unregistered keys; registered keys always carry the restart notice or their
     * own text from register.
     */
    static String comment(String key) {
        return COMMENTS.get(key);
    }

    /**
     * Only the text after the first ".mixin." counts. For
     * "a.b.mixin.tweaks.EverlastingAbilitiesUncapTweak" the relative name is
     * "tweaks.EverlastingAbilitiesUncapTweak" and the simple name maps to
     * "mixin.tweaks.everlasting_abilities_uncap".
     */
    private static String optionFor(String mixinClassName) {
        // Null names and names without ".mixin." yield -1 and are left unmapped.
        int marker = mixinClassName == null ? -1 : mixinClassName.indexOf(".mixin.");
        if (marker < 0) {
            return null;
        }
        String relative = mixinClassName.substring(marker + ".mixin.".length());
        // With no dot, lastIndexOf gives -1, so the substring starts at 0 and the whole relative
        // name is used.
        String simpleName = relative.substring(relative.lastIndexOf('.') + 1);
        // An explicit per-class mapping wins over the package-family fallbacks below.
        String key = MIXIN_KEYS.get(simpleName);
        if (key != null) {
            return key;
        }
        // Families without a per-mixin key default to their group's master switch, so new mixins
        // in those families are covered without touching this file.
        if (relative.startsWith("experimental.bootcache.")) {
            return "mixin.experimental.bootcache";
        }
        if (relative.startsWith("experimental.blockatlas.")) {
            return "mixin.experimental.blockatlas";
        }
        // For example "experimental.other.Foo" maps to "mixin.experimental", which defaults false.
        if (relative.startsWith("experimental.")) {
            return "mixin.experimental";
        }
        if (relative.startsWith("tweaks.")) {
            return "mixin.tweaks";
        }
        // Classes in any other package are not gated by this config.
        return null;
    }

    /** Registers a vanilla-changing fix. Every fix defaults on: turn it false to restore vanilla. */
    private static void fix(String key, String summary, String... mixinClassNames) {
        // The key doubles as the TOML path, and every fix defaults true.
        register(key, key, true, summary + " Changes require a game restart.", mixinClassNames);
    }

    private static void option(String key, String tomlPath, boolean defaultValue, String summary,
            String... mixinClassNames) {
        // Unlike fix, this takes a separate TOML path and an explicit default.
        register(key, tomlPath, defaultValue, summary + " Changes require a game restart.", mixinClassNames);
    }

    private static void register(String key, String tomlPath, boolean defaultValue, String comment,
            String... mixinClassNames) {
        // Calling register again with an existing key replaces its default, path and comment but
        // keeps its first position in the ordered maps.
        DEFAULTS.put(key, defaultValue);
        TOML_PATHS.put(key, tomlPath);
        COMMENTS.put(key, comment);
        for (String mixinClassName : mixinClassNames) {
            // Mappings are keyed by simple name only, so if two registrations list the same simple
            // name, the later one decides.
            MIXIN_KEYS.put(mixinClassName, key);
        }
    }

    private static Path configFile(String name) {
        try {
            // Uses the directory Forge reports when it is available.
            return FMLPaths.CONFIGDIR.get().resolve(name);
        } catch (Throwable ignored) {
            // Any Throwable from the Forge lookup, including a linkage error, falls back to
            // "config" relative to the working directory.
            return Path.of("config", name);
        }
    }

    private static void readToml(Path file) {
        // try-with-resources closes the file config even when loading throws.
        try (FileConfig config = FileConfig.of(file, TomlFormat.instance())) {
            config.load();
            // Only registered keys are read, so unknown entries in the file are ignored.
            for (String key : DEFAULTS.keySet()) {
                // A dotted path is looked up as nested tables, so "mixin.experimental.enabled"
                // finds the enabled entry inside the [mixin.experimental] table.
                Object value = config.get(TOML_PATHS.get(key));
                // Only real TOML booleans apply; a quoted "false" or a number leaves the default
                // in place.
                if (value instanceof Boolean bool) {
                    OPTIONS.put(key, bool);
                }
            }
        } catch (Exception | LinkageError exception) {
            LOGGER.warn("Could not read mixin options from {}", file, exception);
        }
    }

    /** Reads the pre-TOML .properties file, honouring old mixin.loading.* values for fixes. */
    private static void readLegacy(Path file) {
        // Properties treats each dotted key as one flat string, unlike the nested TOML paths.
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
            // Both keys are only warned about; neither appears in DEFAULTS, so the loop below
            // never reads them.
            if (properties.containsKey("mixin.loading") || properties.containsKey("mixin.fixes")) {
                LOGGER.warn("The generic mixin.loading and mixin.fixes options are ignored; use the per-mixin "
                        + "options in {}", file);
            }
            boolean migratedLoading = false;
            for (String key : DEFAULTS.keySet()) {
                String value = properties.getProperty(key);
                // Fallback for fixes only. For "mixin.fixes.embers" with no direct entry, it reads
                // "mixin.loading.embers".
                if (value == null && key.startsWith("mixin.fixes.")) {
                    value = properties.getProperty("mixin.loading." + key.substring("mixin.fixes.".length()));
                    // Stays true once any fix value is found through the old prefix, so the info
                    // message below is logged at most once.
                    migratedLoading = migratedLoading || value != null;
                }
                if (value != null) {
                    // parseBoolean is true only for "true", ignoring case, so a value such as
                    // "yes" or "1" becomes false.
                    OPTIONS.put(key, Boolean.parseBoolean(value.trim()));
                }
            }
            if (migratedLoading) {
                LOGGER.info("Migrated old mixin.loading options from {}", file);
            }
        } catch (IOException exception) {
            LOGGER.warn("Could not read legacy mixin options from {}", file, exception);
        }
    }

    private static void writeToml(Path file) {
        try {
            // Built in memory so that values and comments are both set before anything touches the
            // file.
            CommentedConfig config = CommentedConfig.inMemory();
            for (Map.Entry<String, Boolean> entry : DEFAULTS.entrySet()) {
                String path = TOML_PATHS.get(entry.getKey());
                // Writes the effective value rather than the default, which keeps the values
                // migrated from the legacy file.
                config.set(path, OPTIONS.get(entry.getKey()));
                // The comment is attached to the same TOML path, so it appears above that entry in
                // the written file.
                config.setComment(path, COMMENTS.get(entry.getKey()));
            }
            // Creates the config directory when it is missing; configFile always resolves the file
            // inside a directory, so getParent is not null here.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                // Dotted paths come out as nested TOML tables, for example an [mixin.experimental]
                // table holding enabled and bootcache.
                new TomlWriter().write(config, writer);
            }
        } catch (Exception | LinkageError exception) {
            LOGGER.warn("Could not write mixin options to {}", file, exception);
        }
    }
}

/*
 * Decides, for one mixin configuration, whether each mixin should be applied. It first checks a
 * per-mixin switch from MysticMixinConfig, then compatibility flags, then whether the required
 * class files are present. Last, it checks whether the members the mixin shadows, overwrites,
 * accesses, invokes or injects into still exist in the target's bytecode, which ASM reads without
 * loading any class. onLoad captures the context class loader and loads the options before
 * shouldApplyMixin is asked about each mixin and target, and acceptTargets installs early
 * compatibility tweaks. getMixins adds experimental mixins only for a package ending in
 * ".experimental". preApply records the target's method names and postApply compares them
 * afterwards, warning when an injector handler was not merged or reached fewer injection points
 * than it declares.
 */
package com.veldara.mysticmonstrosityfixes.mixin;

import com.mojang.logging.LogUtils;
import com.veldara.mysticmonstrosityfixes.MysticMixinConfig;
import com.veldara.mysticmonstrosityfixes.ae2.AcoCompat;
import com.veldara.mysticmonstrosityfixes.ae2.Ae2CraftingTreeMixinCompat;
import com.veldara.mysticmonstrosityfixes.ae2.ExtendedAePlusAcoCompat;
import com.veldara.mysticmonstrosityfixes.ae2.ModResourceLoader;
import com.veldara.mysticmonstrosityfixes.tweaks.EnchantmentLevelBreakAnvilMixinTweak;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.gen.AccessorInfo;

import static java.util.Map.entry;

public class MysticMonstrosityFixesMixinPlugin implements IMixinConfigPlugin {
    /**
     * Every check reports through this logger with a warning and never throws, so a failed check
     * turns into a skipped mixin rather than a load error.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Annotation descriptors in the internal form stored in AnnotationNode.desc, so they are
     * compared as plain strings against parsed class files.
     */
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String OVERWRITE = "Lorg/spongepowered/asm/mixin/Overwrite;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
    /**
     * Injector annotations whose method and at values are checked before applying and audited
     * after applying. The MixinExtras ones are included because they carry the same method and at
     * attributes.
     */
    private static final String[] INJECTOR_ANNOTATIONS = {
            "Lorg/spongepowered/asm/mixin/injection/Inject;",
            "Lorg/spongepowered/asm/mixin/injection/Redirect;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArg;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;",
            "Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;",
            "Lcom/llamalad7/mixinextras/injector/ModifyReceiver;"
    };
    private static final String[] NON_MOD_PREFIXES = {
            "net.minecraft.", "net.minecraftforge.", "com.mojang.", "java.", "javax.", "org.spongepowered.", "com.veldara."
    };
    /**
     * Parsed class nodes keyed by the name they were asked for. Dotted and slash forms of one
     * class end up as two entries, because readClass turns both into the same resource path. A
     * concurrent map is used so that parallel callers can read and add entries.
     */
    private static final Map<String, ClassNode> CLASS_CACHE = new ConcurrentHashMap<>();
    /**
     * Method-name snapshots taken in preApply, keyed by applyKey(target, mixin) and removed again
     * in warnAboutFailedInjectors.
     */
    private static final Map<String, Set<String>> PRE_APPLY_METHODS = new ConcurrentHashMap<>();
    private static final Set<String> RUNTIME_TARGET_MIXINS = Set.of(
            "Ae2CraftingTreeMixinConflictFix"
    );
    /**
     * Mixins listed here are dropped when ExtendedAePlusAcoCompat.shouldRepair() is false, before
     * any class or member check runs.
     */
    private static final Set<String> EXTENDEDAE_ACO_MIXINS = Set.of(
            "ExtendedAePlusBigIntegerCellAccessFix",
            "InfinityDataStorageExactTotalFix"
    );
    /**
     * Maps a mixin's simple class name to the dotted names of classes whose .class resources must
     * all exist. One missing resource skips that mixin. A mixin without an entry needs nothing
     * here.
     */
    private static final Map<String, String[]> REQUIRED_CLASSES = Map.ofEntries(
            entry("AqePausedHostSnapshotFix", new String[]{
                    "com.syaru.advancedquantumengineering.integration.PausedOpaqueBigCraftingHost",
                    "com.syaru.advancedquantumengineering.integration.AQEHostSnapshot"
            }),
            entry("AcoAe2VersionAuditBypassFix", new String[]{
                    "com.syaru.ae2craftingoptimizer.integration.ExperimentalCompatibilityValidator"
            }),
            entry("ExtendedAePlusBigIntegerCellAccessFix", new String[]{
                    "com.syaru.ae2craftingoptimizer.access.ExtendedAePlusBigIntegerCellInventoryAccess",
                    "com.extendedae_plus.api.storage.InfinityBigIntegerCellInventory",
                    "com.extendedae_plus.util.storage.InfinityDataStorage"
            }),
            entry("InfinityDataStorageExactTotalFix", new String[]{
                    "com.syaru.ae2craftingoptimizer.access.ExtendedAePlusBigIntegerCellInventoryAccess",
                    "com.extendedae_plus.util.storage.InfinityDataStorage"
            }),
            entry("Ae2ltJeiRecipeTransferFix", new String[]{
                    "mezz.jei.gui.recipes.RecipeTransferButtonController",
                    "mezz.jei.gui.recipes.RecipesGui",
                    "com.moakiee.ae2lt.client.compat.JeiRecipeTransferMetadata",
                    "com.moakiee.ae2lt.client.tianshu.TianshuDirectUploadClient",
                    "com.moakiee.ae2lt.menu.TianshuPatternEncodingTermMenu"
            }),
            entry("AllTheImbaiumSupplyDataTweak", new String[]{
                    "cn.sd.jrz.alltheimbaium.setup.SupplyData"
            }),
            entry("AllTheImbaiumSupplyEventsTweak", new String[]{
                    "cn.sd.jrz.alltheimbaium.setup.SupplyEvents"
            }),
            entry("AvaritiaCatalystRecipeHangFix", new String[]{
                    "committee.nova.mods.avaritia.common.crafting.recipe.InfinityCatalystCraftRecipe"
            }),
            entry("AvaritiaCatalystCookieConsumeTweak", new String[]{
                    "com.committee.nova.avaritia_delight.item.InfinityCatalystCookieItem"
            }),
            entry("AvaritiaShapelessRecipeHangFix", new String[]{
                    "committee.nova.mods.avaritia.common.crafting.recipe.ShapelessTableCraftingRecipe"
            }),
            entry("ApothicAttributeNumberFormatFix", new String[]{
                    "dev.shadowsoffire.attributeslib.client.AttributesGui",
                    "dev.shadowsoffire.attributeslib.api.IFormattableAttribute"
            }),
            entry("AtlasViewerMipLevelsFix", new String[]{
                    "xfacthd.atlasviewer.client.screen.AtlasScreen",
                    "xfacthd.atlasviewer.client.screen.SpriteInfoScreen",
                    "xfacthd.atlasviewer.client.screen.widget.DiscreteSliderButton"
            }),
            entry("AtlasTextureMipAccess", new String[]{
                    "xfacthd.atlasviewer.client.screen.AtlasScreen"
            }),
            entry("AtlasMipUploadCleanupFix", new String[]{
                    "xfacthd.atlasviewer.client.screen.AtlasScreen"
            }),
            entry("SpriteInfoScreenMipExportFix", new String[]{
                    "xfacthd.atlasviewer.client.screen.SpriteInfoScreen"
            }),
            entry("AxeSpellContainerFix", new String[]{
                    "com.example.chaotic_world_content.spells.AxeSpellContainerEvents"
            }),
            entry("BielGGBrokenScriptRecursionFix", new String[]{
                    "com.example.chaotic_world_content.brokenscript.BrokenScriptCloneEvents"
            }),
            entry("SwordSpellContainerFix", new String[]{
                    "com.example.chaotic_world_content.spells.SwordSpellContainerEvents"
            }),
            entry("BloodMagicNullCapabilityFix", new String[]{
                    "wayoftime.bloodmagic.compat.CuriosCompat",
                    "top.theillusivec4.curios.api.CuriosApi"
            }),
            entry("BotanyPotLagFix", new String[]{
                    "net.darkhax.botanypots.block.BlockEntityBotanyPot",
                    "net.darkhax.bookshelf.api.util.WorldHelper"
            }),
            entry("BotanyPotLookupLagFix", new String[]{
                    "net.darkhax.botanypots.BotanyPotHelper",
                    "net.darkhax.botanypots.block.BlockEntityBotanyPot"
            }),
            entry("CapsuleDisableRecallEnchantment", new String[]{
                    "capsule.enchantments.RecallEnchant"
            }),
            entry("CapsulePreviewCrashFix", new String[]{
                    "capsule.client.render.CapsuleTemplateRenderer",
                    "capsule.client.render.FakeWorld",
                    "capsule.client.render.vbo.MultiVBORenderer",
                    "capsule.structure.CapsuleTemplate"
            }),
            entry("DimensionIdManagementMixin", new String[]{
                    "qouteall.q_misc_util.dimension.DimensionIdManagement",
                    "qouteall.q_misc_util.dimension.DimensionIdRecord"
            }),
            entry("DimensionIdRecordAccessor", new String[]{
                    "qouteall.q_misc_util.dimension.DimensionIdRecord"
            }),
            entry("EidolonRepraisedHeartLagFix", new String[]{
                    "elucent.eidolon.client.ClientRegistry$EidolonHearts"
            }),
            entry("EmbersMixin", new String[]{
                    "com.rekindled.embers.EmbersClientEvents",
                    "qouteall.imm_ptl.core.render.context_management.PortalRendering"
            }),
            entry("EverlastingAbilitiesAttributeFix", new String[]{
                    "org.cyclops.everlastingabilities.ability.AbilityTypeAttributeModifier"
            }),
            entry("MahouTsukaiShaderDoubleCloseFix", new String[]{
                    "stepsword.mahoutsukai.render.shader.ClipShaderInstance"
            }),
            entry("EverlastingAbilitiesAttributeTweak", new String[]{
                    "org.cyclops.everlastingabilities.ability.AbilityTypeAttributeModifier"
            }),
            entry("EverlastingAbilitiesCommandUncapTweak", new String[]{
                    "org.cyclops.everlastingabilities.command.CommandModifyAbilities"
            }),
            entry("EverlastingAbilitiesTooltipTweak", new String[]{
                    "org.cyclops.everlastingabilities.client.gui.ContainerScreenAbilityContainer",
                    "org.cyclops.cyclopscore.client.gui.container.ContainerScreenExtended"
            }),
            entry("EverlastingAbilitiesUncapTweak", new String[]{
                    "org.cyclops.everlastingabilities.api.capability.DefaultMutableAbilityStore"
            }),
            entry("FaktocraftCoverBakeFix", new String[]{
                    "com.faktocraft.client.FaktocraftClient",
                    "com.faktocraft.common.cover.CoverSupport",
                    "com.faktocraft.client.model.CoverBakedModel"
            }),
            entry("FastRecipesConditionContextFix", new String[]{
                    "dev.sixik.fastrecipes.FastRecipeManager"
            }),
            entry("FastRecipesPolymorphCompatFix", new String[]{
                    "dev.sixik.fastrecipes.FastRecipeManager",
                    "com.illusivesoulworks.polymorph.common.crafting.RecipeSelection"
            }),
            entry("TransientCraftingContainerAccessor", new String[]{
                    "dev.sixik.fastrecipes.FastRecipeManager",
                    "com.illusivesoulworks.polymorph.common.crafting.RecipeSelection"
            }),
            entry("FLibPotionEffectRaceFix", new String[]{
                    "com.lothrazar.library.util.EntityUtil"
            }),
            entry("GuiScaleClickFix", new String[]{
                    "com.misanthropy.gui_scale_additions.Client"
            }),
            entry("FTBLibraryNullFix", new String[]{
                    "dev.ftb.mods.ftblibrary.integration.forge.JEIIntegration",
                    "dev.ftb.mods.ftblibrary.util.client.PositionedIngredient",
                    "mezz.jei.common.input.ClickableIngredient"
            }),
            entry("HugeMushroomSpeciesMixin", new String[]{
                    "com.ferreusveritas.dynamictreesplus.tree.HugeMushroomSpecies",
                    "com.ferreusveritas.dynamictrees.tree.species.Species",
                    "com.ferreusveritas.dynamictrees.init.DTConfigs"
            }),
            entry("IngredientAccessor", new String[]{
                    "net.darkhax.botanypots.BotanyPotHelper"
            }),
            entry("ImmersiveConvergenceBakeFix", new String[]{
                    "com.immersiveconvergence.api.client.split.SplitModelHandler"
            }),
            entry("InventoryPetsNbtNullFix", new String[]{
                    "com.inventorypets.pets.petChest"
            }),
            entry("ItemCollectorBlockEntityMixin", new String[]{
                    "com.supermartijn642.itemcollectors.CollectorBlockEntity"
            }),
            entry("JadeEnumPluginLoadFix", new String[]{
                    "snownee.jade.util.CommonProxy"
            }),
            entry("JITLClientEssenceNullFix", new String[]{
                    "net.jitl.client.essence.ClientEssence",
                    "net.jitl.common.capability.essence.PlayerEssenceProvider"
            }),
            entry("JITLDeathCrashFix", new String[]{
                    "net.jitl.client.stats.PacketPlayerStats",
                    "net.jitl.common.capability.stats.PlayerStatsProvider"
            }),
            entry("JITLOfflineCrashFix", new String[]{
                    "net.jitl.client.ClientLoginChecker",
                    "net.jitl.core.helper.InternetHandler"
            }),
            entry("KryptonReforgedVarIntFix", new String[]{
                    "me.steinborn.krypton.mod.shared.network.VarintByteDecoder",
                    "dev.tonimatas.packetfixer.util.Config"
            }),
            entry("LodestoneMixin", new String[]{
                    "team.lodestar.lodestone.handlers.RenderHandler",
                    "qouteall.imm_ptl.core.render.context_management.PortalRendering"
            }),
            entry("ModernFixBakeEventIterationFix", new String[]{
                    "org.embeddedt.modernfix.forge.dynresources.ModelBakeEventHelper",
                    "org.embeddedt.modernfix.dynamicresources.DynamicBakedModelProvider"
            }),
            entry("ModernFixDynamicModelProviderAccessor", new String[]{
                    "org.embeddedt.modernfix.dynamicresources.DynamicBakedModelProvider"
            }),
            entry("ModernFixCoverBakeFix", new String[]{
                    "org.embeddedt.modernfix.dynamicresources.DynamicBakedModelProvider",
                    "com.faktocraft.client.model.CoverBakedModel",
                    "com.faktocraft.common.cover.CoverSupport",
                    "com.faktocraft.common.registries.ModBlocks"
            }),
            entry("ModernFixDynamicModelDrainFix", new String[]{
                    "org.embeddedt.modernfix.dynamicresources.DynamicBakedModelProvider"
            }),
            entry("MixinSoulslikeWeaponryLoadCheck", new String[]{ "net.soulsweaponry.util.WeaponUtil" }),
            entry("MinecontrollersSkullRegisterFix", new String[]{
                    "com.abadon.minecontrollers.MinecontrollersBlocks"
            }),
            entry("MobEffectInstanceAccessor", new String[]{
                    "com.lothrazar.library.util.EntityUtil"
            }),
            entry("MovingElevatorsCabinCLCompat", new String[]{
                    "com.supermartijn642.movingelevators.elevator.ElevatorCabinLevel",
                    "me.erykczy.colorfullighting.api.CLWrapperAttachments",
                    "me.erykczy.colorfullighting.common.ColoredLightEngine"
            }),
            entry("RecipeManagerAccessor", new String[]{
                    "net.darkhax.botanypots.BotanyPotHelper"
            }),
            entry("RecipeManagerConditionContextAccessor", new String[]{
                    "dev.sixik.fastrecipes.FastRecipeManager"
            }),
            entry("SoLCarrotFoodsNullFix", new String[]{ "com.cazsius.solcarrot.client.FoodItems" }),
            entry("SplitModelHandlerAccessor", new String[]{
                    "com.immersiveconvergence.api.client.split.SplitModelHandler"
            }),
            entry("SolarCraftShaderLoadCrashFix", new String[]{
                    "com.finderfeed.solarcraft.content.blocks.render.RuneEnergyPylonRenderer"
            }),
            entry("VoltexCoverBakeFix", new String[]{
                    "com.jykito.industrialcore.client.ClientSetup",
                    "com.jykito.industrialcore.client.CoverModel",
                    "com.jykito.industrialcore.block.custom.cover.Covers"
            }),
            entry("VoltexDynamicCoverFix", new String[]{
                    "org.embeddedt.modernfix.dynamicresources.DynamicBakedModelProvider",
                    "com.jykito.industrialcore.client.CoverModel",
                    "com.jykito.industrialcore.client.GlassCtmModel",
                    "com.jykito.industrialcore.block.custom.cover.Covers"
            }),
            entry("SpeciesAccessor", new String[]{
                    "com.ferreusveritas.dynamictrees.tree.species.Species"
            })
    );

    /**
     * Starts empty rather than null, so the endsWith check in getMixins works even if onLoad never
     * set it.
     */
    private String mixinPackage = "";

    /**
     * A null package is stored as an empty string. The context loader is handed to the two compat
     * helpers before the options are loaded. A failure here is logged and swallowed, so the plugin
     * still loads.
     */
    @Override public void onLoad(String packageName) {
        this.mixinPackage = packageName == null ? "" : packageName;
        try {
            Ae2CraftingTreeMixinCompat.setResourceLoader(Thread.currentThread().getContextClassLoader());
            ModResourceLoader.capture(Thread.currentThread().getContextClassLoader());
            MysticMixinConfig.load();
        } catch (Exception | LinkageError e) {
            LOGGER.warn("Could not load Mystic Monstrosity Fixes mixin options; using defaults", e);
        }
    }
    /**
     * Returning null leaves the refmap named in the mixin configuration in use.
     */
    @Override public String getRefMapperConfig() { return null; }

    /**
     * The checks run from cheapest to most expensive: the config switch, the name-based
     * compatibility gates, the resource lookups for required classes, and only then the bytecode
     * member checks. Any exception or linkage error counts as "do not apply".
     */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        try {
            if (!MysticMixinConfig.allow(mixinClassName)) {
                return false;
            }
            // For "a.b.FooFix" this gives "FooFix". A name without a dot is used whole, and a null
            // class name leaves mixinName null and lets the mixin through.
            int nameStart = mixinClassName == null ? -1 : mixinClassName.lastIndexOf('.');
            String mixinName = nameStart >= 0 ? mixinClassName.substring(nameStart + 1) : mixinClassName;
            if (mixinName == null) {
                return true;
            }
            // Here the compatibility flag alone decides, so a runtime-target mixin never reaches
            // the required-class or member checks.
            if (RUNTIME_TARGET_MIXINS.contains(mixinName)) {
                return AcoCompat.isLegacy();
            }
            // Runs after the runtime-target branch and is applied only when the legacy flag is
            // set. When the flag is set, it still goes through the required-class and member
            // checks.
            if ("AcoAe2VersionAuditBypassFix".equals(mixinName) && !AcoCompat.isLegacy()) {
                return false;
            }
            if (EXTENDEDAE_ACO_MIXINS.contains(mixinName) && !ExtendedAePlusAcoCompat.shouldRepair()) {
                return false;
            }

            // getOrDefault with an empty array makes mixins without a REQUIRED_CLASSES entry pass
            // this loop untouched.
            for (String required : REQUIRED_CLASSES.getOrDefault(mixinName, new String[0])) {
                if (!isClassPresent(required)) {
                    LOGGER.warn("{} is not loaded, skipping {}", required, mixinClassName);
                    return false;
                }
            }

            return membersMatch(mixinClassName, targetClassName);
        } catch (Exception | LinkageError e) {
            LOGGER.warn("Could not evaluate mixin {} against {}; skipping mixin", mixinClassName, targetClassName, e);
            return false;
        }
    }

    /**
     * Wraps the unchecked matcher so that a malformed class file or an odd annotation value skips
     * only this mixin, with its own log message.
     */
    private static boolean membersMatch(String mixinClassName, String targetClassName) {
        try {
            return membersMatchUnchecked(mixinClassName, targetClassName);
        } catch (Exception | LinkageError e) {
            LOGGER.warn("Could not validate mixin {} against {}; skipping mixin", mixinClassName, targetClassName, e);
            return false;
        }
    }

    private static boolean membersMatchUnchecked(String mixinClassName, String targetClassName) {
        // A null target, or one under NON_MOD_PREFIXES, is accepted without reading any bytecode.
        if (targetClassName == null || isNonModTarget(targetClassName)) {
            return true;
        }
        int mixinSimpleStart = mixinClassName.lastIndexOf('.');
        String mixinSimpleName = mixinSimpleStart >= 0 ? mixinClassName.substring(mixinSimpleStart + 1) : mixinClassName;
        boolean runtimeTargetMixin = RUNTIME_TARGET_MIXINS.contains(mixinSimpleName);
        // The mixin is read as a resource through the same loader, with code skipped, so only its
        // fields, methods and annotations are available here.
        ClassNode mixin = readClass(mixinClassName);
        if (mixin == null) {
            LOGGER.warn("Could not read mixin class {}, skipping {}", mixinClassName, mixinClassName);
            return false;
        }
        // The target node itself is not used further; this call only confirms that the target can
        // be read before the member lookups walk it.
        if (readClass(targetClassName) == null) {
            LOGGER.warn("Mixin target {} was not found, skipping {}", targetClassName, mixinClassName);
            return false;
        }

        for (FieldNode field : mixin.fields) {
            AnnotationNode shadow = getAnnotation(field.visibleAnnotations, field.invisibleAnnotations, SHADOW);
            // The field must match in name, descriptor and static flag, but it may be declared in
            // a superclass or interface of the target.
            if (shadow != null && !hasField(targetClassName, field.name, field.desc, isStatic(field.access), new HashSet<>())) {
                return warnMissing(mixinClassName, targetClassName, "shadow field", field.name, field.desc);
            }
        }

        for (MethodNode method : mixin.methods) {
            AnnotationNode shadow = getAnnotation(method.visibleAnnotations, method.invisibleAnnotations, SHADOW);
            // Shadow and overwrite methods are matched by their exact descriptor and static flag,
            // so a changed signature in the target skips the mixin.
            if (shadow != null && !hasMethod(targetClassName, method.name, method.desc, isStatic(method.access), new HashSet<>())) {
                return warnMissing(mixinClassName, targetClassName, "shadow method", method.name, method.desc);
            }
            AnnotationNode overwrite = getAnnotation(method.visibleAnnotations, method.invisibleAnnotations, OVERWRITE);
            if (overwrite != null && !hasMethod(targetClassName, method.name, method.desc, isStatic(method.access), new HashSet<>())) {
                return warnMissing(mixinClassName, targetClassName, "overwrite", method.name, method.desc);
            }
            AnnotationNode accessor = getAnnotation(method.visibleAnnotations, method.invisibleAnnotations, ACCESSOR);
            if (accessor != null) {
                // With no value given, the field name is inflected from the method's as Mixin
                // does: getFoo, setFoo and isFoo give foo.
                String fieldName = stringValue(accessor, "value", inflectedName(method.name));
                // A null descriptor comes back when the method is neither a plain getter nor a
                // one-argument setter, and hasField then accepts a field of any type with that
                // name.
                String fieldDesc = accessorFieldDescriptor(method);
                if (!hasField(targetClassName, fieldName, fieldDesc, isStatic(method.access), new HashSet<>())) {
                    return warnMissing(mixinClassName, targetClassName, "accessor field", fieldName, fieldDesc);
                }
            }
            AnnotationNode invoker = getAnnotation(method.visibleAnnotations, method.invisibleAnnotations, INVOKER);
            if (invoker != null) {
                // An invoker shares the descriptor of the method it calls, so the mixin method's
                // own descriptor is looked up. With no value, callFoo and invokeFoo give foo.
                String methodName = stringValue(invoker, "value", inflectedName(method.name));
                if (!hasMethod(targetClassName, methodName, method.desc, isStatic(method.access), new HashSet<>())) {
                    return warnMissing(mixinClassName, targetClassName, "invoker method", methodName, method.desc);
                }
            }
            // Every injector annotation on the method is checked, not only the first, so a method
            // carrying two kinds of injector has both sets of targets checked.
            for (String annotationDesc : INJECTOR_ANNOTATIONS) {
                AnnotationNode injector = getAnnotation(method.visibleAnnotations, method.invisibleAnnotations, annotationDesc);
                if (injector != null) {
                    // Both checks are skipped for runtime-target mixins, whose injector targets
                    // are decided elsewhere.
                    if (!runtimeTargetMixin && !injectorTargetsMatch(mixinClassName, targetClassName, injector)) return false;
                    if (!runtimeTargetMixin && !atTargetsMatch(mixinClassName, targetClassName, injector)) return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks each literal name in the injector's method attribute against the target and its
     * supertypes. "tick()V" splits into name "tick" and descriptor "()V", while a bare "tick"
     * leaves the descriptor null and so matches any overload. Static-ness is not checked.
     */
    private static boolean injectorTargetsMatch(String mixinClassName, String targetClassName, AnnotationNode injector) {
        for (String methodName : strings(annotationValueObject(injector, "method"))) {
            String trimmed = methodName.trim();
            // Empty entries and any entry containing a wildcard are skipped, so a pattern is never
            // compared against a real method name.
            if (trimmed.isEmpty() || "*".equals(trimmed) || trimmed.contains("*")) {
                continue;
            }

            String name = trimmed;
            String descriptor = null;
            int descriptorStart = trimmed.indexOf('(');
            if (descriptorStart >= 0) {
                name = trimmed.substring(0, descriptorStart);
                descriptor = trimmed.substring(descriptorStart);
            }
            // Anything up to and including the first space is dropped, so "a b" is looked up as
            // "b".
            int space = name.indexOf(' ');
            if (space >= 0) name = name.substring(space + 1);
            name = name.trim();
            if (!name.isEmpty() && !hasMethod(targetClassName, name, descriptor, null, new HashSet<>())) {
                return warnMissing(mixinClassName, targetClassName, "injector target method", name, descriptor);
            }
        }
        return true;
    }

    private static boolean isNonModTarget(String targetClassName) {
        for (String prefix : NON_MOD_PREFIXES) {
            if (targetClassName.startsWith(prefix)) return true;
        }
        return false;
    }

    private static boolean atTargetsMatch(String mixinClassName, String targetClassName, AnnotationNode injector) {
        for (AnnotationNode at : atNodes(injector)) {
            // A missing value yields "", which matches none of the type names below, so such an
            // @At is never checked.
            String type = stringValue(at, "value", "");
            String target = stringValue(at, "target", null);
            // Only object-type owners are checked. Targets without a leading "L", without a ';',
            // or with an array owner are skipped below.
            if (target == null || target.isEmpty() || !target.startsWith("L")) {
                continue;
            }
            // The first ';' ends the owner descriptor, so semicolons inside the member descriptor
            // that follows do not change the owner.
            int ownerEnd = target.indexOf(';');
            if (ownerEnd < 0) {
                continue;
            }
            String internalOwner = target.substring(1, ownerEnd);
            if (internalOwner.startsWith("[")) {
                continue;
            }
            String className = internalOwner.replace('/', '.');
            if (isNonModTarget(className)) {
                continue;
            }
            // An empty rest, as in "Lcom/x/Foo;", names only a class. Among the @At types checked
            // here, only NEW requires that class to be readable.
            String rest = target.substring(ownerEnd + 1);
            if (rest.isEmpty()) {
                if ("NEW".equals(type) && readClass(className) == null) {
                    return warnMissing(mixinClassName, targetClassName, "@At NEW class", className, null);
                }
                continue;
            }
            if ("INVOKE".equals(type) || "INVOKE_ASSIGN".equals(type)) {
                int paren = rest.indexOf('(');
                String name = paren >= 0 ? rest.substring(0, paren) : rest;
                // Without a parenthesis the descriptor stays null and any overload with that name
                // counts as a match.
                String desc = paren >= 0 ? rest.substring(paren) : null;
                if (!name.isEmpty() && !hasMethod(className, name, desc, null, new HashSet<>())) {
                    return warnMissing(mixinClassName, targetClassName, "@At " + type + " member", name, desc);
                }
            } else if ("FIELD".equals(type) || "CONSTANT".equals(type)) {
                // FIELD and CONSTANT are both parsed as "name:desc". "count:I" looks up field
                // "count" with descriptor "I", and a target without a colon looks up the name
                // alone.
                int colon = rest.indexOf(':');
                String name = colon >= 0 ? rest.substring(0, colon) : rest;
                String desc = colon >= 0 ? rest.substring(colon + 1) : null;
                if (!name.isEmpty() && !hasField(className, name, desc, null, new HashSet<>())) {
                    return warnMissing(mixinClassName, targetClassName, "@At " + type + " member", name, desc);
                }
            } else if ("NEW".equals(type)) {
                int paren = rest.indexOf('(');
                String name = paren >= 0 ? rest.substring(0, paren) : rest;
                String desc = paren >= 0 ? rest.substring(paren) : null;
                // Only a constructor named "<init>" is looked up. Other NEW members pass without a
                // check.
                if ("<init>".equals(name) && !hasMethod(className, name, desc, null, new HashSet<>())) {
                    return warnMissing(mixinClassName, targetClassName, "@At NEW constructor", name, desc);
                }
            }
        }
        return true;
    }

    /**
     * Searches the class, then its superclass chain, then its interfaces, depth first. A null
     * descriptor or null staticFlag matches anything. Class names may be dotted or internal,
     * because readClass accepts both.
     */
    private static boolean hasField(String className, String name, String desc, Boolean staticFlag, Set<String> visited) {
        // visited stops repeated work on interfaces reached by more than one path. A null name,
        // which is the superName of the root class, ends the walk with false.
        if (className == null || !visited.add(className)) return false;
        ClassNode node = readClass(className);
        if (node == null) return false;
        for (FieldNode field : node.fields) {
            if (field.name.equals(name) && (desc == null || field.desc.equals(desc))
                    && (staticFlag == null || staticFlag == isStatic(field.access))) return true;
        }
        // An unreadable supertype only ends that branch. The other interfaces are still searched.
        if (hasField(node.superName, name, desc, staticFlag, visited)) return true;
        for (String itf : node.interfaces) if (hasField(itf, name, desc, staticFlag, visited)) return true;
        return false;
    }

    /**
     * Same walk as hasField but over methods, so inherited and interface-declared methods count as
     * present in the target.
     */
    private static boolean hasMethod(String className, String name, String desc, Boolean staticFlag, Set<String> visited) {
        if (className == null || !visited.add(className)) return false;
        ClassNode node = readClass(className);
        if (node == null) return false;
        for (MethodNode method : node.methods) {
            if (method.name.equals(name) && (desc == null || method.desc.equals(desc))
                    && (staticFlag == null || staticFlag == isStatic(method.access))) return true;
        }
        if (hasMethod(node.superName, name, desc, staticFlag, visited)) return true;
        for (String itf : node.interfaces) if (hasMethod(itf, name, desc, staticFlag, visited)) return true;
        return false;
    }

    private static String accessorFieldDescriptor(MethodNode method) {
        Type[] args = Type.getArgumentTypes(method.desc);
        Type ret = Type.getReturnType(method.desc);
        if (args.length == 1 && ret.getSort() == Type.VOID) return args[0].getDescriptor();
        if (args.length == 0 && ret.getSort() != Type.VOID) return ret.getDescriptor();
        return null;
    }

    /**
     * Always returns false, so callers can log and report a mismatch in one return statement.
     */
    private static boolean warnMissing(String mixinClassName, String targetClassName, String memberType, String name, String desc) {
        LOGGER.warn("Mixin {} no longer matches {}: missing {} {}{}; skipping mixin",
                mixinClassName, targetClassName, memberType, name, desc == null ? "" : desc);
        return false;
    }

    /**
     * Mixin annotations are kept in the class file but not at runtime, so they normally appear in
     * the invisible list. The visible list is searched first and the invisible one only if that
     * finds nothing.
     */
    private static AnnotationNode getAnnotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        AnnotationNode node = findAnnotation(visible, desc);
        return node != null ? node : findAnnotation(invisible, desc);
    }

    /**
     * A null list, which ASM leaves when a member has no annotations of that kind, returns null.
     */
    private static AnnotationNode findAnnotation(List<AnnotationNode> annotations, String desc) {
        if (annotations != null) {
            for (AnnotationNode annotation : annotations) {
                if (desc.equals(annotation.desc)) return annotation;
            }
        }
        return null;
    }

    /**
     * ASM stores annotation values as an alternating name, value list. Keys sit at even indexes,
     * and the i + 1 bound ignores a trailing key that has no value.
     */
    private static Object annotationValueObject(AnnotationNode annotation, String key) {
        if (annotation.values != null) {
            for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                if (key.equals(annotation.values.get(i))) return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Returns a non-empty string value, or the first non-empty string in an array value, and
     * otherwise the fallback. A method = {"", "tick"} therefore gives "tick", and an explicit
     * value = "" gives the fallback.
     */
    private static String stringValue(AnnotationNode annotation, String key, String fallback) {
        Object value = annotationValueObject(annotation, key);
        if (value instanceof String s && !s.isEmpty()) return s;
        if (value instanceof List<?> list) {
            for (Object o : list) if (o instanceof String s && !s.isEmpty()) return s;
        }
        return fallback;
    }

    /**
     * Turns a single string or an array value into a list of strings and drops non-string
     * elements. A missing value gives an empty list, so an injector without a method attribute
     * passes its name check.
     */
    private static List<String> strings(Object value) {
        if (value instanceof String s) return List.of(s);
        if (value instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object o : list) if (o instanceof String s) result.add(s);
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * When Mixin's accessor name parser finds no recognised prefix it returns null, and the method
     * name is then used unchanged as the member name.
     */
    private static String inflectedName(String methodName) {
        AccessorInfo.AccessorName inflected = AccessorInfo.AccessorName.of(methodName);
        return inflected != null ? inflected.name : methodName;
    }

    private static boolean isStatic(int access) { return (access & Opcodes.ACC_STATIC) != 0; }

    /**
     * Only successful reads are cached, so a missing class is looked up again each time it is
     * asked for. Any read or parse failure is logged at debug level and treated as "not found".
     */
    private static ClassNode readClass(String className) {
        ClassNode cached = CLASS_CACHE.get(className);
        if (cached != null) return cached;
        ClassLoader loader = classLoader();
        if (loader == null) return null;
        // Replacing '.' with '/' leaves an internal name unchanged, so "com.x.Foo" and "com/x/Foo"
        // both resolve to "com/x/Foo.class".
        try (InputStream is = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (is == null) return null;
            ClassNode node = new ClassNode();
            // Method bodies, debug data and frames are skipped because only declarations and
            // annotations are compared.
            new ClassReader(is).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            CLASS_CACHE.put(className, node);
            return node;
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("Could not read {} while validating mixins", className, e);
            return null;
        }
    }

    /**
     * Prefers the thread's context loader and falls back to the loader that loaded this plugin.
     */
    private static ClassLoader classLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : MysticMonstrosityFixesMixinPlugin.class.getClassLoader();
    }

    /**
     * Looks up the .class resource without defining or initialising the class, so a required-class
     * check does not load the mod class early.
     */
    private static boolean isClassPresent(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = MysticMonstrosityFixesMixinPlugin.class.getClassLoader();
        return loader != null && loader.getResource(className.replace('.', '/') + ".class") != null;
    }
    /**
     * The loader is captured again before the installs, so the three install calls see the current
     * context loader even if onLoad failed. One failure stops the installs that follow it and is
     * logged.
     */
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
        try {
            Ae2CraftingTreeMixinCompat.setResourceLoader(Thread.currentThread().getContextClassLoader());
            ModResourceLoader.capture(Thread.currentThread().getContextClassLoader());
            Ae2CraftingTreeMixinCompat.installIfEnabled();
            ExtendedAePlusAcoCompat.installIfEnabled();
            EnchantmentLevelBreakAnvilMixinTweak.installIfEnabled();
        } catch (Exception | LinkageError e) {
            LOGGER.warn("Could not install early mixin compatibility tweaks", e);
        }
    }
    /**
     * Mixin treats the returned names as relative to this config's package. Other packages and a
     * disabled EmbeddiumShaderPageMixin switch give no extra mixins, and so does a missing shader
     * loader class file. Once enabled, all seven are added together.
     */
    @Override
    public List<String> getMixins() {
        try {
            if (!mixinPackage.endsWith(".experimental")) return Collections.emptyList();
            if (!MysticMixinConfig.allow("com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas.EmbeddiumShaderPageMixin")) {
                return Collections.emptyList();
            }
            if (!isClassPresent("me.jellysquid.mods.sodium.client.gl.shader.ShaderLoader")) {
                LOGGER.warn("Embeddium/Sodium shader loader was not found; skipping experimental block atlas mixins");
                return Collections.emptyList();
            }
            return List.of(
                    "blockatlas.EmbeddiumBlockRendererPageMixin",
                    "blockatlas.EmbeddiumChunkBindMixin",
                    "blockatlas.EmbeddiumCompactVertexPageMixin",
                    "blockatlas.EmbeddiumVanillaLikeVertexPageMixin",
                    "blockatlas.EmbeddiumVanillaVertexFormatMixin",
                    "blockatlas.EmbeddiumShaderPageMixin",
                    "blockatlas.EmbeddiumShaderParserMixin"
            );
        } catch (Exception | LinkageError e) {
            LOGGER.warn("Could not determine optional experimental mixins; skipping them", e);
            return Collections.emptyList();
        }
    }
    /**
     * The snapshot holds names only. If taking it fails, no entry is stored, and postApply later
     * finds null and skips the audit for this pair.
     */
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        try {
            PRE_APPLY_METHODS.put(applyKey(targetClassName, mixinClassName), methodNames(targetClass));
        } catch (Exception | LinkageError e) {
            LOGGER.warn("Could not snapshot {} before applying {}; injector audit disabled for this mixin", targetClassName, mixinClassName, e);
        }
    }

    /**
     * Always delegates to the audit, which catches its own errors, so postApply never throws.
     */
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        warnAboutFailedInjectors(targetClassName, targetClass, mixinClassName);
    }

    private static void warnAboutFailedInjectors(String targetClassName, ClassNode targetClass, String mixinClassName) {
        try {
            int nameStart = mixinClassName.lastIndexOf('.');
            String mixinSimpleName = nameStart >= 0 ? mixinClassName.substring(nameStart + 1) : mixinClassName;
            if (RUNTIME_TARGET_MIXINS.contains(mixinSimpleName)) {
                return;
            }

            // Removing the snapshot here keeps it from being reused by a later application of the
            // same pair.
            Set<String> before = PRE_APPLY_METHODS.remove(applyKey(targetClassName, mixinClassName));
            ClassNode mixin = readClass(mixinClassName);
            if (before == null || mixin == null) return;

            // For example, before {tick, <init>} and after {tick, <init>, handler$ab$onTick} leave
            // added = {handler$ab$onTick}.
            Set<String> added = methodNames(targetClass);
            added.removeAll(before);
            for (MethodNode method : mixin.methods) {
                AnnotationNode injector = getInjectorAnnotation(method);
                if (injector == null) continue;

                Set<String> handlers = new HashSet<>();
                for (String addedName : added) {
                    // The name matches either unchanged or after any '$'-separated prefix, so
                    // "handler$ab$onTick" is credited to the mixin method onTick.
                    if (addedName.equals(method.name) || addedName.endsWith("$" + method.name)) handlers.add(addedName);
                }
                if (handlers.isEmpty()) {
                    LOGGER.warn("Mixin {} injector {}{} did not apply to {}; the target method or @At no longer matches",
                            mixinClassName, method.name, method.desc, targetClassName);
                    continue;
                }

                // With two @At entries and one call found, this logs "applied 1/2". An injector
                // without @At entries gives expected 0 and is never flagged here.
                int expected = atNodes(injector).size();
                int applied = countHandlerCalls(targetClass, handlers);
                if (expected > 0 && applied < expected) {
                    LOGGER.warn("Mixin {} injector {}{} applied {}/{} injection point(s) to {}; some @At targets no longer match",
                            mixinClassName, method.name, method.desc, applied, expected, targetClassName);
                }
            }
        } catch (Exception | LinkageError e) {
            LOGGER.warn("Could not audit injectors of {} on {}", mixinClassName, targetClassName, e);
        }
    }

    private static AnnotationNode getInjectorAnnotation(MethodNode method) {
        for (String annotationDesc : INJECTOR_ANNOTATIONS) {
            AnnotationNode annotation = getAnnotation(method.visibleAnnotations, method.invisibleAnnotations, annotationDesc);
            if (annotation != null) return annotation;
        }
        return null;
    }

    /**
     * Counts method call instructions, across all methods of the modified target, whose name is
     * one of the handler names. Owner and descriptor are ignored, so each call site counts once
     * whatever class it is made on.
     */
    private static int countHandlerCalls(ClassNode targetClass, Set<String> handlerNames) {
        int calls = 0;
        for (MethodNode method : targetClass.methods) {
            if (method.instructions == null) continue;
            AbstractInsnNode instruction = method.instructions.getFirst();
            while (instruction != null) {
                if (instruction instanceof MethodInsnNode call && handlerNames.contains(call.name)) calls++;
                instruction = instruction.getNext();
            }
        }
        return calls;
    }

    /**
     * The at attribute holds one nested annotation or an array of them. Both forms become a list,
     * and a missing value gives an empty list.
     */
    private static List<AnnotationNode> atNodes(AnnotationNode injector) {
        Object atValue = annotationValueObject(injector, "at");
        List<AnnotationNode> atNodes = new ArrayList<>();
        if (atValue instanceof AnnotationNode at) {
            atNodes.add(at);
        } else if (atValue instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof AnnotationNode at) atNodes.add(at);
            }
        }
        return atNodes;
    }

    /**
     * Collects names without descriptors, so overloads share one entry and a method added as a new
     * overload of an existing name does not show up in the difference.
     */
    private static Set<String> methodNames(ClassNode classNode) {
        Set<String> names = new HashSet<>();
        if (classNode != null) {
            for (MethodNode method : classNode.methods) names.add(method.name);
        }
        return names;
    }

    /**
     * The NUL separator keeps pairs such as ("a", "bc") and ("ab", "c") from producing the same
     * key.
     */
    private static String applyKey(String targetClassName, String mixinClassName) {
        return targetClassName + '\0' + mixinClassName;
    }
}

/*
 * Follows the paged block atlas to where it is drawn: Embeddium's vertex encoders and
 * BlockRenderer keep each sprite's page, its chunk shaders sample a texture array by page, the
 * game's core shaders are rewritten when compiled and bound to the array when applied, and terrain
 * particles move to the mod's own shader. Shaders are compiled from in-memory files, and their
 * final fragment source is read back from GL20.SHADER_SOURCES.
 */
package com.veldara.mysticmonstrosityfixes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import me.jellysquid.mods.sodium.client.SodiumClientMod;
import me.jellysquid.mods.sodium.client.gl.shader.ShaderConstants;
import me.jellysquid.mods.sodium.client.gl.shader.ShaderLoader;
import me.jellysquid.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.material.Material;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.impl.CompactChunkVertex;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.impl.VanillaLikeChunkVertex;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.Unit;
import net.minecraft.world.inventory.InventoryMenu;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

import standin.gl.GL20;
import standin.gl.GlCalls;

/** The paged block atlas where it is drawn: Embeddium's chunks, the game's shaders, terrain particles. */
class BlockAtlasRenderTest {
    /** A block atlas stitched onto two pages and uploaded, as after a resource reload. */
    static TextureAtlas uploadedAtlas(String prefix) {
        TextureAtlas atlas = new TextureAtlas(InventoryMenu.f_39692_);
        // Five 16x16 sprites on 32x32 pages need two, so the upload takes the array path.
        atlas.upload(BlockAtlasPagesTest.stitch(32, BlockAtlasPagesTest.sprites(prefix, 5), 0));
        return atlas;
    }

    @Test
    void embeddiumChunkVerticesKeepThePageAndItsChunkShadersSampleTheArray() {
        assertTrue(SodiumClientMod.canUseVanillaVertices());
        ChunkVertexEncoder.Vertex vertex = new ChunkVertexEncoder.Vertex();
        // U 2.25 is page 2, a quarter across; V 1.0 is the page's bottom edge.
        vertex.u = 2.25f;
        vertex.v = 1.0f;
        // 32 zeroed bytes, enough for one encoded vertex of either format; freed in finally.
        long memory = MemoryUtil.nmemCalloc(1, 32);
        try {
            // The vanilla-like format stores U and V as floats at offsets 16 and 20, with the page
            // still inside U.
            new VanillaLikeChunkVertex().getEncoder().write(memory, new Material(5), vertex, 3);
            assertEquals(2.25f, MemoryUtil.memGetFloat(memory + 16));
            assertEquals(1.0f, MemoryUtil.memGetFloat(memory + 20));

            new CompactChunkVertex().getEncoder().write(memory, new Material(5), vertex, 3);
            // The compact format keeps only the fraction, 0.25, in its texture field.
            assertEquals(0.25f, CompactChunkVertex.decodeTexture(MemoryUtil.memGetShort(memory + 10)));
            // A sprite touching the page's bottom edge keeps V = 1.
            assertEquals(1.0f, CompactChunkVertex.decodeTexture(MemoryUtil.memGetShort(memory + 12)));
            // The page moves into the material byte above material 5's low three bits: 5 | 2 << 3
            // = 21; offset 19 holds the 3 given as the write's last argument.
            assertEquals(5 | 2 << 3, MemoryUtil.memGetByte(memory + 18));
            assertEquals(3, MemoryUtil.memGetByte(memory + 19));
        } finally {
            MemoryUtil.nmemFree(memory);
        }

        SpriteLoader.Preparations preparations = BlockAtlasPagesTest.stitch(32, BlockAtlasPagesTest.sprites("chunk", 5), 0);
        TextureAtlasSprite later = preparations.f_243807_().values().stream()
                .filter(sprite -> BlockAtlasPages.pageOf(sprite) == 1).findFirst().orElseThrow();
        // Four vertices of eight ints each; ints 4 and 12 are U of vertices 0 and 1.
        int[] quad = new int[32];
        quad[4] = Float.floatToRawIntBits(0.25f);
        quad[12] = Float.floatToRawIntBits(1.25f);
        ChunkVertexEncoder.Vertex[] vertices = ChunkVertexEncoder.Vertex.uninitializedQuad();
        // Vertex 0's U, 0.25, carries no page and vertex 1's, 1.25, already does; both come out
        // 1.25 for the page-1 sprite, so the page is added only where missing.
        new BlockRenderer().writeGeometry(vertices, quad, later);
        assertEquals(1.25f, vertices[0].u);
        assertEquals(1.25f, vertices[1].u);

        String vertexShader = ShaderLoader.loadShader(new ResourceLocation("sodium", "blocks/block_layer_opaque.vsh"),
                ShaderConstants.of("USE_VERTEX_COMPRESSION"));
        assertTrue(vertexShader.contains("flat out uint v_AtlasPage;"), vertexShader);
        // The compressed vertex shader takes the page from bits 3 to 7 of the material parameters,
        // matching the byte packed above.
        assertTrue(vertexShader.contains("v_AtlasPage = (_material_params >> 3u) & 31u;"), vertexShader);
        String fragmentShader = ShaderLoader.loadShader(new ResourceLocation("sodium", "blocks/block_layer_opaque.fsh"),
                ShaderConstants.of());
        // The fragment shader samples a sampler2DArray with that page as the layer.
        assertTrue(fragmentShader.contains("uniform sampler2DArray u_BlockTex;\nflat in uint v_AtlasPage;"), fragmentShader);
        assertTrue(fragmentShader.contains("texture(u_BlockTex, vec3(v_TexCoord, float(v_AtlasPage)), v_MaterialMipBias)"));

        TextureAtlas atlas = uploadedAtlas("chunkbind");
        GlCalls.CALLS.clear();
        // Starting a chunk pass with the atlas id binds the array instead.
        new ShaderChunkRenderer().begin(atlas.m_117963_());
        assertTrue(GlCalls.CALLS.contains("glBindTexture 35866 " + BlockAtlasPages.arrayId()), GlCalls.CALLS.toString());
    }

    /**
     * One ordinary sample of Sampler0 at texCoord0, the pattern the in-place patch is checked
     * against below.
     */
    static final String FRAGMENT = """
            #version 150
            uniform sampler2D Sampler0;
            in vec2 texCoord0;
            out vec4 fragColor;
            void main() {
                fragColor = texture(Sampler0, texCoord0);
            }
            """;

    /** A shader as a resource pack holds it: its json, vertex and fragment program. */
    static ShaderInstance shader(String namespace, String name) throws Exception {
        return shader(namespace, name, FRAGMENT);
    }

    static ShaderInstance shader(String namespace, String name, String fragment) throws Exception {
        // The minecraft namespace is left off program names; others stay, as in
        // othermod:rendertype_entity_cutout_emissive.
        String program = namespace.equals("minecraft") ? name : namespace + ":" + name;
        Map<String, String> files = Map.of(
                namespace + ":shaders/core/" + name + ".json", "{\"vertex\": \"" + program + "\", \"fragment\": \"" + program
                        + "\", \"samplers\": [{\"name\": \"Sampler0\"}]}",
                namespace + ":shaders/core/" + name + ".vsh", "#version 150\nvoid main() {}\n",
                namespace + ":shaders/core/" + name + ".fsh", fragment);
        // Ids are looked up by their full string; anything not in files gives an empty Optional.
        ResourceProvider provider = id -> Optional.ofNullable(files.get(id.toString())).map(text ->
                new Resource(null, () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        // Constructing the ShaderInstance compiles it, which is when the patching shows.
        return new ShaderInstance(provider, new ResourceLocation(namespace, name), DefaultVertexFormat.f_85813_);
    }

    static String fragmentSource(ShaderInstance shader) {
        // The source handed to GL for the fragment program, after any rewriting.
        return GL20.SHADER_SOURCES.get(shader.getFragmentProgram().getId());
    }

    @Test
    void blockAtlasShadersArePatchedWhenCompiledAndGetTheArrayWhenApplied() throws Exception {
        TextureAtlas atlas = uploadedAtlas("shaders");
        int array = BlockAtlasPages.arrayId();
        // A game shader and a mod's shader, which are patched in different ways below.
        ShaderInstance solid = shader("minecraft", "rendertype_solid");
        ShaderInstance modEntity = shader("othermod", "rendertype_entity_cutout_emissive");
        ShaderInstance shipped;
        ShaderInstance fetching;
        // Only the two pack variants below are compiled while this logger is captured.
        try (LoggedLines log = new LoggedLines(BlockAtlasPages.class.getName())) {
            // Pack solid shaders whose samples can't be patched in place: one by its coordinates,
            // one by a texel fetch beside its ordinary sample.
            shipped = shader("minecraft", "rendertype_solid", FRAGMENT.replace("texCoord0)", "texCoord0 * 1.0)"));
            fetching = shader("minecraft", "rendertype_solid", FRAGMENT.replace(");", ") + texelFetch(Sampler0, ivec2(0), 0);"));
            // Each of the two logs its own fallback line.
            assertEquals(2, log.lines.stream().filter(line -> line.endsWith("using the shipped paged copy")).count(), log.lines.toString());
        }
        try {
            // All three solid variants end with Sampler0 declared as an array and sampled through
            // mmf_blockAtlasUv.
            for (ShaderInstance paged : List.of(solid, shipped, fetching)) {
                assertTrue(fragmentSource(paged).contains("uniform sampler2DArray Sampler0;"), fragmentSource(paged));
                assertTrue(fragmentSource(paged).contains("texture(Sampler0, mmf_blockAtlasUv(texCoord0))"));
            }
            // The fallback is the shipped file, not a patch of the pack's: its fog line is nowhere
            // in FRAGMENT.
            assertTrue(fragmentSource(shipped).contains("fragColor = linear_fog(color,"), fragmentSource(shipped));
            // The mod shader gains a separate MmfPages array sampler, and its sample becomes an
            // mmf_blockAtlasSample call.
            assertTrue(fragmentSource(modEntity).contains("uniform sampler2DArray MmfPages;"), fragmentSource(modEntity));
            assertTrue(fragmentSource(modEntity).contains("fragColor = mmf_blockAtlasSample(texCoord0);"));

            // Binding 0 first keeps the apply's bind from being skipped as already current.
            RenderSystem.bindTexture(0);
            solid.m_173350_("Sampler0", atlas.m_117963_());
            GlCalls.CALLS.clear();
            solid.apply();
            // Sampler0 set to the atlas id ends up binding the array.
            assertTrue(GlCalls.CALLS.contains("glBindTexture 35866 " + array), GlCalls.CALLS.toString());

            modEntity.m_173350_("Sampler0", atlas.m_117963_());
            GlCalls.CALLS.clear();
            modEntity.apply();
            // The mod shader gets the array on a texture unit of its own, the one named unit12,
            // with a matching integer uniform and a float uniform of 1000.
            int unit12 = GlCalls.CALLS.indexOf("glActiveTexture 33996");
            assertTrue(unit12 >= 0, GlCalls.CALLS.toString());
            assertEquals("glBindTexture 35866 " + array, GlCalls.CALLS.get(unit12 + 1));
            assertTrue(GlCalls.CALLS.stream().anyMatch(call -> call.startsWith("glUniform1i ") && call.endsWith(" 12")));
            assertTrue(GlCalls.CALLS.stream().anyMatch(call -> call.startsWith("glUniform1f ") && call.endsWith(" 1000")));
        } finally {
            // Closes all four, including the fallbacks built inside the log capture.
            solid.close();
            modEntity.close();
            shipped.close();
            fetching.close();
        }
    }

    @Test
    void terrainParticlesUseTheModsParticleShaderOnceTheAtlasIsPaged() throws Exception {
        // A fresh client whose resource manager is reloaded with only this mod's own code location
        // as a pack, so its shader files resolve.
        Minecraft minecraft = new Minecraft();
        Path modRoot = Path.of(BlockAtlasPages.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ((ReloadableResourceManager) minecraft.m_91098_()).createReload(Runnable::run, Runnable::run,
                CompletableFuture.completedFuture(Unit.INSTANCE), List.of(new PathPackResources("mod", modRoot, true)));
        // Leaves a paged atlas in place for the particle sheet to see.
        uploadedAtlas("particles");

        // Clears the current shader so the one read back must have been set by begin.
        RenderSystem.setShader(() -> null);
        ParticleRenderType.TERRAIN_SHEET.begin(new BufferBuilder(), new TextureManager());
        ShaderInstance shader = RenderSystem.getShader();
        // Starting the terrain sheet set the mod's particle shader, which is patched like the
        // solid shader.
        assertEquals("mysticmonstrosityfixes:mmf_block_particle", shader.m_173365_());
        assertTrue(fragmentSource(shader).contains("uniform sampler2DArray Sampler0;"), fragmentSource(shader));
        assertTrue(fragmentSource(shader).contains("texture(Sampler0, mmf_blockAtlasUv(texCoord0))"));
    }
}

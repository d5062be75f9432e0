// Stand-in for Minecraft's ShaderInstance: reads shaders/core/<name>.json, compiles its vertex and
// fragment programs (Forge's namespaced names) and applies its samplers. No GL here: program ids
// come from the recording GL stand-ins.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final int programId;
    private final List<String> samplerNames = new ArrayList<>();
    private final Map<String, Object> samplerMap = new LinkedHashMap<>();
    private final Program fragmentProgram;

    public ShaderInstance(ResourceProvider provider, ResourceLocation shaderLocation, VertexFormat format)
            throws IOException {
        this.name = shaderLocation.m_135827_().equals("minecraft") ? shaderLocation.m_135815_() : shaderLocation.toString();
        ResourceLocation json = new ResourceLocation(shaderLocation.m_135827_(),
                "shaders/core/" + shaderLocation.m_135815_() + ".json");
        JsonObject object;
        try (Reader reader = new InputStreamReader(open(provider, json), StandardCharsets.UTF_8)) {
            object = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // Only sampler names are read here; Minecraft also reads the file's uniforms, blend and
        // attributes.
        if (object.has("samplers")) {
            for (JsonElement sampler : object.getAsJsonArray("samplers")) {
                samplerNames.add(sampler.getAsJsonObject().get("name").getAsString());
            }
        }
        getOrCreate(provider, Program.Type.VERTEX, object.get("vertex").getAsString());
        this.fragmentProgram = getOrCreate(provider, Program.Type.FRAGMENT, object.get("fragment").getAsString());
        // The program is created but no shaders are attached or linked here, unlike Minecraft,
        // which links it and looks up its uniform and sampler locations.
        this.programId = GlStateManager.glCreateProgram();
    }

    private static InputStream open(ResourceProvider provider, ResourceLocation id) throws IOException {
        Resource resource = provider.m_213713_(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
        return resource.m_215507_();
    }

    private static Program getOrCreate(ResourceProvider provider, Program.Type type, String name) throws IOException {
        ResourceLocation location = new ResourceLocation(name);
        ResourceLocation file = new ResourceLocation(location.m_135827_(),
                "shaders/core/" + location.m_135815_() + type.getExtension());
        try (InputStream stream = open(provider, file)) {
            return Program.compileShader(type, name, stream, "stand-in", new GlslPreprocessor() {
                @Override
                public String applyImport(boolean relative, String imported) {
                    ResourceLocation include = new ResourceLocation(location.m_135827_(), "shaders/include/" + imported);
                    try (InputStream in = open(provider, include)) {
                        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    } catch (IOException exception) {
                        return null;
                    }
                }
            });
        }
    }

    /** setSampler */
    public void m_173350_(String sampler, Object texture) {
        samplerMap.put(sampler, texture);
    }

    /** Uses the program and binds each sampler's texture on its unit. */
    public void apply() {
        ProgramManager.glUseProgram(programId);
        int previous = GlStateManager._getActiveTexture();
        for (int unit = 0; unit < samplerNames.size(); unit++) {
            Object texture = samplerMap.get(samplerNames.get(unit));
            // Only Integer ids are bound here; Minecraft also takes the id of a render target or
            // texture and sets each sampler uniform to its unit.
            if (texture instanceof Integer id) {
                RenderSystem.activeTexture(33984 + unit);
                RenderSystem.bindTexture(id);
            }
        }
        GlStateManager._activeTexture(previous);
    }

    /** getName */
    public String m_173365_() {
        return name;
    }

    /** getId */
    public int m_108943_() {
        return programId;
    }

    public Program getFragmentProgram() {
        return fragmentProgram;
    }

    @Override
    public void close() {
        GlStateManager.glDeleteProgram(programId);
    }
}

/*
 * Rewrites GLSL fragment shader source so that block atlas samples can reach extra pages held in a
 * sampler2DArray, where the integer part of uv.x selects the layer. patchFragment turns Sampler0
 * itself into an array, patchSharedFragment keeps it and blends with an MmfPages array, and
 * patchLitterAtlas does the same for AtlasSampler. If any access would be left unwrapped, each
 * returns FAILED with the source unchanged. Name tests pick shaders by substrings of their simple
 * name. Two concurrent sets record patched shader names in both full and simple form, for
 * usesArray and usesShared to look up.
 */
package com.veldara.mysticmonstrosityfixes;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BlockAtlasShaderPatch {
	/**
	 * PATCHED also covers source that already carried the patch, and UNTOUCHED means no matching
	 * sampler declaration was found; FAILED always comes with the caller's original source.
	 */
	public enum Status {
		PATCHED,
		UNTOUCHED,
		FAILED
	}

	public record Fragment(Status status, String source) {
	}

	/**
	 * Concurrent key sets, so add, remove and contains need no outside locking; each name is
	 * stored in full and simple form.
	 */
	private static final Set<String> PATCHED = ConcurrentHashMap.newKeySet();
	private static final Set<String> SHARED = ConcurrentHashMap.newKeySet();
	/**
	 * The lookbehind keeps isampler2D and usampler2D from matching, and sampler2DArray fails
	 * because whitespace must follow sampler2D directly.
	 */
	private static final Pattern SAMPLER2D =
		Pattern.compile("(?<![A-Za-z0-9_])sampler2D\\s+Sampler0\\b");
	/**
	 * Only a single identifier is matched as the coordinate. Group 2 keeps the following comma or
	 * paren, so texture(Sampler0, uv, bias) becomes texture(Sampler0, mmf_blockAtlasUv(uv), bias);
	 * any other coordinate expression is left for LEFTOVER to catch.
	 */
	private static final Pattern SAMPLE =
		Pattern.compile("texture\\s*\\(\\s*Sampler0\\s*,\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*([,)])");
	private static final Pattern SAMPLE_LOD =
		Pattern.compile("textureLod\\s*\\(\\s*Sampler0\\s*,\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*,");
	private static final Pattern TEXTURE_SIZE =
		Pattern.compile("textureSize\\s*\\(\\s*Sampler0\\s*,");
	// A Sampler0 sample whose coordinates are not wrapped by mmf_blockAtlasUv: texture, textureLod
	// and the fetch, offset, gradient and gather forms. textureSize and textureQuery* are no samples.
	private static final Pattern LEFTOVER =
		Pattern.compile("(?:texture(?!Size|Query)[A-Za-z]*|texelFetch[A-Za-z]*)\\s*\\(\\s*Sampler0\\s*,(?!\\s*mmf_blockAtlasUv\\b)");
	private static final Pattern LITTER_ATLAS =
		Pattern.compile("texture\\s*\\(\\s*AtlasSampler\\s*,\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*\\)");
	/**
	 * Both textures are always read. step(1.0, uv.x) is 0 below 1, so uv.x 0.4 takes the base
	 * atlas, while uv.x 1.3 takes layer 1 at x 0.3.
	 */
	private static final String LITTER_HELPER = """
		uniform sampler2DArray MmfPages;
		vec3 mmf_blockAtlasUv(vec2 uv) {
		    return vec3(uv.x - floor(uv.x), uv.y, floor(uv.x));
		}
		vec4 mmf_litterAtlas(vec2 uv) {
		    vec4 onPage = texture(MmfPages, mmf_blockAtlasUv(uv));
		    vec4 onBase = texture(AtlasSampler, uv);
		    return mix(onBase, onPage, step(1.0, uv.x));
		}
		""";

	/**
	 * In GLSL, textureSize on a sampler2DArray returns an ivec3 with the layer count last, so .xy
	 * gives back the ivec2 the original call produced.
	 */
	private static final String HELPER = """
		vec3 mmf_blockAtlasUv(vec2 uv) {
		    return vec3(uv.x - floor(uv.x), uv.y, floor(uv.x));
		}
		ivec2 mmf_blockAtlasSize(int lod) {
		    return textureSize(Sampler0, lod).xy;
		}
		""";

	/**
	 * MmfAtlasBound scales the step, so at 0 every sample falls back to Sampler0 whatever uv.x is.
	 */
	private static final String SHARED_HELPER = """
		uniform sampler2DArray MmfPages;
		vec3 mmf_blockAtlasUv(vec2 uv) {
		    return vec3(uv.x - floor(uv.x), uv.y, floor(uv.x));
		}
		uniform float MmfAtlasBound;
		vec4 mmf_blockAtlasSample(vec2 uv) {
		    vec4 onPage = texture(MmfPages, mmf_blockAtlasUv(uv));
		    vec4 onBase = texture(Sampler0, uv);
		    return mix(onBase, onPage, step(1.0, uv.x) * MmfAtlasBound);
		}
		vec4 mmf_blockAtlasSampleLod(vec2 uv, float lod) {
		    vec4 onPage = textureLod(MmfPages, mmf_blockAtlasUv(uv), lod);
		    vec4 onBase = textureLod(Sampler0, uv, lod);
		    return mix(onBase, onPage, step(1.0, uv.x) * MmfAtlasBound);
		}
		""";

	private BlockAtlasShaderPatch() {
	}

	public static boolean usesArray(String name) {
		if (name == null) return false;
		return PATCHED.contains(name) || PATCHED.contains(simpleName(name));
	}

	public static boolean usesShared(String name) {
		if (name == null) return false;
		return SHARED.contains(name) || SHARED.contains(simpleName(name));
	}

	public static void remember(String name) {
		if (name == null) return;
		PATCHED.add(name);
		PATCHED.add(simpleName(name));
	}

	/**
	 * Removes both forms, so another full name sharing the same simple name keeps only its
	 * full-name entry.
	 */
	public static void forget(String name) {
		if (name == null) return;
		PATCHED.remove(name);
		PATCHED.remove(simpleName(name));
	}

	public static void rememberShared(String name) {
		if (name == null) return;
		SHARED.add(name);
		SHARED.add(simpleName(name));
	}

	public static void forgetShared(String name) {
		if (name == null) return;
		SHARED.remove(name);
		SHARED.remove(simpleName(name));
	}

	/**
	 * The namespace test runs on the full name because simpleName strips the namespace.
	 */
	public static boolean isSharedAtlasShader(String name) {
		if (name == null || name.contains("journeymap:")) return false;
		String simple = simpleName(name);
		if (simple.contains("glint") || simple.contains("shadow") || simple.contains("armor")
			|| simple.contains("eyes") || simple.contains("energy") || simple.contains("leash")
			|| simple.contains("beacon") || simple.contains("lightning") || simple.contains("text")
			|| simple.contains("particle") || simple.contains("gui")) return false;
		// Names with no_outline pass here, so rendertype_entity_cutout_no_outline still reaches
		// the include list.
		if (simple.contains("outline") && !simple.contains("no_outline")) return false;
		return simple.contains("rendertype_entity") || simple.contains("item_entity")
			|| simple.contains("rendertype_translucent") || simple.contains("rendertype_cutout")
			|| simple.contains("rendertype_tripwire") || simple.contains("position_tex")
			|| simple.contains("fluid");
	}

	public static boolean isBlockAtlasShader(String name) {
		if (name == null) return false;
		String simple = simpleName(name);
		// These exact names are accepted before the exclusions, which would otherwise reject
		// mmf_block_particle for containing particle.
		if (simple.equals("mmf_block_particle") || simple.equals("block_lit")) return true;
		if (simple.contains("entity") || simple.contains("armor") || simple.contains("glint")
			|| simple.contains("text") || simple.contains("gui") || simple.contains("beacon")
			|| simple.contains("leash") || simple.contains("lightning") || simple.contains("eyes")
			|| simple.contains("outline") || simple.contains("energy") || simple.contains("portal")
			|| simple.contains("particle") || simple.contains("position_tex")
			|| simple.contains("rendertype_cutout") || simple.contains("rendertype_translucent")
			|| simple.contains("rendertype_tripwire")) {
			return false;
		}
		return simple.contains("rendertype_solid") || simple.contains("block_atlas");
	}

	/**
	 * name must not be null, and every caller here checks first. For example,
	 * minecraft:shaders/core/rendertype_solid.fsh loses its path to give rendertype_solid.fsh,
	 * then drops the four-character extension to give rendertype_solid.
	 */
	public static String simpleName(String name) {
		int slash = name.lastIndexOf('/');
		if (slash >= 0) name = name.substring(slash + 1);
		int colon = name.lastIndexOf(':');
		if (colon >= 0) name = name.substring(colon + 1);
		if (name.endsWith(".fsh") || name.endsWith(".vsh")) {
			name = name.substring(0, name.length() - 4);
		}
		return name;
	}

	public static Fragment patchFragment(String source) {
		// Source that already declares an array Sampler0 is reported as PATCHED and returned as
		// is, so it is never rewritten twice.
		if (source.contains("sampler2DArray Sampler0") || source.contains("sampler2DArray\tSampler0")) {
			return new Fragment(Status.PATCHED, source);
		}
		if (!SAMPLER2D.matcher(source).find()) return new Fragment(Status.UNTOUCHED, source);

		// Three passes, each feeding the next: textureLod, then texture, then textureSize.
		// replacements counts rewrites across all three.
		Matcher lods = SAMPLE_LOD.matcher(source);
		StringBuffer withLod = new StringBuffer();
		int replacements = 0;
		while (lods.find()) {
			replacements++;
			lods.appendReplacement(withLod, "textureLod(Sampler0, mmf_blockAtlasUv($1),");
		}
		lods.appendTail(withLod);

		Matcher samples = SAMPLE.matcher(withLod);
		StringBuffer rewritten = new StringBuffer();
		while (samples.find()) {
			replacements++;
			samples.appendReplacement(rewritten, "texture(Sampler0, mmf_blockAtlasUv($1)$2");
		}
		samples.appendTail(rewritten);

		// textureSize(Sampler0, 0) becomes mmf_blockAtlasSize(0), dropping the sampler argument.
		Matcher sizes = TEXTURE_SIZE.matcher(rewritten);
		StringBuffer sized = new StringBuffer();
		while (sizes.find()) {
			replacements++;
			sizes.appendReplacement(sized, "mmf_blockAtlasSize(");
		}
		sizes.appendTail(sized);

		// Refuse to half-patch: at least one access must have been rewritten and
		// every Sampler0 access must now go through the wrapped helpers.
		if (replacements == 0 || LEFTOVER.matcher(sized).find()
			|| TEXTURE_SIZE.matcher(sized).find()) {
			return new Fragment(Status.FAILED, source);
		}

		// The declaration changes only after the checks pass, and HELPER goes in last so that its
		// own textureSize call is not seen as a leftover.
		String patched = SAMPLER2D.matcher(sized).replaceAll("sampler2DArray Sampler0");
		return new Fragment(Status.PATCHED, insertHelper(patched));
	}

	// Routes AtlasSampler samples through mmf_litterAtlas, which reads from the
	// MmfPages array once uv.x reaches 1.
	public static Fragment patchLitterAtlas(String source) {
		if (source.contains("vec4 mmf_litterAtlas")) {
			return new Fragment(Status.PATCHED, source);
		}
		if (!source.contains("sampler2D AtlasSampler") || !LITTER_ATLAS.matcher(source).find()) {
			return new Fragment(Status.UNTOUCHED, source);
		}
		Matcher samples = LITTER_ATLAS.matcher(source);
		StringBuffer rewritten = new StringBuffer();
		int replacements = 0;
		while (samples.find()) {
			replacements++;
			samples.appendReplacement(rewritten, "mmf_litterAtlas($1)");
		}
		samples.appendTail(rewritten);
		// This check runs before the helper is added because LITTER_HELPER itself calls
		// texture(AtlasSampler, uv).
		if (replacements == 0 || LITTER_ATLAS.matcher(rewritten).find()) {
			return new Fragment(Status.FAILED, source);
		}
		// The helper goes after the AtlasSampler declaration because GLSL needs the sampler
		// declared before the helper uses it.
		String patched = insertAfterSampler(rewritten.toString(), "sampler2D AtlasSampler", LITTER_HELPER);
		return new Fragment(Status.PATCHED, patched);
	}

	// Wraps Sampler0 samples in helpers that read from the MmfPages array once
	// uv.x reaches 1, gated by the MmfAtlasBound uniform.
	public static Fragment patchSharedFragment(String source) {
		if (source.contains("vec4 mmf_blockAtlasSample")) {
			return new Fragment(Status.PATCHED, source);
		}
		if (!SAMPLER2D.matcher(source).find()) return new Fragment(Status.UNTOUCHED, source);

		Matcher lods = SAMPLE_LOD.matcher(source);
		StringBuffer withLod = new StringBuffer();
		int replacements = 0;
		while (lods.find()) {
			replacements++;
			// Only the prefix is replaced, so the lod argument and closing paren follow:
			// textureLod(Sampler0, uv, 2.0) becomes mmf_blockAtlasSampleLod(uv, 2.0).
			lods.appendReplacement(withLod, "mmf_blockAtlasSampleLod($1,");
		}
		lods.appendTail(withLod);

		Matcher samples = SAMPLE.matcher(withLod);
		StringBuffer rewritten = new StringBuffer();
		while (samples.find()) {
			// mmf_blockAtlasSample takes one argument, so a texture call with a bias cannot be
			// wrapped, and the whole shader fails.
			if (",".equals(samples.group(2))) return new Fragment(Status.FAILED, source);
			replacements++;
			samples.appendReplacement(rewritten, "mmf_blockAtlasSample($1)");
		}
		samples.appendTail(rewritten);

		// textureSize calls on Sampler0 may stay here because Sampler0 remains a sampler2D.
		if (replacements == 0 || LEFTOVER.matcher(rewritten).find()) {
			return new Fragment(Status.FAILED, source);
		}
		// The helper is inserted after the check because its own texture(Sampler0, uv) would count
		// as a leftover.
		return new Fragment(Status.PATCHED, insertAfterSampler(rewritten.toString(), SHARED_HELPER));
	}

	private static String insertAfterSampler(String source, String helper) {
		return insertAfterSampler(source, "sampler2D Sampler0", helper);
	}

	private static String insertAfterSampler(String source, String declaration, String helper) {
		int sampler = source.indexOf(declaration);
		// A missing declaration, or one on the last line with no newline after it, falls back to
		// insertion before main.
		int lineEnd = sampler >= 0 ? source.indexOf('\n', sampler) : -1;
		if (lineEnd >= 0) {
			return source.substring(0, lineEnd + 1) + helper + source.substring(lineEnd + 1);
		}
		return insertBeforeMain(source, helper);
	}

	private static String insertHelper(String source) {
		// An existing helper means the source is returned as is, so the function is never defined
		// twice.
		if (source.contains("vec3 mmf_blockAtlasUv")) return source;
		int sampler = source.indexOf("sampler2DArray Sampler0");
		int lineEnd = sampler >= 0 ? source.indexOf('\n', sampler) : -1;
		if (lineEnd >= 0) {
			return source.substring(0, lineEnd + 1) + HELPER + source.substring(lineEnd + 1);
		}
		return source + HELPER;
	}

	private static String insertBeforeMain(String source, String helper) {
		// Placing the helper before void main declares it before main calls it; with no main it is
		// appended at the end.
		int main = source.indexOf("void main");
		if (main >= 0) return source.substring(0, main) + helper + source.substring(main);
		return source + helper;
	}
}

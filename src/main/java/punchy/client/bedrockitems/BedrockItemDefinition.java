package punchy.client.bedrockitems;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.HumanoidArm;

import punchy.client.render.ToolTuning;

/**
 * One item model definition from a resource pack ({@code assets/<ns>/bedrock_items/<name>.json}):
 * which items it draws, its geometry and texture, display transforms and the per-bone extras
 * (emission, texture overrides and animation, physics, particles, use/consume animations). The
 * JSON keys are snake_case; every key but {@code items}, {@code geometry} and {@code texture} is
 * optional. Geometry files are read and the pixel size of every texture is taken from its PNG
 * when the definition loads, so drawing never touches the resource manager.
 */
public final class BedrockItemDefinition {

    private static final Gson GSON = new Gson();

    /** Per-arm display transform in the right-hand convention: pixels, degrees (X, Y, Z), factors. */
    public static final class DisplayTransform {
        public float transX, transY, transZ;
        public float rotX, rotY, rotZ;
        public float scaleX = 1.0F, scaleY = 1.0F, scaleZ = 1.0F;
    }

    /** A texture strip of {@code frames} frames of {@code frameHeight} pixels, each shown {@code frameTime} ticks. */
    public static final class TextureAnimSpec {
        public final int frames;
        public final int frameTime;
        /** 0 or less: the geometry's texture height. */
        public final int frameHeight;

        TextureAnimSpec(JsonObject json) {
            // Defaults: one frame, one tick per frame, and height 0 (the geometry's height).
            frames = json.has("frames") ? json.get("frames").getAsInt() : 1;
            frameTime = json.has("frame_time") ? json.get("frame_time").getAsInt() : 1;
            frameHeight = json.has("frame_height") ? json.get("frame_height").getAsInt() : 0;
        }
    }

    /**
     * Physics of one bone and its descendants. Null components were not given, so a stack's spec
     * merged over the definition's only replaces what it names. The six scales are percentages
     * (100 by default); their {@code *Scale()} accessors give the factor.
     */
    public record BonePhysicsSpec(Boolean creature, Boolean slime, ToolTuning.PhysicsMode pendulumMode,
                                  ToolTuning.PhysicsSettings pendulumSettings, Float impactInclination,
                                  Float impactTranslation, Float fallInclination, Float fallTranslation,
                                  Float slimeFall, Float slimeImpact) {

        public boolean enableCreaturePhysics() {
            return Boolean.TRUE.equals(creature);
        }

        public boolean enableSlimePhysics() {
            return Boolean.TRUE.equals(slime);
        }

        /** Nothing to do: no creature or slime physics and no pendulum. */
        public boolean isEmpty() {
            // A pendulum mode of NONE counts as no pendulum.
            return !enableCreaturePhysics() && !enableSlimePhysics()
                    && (pendulumMode == null || pendulumMode == ToolTuning.PhysicsMode.NONE);
        }

        public float impactInclinationScale() {
            return factor(impactInclination);
        }

        public float impactTranslationScale() {
            return factor(impactTranslation);
        }

        public float fallInclinationScale() {
            return factor(fallInclination);
        }

        public float fallTranslationScale() {
            return factor(fallTranslation);
        }

        public float slimeFallScale() {
            return factor(slimeFall);
        }

        public float slimeImpactScale() {
            return factor(slimeImpact);
        }

        /** This spec with every value the other one gives replaced by the other's. */
        public BonePhysicsSpec merge(BonePhysicsSpec other) {
            // Example: a base with creature true, merged with a spec that gives only slime true,
            // enables both and keeps the base's other values.
            return new BonePhysicsSpec(
                    pick(other.creature, creature), pick(other.slime, slime),
                    pick(other.pendulumMode, pendulumMode), pick(other.pendulumSettings, pendulumSettings),
                    pick(other.impactInclination, impactInclination), pick(other.impactTranslation, impactTranslation),
                    pick(other.fallInclination, fallInclination), pick(other.fallTranslation, fallTranslation),
                    pick(other.slimeFall, slimeFall), pick(other.slimeImpact, slimeImpact));
        }

        private static float factor(Float percent) {
            // Example: 50 gives 0.5; an absent value gives 1.0.
            return (percent == null ? 100.0F : percent) / 100.0F;
        }

        private static <T> T pick(T override, T base) {
            return override != null ? override : base;
        }
    }

    /**
     * A texture (for {@code bone}) or geometry chosen per stack: the stack's key (the absorbed
     * block's item id for {@code sulfur_cube_content}, the variant name for {@code axolotl_variant})
     * looked up in {@code resources}, else {@code fallback}.
     */
    public record DynamicBoneTextureSpec(String type, String bone, String source,
                                         Map<String, Identifier> resourceMap, Identifier fallbackResource) {

        public boolean isTextureType() {
            return "texture".equals(type);
        }

        public boolean isGeoType() {
            return "geo".equals(type);
        }

        public boolean usesSulfurCubeContent() {
            return "sulfur_cube_content".equals(source);
        }

        public boolean usesAxolVariants() {
            return "axolotl_variant".equals(source);
        }
    }

    private final Identifier id;
    private final List<Identifier> items;
    private final boolean useState;
    private final BedrockItemGeoModel geoModel;
    private final Map<Identifier, BedrockItemGeoModel> alternateGeoModels;
    private final Identifier textureId;
    private final Map<Identifier, int[]> texturePixelSizes;
    private final DisplayTransform rightDisplay;
    private final DisplayTransform leftDisplay;
    private final Map<String, Integer> boneEmission;
    private final boolean boneEmissionBlur;
    private final boolean boneEmissionClamp;
    private final int boneEmissionStrength;
    private final Map<String, Identifier> boneTextures;
    private final TextureAnimSpec textureAnim;
    private final Map<String, TextureAnimSpec> boneTextureAnim;
    private final Set<String> cameraTransparentBones;
    private final Set<String> disablePhysicsBones;
    private final Map<String, BonePhysicsSpec> bonePhysics;
    private final boolean physicsFeedbackEnabled;
    private final List<DynamicBoneTextureSpec> dynamicBoneTextures;
    private final List<String> particleEffects;
    private final BedrockItemAnimationManager.Clip useAnimation;
    private final BedrockItemAnimationManager.Clip consumeAnimation;

    /**
     * Any exception here aborts the whole definition, and loadAll then skips it.
     */
    private BedrockItemDefinition(Identifier id, JsonObject json, ResourceManager manager) throws IOException {
        this.id = id;
        this.items = new ArrayList<>();
        // items, texture and geometry are required; a missing one throws and the definition is
        // skipped.
        json.getAsJsonArray("items").forEach(item -> items.add(Identifier.parse(item.getAsString())));
        // Absent use_state reads as false.
        this.useState = bool(json, "use_state");
        this.textureId = Identifier.parse(json.get("texture").getAsString());
        // The geometry is read right away; a missing or malformed file throws IOException.
        this.geoModel = BedrockItemGeoModel.parse(readJson(manager, Identifier.parse(json.get("geometry").getAsString())));
        JsonObject display = json.has("display") ? json.getAsJsonObject("display") : new JsonObject();
        this.rightDisplay = display.has("firstperson_righthand") ? displayTransform(display.getAsJsonObject("firstperson_righthand")) : null;
        // Without its own entry, the left hand reuses the right transform. Both are null when
        // display names neither.
        this.leftDisplay = display.has("firstperson_lefthand") ? displayTransform(display.getAsJsonObject("firstperson_lefthand")) : rightDisplay;
        this.boneEmission = map(json, "bone_emission", JsonElement::getAsInt);
        this.boneEmissionBlur = bool(json, "bone_emission_blur");
        this.boneEmissionClamp = bool(json, "bone_emission_clamp");
        // The default strength is 100.
        this.boneEmissionStrength = json.has("bone_emission_strength") ? json.get("bone_emission_strength").getAsInt() : 100;
        this.boneTextures = map(json, "bone_textures", element -> Identifier.parse(element.getAsString()));
        this.textureAnim = json.has("texture_animation") ? new TextureAnimSpec(json.getAsJsonObject("texture_animation")) : null;
        this.boneTextureAnim = map(json, "bone_texture_animation", element -> new TextureAnimSpec(element.getAsJsonObject()));
        // Set.copyOf gives unmodifiable sets, and duplicate bone names collapse.
        this.cameraTransparentBones = Set.copyOf(strings(json, "camera_transparent_bones"));
        this.disablePhysicsBones = Set.copyOf(strings(json, "disable_physics_bones"));
        this.bonePhysics = parseBonePhysics(json.get("bone_physics"));
        this.physicsFeedbackEnabled = bool(json, "physics_feedback");
        this.dynamicBoneTextures = new ArrayList<>();
        if (json.has("dynamic_bone_textures")) {
            for (JsonElement element : json.getAsJsonArray("dynamic_bone_textures")) {
                JsonObject spec = element.getAsJsonObject();
                // type is required. bone, source and fallback may be absent, and resources then
                // becomes an empty map.
                dynamicBoneTextures.add(new DynamicBoneTextureSpec(spec.get("type").getAsString(),
                        spec.has("bone") ? spec.get("bone").getAsString() : null,
                        spec.has("source") ? spec.get("source").getAsString() : null,
                        map(spec, "resources", resource -> Identifier.parse(resource.getAsString())),
                        spec.has("fallback") ? Identifier.parse(spec.get("fallback").getAsString()) : null));
            }
        }
        this.particleEffects = strings(json, "particle_effects");
        // "animations" names a Bedrock animation file; its "use" and "consume" clips are played.
        Map<String, BedrockItemAnimationManager.Clip> clips = json.has("animations")
                ? BedrockItemAnimationManager.Clip.parseFile(readJson(manager, Identifier.parse(json.get("animations").getAsString())))
                : Map.of();
        this.useAnimation = clips.get("use");
        this.consumeAnimation = clips.get("consume");

        // Every geometry and texture a dynamic spec can pick is read now, with the fixed ones.
        this.alternateGeoModels = new HashMap<>();
        this.texturePixelSizes = new HashMap<>();
        // The main texture and bone textures are listed first, and the texture candidates of
        // dynamic specs are appended.
        List<Identifier> textures = new ArrayList<>(boneTextures.values());
        textures.add(textureId);
        for (DynamicBoneTextureSpec spec : dynamicBoneTextures) {
            List<Identifier> resources = new ArrayList<>(spec.resourceMap().values());
            if (spec.fallbackResource() != null) {
                resources.add(spec.fallbackResource());
            }
            for (Identifier resource : resources) {
                // A geometry shared by several specs is parsed once.
                if (spec.isGeoType() && !alternateGeoModels.containsKey(resource)) {
                    alternateGeoModels.put(resource, BedrockItemGeoModel.parse(readJson(manager, resource)));
                } else if (spec.isTextureType()) {
                    textures.add(resource);
                }
            }
        }
        for (Identifier texture : textures) {
            Optional<Resource> resource = manager.getResource(texture);
            // A texture that is missing gets no size entry, so the getters report 0 or null. A
            // texture listed twice is read once.
            if (resource.isPresent() && !texturePixelSizes.containsKey(texture)) {
                // NativeImage holds native memory and is closed as soon as its size is taken.
                try (InputStream stream = resource.get().open(); NativeImage image = NativeImage.read(stream)) {
                    texturePixelSizes.put(texture, new int[]{image.getWidth(), image.getHeight()});
                }
            }
        }
    }

    /**
     * Reads every definition under {@code assets/<ns>/<folder>/}; the id is the file's name
     * without folder and extension. A file that cannot be read or parsed, or whose geometry is
     * missing, is left out, so one broken pack entry does not drop the rest.
     */
    public static List<BedrockItemDefinition> loadAll(ResourceManager manager, String folder) {
        List<BedrockItemDefinition> definitions = new ArrayList<>();
        // Definitions come from every namespace; the id keeps the file's namespace.
        for (Map.Entry<Identifier, Resource> file : manager.listResources(folder, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = file.getKey().getPath();
            // Example: folder bedrock_items and path bedrock_items/tools/axe.json give the id path
            // tools/axe, so subfolders stay in the id.
            Identifier id = file.getKey().withPath(path.substring(folder.length() + 1, path.length() - ".json".length()));
            try (Reader reader = file.getValue().openAsReader()) {
                definitions.add(new BedrockItemDefinition(id, JsonParser.parseReader(reader).getAsJsonObject(), manager));
            } catch (IOException | RuntimeException e) {
                // Malformed JSON, a missing key or an unreadable geometry: skip this definition.
            }
        }
        return definitions;
    }

    /**
     * Bone-physics block, {@code {"<bone>": {...}}} with the keys {@code creature}, {@code slime},
     * {@code pendulum} (a PhysicsMode name), {@code pendulum_settings} (ToolTuning's PhysicsSettings
     * fields) and the percentages {@code impact_inclination}, {@code impact_translation},
     * {@code fall_inclination}, {@code fall_translation}, {@code slime_fall}, {@code slime_impact}.
     * Null or a non-object gives an empty map.
     */
    public static Map<String, BonePhysicsSpec> parseBonePhysics(JsonElement json) {
        // LinkedHashMap keeps the bones in file order.
        Map<String, BonePhysicsSpec> specs = new LinkedHashMap<>();
        if (json == null || !json.isJsonObject()) {
            return specs;
        }
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            // Each value must be an object; anything else throws and drops the definition.
            JsonObject spec = entry.getValue().getAsJsonObject();
            // pendulum is upper-cased with Locale.ROOT so lowercase names match PhysicsMode. An
            // unknown name throws, and the definition is skipped.
            specs.put(entry.getKey(), new BonePhysicsSpec(
                    spec.has("creature") ? spec.get("creature").getAsBoolean() : null,
                    spec.has("slime") ? spec.get("slime").getAsBoolean() : null,
                    spec.has("pendulum") ? ToolTuning.PhysicsMode.valueOf(spec.get("pendulum").getAsString().toUpperCase(Locale.ROOT)) : null,
                    spec.has("pendulum_settings") ? GSON.fromJson(spec.get("pendulum_settings"), ToolTuning.PhysicsSettings.class) : null,
                    percent(spec, "impact_inclination"), percent(spec, "impact_translation"),
                    percent(spec, "fall_inclination"), percent(spec, "fall_translation"),
                    percent(spec, "slime_fall"), percent(spec, "slime_impact")));
        }
        return specs;
    }

    private static JsonObject readJson(ResourceManager manager, Identifier file) throws IOException {
        // A missing file becomes an IOException, like a malformed one.
        Resource resource = manager.getResource(file).orElseThrow(() -> new IOException("Missing " + file));
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("Malformed " + file, e);
        }
    }

    private static DisplayTransform displayTransform(JsonObject json) {
        DisplayTransform transform = new DisplayTransform();
        if (json.has("translation")) {
            // Entries 0 to 2 are X, Y and Z; an array with fewer than three entries throws.
            transform.transX = json.getAsJsonArray("translation").get(0).getAsFloat();
            transform.transY = json.getAsJsonArray("translation").get(1).getAsFloat();
            transform.transZ = json.getAsJsonArray("translation").get(2).getAsFloat();
        }
        if (json.has("rotation")) {
            transform.rotX = json.getAsJsonArray("rotation").get(0).getAsFloat();
            transform.rotY = json.getAsJsonArray("rotation").get(1).getAsFloat();
            transform.rotZ = json.getAsJsonArray("rotation").get(2).getAsFloat();
        }
        if (json.has("scale")) {
            transform.scaleX = json.getAsJsonArray("scale").get(0).getAsFloat();
            transform.scaleY = json.getAsJsonArray("scale").get(1).getAsFloat();
            transform.scaleZ = json.getAsJsonArray("scale").get(2).getAsFloat();
        }
        return transform;
    }

    private static Float percent(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsFloat() : null;
    }

    private static boolean bool(JsonObject json, String key) {
        // An absent key reads as false; a value that is not a boolean throws.
        return json.has(key) && json.get(key).getAsBoolean();
    }

    private static List<String> strings(JsonObject json, String key) {
        List<String> values = new ArrayList<>();
        if (json.has(key)) {
            json.getAsJsonArray(key).forEach(value -> values.add(value.getAsString()));
        }
        return values;
    }

    private static <V> Map<String, V> map(JsonObject json, String key, Function<JsonElement, V> value) {
        Map<String, V> values = new LinkedHashMap<>();
        if (json.has(key)) {
            // Values are converted in JSON order, and one that fails to convert throws.
            json.getAsJsonObject(key).entrySet().forEach(entry -> values.put(entry.getKey(), value.apply(entry.getValue())));
        }
        return values;
    }

    public Identifier getId() {
        return id;
    }

    /** The item ids this definition draws. */
    public List<Identifier> getItems() {
        return items;
    }

    /** True for a definition drawn instead of the item's normal one while the item is in use. */
    public boolean isUseState() {
        return useState;
    }

    /** The geometry a dynamic spec picked, or the default one for null or an id not loaded. */
    public BedrockItemGeoModel getGeoModel(Identifier geoId) {
        return geoId == null ? geoModel : alternateGeoModels.getOrDefault(geoId, geoModel);
    }

    public Identifier getTextureId() {
        return textureId;
    }

    /** Null when the definition has none: the vanilla first-person transform is used. */
    public DisplayTransform getDisplayTransform(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? leftDisplay : rightDisplay;
    }

    public Map<String, Integer> getBoneEmission() {
        return boneEmission;
    }

    public Map<String, Identifier> getBoneTextures() {
        return boneTextures;
    }

    public Map<String, TextureAnimSpec> getBoneTextureAnim() {
        return boneTextureAnim;
    }

    public boolean isBoneEmissionBlur() {
        return boneEmissionBlur;
    }

    public boolean isBoneEmissionClamp() {
        return boneEmissionClamp;
    }

    public int getBoneEmissionStrength() {
        return boneEmissionStrength;
    }

    public int getTextureAnimFrames() {
        return textureAnim == null ? 1 : textureAnim.frames;
    }

    public int getTextureAnimFrameTime() {
        return textureAnim == null ? 1 : textureAnim.frameTime;
    }

    public int getTextureAnimFrameHeight() {
        return textureAnim == null ? 0 : textureAnim.frameHeight;
    }

    public int getTexturePixelWidth() {
        // 0 when the main texture's file was not found.
        int[] size = texturePixelSizes.get(textureId);
        return size == null ? 0 : size[0];
    }

    public int getTexturePixelHeight() {
        int[] size = texturePixelSizes.get(textureId);
        return size == null ? 0 : size[1];
    }

    /** {width, height} of the texture's PNG, or null when the file was not found. */
    public int[] getTexturePixelSize(Identifier texture) {
        return texturePixelSizes.get(texture);
    }

    public Set<String> getCameraTransparentBones() {
        return cameraTransparentBones;
    }

    public Set<String> getDisablePhysicsBones() {
        return disablePhysicsBones;
    }

    public Map<String, BonePhysicsSpec> getBonePhysics() {
        return bonePhysics;
    }

    public boolean isPhysicsFeedbackEnabled() {
        return physicsFeedbackEnabled;
    }

    public List<DynamicBoneTextureSpec> getDynamicBoneTextures() {
        return dynamicBoneTextures;
    }

    public List<String> getDefinitionParticleEffects() {
        return particleEffects;
    }

    /** Plays while the item is used; null when the definition has none. */
    public BedrockItemAnimationManager.Clip getUseAnimation() {
        return useAnimation;
    }

    /** Plays while the item is consumed (eaten, drunk); null when the definition has none. */
    public BedrockItemAnimationManager.Clip getConsumeAnimation() {
        return consumeAnimation;
    }
}

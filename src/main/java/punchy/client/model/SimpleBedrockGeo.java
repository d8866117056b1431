package punchy.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import org.joml.Vector3f;

/**
 * Reads the first-person player rig, a Bedrock {@code minecraft:geometry} file, into one model
 * part per bone. Only the bone transforms are used (the renderer draws the vanilla arms with
 * them), so the parts carry no cubes. Each part's initial pose is its pivot relative to its
 * parent's, in pixels, converted as Blockbench does: X negated, and rotation X and Y negated.
 */
public final class SimpleBedrockGeo {

    private static final Identifier PLAYER_GEO = Identifier.fromNamespaceAndPath("punchy", "geo/player.geo.json");

    /** Parts by bone name; empty until a geometry loaded. */
    public static final Map<String, ModelPart> loadedParts = new HashMap<>();
    /** Raw Bedrock pivots relative to the parent bone's pivot, in pixels, by bone name. */
    public static final Map<String, Vector3f> bedrockLocalPivots = new HashMap<>();

    /** The last id load() tried since the last reload, so a missing or broken file is read once. */
    private static Identifier attempted;

    private SimpleBedrockGeo() {}

    /** Reload listener: drops the old rig and loads the player geo from the new resources. */
    public static void reload(ResourceManager resourceManager) {
        // Marks PLAYER_GEO as tried, so a later load(PLAYER_GEO) skips it until the next reload.
        // Any other id is still read.
        attempted = PLAYER_GEO;
        read(resourceManager, PLAYER_GEO);
    }

    /**
     * Loads the geometry through the game's resource manager. The renderer calls this every frame
     * while no camera bone is loaded, so each id is tried once until the next reload, and a
     * failure leaves the parts empty instead of throwing.
     */
    public static void load(Identifier id) {
        // Returns even when the earlier try failed; a failed id is retried only after a reload.
        if (id.equals(attempted)) {
            return;
        }
        attempted = id;
        read(Minecraft.getInstance().getResourceManager(), id);
    }

    private static void read(ResourceManager resourceManager, Identifier id) {
        // Cleared first so that a failed read leaves nothing of the previous rig behind.
        loadedParts.clear();
        bedrockLocalPivots.clear();
        // A missing resource makes orElseThrow throw a RuntimeException, which the catch below
        // turns into an empty rig.
        try (Reader reader = new InputStreamReader(resourceManager.getResource(id).orElseThrow().open(), StandardCharsets.UTF_8)) {
            JsonObject geometry = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            Map<String, Vector3f> absolute = new HashMap<>();
            // Bedrock lists parents before their children, so each parent pivot is known in time.
            for (JsonElement element : geometry.getAsJsonArray("bones")) {
                JsonObject bone = element.getAsJsonObject();
                String name = bone.get("name").getAsString();
                Vector3f pivot = vector(bone.get("pivot"));
                absolute.put(name, pivot);
                // Works on a copy so that absolute keeps the unshifted pivot for this bone's
                // children.
                Vector3f local = new Vector3f(pivot);
                if (bone.has("parent")) {
                    // A parent that is not listed earlier makes the whole read fail and leaves the
                    // rig empty.
                    local.sub(absolute.get(bone.get("parent").getAsString()));
                }
                // A missing rotation is zero; the degrees become radians for PartPose.
                Vector3f rotation = vector(bone.get("rotation")).mul((float) Math.PI / 180.0f);
                ModelPart part = new ModelPart(List.of(), Map.of());
                // A pivot of [2, 24, 0] under a parent at [0, 24, 0] gives an offset of (-2, 0,
                // 0).
                part.setInitialPose(PartPose.offsetAndRotation(-local.x, local.y, local.z,
                        -rotation.x, -rotation.y, rotation.z));
                part.resetPose();
                loadedParts.put(name, part);
                bedrockLocalPivots.put(name, local);
            }
        } catch (IOException | RuntimeException e) {
            // Missing or malformed: nothing is loaded and the renderer keeps skipping the rig.
            loadedParts.clear();
            bedrockLocalPivots.clear();
        }
    }

    private static Vector3f vector(JsonElement json) {
        // An absent vector is zero; an array with fewer than three entries throws, and the read
        // fails.
        return json == null ? new Vector3f()
                : new Vector3f(json.getAsJsonArray().get(0).getAsFloat(), json.getAsJsonArray().get(1).getAsFloat(),
                        json.getAsJsonArray().get(2).getAsFloat());
    }
}

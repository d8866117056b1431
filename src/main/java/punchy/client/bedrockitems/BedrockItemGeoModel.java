package punchy.client.bedrockitems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A Bedrock {@code .geo.json} item geometry, kept twice: as a ModelPart tree (the pose carrier the
 * animations write to, drawable by the game with box UV) and as raw per-bone cubes with per-face
 * UVs for BedrockItemRenderer. Everything is in model pixels, Y up, with Bedrock's X negated (the
 * usual Bedrock-to-Java mapping): pivots become (-x, y, z) and rotations (-x, -y, z) degrees.
 * A bone's part offset is its pivot relative to its parent's pivot, and its cubes are relative to
 * its own pivot, like a vanilla ModelPart.
 */
public final class BedrockItemGeoModel {

    /** One box in bone-local pixels, inflate applied; rotation in radians about the pivot. */
    public static final class BedrockCube {
        public float x1, y1, z1, x2, y2, z2;
        public boolean mirror;
        public boolean hasRotation;
        public float pivotX, pivotY, pivotZ;
        public float rotX, rotY, rotZ;
        /** Faces to draw; a direction absent here is not drawn. */
        public final Map<Direction, BedrockFace> faces = new EnumMap<>(Direction.class);
    }

    /** A face's texture rectangle in texture pixels; sizes may be negative (flipped). */
    public static final class BedrockFace {
        public final float u, v, uSize, vSize;
        /** Degrees, in steps of 90. */
        public final int rotation;

        BedrockFace(float u, float v, float uSize, float vSize, int rotation) {
            this.u = u;
            this.v = v;
            this.uSize = uSize;
            this.vSize = vSize;
            this.rotation = rotation;
        }
    }

    private final ModelPart root;
    private final Map<String, ModelPart> parts;
    private final Map<String, Matrix4f> localBoneTransforms;
    private final Map<String, String> parentByBone;
    private final Map<String, List<BedrockCube>> cubesByBone;
    private final int textureWidth;
    private final int textureHeight;

    private BedrockItemGeoModel(ModelPart root, Map<String, ModelPart> parts, Map<String, Matrix4f> localBoneTransforms,
                                Map<String, String> parentByBone, Map<String, List<BedrockCube>> cubesByBone,
                                int textureWidth, int textureHeight) {
        this.root = root;
        this.parts = parts;
        this.localBoneTransforms = localBoneTransforms;
        this.parentByBone = parentByBone;
        this.cubesByBone = cubesByBone;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    /**
     * Builds the model from the first geometry of a {@code minecraft:geometry} file. A parent
     * that is not a bone of the file makes the bone a root, so the parent map has no dangling
     * links or cycles.
     */
    public static BedrockItemGeoModel parse(JsonObject file) {
        // Only the first geometry is read. A file without "minecraft:geometry", or with an empty
        // array there, fails the parse here.
        JsonObject geometry = file.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        JsonObject description = geometry.getAsJsonObject("description");
        int texW = description.get("texture_width").getAsInt();
        int texH = description.get("texture_height").getAsInt();
        // With no bones, the root part has no children and every bone map stays empty.
        JsonArray bones = geometry.has("bones") ? geometry.getAsJsonArray("bones") : new JsonArray();

        Map<String, JsonObject> boneJson = new LinkedHashMap<>();
        for (JsonElement element : bones) {
            JsonObject bone = element.getAsJsonObject();
            // If two bones share a name, the later JSON replaces the earlier one but keeps the
            // earlier one's place in the iteration order.
            boneJson.put(bone.get("name").getAsString(), bone);
        }
        Map<String, String> parentByBone = new HashMap<>();
        Map<String, Vector3f> pivots = new HashMap<>();
        for (Map.Entry<String, JsonObject> entry : boneJson.entrySet()) {
            JsonObject bone = entry.getValue();
            // A bone without a pivot gets (0, 0, 0).
            pivots.put(entry.getKey(), mirrored(vec(bone, "pivot")));
            if (bone.has("parent") && boneJson.containsKey(bone.get("parent").getAsString())) {
                parentByBone.put(entry.getKey(), bone.get("parent").getAsString());
            }
        }

        Map<String, ModelPart> parts = new LinkedHashMap<>();
        Map<String, Map<String, ModelPart>> childrenByBone = new HashMap<>();
        Map<String, ModelPart> rootChildren = new LinkedHashMap<>();
        Map<String, Matrix4f> localTransforms = new HashMap<>();
        Map<String, List<BedrockCube>> cubesByBone = new LinkedHashMap<>();
        for (String name : boneJson.keySet()) {
            childrenByBone.put(name, new LinkedHashMap<>());
        }
        for (Map.Entry<String, JsonObject> entry : boneJson.entrySet()) {
            String name = entry.getKey();
            JsonObject bone = entry.getValue();
            Vector3f pivot = pivots.get(name);
            String parent = parentByBone.get(name);
            // The pivot is copied before sub, because sub changes the vector in place and pivots
            // must keep absolute values for the bone's children. For example, a parent pivot of
            // (0, 10, 0) and a child pivot of (-2, 12, 0) give an offset of (-2, 2, 0).
            Vector3f offset = parent == null ? new Vector3f(pivot) : new Vector3f(pivot).sub(pivots.get(parent));
            Vector3f rotation = rotationRadians(vec(bone, "rotation"));

            List<BedrockCube> cubes = new ArrayList<>();
            List<ModelPart.Cube> partCubes = new ArrayList<>();
            Map<String, ModelPart> children = childrenByBone.get(name);
            if (bone.has("cubes")) {
                int index = 0;
                for (JsonElement cubeElement : bone.getAsJsonArray("cubes")) {
                    // A cube's own "mirror" beats the bone's, which defaults to false.
                    BedrockCube cube = parseCube(cubeElement.getAsJsonObject(), pivot, bone.has("mirror") && bone.get("mirror").getAsBoolean());
                    cubes.add(cube);
                    // The index keeps child names unique within a bone: "arm#0", "arm#1". Only
                    // rotated box-UV cubes use them.
                    addPartCube(cubeElement.getAsJsonObject(), cube, partCubes, children, name + "#" + index++, texW, texH);
                }
                cubesByBone.put(name, cubes);
            }

            ModelPart part = new ModelPart(partCubes, children);
            part.setInitialPose(PartPose.offsetAndRotation(offset.x, offset.y, offset.z, rotation.x, rotation.y, rotation.z));
            // resetPose copies the initial pose into the live pose, so the part is posed before
            // any animation runs.
            part.resetPose();
            parts.put(name, part);
            // Translation first, then Z, Y, X rotation, the same pose that was set on the part
            // above. The renderer's cube path relies on this matching the ModelPart tree.
            localTransforms.put(name, new Matrix4f().translate(offset).rotateZYX(rotation.z, rotation.y, rotation.x));
            (parent == null ? rootChildren : childrenByBone.get(parent)).put(name, part);
        }
        // The root has no cubes and an identity pose, so the top-level bone offsets are absolute
        // pivots.
        return new BedrockItemGeoModel(new ModelPart(List.of(), rootChildren), parts, localTransforms, parentByBone, cubesByBone, texW, texH);
    }

    /**
     * Origin and size give the box; {@code uv} is either box UV {@code [u, v]} (unwrapped into
     * per-face rectangles) or per-face {@code {"north": {"uv", "uv_size", "uv_rotation"}, ...}}.
     */
    private static BedrockCube parseCube(JsonObject json, Vector3f bonePivot, boolean boneMirror) {
        Vector3f origin = vec(json, "origin");
        Vector3f size = vec(json, "size");
        float inflate = json.has("inflate") ? json.get("inflate").getAsFloat() : 0.0F;
        BedrockCube cube = new BedrockCube();
        // Negating X turns the box's far X edge into its near one.
        cube.x1 = -(origin.x + size.x) - inflate - bonePivot.x;
        cube.y1 = origin.y - inflate - bonePivot.y;
        cube.z1 = origin.z - inflate - bonePivot.z;
        // Inflate grows the box on both sides, so each extent gains twice the inflate value.
        cube.x2 = cube.x1 + size.x + 2.0F * inflate;
        cube.y2 = cube.y1 + size.y + 2.0F * inflate;
        cube.z2 = cube.z1 + size.z + 2.0F * inflate;
        cube.mirror = json.has("mirror") ? json.get("mirror").getAsBoolean() : boneMirror;
        if (json.has("rotation")) {
            Vector3f rotation = rotationRadians(vec(json, "rotation"));
            // Both pivots are mirrored, so the difference is bone-local. A rotated cube without a
            // pivot turns about the model origin.
            Vector3f pivot = mirrored(vec(json, "pivot")).sub(bonePivot);
            cube.hasRotation = true;
            cube.rotX = rotation.x;
            cube.rotY = rotation.y;
            cube.rotZ = rotation.z;
            cube.pivotX = pivot.x;
            cube.pivotY = pivot.y;
            cube.pivotZ = pivot.z;
        }
        JsonElement uv = json.get("uv");
        if (uv != null && uv.isJsonArray()) {
            float u = uv.getAsJsonArray().get(0).getAsFloat();
            float v = uv.getAsJsonArray().get(1).getAsFloat();
            // The unwrap uses the uninflated size, so inflate never stretches the UVs.
            float w = size.x, h = size.y, d = size.z;
            // The vanilla box unwrap; Bedrock's east (+X) is our west after the X flip.
            cube.faces.put(Direction.WEST, new BedrockFace(u, v + d, d, h, 0));
            cube.faces.put(Direction.NORTH, new BedrockFace(u + d, v + d, w, h, 0));
            cube.faces.put(Direction.EAST, new BedrockFace(u + d + w, v + d, d, h, 0));
            cube.faces.put(Direction.SOUTH, new BedrockFace(u + 2 * d + w, v + d, w, h, 0));
            cube.faces.put(Direction.UP, new BedrockFace(u + d, v, w, d, 0));
            cube.faces.put(Direction.DOWN, new BedrockFace(u + d + w, v, w, d, 0));
        } else if (uv != null && uv.isJsonObject()) {
            // Only the listed faces are drawn. A face object without "uv" or "uv_size" fails the
            // parse.
            for (Map.Entry<String, JsonElement> face : uv.getAsJsonObject().entrySet()) {
                JsonObject faceJson = face.getValue().getAsJsonObject();
                JsonArray at = faceJson.getAsJsonArray("uv");
                JsonArray faceSize = faceJson.getAsJsonArray("uv_size");
                cube.faces.put(faceDirection(face.getKey()), new BedrockFace(at.get(0).getAsFloat(), at.get(1).getAsFloat(),
                        faceSize.get(0).getAsFloat(), faceSize.get(1).getAsFloat(),
                        faceJson.has("uv_rotation") ? faceJson.get("uv_rotation").getAsInt() : 0));
            }
        }
        return cube;
    }

    /**
     * Gives the ModelPart tree the box-UV cubes the game can draw. A rotated cube becomes a child
     * part posed at its pivot, since a vanilla cube cannot rotate on its own. Per-face UV cubes
     * have no vanilla form and are drawn by the cube path only.
     */
    private static void addPartCube(JsonObject json, BedrockCube cube, List<ModelPart.Cube> partCubes,
                                    Map<String, ModelPart> children, String childName, int texW, int texH) {
        // Per-face UV cubes and cubes without uv add nothing to the part tree.
        if (json.get("uv") == null || !json.get("uv").isJsonArray()) {
            return;
        }
        JsonArray uv = json.getAsJsonArray("uv");
        Vector3f size = vec(json, "size");
        float inflate = json.has("inflate") ? json.get("inflate").getAsFloat() : 0.0F;
        float px = cube.hasRotation ? cube.pivotX : 0.0F;
        float py = cube.hasRotation ? cube.pivotY : 0.0F;
        float pz = cube.hasRotation ? cube.pivotZ : 0.0F;
        // Adding inflate back gives the uninflated corner, because ModelPart.Cube grows the box
        // itself by the three inflate arguments. getAsInt drops a fractional u or v here; the
        // float cube path keeps it.
        ModelPart.Cube partCube = new ModelPart.Cube(uv.get(0).getAsInt(), uv.get(1).getAsInt(),
                cube.x1 + inflate - px, cube.y1 + inflate - py, cube.z1 + inflate - pz, size.x, size.y, size.z,
                inflate, inflate, inflate, cube.mirror, texW, texH, EnumSet.allOf(Direction.class));
        if (!cube.hasRotation) {
            partCubes.add(partCube);
            return;
        }
        // The child sits at the cube pivot, so the cube corner was taken relative to that pivot
        // above.
        ModelPart child = new ModelPart(List.of(partCube), Map.of());
        child.setInitialPose(PartPose.offsetAndRotation(px, py, pz, cube.rotX, cube.rotY, cube.rotZ));
        child.resetPose();
        children.put(childName, child);
    }

    private static Direction faceDirection(String face) {
        return switch (face) {
            // East and west swap because of the X flip. Any name other than the five listed maps
            // to DOWN.
            case "east" -> Direction.WEST;
            case "west" -> Direction.EAST;
            case "north" -> Direction.NORTH;
            case "south" -> Direction.SOUTH;
            case "up" -> Direction.UP;
            default -> Direction.DOWN;
        };
    }

    private static Vector3f vec(JsonObject json, String key) {
        if (!json.has(key)) {
            return new Vector3f();
        }
        JsonArray array = json.getAsJsonArray(key);
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    /**
     * This changes the given vector in place and returns it. Callers pass a fresh vector from vec.
     */
    private static Vector3f mirrored(Vector3f bedrock) {
        return bedrock.mul(-1.0F, 1.0F, 1.0F);
    }

    private static Vector3f rotationRadians(Vector3f degrees) {
        // X and Y are negated for the mirror and Z is kept. For example, a Bedrock Y rotation of
        // 90 becomes -π/2.
        return new Vector3f((float) Math.toRadians(-degrees.x), (float) Math.toRadians(-degrees.y), (float) Math.toRadians(degrees.z));
    }

    public ModelPart getRoot() {
        return root;
    }

    /** Back to the load-time pose, so one frame's animation does not add onto the last. */
    public void resetPose() {
        for (ModelPart part : parts.values()) {
            part.resetPose();
        }
    }

    public Map<String, ModelPart> getParts() {
        // The getters return the maps themselves, not copies.
        return parts;
    }

    public Map<String, List<BedrockCube>> getCubesByBone() {
        return cubesByBone;
    }

    public Map<String, Matrix4f> getLocalBoneTransforms() {
        return localBoneTransforms;
    }

    public Map<String, String> getParentByBone() {
        return parentByBone;
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    public int getTextureHeight() {
        return textureHeight;
    }
}

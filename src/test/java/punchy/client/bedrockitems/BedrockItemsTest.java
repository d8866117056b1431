package punchy.client.bedrockitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.client.render.ToolTuning;
import punchy.testsupport.GameFixture;

class BedrockItemsTest {

    /**
     * The sample definition's texture; filtering on it separates the sample's draws from the arm
     * and the rest of the frame.
     */
    private static final Identifier SAMPLE_TEXTURE = Identifier.fromNamespaceAndPath("punchy", "textures/bedrock_items/blaze_rod.png");

    @TempDir
    File gameDir;

    /** The sample definition draws its two bones, and the emissive tip's overlay after them. */
    @Test
    void heldSampleItemSubmitsItsCubesAndEmissiveOverlay() {
        List<SubmitNodeStorage.Submission> drawn = new GameFixture(gameDir, new ItemStack(Items.BLAZE_ROD), ItemStack.EMPTY)
                .renderFrame(0.0F).submissions().stream()
                .filter(s -> s.kind().equals("custom_geometry") && SAMPLE_TEXTURE.equals(s.renderType().texture()))
                .toList();
        // Both bones are submitted at order 0 and the overlay at order 1, so it is drawn over
        // them.
        assertEquals(List.of(0, 0, 1), drawn.stream().map(SubmitNodeStorage.Submission::order).toList());
        // 24 vertices is one cube: 6 faces of 4 vertices each.
        assertTrue(drawn.stream().allMatch(s -> s.vertexCount() == 24));
        assertEquals("punchy_emissive_overlay", drawn.get(2).renderType().name());

        // A plain item has no bedrock geometry and is submitted as an ordinary item.
        List<SubmitNodeStorage.Submission> plain = new GameFixture(gameDir, new ItemStack(Items.DIRT), ItemStack.EMPTY)
                .renderFrame(0.0F).submissions();
        assertTrue(plain.stream().noneMatch(s -> s.kind().equals("custom_geometry") && s.renderType() != null
                && s.renderType().texture() != null && s.renderType().texture().getPath().startsWith("textures/bedrock_items")));
        assertTrue(plain.stream().anyMatch(s -> s.kind().equals("item") && s.stack().is(Items.DIRT)));
    }

    /**
     * A bone override is inherited by the child bone; a strip animates only when the PNG is
     * frames x frame height tall; a bone's own animation replaces the definition's.
     */
    @Test
    void boneTexturesAndTextureAnimation() throws Exception {
        GameFixture game = withTestPack();
        // tickCount selects the texture animation frame.
        game.player.tickCount = 5;

        List<RenderType> types = new ArrayList<>();
        // In the test pack, stone draws two bones, both with the sample texture.
        List<List<float[]>> geometries = render(game, new ItemStack(Items.STONE), HumanoidArm.RIGHT, types);
        assertEquals(List.of(SAMPLE_TEXTURE, SAMPLE_TEXTURE), types.stream().map(RenderType::texture).toList());
        // rod: 4 frames of 16 px would need a 64 px tall PNG, so no animation; tip: frame 1 of 2
        assertEquals(0.0F, geometries.get(0).stream().map(vertex -> vertex[4]).min(Float::compare).orElseThrow());
        // vertex[4] is v. At 0.5 or above is the lower half of a 2-frame strip.
        assertTrue(geometries.get(1).stream().allMatch(vertex -> vertex[4] >= 0.5F));

        // the sample's own 2-frame strip, 4 ticks a frame: tick 5 shows the lower half
        geometries = render(game, new ItemStack(Items.BLAZE_ROD), HumanoidArm.RIGHT, new ArrayList<>());
        assertTrue(geometries.get(0).stream().allMatch(vertex -> vertex[4] >= 0.5F));
    }

    /**
     * With no display transform of its own, the left hand gets the game's transform mirrored along
     * X; a mirrored cube keeps every face where the plain cube has it, facing the same way.
     */
    @Test
    void leftHandAndMirroredCubesMirrorAlongX() throws Exception {
        GameFixture game = withTestPack();
        // Same item in each hand, so the only difference is the left hand's mirrored transform.
        List<List<float[]>> right = render(game, new ItemStack(Items.APPLE), HumanoidArm.RIGHT, new ArrayList<>());
        List<List<float[]>> left = render(game, new ItemStack(Items.APPLE), HumanoidArm.LEFT, new ArrayList<>());
        // The left vertices are mirrored back before comparing, so they must match the right ones
        // exactly.
        assertEquals(keys(right.get(0), false), keys(left.get(0), true));
        // The second geometry is the mirrored cube, compared unmirrored: same faces, same normals
        // as the plain cube.
        assertEquals(keys(right.get(0), false), keys(right.get(1), false));
    }

    /** A stack's bone physics replace what they name and keep the rest; scales are percentages. */
    @Test
    void stackBonePhysicsMergeOverTheDefinitions() {
        // impact_inclination 50 would give 0.5; the stack's 200 replaces it with 2.0.
        BedrockItemDefinition.BonePhysicsSpec definition = BedrockItemDefinition.parseBonePhysics(JsonParser.parseString(
                "{\"chain\": {\"slime\": true, \"impact_inclination\": 50, \"pendulum\": \"pendulum\", \"pendulum_settings\": {\"limitDeg\": 30}}}"))
                .get("chain");
        BedrockItemDefinition.BonePhysicsSpec stack = BedrockItemDefinition.parseBonePhysics(JsonParser.parseString(
                "{\"chain\": {\"slime\": false, \"creature\": true, \"impact_inclination\": 200}}")).get("chain");
        // fall inclination is named by neither, so it keeps its default of 1.0. The pendulum
        // settings come only from the definition and survive the merge.
        BedrockItemDefinition.BonePhysicsSpec merged = definition.merge(stack);
        assertFalse(merged.enableSlimePhysics());
        assertTrue(merged.enableCreaturePhysics());
        assertEquals(2.0F, merged.impactInclinationScale());
        assertEquals(1.0F, merged.fallInclinationScale());
        assertEquals(ToolTuning.PhysicsMode.PENDULUM, merged.pendulumMode());
        assertEquals(30.0F, merged.pendulumSettings().limitDeg);
        // No JSON gives an empty map rather than an exception.
        assertTrue(BedrockItemDefinition.parseBonePhysics(null).isEmpty());
    }

    /**
     * Adds the test resources' pack above the built-in ones, then reloads so its definitions are
     * read.
     */
    private GameFixture withTestPack() throws Exception {
        GameFixture game = new GameFixture(gameDir, ItemStack.EMPTY, ItemStack.EMPTY);
        List<PackResources> packs = new ArrayList<>(game.packs.openAllSelected());
        packs.add(new PathPackResources(packs.get(0).location(), Path.of(getClass().getClassLoader().getResource("bedrock_test_pack").toURI())));
        game.resources.createReload(packs);
        return game;
    }

    /** Sorted vertices as {x, y, z, nx, ny, nz}; mirrored ones taken back across the item's centre, x = 1/32. */
    private static List<String> keys(List<float[]> vertices, boolean mirrored) {
        return vertices.stream().map(vertex -> {
            // x becomes 1/16 - x and nx is negated: the reflection across x = 1/32.
            float[] key = {mirrored ? 0.0625F - vertex[0] : vertex[0], vertex[1], vertex[2], mirrored ? -vertex[5] : vertex[5], vertex[6], vertex[7]};
            StringBuilder text = new StringBuilder();
            for (float value : key) {
                // Rounding to 1e-4 hides float noise from the posing, e.g. 0.0625 becomes 625.
                text.append(Math.round(value * 10000.0F)).append(' ');
            }
            return text.toString();
        }).sorted().toList();
    }

    /**
     * Draws the stack in the given hand with its display transform; returns each geometry's vertices as
     * {x, y, z, u, v, nx, ny, nz} (posed) and adds its render type.
     */
    private static List<List<float[]>> render(GameFixture game, ItemStack stack, HumanoidArm arm, List<RenderType> types) {
        List<List<float[]>> geometries = new ArrayList<>();
        // Every order returns this same collector, so all submissions land in one capture; the
        // order itself is not recorded.
        SubmitNodeStorage collector = new SubmitNodeStorage() {
            @Override
            public OrderedSubmitNodeCollector order(int order) {
                return this;
            }

            @Override
            public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
                List<float[]> vertices = new ArrayList<>();
                // The pose is copied, so the captured vertices keep the pose as it was at
                // submission.
                renderer.render(poseStack.last().copy(), (VertexConsumer) Proxy.newProxyInstance(VertexConsumer.class.getClassLoader(),
                        new Class<?>[]{VertexConsumer.class}, (proxy, method, args) -> {
                            // Default methods run their own bodies, which can end in the captured
                            // calls below.
                            if (method.isDefault()) {
                                return InvocationHandler.invokeDefault(proxy, method, args);
                            }
                            switch (method.getName()) {
                                // setUv and setNormal fill the last vertex, so they must follow an
                                // addVertex; before any vertex, get(-1) throws.
                                case "addVertex" -> vertices.add(new float[]{(Float) args[0], (Float) args[1], (Float) args[2], 0, 0, 0, 0, 0});
                                case "setUv" -> System.arraycopy(new float[]{(Float) args[0], (Float) args[1]}, 0, vertices.get(vertices.size() - 1), 3, 2);
                                case "setNormal" -> System.arraycopy(new float[]{(Float) args[0], (Float) args[1], (Float) args[2]}, 0, vertices.get(vertices.size() - 1), 5, 3);
                                default -> { }
                            }
                            // Returning the proxy keeps chained builder calls working.
                            return proxy;
                        }));
                geometries.add(vertices);
                types.add(type);
            }
        };
        // Must be true: if the bedrock item system did not take the stack, the returned lists
        // would be empty.
        assertTrue(BedrockItemSystem.get().tryRenderItem(stack, game.player, arm, new PoseStack(), collector, 0xF000F0, 0.0F, true));
        return geometries;
    }
}

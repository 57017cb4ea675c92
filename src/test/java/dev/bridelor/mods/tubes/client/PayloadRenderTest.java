package dev.bridelor.mods.tubes.client;

import static dev.bridelor.mods.tubes.client.BusyTube.MIDDLE;
import static dev.bridelor.mods.tubes.client.BusyTube.SOURCE;
import static dev.bridelor.mods.tubes.client.BusyTube.TARGET;
import static dev.bridelor.mods.tubes.client.BusyTube.frame;
import static dev.bridelor.mods.tubes.client.BusyTube.southOfMiddle;
import static dev.bridelor.mods.tubes.client.BusyTube.submitted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.config.TubesClientConfig;
import dev.bridelor.mods.tubes.network.packet.InFlightSyncPacket;
import dev.bridelor.mods.tubes.transfer.types.EnergyTransferType;
import dev.bridelor.mods.tubes.transfer.types.FluidTransferType;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector.Kind;
import net.minecraft.client.renderer.SubmitNodeCollector.Submission;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J15: a client near a busy tube keeps its payloads in step with the server and renders them. */
class PayloadRenderTest {
    private static final List<String> ALL_THREE = List.of(
        "BLOCK_MODEL minecraft:redstone_block", "CUSTOM_GEOMETRY translucent_moving_block", "ITEM minecraft:iron_ingot");

    private final Map<ModConfigSpec.ConfigValue<?>, Object> saved = new LinkedHashMap<>();

    private static Set<String> typesAt(BlockPos tube) {
        return InFlightRenderData.getTransfersAtTube(tube).stream()
            .map(t -> t.transferTypeId.toString()).collect(Collectors.toSet());
    }

    @Test
    void aNearbyClientRendersEachPayloadThroughItsTypeRenderer() {
        TestGame game = BusyTube.start();
        game.tick(40);
        assertEquals(Set.of(ItemTransferType.ID.toString(), FluidTransferType.ID.toString(), EnergyTransferType.ID.toString()),
            typesAt(MIDDLE));

        SubmitNodeCollector frame = frame(southOfMiddle(3));
        assertEquals(ALL_THREE, submitted(frame, MIDDLE));
        // The item through its item model and sprite, the fluid as a cube of 6 faces in water's tint.
        Submission item = frame.submissions(Kind.ITEM).getFirst();
        assertEquals("minecraft:item/iron_ingot", item.quads().getFirst().materialInfo().sprite().contents().name().toString());
        Submission fluid = frame.submissions(Kind.CUSTOM_GEOMETRY).getFirst();
        assertEquals(24, fluid.vertexCount());
        assertTrue(fluid.vertices().stream().allMatch(v -> v.color() == 0xFF3F76E4));

        // Once delivered, the remove packets empty the client's data and nothing is rendered.
        game.tick(60);
        assertEquals(4, game.count(TARGET.east(), Items.IRON_INGOT));
        for (BlockPos tube : List.of(SOURCE, MIDDLE, TARGET)) {
            assertTrue(InFlightRenderData.getTransfersAtTube(tube).isEmpty());
        }
        assertEquals(0, frame(southOfMiddle(3)).submissions().size());
    }

    @Test
    void clientDataFollowsRangeStalenessAndTheClientLevel() throws InterruptedException {
        TestGame game = BusyTube.start();
        // An entry whose remove packet never came is dropped by the next sync: the same transfer
        // then starts afresh at the server's progress instead of blending from the stale entry.
        Minecraft.getInstance().getDeltaTracker().setPartialTick(0f);
        UUID id = UUID.randomUUID();
        BlockPos far = new BlockPos(20, 64, 20);
        sync(game, id, far, 0.2f);
        Thread.sleep(5100);
        assertTrue(InFlightRenderData.getTransfersAtTube(far).isEmpty());
        sync(game, id, far, 0.6f);
        long now = Minecraft.getInstance().level.getGameTime();
        assertEquals(0.6f, InFlightRenderData.getTransfersAtTube(far).getFirst().getInterpolatedProgress(now, 0f), 1e-6f);

        // Only a player within range of the payloads gets their packets.
        game.player.setPos(0.5, 65, 100);
        game.tick(40);
        assertEquals(Set.of(), typesAt(MIDDLE));
        game.player.setPos(0.5, 65, 0.5);
        game.tick(1);
        assertEquals(3, typesAt(MIDDLE).size());

        // The integrated server's level unloading leaves the client's data; the client's clears it.
        game.server.stop();
        assertEquals(3, typesAt(MIDDLE).size());
        Minecraft.getInstance().disconnect();
        assertEquals(Set.of(), typesAt(MIDDLE));
    }

    private static void sync(TestGame game, UUID id, BlockPos tube, float progress) {
        PacketDistributor.sendToPlayer(game.player, new InFlightSyncPacket(id, ItemTransferType.ID, tube, null, null,
            progress, 0, 1, 20, false, true, (byte) 4, (byte) 5, new byte[0]));
    }

    @Test
    void levelOfDetailFrustumAndViewDistanceFollowTheClientConfig() {
        TestGame game = BusyTube.start();
        game.tick(40);
        set(TubesClientConfig.LOD_MEDIUM_DISTANCE, 8);
        set(TubesClientConfig.LOD_LOW_DISTANCE, 16);
        assertEquals(ALL_THREE, submitted(frame(southOfMiddle(4)), MIDDLE));   // HIGH
        assertEquals(ALL_THREE, submitted(frame(southOfMiddle(12)), MIDDLE));  // MEDIUM
        assertEquals(List.of(), submitted(frame(southOfMiddle(24)), MIDDLE));  // LOW: not drawn
        set(TubesClientConfig.ENABLE_LOD, false);
        assertEquals(ALL_THREE, submitted(frame(southOfMiddle(24)), MIDDLE));
        set(TubesClientConfig.MAX_RENDER_DISTANCE, 16);
        assertEquals(List.of(), submitted(frame(southOfMiddle(24)), MIDDLE));

        // A camera south of the tube sees it looking north, not looking south (unless culling is off).
        assertEquals(ALL_THREE, submitted(frameLooking(0), MIDDLE));
        assertEquals(List.of(), submitted(frameLooking(Math.PI), MIDDLE));
        set(TubesClientConfig.USE_FRUSTUM_CULLING, false);
        assertEquals(ALL_THREE, submitted(frameLooking(Math.PI), MIDDLE));
    }

    /** A frame from 4 blocks south of the middle tube with a captured frustum turned by yaw from north. */
    private static SubmitNodeCollector frameLooking(double yaw) {
        Vec3 pos = southOfMiddle(4);
        CameraRenderState camera = new CameraRenderState();
        camera.pos = pos;
        camera.isFrustumCaptured = true;
        camera.cullFrustum = new Frustum(new Matrix4f().rotateY((float) yaw),
            new Matrix4f().perspective((float) Math.toRadians(70), 16 / 9f, 0.05f, 256f));
        camera.cullFrustum.prepare(pos.x, pos.y, pos.z);
        return Minecraft.getInstance().levelRenderer.renderBlockEntities(camera);
    }

    @SuppressWarnings("unchecked")
    @AfterEach
    void restoreClientConfig() {
        saved.forEach((value, old) -> ((ModConfigSpec.ConfigValue<Object>) value).set(old));
    }

    private <T> void set(ModConfigSpec.ConfigValue<T> value, T newValue) {
        saved.putIfAbsent(value, value.get());
        value.set(newValue);
    }
}

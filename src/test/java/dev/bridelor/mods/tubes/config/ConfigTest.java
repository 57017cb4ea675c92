/*
 * Checks that settings written to the mod's TOML files reach running code after a reload. The
 * settings covered are transport speed and batch size, whether a side keeps its module when the
 * storage beside it goes, debug logging, and client render distances. writeConfig writes a file
 * and has the loader re-read the configs. restoreDefaults deletes both files and re-reads them
 * after every test, and one test also calls it midway to return to defaults. Each test builds its
 * game first and writes config afterwards, so values change on a game that is already running.
 */
package dev.bridelor.mods.tubes.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.client.render.LODLevel;
import dev.bridelor.mods.tubes.init.ModBlockEntities;
import dev.bridelor.mods.tubes.network.NetworkRebuildMetrics;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

/** J24: values written to config/tubes-common.toml and tubes-client.toml reach the code once loaded. */
class ConfigTest {
    private static final Path CONFIG_DIR = TestGame.GAME_DIR.resolve("config");
    private static final BlockPos A = TestGame.A;
    private static final BlockPos B = TestGame.B;

    /** Writes a config file as an admin would and has the loader read the configs again. */
    private static void writeConfig(String type, String toml) throws IOException {
        Files.createDirectories(CONFIG_DIR);
        // The type is either common or client, matching the tubes-common.toml and
        // tubes-client.toml names that restoreDefaults deletes.
        Files.writeString(CONFIG_DIR.resolve("tubes-" + type + ".toml"), toml);
        ModLoader.reloadConfigs(TestGame.GAME_DIR);
    }

    @AfterEach
    void restoreDefaults() throws IOException {
        // Deleting the files and reloading brings back the default values, so one test's settings
        // do not leak into the next.
        Files.deleteIfExists(CONFIG_DIR.resolve("tubes-common.toml"));
        Files.deleteIfExists(CONFIG_DIR.resolve("tubes-client.toml"));
        ModLoader.reloadConfigs(TestGame.GAME_DIR);
    }

    @Test
    void ticksPerSegmentAndItemRateChangeTransport() throws IOException {
        TestGame game = TestGame.chestLine();
        writeConfig("common", """
            [tubeTransfers]
            ticksPerSegment = 5
            [transferTypes.items]
            defaultRate = 8
            """);
        game.tick(20);
        // With defaultRate 8, one batch of 8 has left A's 20 ingots within these 20 ticks, leaving
        // 12.
        assertEquals(12, game.count(A, Items.IRON_INGOT));
        // Three tubes at 5 ticks per segment: the batch arrives 15 ticks after it left.
        game.tick(14);
        assertEquals(0, game.count(B, Items.IRON_INGOT));
        game.tick(1);
        assertEquals(8, game.count(B, Items.IRON_INGOT));
    }

    @Test
    void withoutDropOnDisconnectASideKeepsItsModuleAndSettings() throws IOException {
        TestGame game = TestGame.chestLine();
        TubeBlockEntity tube = game.tube(A.east());
        // Emptying A means no ingots are moved, so ingots cannot throw off the entity checks
        // below.
        game.container(A).setItem(0, ItemStack.EMPTY);
        // The manager notices disconnects once its load delay is over.
        game.tick(20);
        writeConfig("common", """
            [transfer]
            dropUpgradesOnDisconnect = false
            """);
        game.level.removeBlock(A, false);
        game.tick(2);
        assertTrue(tube.hasModule(Direction.WEST, ItemTransferType.ID));
        assertEquals(TubeBlockEntity.TransferMode.EXTRACT, tube.getSideConfig(Direction.WEST).getTypeConfig(ItemTransferType.ID).mode);
        assertTrue(game.level.getEntities().isEmpty());

        // With the default the module drops and the side resets.
        restoreDefaults();
        game.level.removeBlock(B, false);
        game.tick(2);
        TubeBlockEntity other = game.tube(B.west());
        assertFalse(other.hasModule(Direction.EAST, ItemTransferType.ID));
        assertEquals(TubeBlockEntity.TransferMode.BOTH, other.getSideConfig(Direction.EAST).getTypeConfig(ItemTransferType.ID).mode);
        // The one entity is what the default setting dropped when B was removed.
        assertEquals(1, game.level.getEntities().size());
    }

    @Test
    void debugLoggingAndClientRenderDistances() throws IOException {
        TestGame game = TestGame.start();
        List<String> logged = new ArrayList<>();
        // The proxy records the first argument of each debug call, which is the message pattern,
        // and answers true to every boolean method. Level checks on the logger therefore pass, and
        // only the config flag can stop the message.
        Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class}, (proxy, method, args) -> {
            if (method.getName().equals("debug")) {
                logged.add((String) args[0]);
            }
            return method.getReturnType() == boolean.class ? true : null;
        });
        new NetworkRebuildMetrics().logNetwork(logger, 1, 3, 5000);
        // With debug logging off by default, nothing is logged even though the logger reports
        // itself enabled.
        assertEquals(List.of(), logged);
        writeConfig("common", """
            [debug]
            enableDebugLogging = true
            """);
        new NetworkRebuildMetrics().logNetwork(logger, 1, 3, 5000);
        assertEquals(List.of("Network #{} built with {} tubes in {} μs"), logged);

        game.placeTube(A);
        @SuppressWarnings("unchecked")
        BlockEntityRenderer<TubeBlockEntity, ?> renderer =
            (BlockEntityRenderer<TubeBlockEntity, ?>) Minecraft.getInstance().levelRenderer.getRenderer(ModBlockEntities.TUBE.get());
        Vec3 camera = new Vec3(30.5, 64.5, 0.5);
        // Under the default client config, the tube renders from this camera and the query below
        // gives MEDIUM.
        assertTrue(renderer.shouldRender(game.tube(A), camera));
        assertEquals(LODLevel.MEDIUM, LODLevel.getLODLevel(Vec3.ZERO, 20, 0, 0));
        writeConfig("client", """
            [client.performance]
            maxRenderDistance = 20
            lodMediumDistance = 24
            """);
        // The same camera and query now give false and HIGH, so maxRenderDistance and
        // lodMediumDistance are read from the reloaded client file.
        assertFalse(renderer.shouldRender(game.tube(A), camera));
        assertEquals(LODLevel.HIGH, LODLevel.getLODLevel(Vec3.ZERO, 20, 0, 0));
    }
}

package dev.bridelor.mods.tubes;

import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.init.ModBlocks;
import dev.bridelor.mods.tubes.init.ModItems;
import dev.bridelor.mods.tubes.network.TubesNetworkManager;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/**
 * Test host: loads the mod once per JVM as a client with an integrated server, as the example
 * does, and gives each test a fresh server and client world to act in as a player.
 */
public final class TestGame {
    public static final Path GAME_DIR = Path.of("target", "test-game");
    public static final BlockPos A = new BlockPos(0, 64, 0);
    public static final BlockPos B = new BlockPos(4, 64, 0);
    private static TestGame current;

    static {
        ModLoader.load(Dist.CLIENT, GAME_DIR);
    }

    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;

    private TestGame(MinecraftServer server) {
        this.server = server;
        this.level = server.overworld();
        this.player = Minecraft.getInstance().joinIntegratedServer(server, "Tester", 0.5, 65, 0.5);
    }

    /** A new world; the previous test's client leaves and its server stops. */
    public static TestGame start() {
        return start(null);
    }

    /** A world loaded from a saved level tag (null for a new one). */
    public static TestGame start(net.minecraft.nbt.CompoundTag savedLevel) {
        stop();
        // The support caches are keyed by dimension and position, and every test world is an
        // overworld, so one test's entries would answer for the next world.
        TransferTypeRegistry.invalidateAll();
        current = new TestGame(new MinecraftServer(savedLevel));
        return current;
    }

    public static void stop() {
        if (current != null) {
            Minecraft.getInstance().disconnect();
            current.server.stop();
            current = null;
        }
    }

    public void tick(int ticks) {
        server.tick(ticks);
    }

    public void place(BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** The player places tubes from one block to the next along a direction. */
    public void tubeLine(BlockPos first, Direction direction, int count) {
        for (int i = 0; i < count; i++) {
            placeTube(first.relative(direction, i));
        }
    }

    /** The player places a tube by using the tube item against the block below the position. */
    public void placeTube(BlockPos pos) {
        hold(new ItemStack(ModBlocks.TUBE.get().asItem()));
        use(pos.below(), Direction.UP);
    }

    public void hold(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    /** The player uses what they hold on a face of a block. */
    public void use(BlockPos pos, Direction face) {
        Vec3 hit = Vec3.atCenterOf(pos).relative(face, 0.5);
        ServerPlayerGameMode.useItemOn(player, InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos));
    }

    /** The player uses a module on a storage block's face; it attaches to the tube beside that face. */
    public void attach(Item module, BlockPos storage, Direction face) {
        hold(new ItemStack(module));
        use(storage, face);
    }

    /** The player uses a tube with an empty hand: its screen opens for that side. */
    public Screen openTubeScreen(BlockPos tube, Direction side) {
        hold(ItemStack.EMPTY);
        use(tube, side);
        return Minecraft.getInstance().screen;
    }

    /** Opens the tube screen for a side, clicks the mode button with the given icon name, closes it. */
    public void setMode(BlockPos tube, Direction side, String modeIcon) {
        Screen screen = openTubeScreen(tube, side);
        click(screen, "mode_" + modeIcon + ".png");
        screen.onClose();
    }

    /** Clicks the middle of the first thing drawn with this text, or whose texture or sprite id ends so. */
    public static void click(Screen screen, String what) {
        GuiGraphicsExtractor.Drawn d = draw(screen).drawn().stream()
            .filter(x -> x.what().equals(what) || x.kind() != GuiGraphicsExtractor.Kind.TEXT && x.what().endsWith(what))
            .findFirst().orElseThrow();
        screen.click(d.x() + d.width() / 2.0, d.y() + d.height() / 2.0, 0);
    }

    /**
     * Joins two storages on the x axis, the source west of the destination, as a player does:
     * tubes between them, a module used on each, the source side EXTRACT and the other INSERT.
     */
    public void connect(BlockPos source, BlockPos dest, Item module) {
        tubeLine(source.east(), Direction.EAST, dest.getX() - source.getX() - 1);
        attach(module, source, Direction.EAST);
        attach(module, dest, Direction.WEST);
        setMode(source.east(), Direction.WEST, "extract");
        setMode(dest.west(), Direction.EAST, "insert");
    }

    /** Chest A with 20 iron ingots, three tubes, empty chest B; A's side EXTRACT, B's side INSERT. */
    public static TestGame chestLine() {
        TestGame game = start();
        game.place(A, Blocks.CHEST);
        game.place(B, Blocks.CHEST);
        game.container(A).setItem(0, new ItemStack(Items.IRON_INGOT, 20));
        game.connect(A, B, ModItems.ITEM_MODULE.get());
        return game;
    }

    public static GuiGraphicsExtractor draw(Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0f);
        return graphics;
    }

    public TubeBlockEntity tube(BlockPos pos) {
        return (TubeBlockEntity) level.getBlockEntity(pos);
    }

    public TubesNetworkManager manager() {
        return TubesNetworkManager.get(level);
    }

    public Container container(BlockPos pos) {
        return (Container) level.getBlockEntity(pos);
    }

    public int count(BlockPos pos, Item item) {
        Container container = container(pos);
        int total = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).is(item)) {
                total += container.getItem(i).getCount();
            }
        }
        return total;
    }
}

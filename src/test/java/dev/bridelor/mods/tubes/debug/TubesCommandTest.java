/*
 * Types `/tubes` commands into the server's dispatcher and compares the text that comes back. The
 * commands are issued either by the test player at a chosen permission level or by the server's
 * own command source. Both `type` helpers run one command and gather the source's recorded
 * successes and failures as plain strings into a `Reply`, along with the dispatcher's result. Each
 * test builds its own game and covers one branch of the tree: help, debug reports, admin actions
 * on the network manager, and inspect.
 */
package dev.bridelor.mods.tubes.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.network.TubeNetwork;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J17-J21: the /tubes tree, typed by a player (or the console) into the server's dispatcher. */
class TubesCommandTest {
    /**
     * Ends of `TestGame.chestLine`: `A` starts with 20 iron ingots that the tubes move to `B`.
     */
    private static final BlockPos A = TestGame.A;
    private static final BlockPos B = TestGame.B;

    /** What a command answered: its result, its success lines and its failure lines, as text. */
    private record Reply(int result, List<String> lines, List<String> errors) {
    }

    /** The player, at a permission level, types a command. */
    private static Reply type(TestGame game, int permissionLevel, String command) {
        // Set before the source is created, so the stack built from the player carries this level.
        game.player.setPermissionLevel(permissionLevel);
        return type(game, game.player.createCommandSourceStack(), command);
    }

    private static Reply type(TestGame game, CommandSourceStack source, String command) {
        // The dispatcher's result is kept so refusals can be told apart; a refused admin command
        // returns 0.
        int result = game.server.getCommands().performCommand(source, command);
        return new Reply(result, source.getSuccesses().stream().map(Component::getString).toList(),
            source.getFailures().stream().map(Component::getString).toList());
    }

    @Test
    void helpAnswersAPlayerWithoutPermission() {
        TestGame game = TestGame.start();
        // Help is open to level 0.
        assertEquals(List.of("Tubes Commands", "/tubes debug - network diagnostics (/tubes help debug)",
                "/tubes admin - manage tube networks (/tubes help admin)",
                "/tubes inspect - look at tubes, endpoints and routes (/tubes help inspect)"),
            type(game, 0, "tubes help").lines());
        // The topic is matched without regard to case: `DEBUG` gives the same 13 lines as `debug`.
        List<String> debug = type(game, 0, "tubes help DEBUG").lines();
        assertEquals(13, debug.size());
        assertEquals("/tubes debug chunk <pos> - show the chunks a network spans", debug.get(11));
        assertEquals(type(game, 0, "tubes help debug").lines(), debug);
        assertEquals("Admin Commands", type(game, 0, "tubes help admin").lines().getFirst());
        assertEquals("/tubes inspect route <from> <to> - show the route between two endpoints",
            type(game, 0, "tubes help inspect").lines().get(3));

        // An unknown topic is reported as a failure, and that same text reaches the player's chat.
        Reply unknown = type(game, 0, "tubes help pipes");
        assertEquals(List.of("Unknown command: pipes (try debug, admin or inspect)"), unknown.errors());
        assertEquals(unknown.errors().getFirst(), game.player.getChatMessages().getLast().getString());
    }

    @Test
    void debugPrintsWhatTheNetworksHold() {
        TestGame game = TestGame.chestLine();
        // A second network whose middle tube lies in a chunk that is unloaded before its routes are
        // built: chest C on one side, chests D and E on the other, so only D and E reach each other.
        // And a lone tube.
        BlockPos c = new BlockPos(14, 64, 15);
        game.place(c, Blocks.CHEST);
        game.placeTube(c.east());
        game.placeTube(c.relative(Direction.EAST, 2));
        game.placeTube(c.relative(Direction.EAST, 2).south());
        game.place(c.relative(Direction.EAST, 3).south(), Blocks.CHEST);
        game.place(c.relative(Direction.EAST, 2).relative(Direction.SOUTH, 2), Blocks.CHEST);
        game.placeTube(new BlockPos(8, 64, 8));
        // Chunk (1,0) covers x 16-31 and z 0-15, so it holds the second network's middle tube.
        game.level.unloadChunk(1, 0);
        // Thirty ticks, which the report echoes as "Ticks since load: 30".
        game.tick(30);
        // A tube joining the first network leaves it dirty until its routes are rebuilt. The paused
        // network has never built its routes, and the lone tube has none to build: three dirty,
        // of which the capture's route lookups leave only the lone tube dirty.
        game.placeTube(new BlockPos(2, 64, 1));

        List<String> dirty = type(game, 2, "tubes debug dirty").lines();
        assertTrue(dirty.contains("Dirty networks: 3") && dirty.stream().anyMatch(l -> l.endsWith(": 4 tubes")), dirty.toString());

        List<String> report = type(game, 2, "tubes debug").lines();
        // Line index 3 of the report is not checked.
        assertEquals(List.of("Tube Network Report", "Manager initialized: Yes", "Ticks since load: 30"), report.subList(0, 3));
        // Tubes 8 = 4 in the first network + 3 in the second + 1 lone. Endpoints 5 = 2 + 3. Cached
        // routes 4 = 2 for the first network's two endpoints in both directions + 2 for D and E.
        assertEquals(List.of("Networks: 3", "Active networks: 2", "Idle networks: 1", "Dirty networks: 1",
                "Paused networks (unloaded chunks): 1", "Tubes: 8", "Endpoints: 5", "Cached routes: 4",
                "1 network(s) may be bottlenecked, see /tubes debug bottleneck",
                "1 network(s) reach into unloaded chunks, see /tubes debug unloaded"),
            report.subList(4, report.size()));
        assertEquals(13, type(game, 2, "tubes debug help").lines().size());
        // The idle network is the lone tube.
        assertTrue(type(game, 2, "tubes debug idle").lines().getLast().endsWith(": 1 tubes, 0 endpoints"));
        // The paused network has 3 endpoints, giving 6 ordered pairs, of which only D to E and E
        // to D are cached.
        assertTrue(type(game, 2, "tubes debug bottleneck").lines().getLast().endsWith(": 3 endpoints, 2 of 6 routes cached"));
        // The network reaching into the unloaded chunk has 3 tubes.
        assertTrue(type(game, 2, "tubes debug unloaded").lines().getLast().endsWith(": 3 tubes"));

        // The player stands at (0.5, 65, 0.5): "~1 ~-1 ~" is the first tube.
        List<String> network = type(game, 2, "tubes debug network ~1 ~-1 ~").lines();
        // `subList` skips the header line; the two endpoints are the chests at x=0 and x=4.
        assertEquals(List.of("Position: [1, 64, 0]", "Tubes: 4", "Endpoints: 2", "Active: Yes", "Dirty: No"), network.subList(1, 6));
        assertTrue(network.containsAll(List.of("  - [0, 64, 0]", "  - [4, 64, 0]")));
        assertEquals(List.of("No tube network at [9, 64, 9]"), type(game, 2, "tubes debug network 9 64 9").errors());
        assertEquals("  west: item(EXTRACT)", type(game, 2, "tubes debug tube 1 64 0").lines().get(6));
        // (16,64,15) is the tube in the unloaded chunk (1,0).
        assertEquals(List.of("That position is not loaded"), type(game, 2, "tubes debug tube 16 64 15").errors());
        // The destination chest's west face links to the last tube and inserts at priority 50.
        assertEquals(List.of("  west: tube at [3, 64, 0]", "    item: mode=INSERT, priority=50, roundRobin=false"),
            type(game, 2, "tubes debug endpoint 4 64 0").lines().subList(5, 7));
        assertEquals("Paused: No", type(game, 2, "tubes debug transfers").lines().getLast());
        assertEquals(List.of("Verbose tube logging enabled"), type(game, 2, "tubes debug log true").lines());
        assertEquals(List.of("Verbose tube logging disabled"), type(game, 2, "tubes debug log false").lines());
        // The server's source is not a player, so the toggle is refused.
        assertEquals(List.of("Only players can toggle verbose logging"),
            type(game, game.server.createCommandSourceStack(), "tubes debug log true").errors());
        // (15,64,15) is the second network's tube in loaded chunk (0,0); its network spans chunks
        // (0,0), (1,0) and (1,1).
        assertEquals(List.of("Network Chunks", "Loaded chunks: 2", "Unloaded chunks: 1",
                "Transport through unloaded chunks is paused", "  Chunk [1, 0]"),
            type(game, 2, "tubes debug chunk 15 64 15").lines());
        assertTrue(type(game, 2, "tubes debug cache").lines().contains("  tubes:item (filter: ITEM)"));
    }

    @Test
    void adminActsOnTheManagerForAdminsOnly() {
        // Admin commands need level 3; level 2 gets result 0 and a failure line, and changes
        // nothing.
        TestGame game = TestGame.chestLine();
        Reply refused = type(game, 2, "tubes admin pause");
        assertEquals(0, refused.result());
        assertFalse(refused.errors().isEmpty());
        assertFalse(TubesDebugCommand.isGlobalPaused());

        // `chestLine` leaves the manager short of full initialisation; `forceinit` completes it,
        // and a second call only reports that.
        assertFalse(game.manager().isFullyInitialized());
        assertEquals(List.of("Network manager initialized"), type(game, 3, "tubes admin forceinit").lines());
        assertTrue(game.manager().isFullyInitialized());
        assertEquals(List.of("Network manager is already initialized"), type(game, 3, "tubes admin forceinit").lines());

        // The pause is global state read through a static method, so `finally` resumes it even
        // when an assertion fails. Otherwise the pause would carry into other tests.
        try {
            assertEquals(List.of("Tube transport paused"), type(game, 3, "tubes admin pause").lines());
            game.tick(40);
            // While paused, 40 ticks move nothing: all 20 ingots stay in `A`.
            assertEquals(20, game.count(A, Items.IRON_INGOT));
        } finally {
            assertEquals(List.of("Tube transport resumed"), type(game, game.server.createCommandSourceStack(), "tubes admin resume").lines());
        }
        game.tick(20);
        // Twenty ticks after resuming, 4 ingots have left `A`.
        assertEquals(16, game.count(A, Items.IRON_INGOT));

        // `reload` marks the network, and one tick later the manager holds a new network object
        // for the same tube.
        TubeNetwork before = game.manager().getNetwork(A.east());
        assertEquals(List.of("Marked 1 network(s) for rebuild"), type(game, 3, "tubes admin reload").lines());
        game.tick(1);
        assertNotSame(before, game.manager().getNetwork(A.east()));
        assertEquals(List.of("Cleared 1 network(s)", "Networks will rebuild from the tubes still in the world"),
            type(game, 3, "tubes admin clear").lines());
        // After `clear` no network exists, and one tick rebuilds a single network from the placed
        // tubes.
        assertNull(game.manager().getNetwork(A.east()));
        game.tick(1);
        assertEquals(1, game.manager().getNetworkCount());
        game.tick(200);
        // The rebuilt network finishes the transfer: all 20 ingots reach `B`.
        assertEquals(20, game.count(B, Items.IRON_INGOT));

        List<String> stats = type(game, 3, "tubes admin stats").lines();
        assertTrue(stats.containsAll(List.of("Networks: 1", "Tubes: 3", "Endpoints: 2", "Paused: No", "Initialized: Yes")), stats.toString());
        assertEquals(List.of("Cleared caches and marked all networks for rebuild"), type(game, 3, "tubes admin gc").lines());
        // `gc` leaves the network dirty, so its routes are rebuilt on demand.
        assertTrue(game.manager().getNetwork(A.east()).isDirty());
        assertEquals(8, type(game, 3, "tubes admin help").lines().size());
    }

    @Test
    void inspectPrintsWhatItNames() {
        TestGame game = TestGame.chestLine();
        // The route lists the three tubes between the two chests, numbered from 0.
        assertEquals(List.of("Route", "From: [0, 64, 0]", "To: [4, 64, 0]", "Hops: 3",
                "  0. [1, 64, 0]", "  1. [2, 64, 0]", "  2. [3, 64, 0]"),
            type(game, 2, "tubes inspect route 0 64 0 4 64 0").lines());
        // Both positions are tubes, not endpoints, so no route is found between them.
        assertEquals(List.of("No route from [1, 64, 0] to [3, 64, 0]"), type(game, 2, "tubes inspect route 1 64 0 3 64 0").errors());
        // At z=9 neither position is part of the network.
        assertEquals(List.of("Neither position is part of a tube network"), type(game, 2, "tubes inspect route 0 64 9 4 64 9").errors());

        assertEquals("Tube Info", type(game, 2, "tubes inspect at 1 64 0").lines().getFirst());
        assertEquals("Endpoint Info", type(game, 2, "tubes inspect at 0 64 0").lines().getFirst());
        // From the player at (0.5, 65, 0.5), `~ ~1 ~` is [0, 66, 0], above the chest.
        assertEquals(List.of("No tube or endpoint at [0, 66, 0]"), type(game, 2, "tubes inspect at ~ ~1 ~").errors());

        // Sides are listed in `Direction` order: down, up, north, south, west, east.
        assertEquals(List.of("Tube Connections", "Position: [1, 64, 0]", "  down: None", "  up: None", "  north: None",
                "  south: None", "  west: Endpoint (item) [item]", "  east: Tube"),
            type(game, 2, "tubes inspect connections 1 64 0").lines());
        // [0, 64, 0] is the chest, not a tube.
        assertEquals(List.of("No tube at [0, 64, 0]"), type(game, 2, "tubes inspect connections 0 64 0").errors());
        // The registry's order is unspecified.
        List<String> types = type(game, 2, "tubes inspect types").lines();
        assertEquals(List.of("Transfer Types", "Registered types: 3"), types.subList(0, 2));
        assertTrue(types.containsAll(List.of("  tubes:item (filter: ITEM, colour: #FFAA00)",
            "  tubes:fluid (filter: FLUID, colour: #0000FF)", "  tubes:energy (filter: NONE, colour: #FF0000)")), types.toString());

        // The player takes A's module off (sneak, empty hand); it keeps the mode it had.
        assertEquals(List.of("Hold a tube module to inspect it"), type(game, 2, "tubes inspect held").errors());
        // Sneak-using the tube's west face with an empty hand takes off the module on that side.
        // Sneak is released afterwards so later actions are not affected.
        game.hold(ItemStack.EMPTY);
        game.player.setShiftKeyDown(true);
        game.use(A.east(), Direction.WEST);
        game.player.setShiftKeyDown(false);
        assertEquals(List.of("Held Module", "Type: tubes:item", "Mode: EXTRACT", "Priority: 50"),
            type(game, 2, "tubes inspect held").lines().subList(0, 4));
        assertEquals(List.of("Only players can inspect a held item"),
            type(game, game.server.createCommandSourceStack(), "tubes inspect held").errors());
    }
}

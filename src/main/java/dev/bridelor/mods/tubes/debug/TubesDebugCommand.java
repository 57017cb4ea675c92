/*
 * Builds the `/tubes` command tree with Brigadier and implements every subcommand as a static
 * handler. Each handler reads the command source's level, asks the network manager, a new
 * debugger, the transfer type registry, a block entity or the profiler for data, and replies with
 * styled chat lines. Help is open to everyone. Debug, inspect and profile need gamemaster
 * permission, and admin needs the higher admin level. A static pause flag and transfer counters
 * sit beside the commands: other classes feed the counters through recordTransferStats and read
 * the flag through isGlobalPaused, while the transfers and stats commands display them. Lookup
 * handlers return 0 when nothing is found at the given position and 1 after a normal reply.
 */
package dev.bridelor.mods.tubes.debug;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.block.TubeSideConfig;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.network.TubeNetwork;
import dev.bridelor.mods.tubes.network.TubesNetworkManager;
import dev.bridelor.mods.tubes.network.transfer.InFlightManager;
import dev.bridelor.mods.tubes.upgrade.TubeModule;
import dev.bridelor.mods.tubes.util.TubeConnectionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Debug, admin, inspect and profiling commands for tube networks.
 */
public class TubesDebugCommand {

    /**
     * Player UUIDs toggled by `/tubes debug log`. Being a HashSet, enabling twice leaves a single
     * entry and disabling an absent player does nothing. It is static, so it spans every level and
     * lasts until the class is unloaded.
     */
    private static final Set<UUID> verboseLogPlayers = new HashSet<>();
    /**
     * Server-wide pause flag. In this class only the admin pause and resume handlers write it, and
     * other classes see it through isGlobalPaused; the commands here do not stop any transfer
     * themselves.
     */
    private static boolean globalPaused = false;
    /**
     * Running totals since class load, summed by recordTransferStats and never reset here; long
     * keeps large sums from wrapping.
     */
    private static long totalTransfersSuccess = 0;
    private static long totalTransfersFailed = 0;
    private static long totalTransfersFiltered = 0;
    /**
     * Duration of the latest reported tick in nanoseconds. Each report overwrites it rather than
     * adding to it, and it is shown divided by 1000.
     */
    private static long lastTickTimeNs = 0;
    
    /**
     * Each branch is assembled as its own builder and then attached to the root, and the
     * dispatcher receives the finished tree in one register call. Brigadier evaluates the requires
     * predicates per source, so players below a branch's level neither see nor can run it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root carries no permission check, so the help branch below is reachable by every
        // player.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("tubes");
        
        // Help works bare or with one word. The suggestion provider only offers hints, so any word
        // parses and unknown ones reach the default case of executeHelpSpecific.
        root = root.then(Commands.literal("help")
                .executes(TubesDebugCommand::executeHelp)
                .then(Commands.argument("command", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // These three suggestions match the cases handled in
                            // executeHelpSpecific's switch.
                            builder.suggest("debug");
                            builder.suggest("admin");
                            builder.suggest("inspect");
                            return builder.buildFuture();
                        })
                        .executes(TubesDebugCommand::executeHelpSpecific)));
        
        // The debug literal has its own executes, so a bare `/tubes debug` prints the summary
        // report, while each child literal or position argument leads to a narrower handler.
        LiteralArgumentBuilder<CommandSourceStack> debug = Commands.literal("debug")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(TubesDebugCommand::executeDebug)
                .then(Commands.literal("help")
                        .executes(TubesDebugCommand::executeDebugHelp))
                .then(Commands.literal("idle")
                        .executes(TubesDebugCommand::executeIdle))
                .then(Commands.literal("bottleneck")
                        .executes(TubesDebugCommand::executeBottleneck))
                .then(Commands.literal("unloaded")
                        .executes(TubesDebugCommand::executeUnloaded))
                .then(Commands.literal("dirty")
                        .executes(TubesDebugCommand::executeDirty))
                .then(Commands.literal("network")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(TubesDebugCommand::executeDebugNetwork)))
                .then(Commands.literal("tube")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(TubesDebugCommand::executeDebugTube)))
                .then(Commands.literal("endpoint")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(TubesDebugCommand::executeDebugEndpoint)))
                .then(Commands.literal("transfers")
                        .executes(TubesDebugCommand::executeDebugTransfers))
                .then(Commands.literal("log")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(TubesDebugCommand::executeDebugLog)))
                .then(Commands.literal("chunk")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(TubesDebugCommand::executeDebugChunk)))
                .then(Commands.literal("cache")
                        .executes(TubesDebugCommand::executeDebugCache));
        
        // Profile subcommand at root level (not under debug)
        LiteralArgumentBuilder<CommandSourceStack> profile = Commands.literal("profile")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("start")
                        .executes(TubesDebugCommand::executeProfileStart))
                .then(Commands.literal("stop")
                        .executes(TubesDebugCommand::executeProfileStop))
                .then(Commands.literal("report")
                        .executes(TubesDebugCommand::executeProfileReport))
                .then(Commands.literal("clear")
                        .executes(TubesDebugCommand::executeProfileClear));
        
        // Add profile at root level
        root = root.then(profile);
        
        // Add debug subcommand
        root = root.then(debug);
        
        // Admin subcommand
        LiteralArgumentBuilder<CommandSourceStack> admin = Commands.literal("admin")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.literal("help")
                        .executes(TubesDebugCommand::executeAdminHelp))
                .then(Commands.literal("reload")
                        .executes(TubesDebugCommand::executeAdminReload))
                .then(Commands.literal("clear")
                        .executes(TubesDebugCommand::executeAdminClear))
                .then(Commands.literal("pause")
                        .executes(TubesDebugCommand::executeAdminPause))
                .then(Commands.literal("resume")
                        .executes(TubesDebugCommand::executeAdminResume))
                .then(Commands.literal("stats")
                        .executes(TubesDebugCommand::executeAdminStats))
                .then(Commands.literal("gc")
                        .executes(TubesDebugCommand::executeAdminGc))
                .then(Commands.literal("forceinit")
                        .executes(TubesDebugCommand::executeAdminForceInit));
        
        // Admin is attached like the other branches; its LEVEL_ADMINS requirement is stricter than
        // the gamemaster level used by debug, inspect and profile.
        root = root.then(admin);
        
        // Inspect subcommand
        LiteralArgumentBuilder<CommandSourceStack> inspect = Commands.literal("inspect")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("help")
                        .executes(TubesDebugCommand::executeInspectHelp))
                .then(Commands.literal("at")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(TubesDebugCommand::executeInspectAt)))
                .then(Commands.literal("held")
                        .executes(TubesDebugCommand::executeInspectHeld))
                .then(Commands.literal("route")
                        .then(Commands.argument("from", BlockPosArgument.blockPos())
                                .then(Commands.argument("to", BlockPosArgument.blockPos())
                                        .executes(TubesDebugCommand::executeInspectRoute))))
                .then(Commands.literal("types")
                        .executes(TubesDebugCommand::executeInspectTypes))
                .then(Commands.literal("connections")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(TubesDebugCommand::executeInspectConnections)));
        
        // Inspect shares the gamemaster level with debug and is attached last, before the tree is
        // registered.
        root = root.then(inspect);
        
        // The tree is registered only once, so every branch must already be attached to root
        // before this call.
        dispatcher.register(root);
    }

    // ==================== HELPER METHODS ====================

    private static void sendHeader(CommandSourceStack source, String key) {
        // sendSuccess takes a supplier so the component is built only if the message is delivered.
        // false keeps the reply away from other operators. The key is a translation key, turned
        // into text on the receiving side.
        source.sendSuccess(() -> Component.translatable(key)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
    }

    private static void sendInfo(CommandSourceStack source, String key, Object... args) {
        // The varargs become the translation's arguments, filling its placeholders in order, so
        // callers must pass them in the order the language file expects.
        source.sendSuccess(() -> Component.translatable(key, args), false);
    }

    private static void sendSuccess(CommandSourceStack source, String key, Object... args) {
        source.sendSuccess(() -> Component.translatable(key, args)
                .withStyle(ChatFormatting.GREEN), false);
    }

    private static void sendWarning(CommandSourceStack source, String key, Object... args) {
        source.sendSuccess(() -> Component.translatable(key, args)
                .withStyle(ChatFormatting.YELLOW), false);
    }

    private static void sendError(CommandSourceStack source, String key, Object... args) {
        // sendFailure takes the component directly rather than a supplier. Sending it does not
        // change the handler's return value; each caller decides whether to return 0.
        source.sendFailure(Component.translatable(key, args)
                .withStyle(ChatFormatting.RED));
    }

    private static String formatPos(BlockPos pos) {
        // Renders a position as bracketed integers, e.g. x=10, y=64, z=-3 becomes "[10, 64, -3]".
        return String.format("[%d, %d, %d]", pos.getX(), pos.getY(), pos.getZ());
    }

    // ==================== PUBLIC API FOR OTHER CLASSES ====================

    public static boolean isGlobalPaused() {
        // Read by other classes to learn whether an admin paused transfers; it returns the shared
        // static flag.
        return globalPaused;
    }

    /**
     * Adds this call's counts to the running totals and replaces the last tick time. For example,
     * calls (3, 1, 0, 1500) then (2, 0, 1, 900) leave success 5, failed 1, filtered 1 and last
     * tick 900 ns.
     */
    public static void recordTransferStats(int success, int failed, int filtered, long tickTimeNs) {
        totalTransfersSuccess += success;
        totalTransfersFailed += failed;
        totalTransfersFiltered += filtered;
        lastTickTimeNs = tickTimeNs;
    }

    // ==================== HELP COMMANDS ====================

    private static int executeHelp(CommandContext<CommandSourceStack> context) {
        // Prints one line per top-level section; the detailed lists come from the section-specific
        // handlers.
        CommandSourceStack source = context.getSource();
        sendHeader(source, "command.tubes.help.header");
        sendInfo(source, "command.tubes.help.debug");
        sendInfo(source, "command.tubes.help.admin");
        sendInfo(source, "command.tubes.help.inspect");
        return 1;
    }

    private static int executeHelpSpecific(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Lower-casing lets "Debug" or "ADMIN" match the cases below.
        String command = StringArgumentType.getString(context, "command").toLowerCase();
        
        switch (command) {
            // This case sends the same lines as executeDebugHelp, so a new debug subcommand needs
            // a help line added in both places.
            case "debug" -> {
                sendHeader(source, "command.tubes.help.debug.header");
                sendInfo(source, "command.tubes.help.debug.report");
                sendInfo(source, "command.tubes.help.debug.idle");
                sendInfo(source, "command.tubes.help.debug.bottleneck");
                sendInfo(source, "command.tubes.help.debug.unloaded");
                sendInfo(source, "command.tubes.help.debug.dirty");
                sendInfo(source, "command.tubes.help.debug.network");
                sendInfo(source, "command.tubes.help.debug.tube");
                sendInfo(source, "command.tubes.help.debug.endpoint");
                sendInfo(source, "command.tubes.help.debug.transfers");
                sendInfo(source, "command.tubes.help.debug.log");
                sendInfo(source, "command.tubes.help.debug.chunk");
                sendInfo(source, "command.tubes.help.debug.cache");
            }
            // Same lines as executeAdminHelp; keep the two in step.
            case "admin" -> {
                sendHeader(source, "command.tubes.help.admin.header");
                sendInfo(source, "command.tubes.help.admin.reload");
                sendInfo(source, "command.tubes.help.admin.clear");
                sendInfo(source, "command.tubes.help.admin.pause");
                sendInfo(source, "command.tubes.help.admin.resume");
                sendInfo(source, "command.tubes.help.admin.stats");
                sendInfo(source, "command.tubes.help.admin.gc");
                sendInfo(source, "command.tubes.help.admin.forceinit");
            }
            // Same lines as executeInspectHelp; keep the two in step.
            case "inspect" -> {
                sendHeader(source, "command.tubes.help.inspect.header");
                sendInfo(source, "command.tubes.help.inspect.at");
                sendInfo(source, "command.tubes.help.inspect.held");
                sendInfo(source, "command.tubes.help.inspect.route");
                sendInfo(source, "command.tubes.help.inspect.types");
                sendInfo(source, "command.tubes.help.inspect.connections");
            }
            // An unrecognised word shows an error naming it, and the method still returns 1 below.
            default -> sendError(source, "command.tubes.help.unknown", command);
        }
        return 1;
    }

    /**
     * Reached through `/tubes debug help`; it mirrors the debug case of executeHelpSpecific.
     */
    private static int executeDebugHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        sendHeader(source, "command.tubes.help.debug.header");
        sendInfo(source, "command.tubes.help.debug.report");
        sendInfo(source, "command.tubes.help.debug.idle");
        sendInfo(source, "command.tubes.help.debug.bottleneck");
        sendInfo(source, "command.tubes.help.debug.unloaded");
        sendInfo(source, "command.tubes.help.debug.dirty");
        sendInfo(source, "command.tubes.help.debug.network");
        sendInfo(source, "command.tubes.help.debug.tube");
        sendInfo(source, "command.tubes.help.debug.endpoint");
        sendInfo(source, "command.tubes.help.debug.transfers");
        sendInfo(source, "command.tubes.help.debug.log");
        sendInfo(source, "command.tubes.help.debug.chunk");
        sendInfo(source, "command.tubes.help.debug.cache");
        return 1;
    }

    // ==================== DEBUG COMMANDS ====================

    private static int executeDebug(CommandContext<CommandSourceStack> context) {
        // Summary report for the whole level the command was run in.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        
        // A new debugger is built on every call, so the report is generated from the level as it
        // stands when the command runs.
        TubeNetworkDebugger debugger = new TubeNetworkDebugger(level);
        DebugReport report = debugger.generateReport();
        
        sendHeader(source, "command.tubes.debug.report.header");
        // Booleans are sent as literal "Yes"/"No" strings, not translation keys.
        sendInfo(source, "command.tubes.debug.report.initialized", report.managerInitialized() ? "Yes" : "No");
        sendInfo(source, "command.tubes.debug.report.ticks_since_load", report.ticksSinceLoad());
        sendInfo(source, "command.tubes.debug.report.generation_time", report.reportGenerationTimeMs());
        sendInfo(source, "command.tubes.debug.report.total_networks", report.allNetworks().size());
        // Active count is derived as total minus idle. With 12 networks of which 5 are idle, it
        // shows 7.
        sendInfo(source, "command.tubes.debug.report.active_networks", report.allNetworks().size() - report.idleNetworks().size());
        sendInfo(source, "command.tubes.debug.report.idle_networks", report.idleNetworks().size());
        sendInfo(source, "command.tubes.debug.report.dirty_networks", report.dirtyNetworks().size());
        sendInfo(source, "command.tubes.debug.report.paused_networks", report.unloadedChunkNetworks().size());
        sendInfo(source, "command.tubes.debug.report.total_tubes", report.totalTubes());
        sendInfo(source, "command.tubes.debug.report.total_endpoints", report.totalEndpoints());
        sendInfo(source, "command.tubes.debug.report.total_routes", report.totalRoutes());
        
        // The warning lines appear only when the matching list has entries; an empty list adds
        // nothing after the counts.
        if (!report.bottleneckNetworks().isEmpty()) {
            sendWarning(source, "command.tubes.debug.report.warning_bottleneck", report.bottleneckNetworks().size());
        }
        if (!report.unloadedChunkNetworks().isEmpty()) {
            sendWarning(source, "command.tubes.debug.report.warning_unloaded", report.unloadedChunkNetworks().size());
        }
        
        return 1;
    }

    private static int executeIdle(CommandContext<CommandSourceStack> context) {
        // Lists every idle network with its id, tube count and endpoint count, after a line giving
        // how many there are.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        
        TubeNetworkDebugger debugger = new TubeNetworkDebugger(level);
        // A fresh debugger per call, as in the summary report.
        List<NetworkSnapshot> idle = debugger.getIdleNetworks();
        
        sendHeader(source, "command.tubes.debug.idle.header");
        sendInfo(source, "command.tubes.debug.idle.count", idle.size());
        
        for (NetworkSnapshot snapshot : idle) {
            sendInfo(source, "command.tubes.debug.network_info",
                snapshot.getNetworkId(), snapshot.getTubeCount(), snapshot.getEndpointCount());
        }
        
        return 1;
    }

    private static int executeBottleneck(CommandContext<CommandSourceStack> context) {
        // Lists the networks the debugger flags as bottlenecks, comparing cached routes against a
        // full count.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        
        TubeNetworkDebugger debugger = new TubeNetworkDebugger(level);
        List<NetworkSnapshot> bottlenecks = debugger.getBottleneckNetworks();
        
        sendHeader(source, "command.tubes.debug.bottleneck.header");
        sendInfo(source, "command.tubes.debug.bottleneck.count", bottlenecks.size());
        
        for (NetworkSnapshot snapshot : bottlenecks) {
            // Full route count is one route per ordered pair of distinct endpoints, n × (n − 1).
            // With 4 endpoints that is 12, and with 0 or 1 endpoint it is 0.
            int expected = snapshot.getEndpointCount() * (snapshot.getEndpointCount() - 1);
            sendInfo(source, "command.tubes.debug.bottleneck_info",
                snapshot.getNetworkId(), snapshot.getEndpointCount(), snapshot.getCachedRouteCount(), expected);
        }
        
        return 1;
    }

    /**
     * Reports networks the debugger groups under unloaded chunks, each with its id and tube count.
     */
    private static int executeUnloaded(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        
        TubeNetworkDebugger debugger = new TubeNetworkDebugger(level);
        List<NetworkSnapshot> unloaded = debugger.getUnloadedChunkNetworks();
        
        sendHeader(source, "command.tubes.debug.unloaded.header");
        sendInfo(source, "command.tubes.debug.unloaded.count", unloaded.size());
        
        for (NetworkSnapshot snapshot : unloaded) {
            sendInfo(source, "command.tubes.debug.unloaded_info",
                snapshot.getNetworkId(), snapshot.getTubeCount());
        }
        
        return 1;
    }

    /**
     * Reports networks the debugger marks dirty, each with its id and tube count.
     */
    private static int executeDirty(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        
        TubeNetworkDebugger debugger = new TubeNetworkDebugger(level);
        List<NetworkSnapshot> dirty = debugger.getDirtyNetworks();
        
        sendHeader(source, "command.tubes.debug.dirty.header");
        sendInfo(source, "command.tubes.debug.dirty.count", dirty.size());
        
        for (NetworkSnapshot snapshot : dirty) {
            sendInfo(source, "command.tubes.debug.dirty_info",
                snapshot.getNetworkId(), snapshot.getTubeCount());
        }
        
        return 1;
    }

    /**
     * Describes the network that the manager returns for a position.
     */
    private static int executeDebugNetwork(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        // getLoadedBlockPos throws a CommandSyntaxException when the position is not loaded or
        // outside the world, so Brigadier reports that error and this handler does not continue.
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        
        TubesNetworkManager manager = TubesNetworkManager.get(level);
        // A null result means the manager has no network for this position; the handler then
        // reports it and returns 0.
        TubeNetwork network = manager.getNetwork(pos);
        
        if (network == null) {
            sendError(source, "command.tubes.debug.network.not_found", formatPos(pos));
            return 0;
        }
        
        sendHeader(source, "command.tubes.debug.network.header");
        sendInfo(source, "command.tubes.debug.network.pos", formatPos(pos));
        sendInfo(source, "command.tubes.debug.network.tube_count", network.getTubes().size());
        sendInfo(source, "command.tubes.debug.network.endpoint_count", network.getEndpoints().size());
        sendInfo(source, "command.tubes.debug.network.active", network.isActive() ? "Yes" : "No");
        sendInfo(source, "command.tubes.debug.network.dirty", network.isDirty() ? "Yes" : "No");
        sendInfo(source, "command.tubes.debug.network.cached_routes", network.getCachedRouteCount());
        // Checked against the source's level, the same level the manager was taken from.
        sendInfo(source, "command.tubes.debug.network.unloaded_chunks", yesNo(network.hasUnloadedChunks(level)));
        
        // The endpoint list is skipped when empty, so no header appears for a network with no
        // endpoints.
        if (!network.getEndpoints().isEmpty()) {
            sendInfo(source, "command.tubes.debug.network.endpoints_header");
            int count = 0;
            for (BlockPos endpoint : network.getEndpoints()) {
                // Post-increment caps the list at ten. With 14 endpoints, entries 0–9 print, the
                // eleventh pass sees count 10 and prints "4 more", then stops. With exactly ten,
                // the loop ends on its own and no "more" line appears.
                if (count++ >= 10) {
                    sendInfo(source, "command.tubes.debug.network.more_endpoints", 
                        network.getEndpoints().size() - 10);
                    break;
                }
                sendInfo(source, "command.tubes.debug.network.endpoint_entry", formatPos(endpoint));
            }
        }
        
        return 1;
    }

    /**
     * Prints one line per side of a tube, listing the module types on that side with their
     * configured mode.
     */
    private static int executeDebugTube(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        
        // Only a TubeBlockEntity passes; any other block entity, or none, gives the not-found
        // error and 0.
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof TubeBlockEntity tube)) {
            sendError(source, "command.tubes.debug.tube.not_found", formatPos(pos));
            return 0;
        }
        
        sendHeader(source, "command.tubes.debug.tube.header");
        sendInfo(source, "command.tubes.debug.tube.pos", formatPos(pos));
        
        // Direction.values() visits all six sides in a fixed order, so the output always has six
        // lines after the header.
        for (Direction dir : Direction.values()) {
            Map<Identifier, ItemStack> modules = tube.getAttachedModules(dir);
            TubeSideConfig sideConfig = tube.getSideConfig(dir);
            
            MutableComponent sideInfo = Component.literal("  " + dir.getName() + ": ");
            
            if (modules.isEmpty()) {
                sideInfo.append(Component.literal("No modules").withStyle(ChatFormatting.GRAY));
            } else {
                List<String> moduleNames = new ArrayList<>();
                for (Identifier typeId : modules.keySet()) {
                    // The side config may hold no entry for a module's type; that shows as "?"
                    // instead of failing.
                    TubeTypeConfig typeConfig = sideConfig.getTypeConfig(typeId);
                    String modeName = typeConfig != null ? typeConfig.mode.name() : "?";
                    moduleNames.add(typeId.getPath() + "(" + modeName + ")");
                }
                sideInfo.append(Component.literal(String.join(", ", moduleNames))
                    .withStyle(ChatFormatting.AQUA));
            }
            
            // sideInfo is a local assigned once, so the supplier can capture it; it is built in
            // full before sending.
            source.sendSuccess(() -> sideInfo, false);
        }
        
        return 1;
    }

    /**
     * Describes a non-tube block that can take part in transfers, together with the configuration
     * of every tube touching it.
     */
    private static int executeDebugEndpoint(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        
        // An empty set means the registry finds no transfer type at this block, which the handler
        // treats as "no endpoint here".
        Set<Identifier> supportedTypes = TransferTypeRegistry.getSupportedTypeIds(level, pos);
        if (supportedTypes.isEmpty()) {
            sendError(source, "command.tubes.debug.endpoint.not_found", formatPos(pos));
            return 0;
        }
        
        sendHeader(source, "command.tubes.debug.endpoint.header");
        sendInfo(source, "command.tubes.debug.endpoint.pos", formatPos(pos));
        sendInfo(source, "command.tubes.debug.endpoint.types_header");
        for (Identifier typeId : supportedTypes) {
            sendInfo(source, "command.tubes.debug.endpoint.type_entry", typeId.toString());
        }
        
        sendInfo(source, "command.tubes.debug.endpoint.adjacent_header");
        for (Direction dir : Direction.values()) {
            BlockPos neighborPos = pos.relative(dir);
            // The neighbour is looked up in all six directions. Only tube neighbours produce
            // output; other blocks are passed over silently.
            BlockEntity neighbor = level.getBlockEntity(neighborPos);
            
            if (neighbor instanceof TubeBlockEntity tube) {
                // The tube's side facing the endpoint is the opposite direction. A tube east of
                // the endpoint faces it from its west side, so its west modules and config are
                // read.
                Direction tubeSide = dir.getOpposite();
                sendInfo(source, "command.tubes.debug.endpoint.adjacent_tube", dir.getName(), formatPos(neighborPos));
                
                TubeSideConfig sideConfig = tube.getSideConfig(tubeSide);
                Map<Identifier, ItemStack> modules = tube.getAttachedModules(tubeSide);
                
                if (modules.isEmpty()) {
                    source.sendSuccess(() -> Component.literal("    No modules attached")
                        .withStyle(ChatFormatting.GRAY), false);
                } else {
                    for (Map.Entry<Identifier, ItemStack> entry : modules.entrySet()) {
                        Identifier typeId = entry.getKey();
                        TubeTypeConfig typeConfig = sideConfig.getTypeConfig(typeId);
                        
                        // Modules whose type has no config on that side are left out of the output
                        // without notice.
                        if (typeConfig != null) {
                            String configInfo = String.format("    %s: mode=%s, priority=%d, roundRobin=%s",
                                typeId.getPath(), typeConfig.mode.name(), typeConfig.priority, typeConfig.roundRobin);
                            source.sendSuccess(() -> Component.literal(configInfo)
                                .withStyle(ChatFormatting.AQUA), false);
                            
                            // Per-type counters kept by the side config: operation count, total
                            // amount moved and the game tick of the last transfer.
                            String statsInfo = String.format("      stats: ops=%d, total=%d, lastTick=%d",
                                typeConfig.getTransferOps(), typeConfig.getTotalTransferred(), typeConfig.getLastTransferGameTick());
                            source.sendSuccess(() -> Component.literal(statsInfo)
                                .withStyle(ChatFormatting.GRAY), false);
                        }
                    }
                }
            }
        }
        
        return 1;
    }

    /**
     * Combines the engine's pending count with the static totals that recordTransferStats has
     * gathered.
     */
    private static int executeDebugTransfers(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        TubesNetworkManager manager = TubesNetworkManager.get(level);
        
        sendHeader(source, "command.tubes.debug.transfers.header");
        sendInfo(source, "command.tubes.debug.transfers.pending", 
            manager.getTransferEngine().getPendingTransactionCount());
        sendInfo(source, "command.tubes.debug.transfers.total_success", totalTransfersSuccess);
        sendInfo(source, "command.tubes.debug.transfers.total_failed", totalTransfersFailed);
        sendInfo(source, "command.tubes.debug.transfers.total_filtered", totalTransfersFiltered);
        // Integer division turns nanoseconds into whole microseconds. For example, 1,500,999 ns
        // shows as 1500.
        sendInfo(source, "command.tubes.debug.transfers.last_tick_time", lastTickTimeNs / 1000);
        sendInfo(source, "command.tubes.debug.transfers.paused", yesNo(globalPaused));
        
        return 1;
    }

    /**
     * Adds or removes the calling player from the verbose log set.
     */
    private static int executeDebugLog(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        boolean enabled = BoolArgumentType.getBool(context, "enabled");
        
        // The caller must be a player because the set is keyed by player UUID; a console or
        // command block gets an error instead.
        if (source.getEntity() instanceof ServerPlayer player) {
            if (enabled) {
                verboseLogPlayers.add(player.getUUID());
                sendSuccess(source, "command.tubes.debug.log.enabled");
            } else {
                verboseLogPlayers.remove(player.getUUID());
                sendSuccess(source, "command.tubes.debug.log.disabled");
            }
        } else {
            sendError(source, "command.tubes.debug.log.player_only");
        }
        
        return 1;
    }

    /**
     * Groups the network's tubes by chunk and reports how many of those chunks are loaded and
     * unloaded.
     */
    private static int executeDebugChunk(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        
        TubesNetworkManager manager = TubesNetworkManager.get(level);
        TubeNetwork network = manager.getNetwork(pos);
        
        if (network == null) {
            sendError(source, "command.tubes.debug.chunk.no_network", formatPos(pos));
            return 0;
        }
        
        sendHeader(source, "command.tubes.debug.chunk.header");
        
        Set<Long> loadedChunks = new HashSet<>();
        Set<Long> unloadedChunks = new HashSet<>();
        
        for (BlockPos tubePos : network.getTubes()) {
            // Shifting right by 4 is floor division by 16, so negative coordinates land in the
            // right chunk. For example, x=-1 gives chunk -1 and x=-17 gives chunk -2.
            int chunkX = tubePos.getX() >> 4;
            int chunkZ = tubePos.getZ() >> 4;
            // Packs chunk X into the high 32 bits and Z into the low 32. Z is masked so its sign
            // bits cannot overwrite X. For example, X=2 and Z=-1 pack to 0x00000002_FFFFFFFF.
            long chunkKey = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
            
            // Each tube is tested on its own, but the sets hold each chunk key once, so a chunk
            // with many tubes counts once.
            if (level.isLoaded(tubePos)) {
                loadedChunks.add(chunkKey);
            } else {
                unloadedChunks.add(chunkKey);
            }
        }
        
        sendInfo(source, "command.tubes.debug.chunk.loaded_count", loadedChunks.size());
        sendInfo(source, "command.tubes.debug.chunk.unloaded_count", unloadedChunks.size());
        
        if (!unloadedChunks.isEmpty()) {
            sendWarning(source, "command.tubes.debug.chunk.paused_warning");
            
            int count = 0;
            for (Long chunkKey : unloadedChunks) {
                // Same cap pattern as the endpoint list, limited to five chunks: with 8 unloaded
                // chunks, five are listed and then "3 more".
                if (count++ >= 5) {
                    sendInfo(source, "command.tubes.debug.chunk.more_unloaded", unloadedChunks.size() - 5);
                    break;
                }
                // Unpacks the key. The arithmetic shift returns X with its sign, and casting the
                // low 32 bits back to int restores a negative Z, e.g. 0xFFFFFFFF becomes -1.
                int cx = (int) (chunkKey >> 32);
                int cz = (int) (chunkKey & 0xFFFFFFFFL);
                sendInfo(source, "command.tubes.debug.chunk.unloaded_entry", cx, cz);
            }
        }
        
        return 1;
    }

    /**
     * Lists every registered transfer type with its filter kind.
     */
    private static int executeDebugCache(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        sendHeader(source, "command.tubes.debug.cache.header");
        
        Map<Identifier, TransferType<?>> allTypes = TransferTypeRegistry.getAll();
        sendInfo(source, "command.tubes.debug.cache.registered_types", allTypes.size());
        sendInfo(source, "command.tubes.debug.cache.frozen", "Yes");
        
        for (Map.Entry<Identifier, TransferType<?>> entry : allTypes.entrySet()) {
            // The filter kind is shown by its enum constant name.
            String filterKind = entry.getValue().getFilterKind().name();
            sendInfo(source, "command.tubes.debug.cache.type_entry", entry.getKey().toString(), filterKind);
        }
        
        return 1;
    }

    // ==================== ADMIN COMMANDS ====================

    private static int executeAdminHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        sendHeader(source, "command.tubes.help.admin.header");
        sendInfo(source, "command.tubes.help.admin.reload");
        sendInfo(source, "command.tubes.help.admin.clear");
        sendInfo(source, "command.tubes.help.admin.pause");
        sendInfo(source, "command.tubes.help.admin.resume");
        sendInfo(source, "command.tubes.help.admin.stats");
        sendInfo(source, "command.tubes.help.admin.gc");
        sendInfo(source, "command.tubes.help.admin.forceinit");
        return 1;
    }

    /**
     * Marks every network dirty through the manager and reports how many networks the manager
     * holds after that call.
     */
    private static int executeAdminReload(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        
        TubesNetworkManager manager = TubesNetworkManager.get(level);
        manager.markAllNetworksDirty();
        
        sendSuccess(source, "command.tubes.admin.reload.success", manager.getNetworkCount());
        return 1;
    }

    private static int executeAdminClear(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        
        TubesNetworkManager manager = TubesNetworkManager.get(level);
        // The count is read before clearing so the message can report how many networks were
        // removed.
        int networkCount = manager.getNetworkCount();
        
        manager.clearAllNetworks();
        
        sendSuccess(source, "command.tubes.admin.clear.success", networkCount);
        sendWarning(source, "command.tubes.admin.clear.warning");
        return 1;
    }

    private static int executeAdminPause(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // Pausing twice only warns, and the flag keeps its value.
        if (globalPaused) {
            sendWarning(source, "command.tubes.admin.pause.already");
        } else {
            globalPaused = true;
            sendSuccess(source, "command.tubes.admin.pause.success");
        }
        
        return 1;
    }

    private static int executeAdminResume(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // Resume mirrors pause: when not paused it only warns.
        if (!globalPaused) {
            sendWarning(source, "command.tubes.admin.resume.already");
        } else {
            globalPaused = false;
            sendSuccess(source, "command.tubes.admin.resume.success");
        }
        
        return 1;
    }

    /**
     * Merges manager counts, a fresh debug report, the static totals and in-flight counters for
     * the current dimension.
     */
    private static int executeAdminStats(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        TubesNetworkManager manager = TubesNetworkManager.get(level);
        TubeNetworkDebugger debugger = new TubeNetworkDebugger(level);
        DebugReport report = debugger.generateReport();
        
        sendHeader(source, "command.tubes.admin.stats.header");
        // The dimension's resource key identifier tells which level these figures belong to.
        sendInfo(source, "command.tubes.admin.stats.dimension", level.dimension().identifier().toString());
        sendInfo(source, "command.tubes.admin.stats.networks", manager.getNetworkCount());
        sendInfo(source, "command.tubes.admin.stats.tubes", report.totalTubes());
        sendInfo(source, "command.tubes.admin.stats.endpoints", report.totalEndpoints());
        // The session figure shown here is the success total only; failed and filtered totals
        // appear under debug transfers.
        sendInfo(source, "command.tubes.admin.stats.transfers_session", totalTransfersSuccess);
        // Shows lastTickTimeNs divided by 1000, the same value the transfers command prints.
        sendInfo(source, "command.tubes.admin.stats.avg_tick_time", lastTickTimeNs / 1000);
        
        // The engine may return no in-flight manager; its three counters are then left out and the
        // remaining lines still print.
        InFlightManager inFlightManager = manager.getTransferEngine().getInFlightManager();
        if (inFlightManager != null) {
            sendInfo(source, "command.tubes.admin.stats.inflight_completed", inFlightManager.getTotalTransfersCompleted());
            sendInfo(source, "command.tubes.admin.stats.inflight_returned", inFlightManager.getTotalTransfersReturned());
            sendInfo(source, "command.tubes.admin.stats.inflight_buffered", inFlightManager.getTotalTransfersBuffered());
        }
        
        sendInfo(source, "command.tubes.admin.stats.paused", yesNo(globalPaused));
        sendInfo(source, "command.tubes.admin.stats.initialized", yesNo(manager.isFullyInitialized()));
        
        return 1;
    }

    /**
     * Clears the registry's caches, then marks every network in this level dirty.
     */
    private static int executeAdminGc(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        
        TransferTypeRegistry.clearAllCaches();
        TubesNetworkManager manager = TubesNetworkManager.get(level);
        manager.markAllNetworksDirty();
        
        sendSuccess(source, "command.tubes.admin.gc.success");
        return 1;
    }

    private static int executeAdminForceInit(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        TubesNetworkManager manager = TubesNetworkManager.get(level);
        
        // Initialization is forced only when the manager does not yet report itself fully
        // initialized; otherwise the command just warns.
        if (manager.isFullyInitialized()) {
            sendWarning(source, "command.tubes.admin.forceinit.already");
        } else {
            manager.forceInitialization();
            sendSuccess(source, "command.tubes.admin.forceinit.success");
        }
        
        return 1;
    }

    // ==================== INSPECT COMMANDS ====================

    private static int executeInspectHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        sendHeader(source, "command.tubes.help.inspect.header");
        sendInfo(source, "command.tubes.help.inspect.at");
        sendInfo(source, "command.tubes.help.inspect.held");
        sendInfo(source, "command.tubes.help.inspect.route");
        sendInfo(source, "command.tubes.help.inspect.types");
        sendInfo(source, "command.tubes.help.inspect.connections");
        return 1;
    }

    /**
     * Chooses what to print for a position: a tube wins over an endpoint, and a block that is
     * neither gives an error.
     */
    private static int executeInspectAt(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        
        BlockEntity be = level.getBlockEntity(pos);
        
        if (be instanceof TubeBlockEntity) {
            // Delegates with the same context, which works because executeDebugTube and
            // executeDebugEndpoint both read an argument named "pos", as this branch defines.
            return executeDebugTube(context);
        }
        
        Set<Identifier> supportedTypes = TransferTypeRegistry.getSupportedTypeIds(level, pos);
        if (!supportedTypes.isEmpty()) {
            return executeDebugEndpoint(context);
        }
        
        sendError(source, "command.tubes.inspect.at.nothing", formatPos(pos));
        return 0;
    }

    /**
     * Shows the configuration stored on a module item held by the calling player.
     */
    private static int executeInspectHeld(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            sendError(source, "command.tubes.inspect.held.player_only");
            return 0;
        }
        
        // The main hand is checked first; the offhand is used only when the main hand is empty.
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            held = player.getOffhandItem();
        }
        
        // The item must be a TubeModule; the pattern variable gives access to its transfer type
        // id.
        if (!(held.getItem() instanceof TubeModule module)) {
            sendError(source, "command.tubes.inspect.held.not_module");
            return 0;
        }
        
        sendHeader(source, "command.tubes.inspect.held.header");
        
        sendInfo(source, "command.tubes.inspect.held.type", module.getTransferTypeId().toString());
        
        // The config is read from the stack itself, with the level's registry access passed for
        // decoding.
        TubeTypeConfig config = TubeModule.readTypeConfig(held, source.getLevel().registryAccess());
        sendInfo(source, "command.tubes.inspect.held.mode", config.mode.name());
        sendInfo(source, "command.tubes.inspect.held.priority", config.priority);
        sendInfo(source, "command.tubes.inspect.held.round_robin", config.roundRobin ? "Yes" : "No");
        sendInfo(source, "command.tubes.inspect.held.speed_upgrades", config.getSpeedUpgradeCount());
        sendInfo(source, "command.tubes.inspect.held.stack_upgrades", config.getStackUpgradeCount());
        sendInfo(source, "command.tubes.inspect.held.filter_items", config.getFilterItems().size());
        sendInfo(source, "command.tubes.inspect.held.filter_fluids", config.getFilterFluids().size());
        
        return 1;
    }

    /**
     * Looks up the cached route between two endpoint positions and lists each hop.
     */
    private static int executeInspectRoute(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        BlockPos from = BlockPosArgument.getLoadedBlockPos(context, "from");
        BlockPos to = BlockPosArgument.getLoadedBlockPos(context, "to");
        
        TubesNetworkManager manager = TubesNetworkManager.get(level);
        
        // Routes run between endpoints, so each network is found through the tube beside it.
        BlockPos fromTube = TubeConnectionUtil.findAdjacentTube(level, from);
        // Either lookup may return null when no tube sits beside that position, which leaves that
        // side without a network.
        BlockPos toTube = TubeConnectionUtil.findAdjacentTube(level, to);
        TubeNetwork fromNetwork = fromTube != null ? manager.getNetwork(fromTube) : null;
        TubeNetwork toNetwork = toTube != null ? manager.getNetwork(toTube) : null;
        
        // Only when both ends lack a network does the handler stop here; one side is enough to
        // continue.
        if (fromNetwork == null && toNetwork == null) {
            sendError(source, "command.tubes.inspect.route.no_network");
            return 0;
        }
        
        // The source's network is preferred, and the route is asked of that one network even if
        // the target lies on another. A null or empty answer leads to the no-route error below.
        TubeNetwork network = fromNetwork != null ? fromNetwork : toNetwork;
        List<BlockPos> route = network.getRoute(from, to);
        
        if (route == null || route.isEmpty()) {
            sendError(source, "command.tubes.inspect.route.no_route", formatPos(from), formatPos(to));
            return 0;
        }
        
        sendHeader(source, "command.tubes.inspect.route.header");
        sendInfo(source, "command.tubes.inspect.route.from", formatPos(from));
        sendInfo(source, "command.tubes.inspect.route.to", formatPos(to));
        sendInfo(source, "command.tubes.inspect.route.hops", route.size());
        
        // Hop numbering starts at 0, so a route of 5 hops lists steps 0 through 4.
        int step = 0;
        for (BlockPos hop : route) {
            boolean loaded = level.isLoaded(hop);
            // Hops in chunks that are not loaded get an " (UNLOADED)" suffix.
            String status = loaded ? "" : " (UNLOADED)";
            sendInfo(source, "command.tubes.inspect.route.step", step++, formatPos(hop), status);
        }
        
        return 1;
    }

    /**
     * Lists each registered transfer type with its filter kind and module colour.
     */
    private static int executeInspectTypes(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        Map<Identifier, TransferType<?>> allTypes = TransferTypeRegistry.getAll();
        
        sendHeader(source, "command.tubes.inspect.types.header");
        sendInfo(source, "command.tubes.inspect.types.count", allTypes.size());
        
        for (Map.Entry<Identifier, TransferType<?>> entry : allTypes.entrySet()) {
            Identifier id = entry.getKey();
            TransferType<?> type = entry.getValue();
            
            // The mask keeps the low 24 RGB bits and drops any alpha, printed as six uppercase hex
            // digits. For example, 0xFF3366CC shows as "#3366CC".
            String colorHex = String.format("#%06X", type.getModuleColor() & 0xFFFFFF);
            String filterKind = type.getFilterKind().name();
            
            sendInfo(source, "command.tubes.inspect.types.entry", id.toString(), filterKind, colorHex);
        }
        
        return 1;
    }

    /**
     * Describes what lies on each side of a tube and which modules that side carries.
     */
    private static int executeInspectConnections(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof TubeBlockEntity tube)) {
            sendError(source, "command.tubes.inspect.connections.not_tube", formatPos(pos));
            return 0;
        }
        
        sendHeader(source, "command.tubes.inspect.connections.header");
        sendInfo(source, "command.tubes.inspect.connections.pos", formatPos(pos));
        
        for (Direction dir : Direction.values()) {
            BlockPos neighborPos = pos.relative(dir);
            BlockEntity neighbor = level.getBlockEntity(neighborPos);
            Map<Identifier, ItemStack> modules = tube.getAttachedModules(dir);
            
            MutableComponent line = Component.literal("  " + dir.getName() + ": ");
            
            // The tube check runs first, so tube neighbours are never asked for transfer types;
            // only non-tube neighbours can show as endpoints.
            if (neighbor instanceof TubeBlockEntity) {
                line.append(Component.literal("Tube").withStyle(ChatFormatting.GREEN));
            } else {
                Set<Identifier> types = TransferTypeRegistry.getSupportedTypeIds(level, neighborPos);
                if (!types.isEmpty()) {
                    // Only the path part of each type id is shown, joined in the set's iteration
                    // order.
                    String typeList = String.join(", ", types.stream()
                        .map(Identifier::getPath).toList());
                    line.append(Component.literal("Endpoint (" + typeList + ")").withStyle(ChatFormatting.AQUA));
                } else {
                    line.append(Component.literal("None").withStyle(ChatFormatting.GRAY));
                }
            }
            
            // The module list is read from this tube's own side in that direction and appended
            // after the neighbour kind.
            if (!modules.isEmpty()) {
                String moduleList = String.join(", ", modules.keySet().stream()
                    .map(Identifier::getPath).toList());
                line.append(Component.literal(" [" + moduleList + "]").withStyle(ChatFormatting.YELLOW));
            }
            
            source.sendSuccess(() -> line, false);
        }
        
        return 1;
    }

    // ==================== PROFILING COMMANDS ====================

    private static int executeProfileStart(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The profiler is global; starting it again while it runs is handled by
        // PerformanceProfiler, not here.
        PerformanceProfiler.start();
        // Passing true also sends the message to other operators, unlike the other replies in this
        // class.
        source.sendSuccess(() -> Component.literal("Performance profiling started").withStyle(ChatFormatting.GREEN), true);
        source.sendSuccess(() -> Component.literal("Use /tubes profile stop when done, then /tubes profile report to view results").withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    private static int executeProfileStop(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Stopping is broadcast to operators the same way starting is.
        PerformanceProfiler.stop();
        source.sendSuccess(() -> Component.literal("Performance profiling stopped").withStyle(ChatFormatting.YELLOW), true);
        source.sendSuccess(() -> Component.literal("Use /tubes profile report to view results").withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    private static int executeProfileReport(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The user-facing message says the full report goes to the server log rather than to chat.
        source.sendSuccess(() -> Component.literal("Generating performance report... (check server log)").withStyle(ChatFormatting.AQUA), false);
        PerformanceProfiler.generateReport();
        source.sendSuccess(() -> Component.literal("Report generated! Check logs/latest.log for detailed metrics").withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private static int executeProfileClear(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Clearing discards collected profiling data.
        PerformanceProfiler.clear();
        source.sendSuccess(() -> Component.literal("Profiling data cleared").withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    // ==================== UTILITY METHODS ====================

    private static String yesNo(boolean value) {
        // Turns booleans into the literal "Yes"/"No" strings used in several reports.
        return value ? "Yes" : "No";
    }
}

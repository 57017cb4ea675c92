/*
 * Entry point for the "tubes" mod. The constructor registers the config specs, the block, block
 * entity, item, creative tab and menu registers, and the built-in transfer types. It then freezes
 * the transfer type registry, so any later TransferTypeRegistry.register call throws
 * IllegalStateException. Its four private handlers only run when their events fire: packet
 * registration and menu screens on the mod bus, and commands and level unload on the NeoForge game
 * bus. The screen and unload handlers are attached only on the physical client.
 */
package dev.bridelor.mods.tubes;

import dev.bridelor.mods.tubes.api.transfer.BuiltInTransferTypes;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.client.InFlightRenderData;
import dev.bridelor.mods.tubes.config.TubesClientConfig;
import dev.bridelor.mods.tubes.config.TubesCommonConfig;
import dev.bridelor.mods.tubes.config.TubesLogger;
import dev.bridelor.mods.tubes.debug.TubesDebugCommand;
import dev.bridelor.mods.tubes.gui.ApplyTubeFilterPacket;
import dev.bridelor.mods.tubes.gui.CrafterTemplatePacket;
import dev.bridelor.mods.tubes.gui.FilterScreen;
import dev.bridelor.mods.tubes.gui.OpenFilterPacket;
import dev.bridelor.mods.tubes.gui.SwitchTabPacket;
import dev.bridelor.mods.tubes.gui.TubeContainerScreen;
import dev.bridelor.mods.tubes.gui.TubeUpdatePacket;
import dev.bridelor.mods.tubes.init.ModBlockEntities;
import dev.bridelor.mods.tubes.init.ModBlocks;
import dev.bridelor.mods.tubes.init.ModItems;
import dev.bridelor.mods.tubes.init.ModMenus;
import dev.bridelor.mods.tubes.network.packet.InFlightRemovePacket;
import dev.bridelor.mods.tubes.network.packet.InFlightSyncPacket;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("tubes")
public class Tubes {
    public static final String MOD_ID = "tubes";
    /**
     * Shared logger that this class passes to TubesLogger.debug for its startup and unload
     * messages.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(Tubes.class);
    
    public Tubes(IEventBus eventBus, ModContainer container) {
        // Register configs
        container.registerConfig(ModConfig.Type.COMMON, TubesCommonConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, TubesClientConfig.SPEC);
        
        // Register blocks, block entities, items, creative tabs, and menus
        ModBlocks.BLOCKS.register(eventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(eventBus);
        ModItems.ITEMS.register(eventBus);
        ModItems.CREATIVE_TABS.register(eventBus);
        ModMenus.MENUS.register(eventBus);
        
        // Must run before freeze(): once the registry is frozen, each built-in register() call
        // would throw IllegalStateException.
        BuiltInTransferTypes.registerAll();
        TransferTypeRegistry.freeze();
        
        // Log all registered transfer types at startup
        Set<Identifier> registered = TransferTypeRegistry.getAll().keySet();
        // getAll returns an immutable copy, so this logs the set of type ids as it stands just
        // after freezing.
        TubesLogger.debug(LOGGER, "Registered TransferTypes: {}", registered);
        
        // Register network packets
        eventBus.addListener(this::registerPackets);
        
        // Register commands (common — works on both client and server)
        NeoForge.EVENT_BUS.addListener(this::registerCommands);
        
        // Screen registration and in-flight render data belong only to the client, so a dedicated
        // server never adds these two listeners.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            eventBus.addListener(this::registerScreens);
            
            // Clear client-side render data on disconnect
            NeoForge.EVENT_BUS.addListener(this::onClientDisconnect);
        }
    }
    
    /**
     * Register network packets using the Registrar API.
     */
    private void registerPackets(RegisterPayloadHandlersEvent event) {
        // The registrar version string must match on client and server for these payloads to be
        // accepted, so a change to any packet's wire format needs a new value here.
        PayloadRegistrar registrar = event.registrar("1");
        
        // Client -> Server packets
        registrar.playToServer(
            TubeUpdatePacket.TYPE,
            TubeUpdatePacket.STREAM_CODEC,
            (payload, context) -> TubeUpdatePacket.handle(payload, context)
        );
        
        registrar.playToServer(
            OpenFilterPacket.TYPE,
            OpenFilterPacket.STREAM_CODEC,
            (payload, context) -> OpenFilterPacket.handle(payload, context)
        );
        
        registrar.playToServer(
            ApplyTubeFilterPacket.TYPE,
            ApplyTubeFilterPacket.STREAM_CODEC,
            (payload, context) -> ApplyTubeFilterPacket.handle(payload, context)
        );
        
        // The five playToServer registrations let each packet type be sent only from client to
        // server; its static handle method runs when it arrives.
        registrar.playToServer(
            SwitchTabPacket.TYPE,
            SwitchTabPacket.STREAM_CODEC,
            (payload, context) -> SwitchTabPacket.handle(payload, context)
        );

        registrar.playToServer(
            CrafterTemplatePacket.TYPE,
            CrafterTemplatePacket.STREAM_CODEC,
            (payload, context) -> CrafterTemplatePacket.handle(payload, context)
        );
        
        // Server -> Client packets
        registrar.playToClient(
            InFlightSyncPacket.TYPE,
            InFlightSyncPacket.STREAM_CODEC,
            (payload, context) -> InFlightSyncPacket.handle(payload, context)
        );
        
        // Sync and remove are registered as playToClient, which feeds the client-side in-flight
        // data that onClientDisconnect clears.
        registrar.playToClient(
            InFlightRemovePacket.TYPE,
            InFlightRemovePacket.STREAM_CODEC,
            (payload, context) -> InFlightRemovePacket.handle(payload, context)
        );
    }
    
    /**
     * The menu holders are resolved with get() here, so the MENUS deferred register attached in
     * the constructor must already have filled them when this event fires.
     */
    private void registerScreens(RegisterMenuScreensEvent event) {
        // Register menu screens (only on client)
        event.register(ModMenus.TUBE_MENU.get(), (menu, inventory, title) -> 
            new TubeContainerScreen(menu, inventory, title));
        event.register(ModMenus.FILTER_MENU.get(), (menu, inventory, title) -> 
            new FilterScreen(menu, inventory, title));
    }
    
    private void registerCommands(RegisterCommandsEvent event) {
        // The debug command tree is added to the dispatcher given by each RegisterCommandsEvent.
        TubesDebugCommand.register(event.getDispatcher());
    }
    
    /**
     * Clears client-side in-flight render data when a client-side level is unloaded.
     */
    private void onClientDisconnect(LevelEvent.Unload event) {
        // Unload also fires for server levels, including the integrated server's levels in
        // single-player, so only a client-side level unload clears the shared render data.
        if (event.getLevel().isClientSide()) {
            InFlightRenderData.clear();
            TubesLogger.debug(LOGGER, "Cleared client-side in-flight render data");
        }
    }
}

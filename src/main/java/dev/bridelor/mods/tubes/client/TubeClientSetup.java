/*
 * Registers client-only rendering hooks on the NeoForge event bus for the mod id "tubes". It
 * registers the dynamic block state model codec under TUBE_MODEL_ID, and a block entity renderer
 * for the tube block entity type.
 */
package dev.bridelor.mods.tubes.client;

import dev.bridelor.mods.tubes.client.model.UnbakedTubeBlockStateModel;
import dev.bridelor.mods.tubes.client.render.TubeBlockEntityRenderer;
import dev.bridelor.mods.tubes.init.ModBlockEntities;

import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterBlockStateModels;

/**
 * Client-side event handlers for the Tubes mod.
 */
@EventBusSubscriber(modid = "tubes", value = Dist.CLIENT)
public class TubeClientSetup {

    /**
     * Model ID for the dynamic tube block state model.
     */
    public static final Identifier TUBE_MODEL_ID = Identifier.parse("tubes:tube_model");

    @SubscribeEvent
    public static void onRegisterBlockStateModels(RegisterBlockStateModels event) {
        // Block state model definitions that name tubes:tube_model are decoded with
        // UnbakedTubeBlockStateModel's codec.
        event.registerModel(TUBE_MODEL_ID, UnbakedTubeBlockStateModel.CODEC);
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        registerRenderers(event);
    }

    /**
     * Register block entity renderers.
     */
    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // ModBlockEntities.TUBE is resolved when the event fires, so the block entity type must
        // already be registered by then; the constructor reference serves as the renderer factory.
        event.registerBlockEntityRenderer(
                ModBlockEntities.TUBE.get(),
                TubeBlockEntityRenderer::new
        );
    }
}

// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus events about entity and block entity renderers. */
public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    /** Posted so a mod can register its block entity renderers. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final LevelRenderer levelRenderer;

        /** Registers into the client's level renderer. */
        public RegisterRenderers() {
            this(Minecraft.getInstance().levelRenderer);
        }

        public RegisterRenderers(LevelRenderer levelRenderer) {
            this.levelRenderer = levelRenderer;
        }

        public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
                BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
            levelRenderer.registerBlockEntityRenderer(type, provider);
        }
    }
}

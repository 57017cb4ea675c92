package dev.bridelor.mods.tubes.client.render;

import dev.bridelor.mods.tubes.client.InFlightRenderData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

/**
 * Render state for tube block entities in the modern Minecraft rendering system.
 *
 * <p>This state holds all data needed to render a tube block with transfers,
 * extracted from the TubeBlockEntity and InFlightRenderData during the extract phase.
 * The submit phase uses this state to render without accessing game state.</p>
 */
public class TubeBlockEntityRenderState extends BlockEntityRenderState {
    /**
     * Active transfers at this tube.
     */
    public List<InFlightRenderData.ClientTransferData> transfers = new ArrayList<>();
    /**
     * Packed light coordinate for this position.
     */
    public int lightLevel;
    /**
     * Partial tick for interpolation.
     */
    public float partialTick;
    /**
     * Game time for animation timing.
     */
    public long gameTime;
    /**
     * Minimal data required to resolve tube visuals on the submit path.
     */
    public int shapeIndex;

    /**
     * Creates a new render state instance.
     */
    public TubeBlockEntityRenderState() {
        // After construction transfers is never null. submit calls isEmpty on it without a null
        // check.
        this.transfers = new ArrayList<>();
    }
}

// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

/** The loader's block capabilities for items, fluids and energy, each looked up by side. */
public final class Capabilities {
    private Capabilities() {
    }

    /** Item storage. */
    public static final class Item {
        /**
         * This stub has only block capabilities; NeoForge's also has entity and item-stack ones.
         */
        public static final BlockCapability<ResourceHandler<ItemResource>, Direction> BLOCK = BlockCapability.createSided(
            Identifier.fromNamespaceAndPath("neoforge", "item_handler"), handlerClass());

        private Item() {
        }
    }

    /** Fluid storage. */
    public static final class Fluid {
        public static final BlockCapability<ResourceHandler<FluidResource>, Direction> BLOCK = BlockCapability.createSided(
            Identifier.fromNamespaceAndPath("neoforge", "fluid_handler"), handlerClass());

        private Fluid() {
        }
    }

    /** Energy storage. */
    public static final class Energy {
        public static final BlockCapability<EnergyHandler, Direction> BLOCK = BlockCapability.createSided(
            Identifier.fromNamespaceAndPath("neoforge", "energy_handler"), EnergyHandler.class);

        private Energy() {
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <R extends net.neoforged.neoforge.transfer.resource.Resource> Class<ResourceHandler<R>> handlerClass() {
        return (Class) ResourceHandler.class;
    }
}

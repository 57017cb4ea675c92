// Stand-in for OTHER MODS' machines (not Minecraft, not NeoForge): a simple machine of the kind
// Tubes connects to, written so runs have fluid and energy storage to move between.
package net.minecraft.world.level.block.standin;

import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * The blocks, items and block entity types of the machines that stand for other mods, under the
 * "standin" namespace: standin:fluid_tank (Fluid.BLOCK) and standin:energy_cell (Energy.BLOCK).
 */
public final class StandInMachines {
    public static final String NAMESPACE = "standin";

    public static final FluidTankBlock FLUID_TANK = block("fluid_tank", new FluidTankBlock(properties("fluid_tank")));
    public static final EnergyCellBlock ENERGY_CELL = block("energy_cell", new EnergyCellBlock(properties("energy_cell")));
    public static final BlockItem FLUID_TANK_ITEM = item("fluid_tank", FLUID_TANK);
    public static final BlockItem ENERGY_CELL_ITEM = item("energy_cell", ENERGY_CELL);
    public static final BlockEntityType<FluidTankBlockEntity> FLUID_TANK_ENTITY = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
        id("fluid_tank"), new BlockEntityType<>(FluidTankBlockEntity::new, FLUID_TANK));
    public static final BlockEntityType<EnergyCellBlockEntity> ENERGY_CELL_ENTITY = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
        id("energy_cell"), new BlockEntityType<>(EnergyCellBlockEntity::new, ENERGY_CELL));

    private StandInMachines() {
    }

    /** Makes sure the machines are registered (loading this class registers them). */
    public static void bootstrap() {
    }

    /** What the machines' own mods would register: a fluid handler on the tank, energy on the cell. */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, FLUID_TANK_ENTITY, (tank, side) -> tank.getFluidHandler());
        event.registerBlockEntity(Capabilities.Energy.BLOCK, ENERGY_CELL_ENTITY, (cell, side) -> cell.getEnergyHandler());
    }

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, name);
    }

    private static BlockBehaviour.Properties properties(String name) {
        return BlockBehaviour.Properties.of().strength(2.0F).setId(ResourceKey.create(Registries.BLOCK, id(name)));
    }

    private static <B extends Block> B block(String name, B block) {
        return BuiltInRegistries.BLOCK.register(id(name), block);
    }

    private static BlockItem item(String name, Block block) {
        Item.Properties properties = new Item.Properties().tags(Set.of()).setId(ResourceKey.create(Registries.ITEM, id(name)));
        return BuiltInRegistries.ITEM.register(id(name), new BlockItem(block, properties));
    }
}

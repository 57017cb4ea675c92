// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The game's own blocks that the mod and the runs use. */
public final class Blocks {
    private Blocks() {
    }

    /**
     * These four set at most occlusion, unlike the game, where air is also replaceable, has no
     * collision and no loot, and stone has strength 1.5 and needs a tool to drop.
     */
    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties.of().noOcclusion());
    public static final Block STONE = register("stone", Block::new, BlockBehaviour.Properties.of());
    public static final Block GLASS = register("glass", Block::new, BlockBehaviour.Properties.of().noOcclusion());
    public static final Block REDSTONE_BLOCK = register("redstone_block", Block::new, BlockBehaviour.Properties.of());

    public static <B extends Block> B register(String name, Function<BlockBehaviour.Properties, B> factory, BlockBehaviour.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return BuiltInRegistries.BLOCK.register(id, factory.apply(properties.setId(ResourceKey.create(Registries.BLOCK, id))));
    }

    public static final Block CHEST = register("chest", ChestBlock::new, BlockBehaviour.Properties.of().strength(2.5F));
    public static final Block HOPPER = register("hopper", HopperBlock::new, BlockBehaviour.Properties.of().strength(3.0F).noOcclusion());
    public static final Block CRAFTER = register("crafter", CrafterBlock::new, BlockBehaviour.Properties.of().strength(1.5F)
        .withProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.ORIENTATION, net.minecraft.core.FrontAndTop.NORTH_UP)
        .withProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.TRIGGERED, false)
        .withProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.CRAFTING, false));
}

// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipes;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The crafter block. Its states carry ORIENTATION (the front it dispenses from), CRAFTING and
 * TRIGGERED. (The stand-in's crafter does not craft on a redstone pulse; it holds the grid.)
 */
public class CrafterBlock extends Block implements EntityBlock {
    public CrafterBlock(Properties properties) {
        super(properties);
    }

    /** The crafting recipe the grid matches, if any. */
    public static Optional<RecipeHolder<CraftingRecipe>> getPotentialResults(ServerLevel level, CraftingInput input) {
        return CraftingRecipes.find(input, level);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CrafterBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != BlockEntityTypes.CRAFTER) {
            return null;
        }
        return (BlockEntityTicker<T>) (BlockEntityTicker<CrafterBlockEntity>) CrafterBlockEntity::serverTick;
    }
}

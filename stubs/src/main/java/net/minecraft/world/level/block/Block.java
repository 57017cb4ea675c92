// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * A block kind. The level calls the hooks below in the engine's order: onPlace after a block is
 * set, neighborChanged on each neighbour, affectNeighborsAfterRemoval after one is removed.
 */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    private final BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        if (properties.id() == null) {
            throw new IllegalStateException("Block id not set");
        }
        this.defaultState = new BlockState(this, properties.defaults());
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public String getDescriptionId() {
        return "block." + properties.id().location().getNamespace() + "." + properties.id().location().getPath();
    }

    public boolean occludes() {
        return properties.occludes();
    }

    @Override
    public Item asItem() {
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof net.minecraft.world.item.BlockItem blockItem && blockItem.getBlock() == this) {
                return item;
            }
        }
        return net.minecraft.world.item.Items.AIR;
    }

    /** The block's outline; a full cube unless a block says otherwise. */
    public VoxelShape getShape(BlockState state, Level level, BlockPos pos) {
        return VoxelShape.BLOCK;
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Called before a player's break removes the block; the block entity is still there. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, Direction fromSide, boolean movedByPiston) {
    }

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
    }

    /** Drops the block's item form at pos, as its loot table says for a plain block. */
    public static void dropBlockItem(Level level, BlockPos pos, BlockState state) {
        Item item = state.getBlock().asItem();
        if (item != net.minecraft.world.item.Items.AIR) {
            net.minecraft.world.Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(item));
        }
    }

    /** Entry points the level and the player's interaction use. */
    public final InteractionResult callUseItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return useItemOn(stack, state, level, pos, player, hand, hit);
    }

    public final InteractionResult callUseWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return useWithoutItem(state, level, pos, player, hit);
    }

    public final void callOnPlace(BlockState state, Level level, BlockPos pos, BlockState oldState) {
        onPlace(state, level, pos, oldState, false);
    }

    public final void callNeighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, Direction fromSide) {
        neighborChanged(state, level, pos, neighborBlock, fromSide, false);
    }

    public final void callAffectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos) {
        affectNeighborsAfterRemoval(state, level, pos, false);
    }

    @Override
    public String toString() {
        return properties.id().location().toString();
    }

    /** The block's name, through its translation key (added for the tube screen's side tabs). */
    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }
}

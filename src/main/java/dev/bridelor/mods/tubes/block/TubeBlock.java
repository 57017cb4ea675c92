package dev.bridelor.mods.tubes.block;

import dev.bridelor.mods.tubes.network.TubesNetworkManager;
import dev.bridelor.mods.tubes.gui.TubeMenu;
import dev.bridelor.mods.tubes.init.ModBlockEntities;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;
import dev.bridelor.mods.tubes.upgrade.TubeModule;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The tube block. Its block entity holds the side configs and modules; the network manager,
 * ticked from here, moves what the tubes carry.
 */
public class TubeBlock extends Block implements EntityBlock {
    // The hub spans 4 to 12 px on every axis, as TubeModule.determineClickedSide assumes.
    private static final VoxelShape HUB = VoxelShape.box(4, 4, 4, 12, 12, 12);
    private static final VoxelShape[] ARMS = {
        VoxelShape.box(4, 0, 4, 12, 4, 12),
        VoxelShape.box(4, 12, 4, 12, 16, 12),
        VoxelShape.box(4, 4, 0, 12, 12, 4),
        VoxelShape.box(4, 4, 12, 12, 12, 16),
        VoxelShape.box(0, 4, 4, 4, 12, 12),
        VoxelShape.box(12, 4, 4, 16, 12, 12)
    };

    public TubeBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TubeBlockEntity(pos, state);
    }

    /**
     * Every tube ticks the network manager; its same-tick guard lets only the first call in a tick
     * do the work.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != ModBlockEntities.TUBE.get()) {
            return null;
        }
        return (tickerLevel, pos, tickerState, blockEntity) -> TubesNetworkManager.get((ServerLevel) tickerLevel).tick();
    }

    @Override
    public VoxelShape getShape(BlockState state, Level level, BlockPos pos) {
        VoxelShape shape = HUB;
        if (level.getBlockEntity(pos) instanceof TubeBlockEntity tube) {
            int shapeIndex = tube.getShapeIndex();
            for (Direction dir : Direction.values()) {
                if ((shapeIndex & (1 << dir.ordinal())) != 0) {
                    shape = shape.or(ARMS[dir.ordinal()]);
                }
            }
        }
        return shape;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, Direction fromSide, boolean movedByPiston) {
        if (level instanceof ServerLevel serverLevel) {
            TubesNetworkManager.get(serverLevel).scheduleDeferredUpdate(pos);
        }
    }

    /**
     * A module in hand is left to the item's own useOn, which attaches it; anything else falls
     * through to the empty-hand use.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.getItem() instanceof TubeModule) {
            return InteractionResult.PASS;
        }
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /**
     * An empty hand opens the tube screen for the side used; sneaking takes a module off that side
     * instead, with its upgrades.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof TubeBlockEntity tube)) {
            return InteractionResult.PASS;
        }
        Direction side = hit.getDirection();
        if (player.isShiftKeyDown()) {
            if (!tube.hasAnyModule(side)) {
                return InteractionResult.PASS;
            }
            if (!level.isClientSide()) {
                TubeBlockEntity.DetachResult result = tube.detachNextModuleWithUpgrades(side);
                if (!result.module().isEmpty()) {
                    player.getInventory().placeItemBackInInventory(result.module());
                    result.upgrades().forEach(upgrade -> player.getInventory().placeItemBackInInventory(upgrade));
                }
            }
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // The shown type is the first attached module's, by identifier, else the item type.
            Identifier typeId = tube.getAttachedModules(side).keySet().stream()
                .min(Comparator.comparing(Identifier::toString))
                .orElse(ItemTransferType.ID);
            serverPlayer.openMenu(
                new SimpleMenuProvider(
                    (id, inv, p) -> new TubeMenu(id, inv, tube, side, typeId),
                    Component.translatable(getDescriptionId())
                ),
                buf -> {
                    buf.writeBlockPos(pos);
                    buf.writeEnum(side);
                    Identifier.STREAM_CODEC.encode(buf, typeId);
                }
            );
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * A tube broken by a player drops its modules and the upgrades of every side first, while
     * its block entity is still there.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel serverLevel && level.getBlockEntity(pos) instanceof TubeBlockEntity tube) {
            for (Direction dir : Direction.values()) {
                tube.dropUpgradesForSide(serverLevel, pos, dir);
            }
            tube.dropAllModules(serverLevel, pos);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Once removed, the tube leaves its network; payloads inside it return or drop.
     */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        TubesNetworkManager.get(level).unregisterTube(pos);
    }
}

// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ValueInput;

/**
 * The server's world. It runs block entity tickers each tick, keeps saved data, mirrors block
 * changes and block entity updates to the integrated client's level, and can be saved to and
 * loaded from a compound tag.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<BlockPos, List<BooleanSupplier>> capabilityListeners = new HashMap<>();
    private final List<BlockEntity> awaitingOnLoad = new ArrayList<>();
    private ClientLevel clientView;

    public ServerLevel(MinecraftServer server, CompoundTag savedData) {
        super(false, OVERWORLD);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(this, savedData.getCompoundOrEmpty("data"));
        this.gameTime = savedData.getLongOr("time", 0L);
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /**
     * This only checks that the chunk is loaded, whereas Minecraft also requires the chunk to be
     * within the block-ticking range of its distance manager.
     */
    public boolean shouldTickBlocksAt(BlockPos pos) {
        return isLoaded(pos);
    }

    /**
     * One game tick: block entities loaded from saved data run onLoad first, all being in place
     * by then; time advances, then every ticking block entity in a loaded chunk runs.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick() {
        awaitingOnLoad.forEach(BlockEntity::onLoad);
        awaitingOnLoad.clear();
        gameTime++;
        for (BlockEntity blockEntity : blockEntities()) {
            BlockPos pos = blockEntity.getBlockPos();
            if (blockEntity.isRemoved() || !isLoaded(pos)) {
                continue;
            }
            BlockState state = getBlockState(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntityTicker ticker = entityBlock.getTicker(this, state, (BlockEntityType) blockEntity.getType());
                if (ticker != null) {
                    ticker.tick(this, pos, state, blockEntity);
                }
            }
        }
        if (clientView != null) {
            clientView.setGameTime(gameTime);
        }
    }

    /** The integrated client's view of this level; block changes and updates go to it. */
    public void setClientView(ClientLevel clientView) {
        this.clientView = clientView;
        if (clientView != null) {
            clientView.setGameTime(gameTime);
            for (BlockPos pos : blockPositions()) {
                clientView.applyBlockChange(pos, getBlockState(pos));
            }
            for (BlockEntity blockEntity : blockEntities()) {
                clientView.handleUpdateTag(blockEntity.getBlockPos(), blockEntity.getUpdateTag(registryAccess()));
            }
        }
    }

    @Override
    protected void blockChanged(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (clientView != null) {
            clientView.applyBlockChange(pos, newState);
            BlockEntity blockEntity = getBlockEntity(pos);
            if (blockEntity != null) {
                clientView.handleUpdateTag(pos, blockEntity.getUpdateTag(registryAccess()));
            }
        }
    }

    /**
     * The block entity's update packet goes to the client view at once here, whereas Minecraft
     * marks the block on the chunk source and sends it with the chunk's later broadcast.
     */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity blockEntity = getBlockEntity(pos);
        if (clientView != null && blockEntity != null) {
            ClientboundBlockEntityDataPacket packet = blockEntity.getUpdatePacket();
            if (packet != null) {
                clientView.handleBlockEntityData(packet);
            }
        }
    }

    /**
     * This does nothing in this stub, whereas Minecraft's Level marks the chunk holding pos as
     * needing to be saved.
     */
    @Override
    public void blockEntityChanged(BlockPos pos) {
    }

    /** Adds a listener for capability changes at pos; it stays while it returns true. */
    public void addCapabilityListener(BlockPos pos, BooleanSupplier listener) {
        capabilityListeners.computeIfAbsent(pos.immutable(), p -> new ArrayList<>()).add(listener);
    }

    /** Tells the capability listeners at pos that what is there may have changed. */
    public void invalidateCapabilities(BlockPos pos) {
        List<BooleanSupplier> listeners = capabilityListeners.get(pos);
        if (listeners != null) {
            listeners.removeIf(listener -> !listener.getAsBoolean());
        }
    }

    @Override
    protected void capabilitiesChanged(BlockPos pos) {
        invalidateCapabilities(pos);
    }

    // ==================== Saving ====================

    /** The whole level as a tag: blocks with their properties, block entities, saved data, time. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag blocks = new ListTag();
        for (BlockPos pos : blockPositions()) {
            BlockState state = getBlockState(pos);
            CompoundTag blockTag = new CompoundTag();
            blockTag.putLong("pos", pos.asLong());
            blockTag.putString("block", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            CompoundTag properties = new CompoundTag();
            for (Property<?> property : state.getBlock().defaultBlockState().properties()) {
                Object value = state.getValue(property);
                properties.putString(property.name(), value instanceof Enum<?> e ? e.name() : value.toString());
            }
            blockTag.put("properties", properties);
            blocks.add(blockTag);
        }
        tag.put("blocks", blocks);
        ListTag entities = new ListTag();
        for (BlockEntity blockEntity : blockEntities()) {
            entities.add(blockEntity.saveWithFullMetadata(registryAccess()));
        }
        tag.put("blockEntities", entities);
        tag.put("data", dataStorage.save());
        tag.putLong("time", gameTime);
        return tag;
    }

    /**
     * A level read back from save(): block states first, then block entities, as chunks load.
     * Their onLoad waits for the first tick.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ServerLevel load(MinecraftServer server, CompoundTag tag) {
        ServerLevel level = new ServerLevel(server, tag);
        ListTag blocks = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag blockTag = blocks.getCompoundOrEmpty(i);
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(blockTag.getStringOr("block", "minecraft:air")));
            BlockState state = block.defaultBlockState();
            CompoundTag properties = blockTag.getCompoundOrEmpty("properties");
            for (Property property : block.defaultBlockState().properties()) {
                String text = properties.getStringOr(property.name(), null);
                if (text != null) {
                    Comparable value = property.type().isEnum() ? Enum.valueOf((Class) property.type(), text) : Boolean.valueOf(text);
                    state = state.setValue(property, value);
                }
            }
            level.loadBlockState(BlockPos.of(blockTag.getLongOr("pos", 0L)), state);
        }
        ListTag entities = tag.getListOrEmpty("blockEntities");
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entityTag = entities.getCompoundOrEmpty(i);
            BlockPos pos = new BlockPos(entityTag.getIntOr("x", 0), entityTag.getIntOr("y", 0), entityTag.getIntOr("z", 0));
            BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(Identifier.parse(entityTag.getStringOr("id", "")));
            BlockEntity blockEntity = type.create(pos, level.getBlockState(pos));
            blockEntity.loadWithComponents(ValueInput.of(entityTag, level.registryAccess()));
            level.loadBlockEntity(blockEntity);
            level.awaitingOnLoad.add(blockEntity);
        }
        return level;
    }

    @Override
    public String toString() {
        // This prints the dimension here, whereas Minecraft's ServerLevel prints the level's name
        // instead.
        return "ServerLevel[" + dimension().location() + "]";
    }
}

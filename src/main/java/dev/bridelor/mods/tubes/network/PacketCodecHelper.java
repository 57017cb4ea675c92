/*
 * Static helpers that write and read packet fields on Netty buffers using vanilla stream codecs.
 * Each decode reads fields in exactly the order its encode wrote them, so a pair must change
 * together. Lists go out as a VarInt count followed by that many entries, and both sides cap them
 * at a maximum count.
 */
package dev.bridelor.mods.tubes.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class PacketCodecHelper
{
    private PacketCodecHelper()
    {
    }

    public record FilterContext(BlockPos pos, Direction side, Identifier transferTypeId)
    {
    }

    public static void encodeFilterContext(ByteBuf buf, FilterContext context)
    {
        // The field order is position, side, transfer type id, and decodeFilterContext reads them
        // in the same order.
        BlockPos.STREAM_CODEC.encode(buf, context.pos);
        Direction.STREAM_CODEC.encode(buf, context.side);
        Identifier.STREAM_CODEC.encode(buf, context.transferTypeId);
    }

    public static FilterContext decodeFilterContext(ByteBuf buf)
    {
        BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
        Direction side = Direction.STREAM_CODEC.decode(buf);
        Identifier id = Identifier.STREAM_CODEC.decode(buf);
        return new FilterContext(pos, side, id);
    }

    public static void encodeItemList(RegistryFriendlyByteBuf buf, List<ItemStack> items, int maxCount)
    {
        // Only the first maxCount entries are sent; with 12 items and a maxCount of 9, the count 9
        // and nine stacks are written.
        int count = Math.min(items.size(), maxCount);
        ByteBufCodecs.VAR_INT.encode(buf, count);
        for (int i = 0; i < count; i++)
        {
            ItemStack.STREAM_CODEC.encode(buf, items.get(i));
        }
    }

    public static List<ItemStack> decodeItemList(RegistryFriendlyByteBuf buf, int maxCount)
    {
        int count = ByteBufCodecs.VAR_INT.decode(buf);
        // The limit caps what is kept, not what is read.
        int limit = Math.min(count, maxCount);
        List<ItemStack> items = new ArrayList<>(limit);
        // Every entry the sender wrote is read, even past the limit, so the buffer ends up after
        // the whole list; with a count of 12 and a maxCount of 9, twelve stacks are read and nine
        // are kept.
        for (int i = 0; i < count; i++)
        {
            ItemStack stack = ItemStack.STREAM_CODEC.decode(buf);
            if (i < limit)
            {
                items.add(stack);
            }
        }
        return items;
    }

    public static void encodeFluidList(ByteBuf buf, List<Identifier> fluids, int maxCount)
    {
        int count = Math.min(fluids.size(), maxCount);
        ByteBufCodecs.VAR_INT.encode(buf, count);
        for (int i = 0; i < count; i++)
        {
            Identifier.STREAM_CODEC.encode(buf, fluids.get(i));
        }
    }

    public static List<Identifier> decodeFluidList(ByteBuf buf, int maxCount)
    {
        int count = ByteBufCodecs.VAR_INT.decode(buf);
        int limit = Math.min(count, maxCount);
        List<Identifier> fluids = new ArrayList<>(limit);
        // Like decodeItemList, this reads all sent ids so later fields stay aligned, but keeps
        // only the first maxCount.
        for (int i = 0; i < count; i++)
        {
            Identifier fluidId = Identifier.STREAM_CODEC.decode(buf);
            if (i < limit)
            {
                fluids.add(fluidId);
            }
        }
        return fluids;
    }

    public static UUID decodeUuid(ByteBuf buf)
    {
        // The most significant half comes first, matching the write order in encodeUuid.
        long uuidMost = buf.readLong();
        long uuidLeast = buf.readLong();
        return new UUID(uuidMost, uuidLeast);
    }

    public static void encodeUuid(ByteBuf buf, UUID uuid)
    {
        buf.writeLong(uuid.getMostSignificantBits());
        buf.writeLong(uuid.getLeastSignificantBits());
    }
}

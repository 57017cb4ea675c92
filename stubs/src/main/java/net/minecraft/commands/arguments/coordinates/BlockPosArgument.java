// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Three block coordinates, each absolute or relative to the source with ~. */
public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Coordinate x = readCoordinate(reader);
        Coordinate y = readSeparated(reader, start);
        Coordinate z = readSeparated(reader, start);
        return new Coordinates(x, y, z);
    }

    private static Coordinate readSeparated(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
        }
        reader.skip();
        return readCoordinate(reader);
    }

    /**
     * Only absolute and ~ coordinates are read here; Minecraft's BlockPosArgument also accepts
     * local ^ coordinates, taken relative to the source's facing.
     */
    private static Coordinate readCoordinate(StringReader reader) throws CommandSyntaxException {
        boolean relative = reader.canRead() && reader.peek() == '~';
        if (relative) {
            reader.skip();
            if (!reader.canRead() || reader.peek() == ' ') {
                return new Coordinate(true, 0);
            }
            return new Coordinate(true, reader.readDouble());
        }
        return new Coordinate(false, reader.readInt());
    }

    /** The position the argument names, resolved against the source; it must be loaded. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        BlockPos pos = context.getArgument(name, Coordinates.class).getBlockPos(source.getPosition());
        // Only the loaded check is made in this stub; Minecraft's getLoadedBlockPos also rejects a
        // position outside the world's height bounds.
        if (!source.getLevel().isLoaded(pos)) {
            throw new CommandSyntaxException("That position is not loaded");
        }
        return pos;
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource().getPosition());
    }

    /** One coordinate. */
    public record Coordinate(boolean relative, double value) {
        double resolve(double origin) {
            return relative ? origin + value : value;
        }
    }

    /** The three parsed coordinates. */
    public record Coordinates(Coordinate x, Coordinate y, Coordinate z) {
        public BlockPos getBlockPos(Vec3 origin) {
            return BlockPos.containing(x.resolve(origin.x), y.resolve(origin.y), z.resolve(origin.z));
        }
    }
}

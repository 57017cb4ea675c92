/*
 * Registers two menu types whose client-side factories rebuild a menu from the extra data sent
 * when it opens. Both read, in order, a block position, a direction and a transfer type id, so the
 * writer must put them in that same order. The block entity is then looked up at that position in
 * the player's own level.
 */
package dev.bridelor.mods.tubes.init;

import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.gui.FilterMenu;
import dev.bridelor.mods.tubes.gui.TubeMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMenus
{
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "tubes");

    public static final DeferredHolder<MenuType<?>, MenuType<TubeMenu>> TUBE_MENU = MENUS.register("tube",
        () -> IMenuTypeExtension.create((containerId, playerInventory, data) -> {
            BlockPos pos = data.readBlockPos();
            Direction side = data.readEnum(Direction.class);
            Identifier typeId = data.readIdentifier();
            // The block entity at the sent position is cast to TubeBlockEntity before the menu is
            // built.
            TubeBlockEntity blockEntity = (TubeBlockEntity) playerInventory.player.level().getBlockEntity(pos);
            return new TubeMenu(containerId, playerInventory, blockEntity, side, typeId);
        }));

    /**
     * This reads the same fields in the same order as the tube menu, so one writer layout serves
     * both.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<FilterMenu>> FILTER_MENU = MENUS.register("filter",
        () -> IMenuTypeExtension.create((containerId, playerInventory, data) -> {
            BlockPos pos = data.readBlockPos();
            Direction side = data.readEnum(Direction.class);
            Identifier typeId = data.readIdentifier();
            TubeBlockEntity blockEntity = (TubeBlockEntity) playerInventory.player.level().getBlockEntity(pos);
            return new FilterMenu(containerId, playerInventory, blockEntity, side, typeId);
        }));
}

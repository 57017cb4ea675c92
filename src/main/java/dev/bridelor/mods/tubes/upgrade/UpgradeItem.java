/*
 * Item for a single upgrade type that always stacks to 64. Its tooltip adds a gold title naming
 * the type and a yellow type-specific description after the base item's lines.
 */
package dev.bridelor.mods.tubes.upgrade;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jetbrains.annotations.NotNull;

public class UpgradeItem extends Item {
    private final UpgradeType upgradeType;

    public UpgradeItem(UpgradeType upgradeType, Properties properties) {
        // stacksTo is applied after the caller's properties, so it replaces any stack size they
        // set.
        super(properties.stacksTo(64));
        this.upgradeType = upgradeType;
    }

    public UpgradeType getUpgradeType() {
        return upgradeType;
    }

    @Override
    public void appendHoverText(@NotNull ItemStack stack, @NotNull TooltipContext context, @NotNull TooltipDisplay tooltipDisplay, @NotNull Consumer<Component> tooltipAdder, @NotNull TooltipFlag flag) {
        // Calling super first keeps the base item's lines above the two upgrade lines.
        super.appendHoverText(stack, context, tooltipDisplay, tooltipAdder, flag);

        // Add type-specific information as tooltip
        tooltipAdder.accept(Component.translatable("tooltip.tubes.upgrade.title", upgradeType.getDisplayName()).withStyle(ChatFormatting.GOLD));
        tooltipAdder.accept(getUpgradeTooltip().withStyle(ChatFormatting.YELLOW));
    }

    private MutableComponent getUpgradeTooltip() {
        // The switch expression covers every UpgradeType constant with no default, so a new
        // constant fails to compile until it gets a case here.
        return switch (upgradeType) {
            case SPEED -> Component.translatable("tooltip.tubes.upgrade.speed");
            case STACK -> Component.translatable("tooltip.tubes.upgrade.stack");
            case FILTER -> Component.translatable("tooltip.tubes.upgrade.filter");
        };
    }

}

/*
 * Kinds of tube upgrade, each carrying a lowercase id used to build its translation key.
 */
package dev.bridelor.mods.tubes.upgrade;

import net.minecraft.network.chat.Component;

public enum UpgradeType {
    SPEED("speed"),
    STACK("stack"),
    FILTER("filter");

    private final String id;

    UpgradeType(String id) {
        this.id = id;
    }

    public Component getDisplayName() {
        // For example, SPEED gives gui.tubes.upgrade.speed.name.
        return Component.translatable("gui.tubes.upgrade." + id + ".name");
    }
}

/*
 * Declares the common config spec: debug logging, the base transfer interval, upgrade dropping,
 * tube travel time, and a base rate and upgrade caps for each transfer type (items, fluids,
 * energy). A local builder defines every section in a static initializer and then builds SPEC. The
 * upper bounds for the upgrade caps come from UpgradeDefaults.getPhysicalMaxTier during class
 * initialization, so that lookup fixes the allowed range in the file. TubesConfig reads these
 * handles with fallback literals that copy the defaults declared here.
 */
package dev.bridelor.mods.tubes.config;

import dev.bridelor.mods.tubes.upgrade.UpgradeDefaults;
import dev.bridelor.mods.tubes.upgrade.UpgradeType;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Common configuration settings for the Tubes mod
 */
public class TubesCommonConfig {

    public static final ModConfigSpec SPEC;

    // Debug settings
    public static final ModConfigSpec.BooleanValue ENABLE_DEBUG_LOGGING;

    // Transfer settings
    public static final ModConfigSpec.IntValue DEFAULT_TRANSFER_INTERVAL;
    public static final ModConfigSpec.BooleanValue DROP_UPGRADES_ON_DISCONNECT;

    // Tube transfers
    public static final ModConfigSpec.IntValue TICKS_PER_SEGMENT;

    // Transfer types / Items
    public static final ModConfigSpec.IntValue ITEM_DEFAULT_RATE;
    public static final ModConfigSpec.IntValue ITEM_MAX_STACK_UPGRADES;
    public static final ModConfigSpec.IntValue ITEM_MAX_SPEED_UPGRADES;

    // Transfer types / Fluids
    public static final ModConfigSpec.IntValue FLUID_DEFAULT_RATE;
    public static final ModConfigSpec.IntValue FLUID_MAX_STACK_UPGRADES;
    public static final ModConfigSpec.IntValue FLUID_MAX_SPEED_UPGRADES;

    // Transfer types / Energy
    public static final ModConfigSpec.IntValue ENERGY_DEFAULT_RATE;
    public static final ModConfigSpec.IntValue ENERGY_MAX_STACK_UPGRADES;
    public static final ModConfigSpec.IntValue ENERGY_MAX_SPEED_UPGRADES;

    static {
        // A local builder, not a field: it is dropped after build(), and only SPEC and the value
        // handles outlive the initializer.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.comment("Debug Settings").push("debug");
        ENABLE_DEBUG_LOGGING = builder
            .comment("Enable verbose debug logging for tube networks and transfers")
            .define("enableDebugLogging", false);
        builder.pop();

        builder.comment("Transfer Settings").push("transfer");
        // The range 20 to 200 ticks allows at most one operation per second and at least one every
        // ten seconds; the default of 20 is the fastest allowed.
        DEFAULT_TRANSFER_INTERVAL = builder
            .comment("Base extraction rate - one operation per X ticks (20 = 1 second)")
            .defineInRange("defaultTransferInterval", 20, 20, 200);
        DROP_UPGRADES_ON_DISCONNECT = builder
            .comment("Drop upgrades when an endpoint disconnects from the tube")
            .define("dropUpgradesOnDisconnect", true);
        builder.pop();

        builder.comment("Tube transfer speeds").push("tubeTransfers");
        // At the default of 20, an orb crossing 5 segments takes 100 ticks (5 seconds); at the
        // minimum of 5 it takes 25 ticks.
        TICKS_PER_SEGMENT = builder
            .comment("Ticks for an orb to traverse one tube segment (lower = faster)")
            .defineInRange("ticksPerSegment", 20, 5, 60);
        builder.pop();

        // Computed once, before any define call, so the item, fluid and energy caps all share
        // these two upper bounds.
        int maxStack = UpgradeDefaults.getPhysicalMaxTier(UpgradeType.STACK);
        int maxSpeed = UpgradeDefaults.getPhysicalMaxTier(UpgradeType.SPEED);

        // Items, fluids and energy each get a subsection, so the key names defaultRate,
        // maxStackUpgrades and maxSpeedUpgrades can repeat without clashing.
        builder.comment("Per-type transfer settings").push("transferTypes");
        builder.comment("Item transfer settings").push("items");
        ITEM_DEFAULT_RATE = builder
            .comment("Base items per transfer operation")
            .defineInRange("defaultRate", 4, 1, 64);
        ITEM_MAX_STACK_UPGRADES = builder
            .comment("Maximum stack upgrades allowed for item transfers")
            .defineInRange("maxStackUpgrades", 4, 0, maxStack);
        ITEM_MAX_SPEED_UPGRADES = builder
            .comment("Maximum speed upgrades allowed for item transfers")
            .defineInRange("maxSpeedUpgrades", 4, 0, maxSpeed);
        builder.pop();

        builder.comment("Fluid transfer settings").push("fluids");
        // Measured in millibuckets: the default of 1000 mB is one bucket per operation, with a
        // ceiling of 1,000,000.
        FLUID_DEFAULT_RATE = builder
            .comment("Base mB per transfer operation")
            .defineInRange("defaultRate", 1000, 1, 1000000);
        FLUID_MAX_STACK_UPGRADES = builder
            .comment("Maximum stack upgrades allowed for fluid transfers")
            .defineInRange("maxStackUpgrades", 16, 0, maxStack);
        FLUID_MAX_SPEED_UPGRADES = builder
            .comment("Maximum speed upgrades allowed for fluid transfers")
            .defineInRange("maxSpeedUpgrades", 4, 0, maxSpeed);
        builder.pop();

        builder.comment("Energy transfer settings").push("energy");
        // The ceiling of 1,000,000,000 FE still fits in an int, whose maximum is about 2.147
        // billion.
        ENERGY_DEFAULT_RATE = builder
            .comment("Base FE per transfer operation")
            .defineInRange("defaultRate", 1000, 1, 1000000000);
        ENERGY_MAX_STACK_UPGRADES = builder
            .comment("Maximum stack upgrades allowed for energy transfers")
            .defineInRange("maxStackUpgrades", 16, 0, maxStack);
        ENERGY_MAX_SPEED_UPGRADES = builder
            .comment("Maximum speed upgrades allowed for energy transfers")
            .defineInRange("maxSpeedUpgrades", 4, 0, maxSpeed);
        builder.pop();

        // Closes transferTypes; each earlier pop closed one subsection.
        builder.pop();
        SPEC = builder.build();
    }
}

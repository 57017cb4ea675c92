// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** An amount of a fluid in millibuckets. Empty when the fluid is EMPTY or the amount is not positive. */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    /** Saved as {id, amount}; an empty stack cannot be saved. */
    public static final Codec<FluidStack> CODEC = Codec.of(FluidStack::save, tag -> load(tag, false));

    /** Like CODEC, but an empty stack is saved as an empty compound and read back as EMPTY. */
    public static final Codec<FluidStack> OPTIONAL_CODEC = Codec.of(
        stack -> stack.isEmpty() ? new CompoundTag() : save(stack), tag -> load(tag, true));

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid == null ? Fluids.EMPTY : fluid;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY || amount <= 0;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        // Changes to EMPTY are silently ignored here, whereas NeoForge throws an
        // IllegalStateException for any change to the empty stack.
        if (this != EMPTY) {
            this.amount = amount;
        }
    }

    public void grow(int added) {
        setAmount(amount + added);
    }

    public void shrink(int removed) {
        setAmount(amount - removed);
    }

    public FluidStack copy() {
        return copyWithAmount(getAmount());
    }

    public FluidStack copyWithAmount(int newAmount) {
        return isEmpty() ? EMPTY : new FluidStack(fluid, newAmount);
    }

    private static Tag save(FluidStack stack) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Empty fluid stack cannot be encoded");
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.FLUID.getKey(stack.fluid).toString());
        tag.putInt("amount", stack.amount);
        return tag;
    }

    private static FluidStack load(Tag tag, boolean emptyAllowed) {
        if (!(tag instanceof CompoundTag compound)) {
            return null;
        }
        if (emptyAllowed && !compound.contains("id")) {
            return EMPTY;
        }
        Identifier id = Identifier.tryParse(compound.getStringOr("id", ""));
        Fluid fluid = id == null ? null : BuiltInRegistries.FLUID.getValue(id);
        if (fluid == null) {
            throw new IllegalArgumentException("Unknown fluid " + compound.get("id"));
        }
        FluidStack stack = new FluidStack(fluid, compound.getIntOr("amount", 0));
        if (stack.isEmpty() && !emptyAllowed) {
            throw new IllegalArgumentException("Empty fluid stack " + compound);
        }
        return stack.isEmpty() ? EMPTY : stack;
    }

    @Override
    public String toString() {
        return getAmount() + " mB " + getFluid();
    }
}

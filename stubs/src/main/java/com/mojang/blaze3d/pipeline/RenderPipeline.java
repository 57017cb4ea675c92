// Stand-in for Minecraft (Blaze3D), written from what the Tubes mod calls.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

/** A named way of drawing (shaders and state); the stand-in keeps only its name. */
public record RenderPipeline(Identifier location) {
    public Identifier getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}

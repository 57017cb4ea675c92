// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.client.model.generators.template;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.client.data.models.model.TextureSlot;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

/** Builds a model template with a parent, required texture slots and cuboid elements. */
public class ExtendedModelTemplateBuilder {
    private Identifier parent;
    private final List<TextureSlot> requiredSlots = new ArrayList<>();
    private final List<ElementBuilder> elements = new ArrayList<>();

    public static ExtendedModelTemplateBuilder builder() {
        return new ExtendedModelTemplateBuilder();
    }

    public ExtendedModelTemplateBuilder parent(Identifier parent) {
        this.parent = parent;
        return this;
    }

    public ExtendedModelTemplateBuilder requiredTextureSlot(TextureSlot slot) {
        if (!requiredSlots.contains(slot)) {
            requiredSlots.add(slot);
        }
        return this;
    }

    /** Adds an element, set up by the action. */
    public ExtendedModelTemplateBuilder element(Consumer<ElementBuilder> action) {
        ElementBuilder element = new ElementBuilder();
        action.accept(element);
        elements.add(element);
        return this;
    }

    /** The template; every face must name one of the required texture slots. */
    public ExtendedModelTemplate build() {
        List<JsonObject> elementJson = new ArrayList<>();
        for (ElementBuilder element : elements) {
            elementJson.add(element.toJson(requiredSlots));
        }
        return new ExtendedModelTemplate(Optional.ofNullable(parent), requiredSlots, elementJson);
    }

    /** One cuboid, in model units 0..16, with its textured faces. */
    public static class ElementBuilder {
        private float[] from;
        private float[] to;
        private final Map<Direction, FaceBuilder> faces = new LinkedHashMap<>();

        public ElementBuilder from(float x, float y, float z) {
            this.from = checked(x, y, z);
            return this;
        }

        public ElementBuilder to(float x, float y, float z) {
            this.to = checked(x, y, z);
            return this;
        }

        /** Sets up the face on one side, set up by the action. */
        public ElementBuilder face(Direction side, Consumer<FaceBuilder> action) {
            action.accept(faces.computeIfAbsent(side, s -> new FaceBuilder()));
            return this;
        }

        private static float[] checked(float x, float y, float z) {
            for (float v : new float[] {x, y, z}) {
                if (v < -16.0F || v > 32.0F) {
                    throw new IllegalArgumentException("Element position out of range: " + v);
                }
            }
            return new float[] {x, y, z};
        }

        JsonObject toJson(List<TextureSlot> slots) {
            // This stub throws when from or to is unset; NeoForge's element builder instead starts
            // from 0,0,0 to 16,16,16.
            if (from == null || to == null) {
                throw new IllegalStateException("Element needs both from and to");
            }
            JsonObject json = new JsonObject();
            json.add("from", array(from));
            json.add("to", array(to));
            JsonObject facesJson = new JsonObject();
            faces.forEach((side, face) -> facesJson.add(side.getSerializedName(), face.toJson(slots)));
            json.add("faces", facesJson);
            return json;
        }
    }

    /** One face of an element: its UV rectangle and texture slot. */
    public static class FaceBuilder {
        private float[] uvs;
        private TextureSlot texture;

        public FaceBuilder uvs(float u1, float v1, float u2, float v2) {
            this.uvs = new float[] {u1, v1, u2, v2};
            return this;
        }

        public FaceBuilder texture(TextureSlot texture) {
            this.texture = texture;
            return this;
        }

        /**
         * Only uv and texture are written here; NeoForge's face builder can also set cullface,
         * tint index and rotation.
         */
        JsonObject toJson(List<TextureSlot> slots) {
            if (texture == null || !slots.contains(texture)) {
                throw new IllegalStateException("Face texture " + (texture == null ? "unset" : texture.id()) + " is not a required texture slot");
            }
            JsonObject json = new JsonObject();
            if (uvs != null) {
                json.add("uv", array(uvs));
            }
            json.addProperty("texture", "#" + texture.id());
            return json;
        }
    }

    private static JsonArray array(float[] values) {
        JsonArray array = new JsonArray();
        for (float v : values) {
            array.add(v);
        }
        return array;
    }
}

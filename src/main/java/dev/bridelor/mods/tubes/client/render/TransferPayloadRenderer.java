package dev.bridelor.mods.tubes.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.bridelor.mods.tubes.api.client.ITransferPayloadRenderer;
import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.config.TubesLogger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static utility class for rendering transfer payloads using the new render state system.
 * <p>
 * This is the single source of truth for transfer rendering, called from TubeBlockEntityRenderer.submit().
 * All transfer types must implement ITransferPayloadRenderer to provide their rendering logic.
 */
public class TransferPayloadRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger(TransferPayloadRenderer.class);
    private static final int MAX_PAYLOAD_CACHE_SIZE = 2048;
    /**
     * Deserialized payloads are keyed by type id plus raw bytes, so identical bytes are parsed
     * only once. The cache is bounded to MAX_PAYLOAD_CACHE_SIZE entries.
     */
    private static final Map<PayloadCacheKey, Object> PAYLOAD_CACHE = createPayloadCache();

    /**
     * Render a transfer payload at the given position using the new render state system.
     * <p>
     * This method handles:
     * - Looking up the transfer type from the registered ID
     * - Getting the payload renderer from the transfer type
     * - Rendering the cached, deserialized payload through that renderer
     *
     * @param transferTypeId The registered transfer type ID
     * @param payloadData    The serialized payload data
     * @param poseStack      The pose stack for positioning
     * @param nodeCollector  The node collector for submitting geometry
     * @param x              The x coordinate of the segment center
     * @param y              The y coordinate of the segment center
     * @param z              The z coordinate of the segment center
     * @param partialTick    The interpolation factor within the segment
     * @param packedLight    The packed light coordinate
     */
    public static void render(final Identifier transferTypeId,
                              final byte[] payloadData,
                              final PoseStack poseStack,
                              final SubmitNodeCollector nodeCollector,
                              final double x, final double y, final double z,
                              final float partialTick, final int packedLight) {
        // Look up transfer type
        final Optional<TransferType<?>> typeOpt = TransferTypeRegistry.get(transferTypeId);
        // An unknown type is logged and skipped on every call for that transfer.
        if (typeOpt.isEmpty()) {
            LOGGER.warn("Cannot render payload: unknown transfer type {}", transferTypeId);
            return;
        }

        final TransferType<?> type = typeOpt.get();

        // Get payload renderer
        final ITransferPayloadRenderer<?> renderer = type.getPayloadRenderer();
        if (renderer == null) {
            LOGGER.warn("TransferType {} does not provide a payload renderer", transferTypeId);
            return;
        }

        // Skip if no payload data
        if (payloadData == null || payloadData.length == 0) {
            return;
        }

        // The push and pop keep the translation from reaching later transfers drawn with the same
        // pose stack. The payload renderer then draws at local origin 0, 0, 0.
        poseStack.pushPose();
        poseStack.translate(x, y, z);

        // Generic rendering through the payload renderer interface
        renderPayload(renderer, type, payloadData, poseStack, nodeCollector, partialTick, packedLight);

        poseStack.popPose();
    }

    /**
     * Render payload generically through the TransferType's payload renderer with caching.
     * Deserializes the payload once and caches it for smooth animation.
     */
    private static void renderPayload(final ITransferPayloadRenderer renderer,
                                      final TransferType<?> type,
                                      final byte[] payloadData,
                                      final PoseStack poseStack,
                                      final SubmitNodeCollector nodeCollector,
                                      final float partialTick,
                                      final int packedLight) {
        // Get cached payload or deserialize and cache it
        final Object payload = getCachedPayload(type, payloadData);
        // Null when the bytes fail to parse or there is no client level; nothing is drawn.
        if (payload == null) {
            return;
        }

        // Generic rendering through the payload renderer interface
        // Cast is safe: TransferType<T>.getPayloadRenderer() returns ITransferPayloadRenderer<T>
        // and the payload was deserialized using the same TransferType<T>, so the runtime type matches.
        ((ITransferPayloadRenderer<Object>) renderer).render(payload, poseStack, nodeCollector, 0.0, 0.0, 0.0, partialTick, packedLight, OverlayTexture.NO_OVERLAY);
    }

    /**
     * Deserialize a payload from NBT byte data.
     *
     * @param type        The transfer type
     * @param payloadData The serialized payload data
     * @return The deserialized payload, or null on error
     */
    private static Object deserializePayload(final TransferType<?> type, final byte[] payloadData) {
        if (payloadData == null || payloadData.length == 0) {
            return null;
        }

        // Get client level for access to registries
        final ClientLevel level = Minecraft.getInstance().level;
        // Registry lookups need a client level. Without one nothing is deserialized or cached, so
        // the next call tries again.
        if (level == null) {
            return null;
        }

        // Deserialize the NBT data
        CompoundTag tag;
        try {
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(payloadData));
            // unlimitedHeap places no size limit on the NBT read.
            tag = NbtIo.read(dis, NbtAccounter.unlimitedHeap());
        } catch (Exception e) {
            // Parse failures are logged only at debug level. Null is never cached, so the same
            // bytes are parsed again on the next call.
            TubesLogger.debug(LOGGER, "Failed to deserialize payload for rendering: {}", e.getMessage());
            return null;
        }

        // Deserialize using the type's deserializer
        final HolderLookup.Provider registries = level.registryAccess();
        // May return null; getCachedPayload then skips caching.
        return type.deserializePayload(tag, registries);
    }

    /**
     * Get or cache a deserialized payload for rendering.
     * <p>
     * The cache is bounded and LRU-evicted.
     *
     * @param type        The transfer type
     * @param payloadData The serialized payload data from the transfer
     * @return The deserialized payload
     */
    private static Object getCachedPayload(final TransferType<?> type, final byte[] payloadData) {
        if (payloadData == null || payloadData.length == 0) {
            return null;
        }

        final Identifier typeId = type.getRegistryName();
        // Types without a registry name bypass the cache and are deserialized on every call.
        if (typeId == null) {
            return deserializePayload(type, payloadData);
        }

        final PayloadCacheKey key = new PayloadCacheKey(typeId, payloadData);
        final Object cached = PAYLOAD_CACHE.get(key);
        // A hit depends on PayloadCacheKey comparing bytes by content, so a new array holding the
        // same bytes still matches.
        if (cached != null) {
            return cached;
        }

        final Object payload = deserializePayload(type, payloadData);
        if (payload != null) {
            // Only non-null results are stored, so a null from get always means a miss.
            PAYLOAD_CACHE.put(key, payload);
        }
        return payload;
    }

    private static Map<PayloadCacheKey, Object> createPayloadCache() {
        // The true argument selects access order, so get moves an entry to the tail and the eldest
        // entry is the least recently used. Each single get or put is synchronized.
        return Collections.synchronizedMap(new LinkedHashMap<PayloadCacheKey, Object>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<PayloadCacheKey, Object> eldest) {
                // Runs after each insert. Once the size passes 2048 the eldest entry is dropped,
                // so the map never holds more than 2048.
                return size() > MAX_PAYLOAD_CACHE_SIZE;
            }
        });
    }

    /**
     * Arrays do not override equals or hashCode, so this key compares the payload with
     * Arrays.equals and Arrays.hashCode. The bytes must not change while the key is in the map, or
     * the precomputed hash stops matching.
     */
    private static final class PayloadCacheKey {
        private final Identifier typeId;
        private final byte[] payload;
        private final int hash;

        private PayloadCacheKey(final Identifier typeId, final byte[] payload) {
            this.typeId = typeId;
            this.payload = payload;
            // The hash is computed once because payload arrays can be long and hashCode is called
            // on every lookup.
            this.hash = Objects.hash(typeId, Arrays.hashCode(payload));
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof PayloadCacheKey other)) {
                return false;
            }
            return typeId.equals(other.typeId) && Arrays.equals(payload, other.payload);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}

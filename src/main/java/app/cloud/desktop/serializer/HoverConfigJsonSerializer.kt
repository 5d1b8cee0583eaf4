/*
 * Forwards the descriptor, decoding and encoding of HoverConfig to a single
 * HoverConfigJsonStringSerializer owned by this object, so the config is read and written as a
 * JSON string nested inside an outer document.
 */
package app.cloud.desktop.serializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object HoverConfigJsonSerializer : KSerializer<HoverConfig> {
    private val serializer: KSerializer<HoverConfig> = HoverConfigJsonStringSerializer()
    /**
     * Fetched from the delegate on every access.
     */
    override val descriptor: SerialDescriptor
        get() = serializer.descriptor
    override fun deserialize(decoder: Decoder): HoverConfig = serializer.deserialize(decoder)
    override fun serialize(encoder: Encoder, value: HoverConfig) = serializer.serialize(encoder, value)
}

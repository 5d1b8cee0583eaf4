/*
 * Forwards the descriptor, decoding and encoding of DisplayPolicy to one
 * DisplayPolicyJsonStringSerializer built with this object, giving a singleton through which the
 * policy travels as a nested JSON string.
 */
package app.cloud.desktop.serializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DisplayPolicyJsonSerializer : KSerializer<DisplayPolicy> {
    private val serializer: KSerializer<DisplayPolicy> = DisplayPolicyJsonStringSerializer()

    /**
     * Read from the delegate on each access.
     */
    override val descriptor: SerialDescriptor
        get() = serializer.descriptor
    override fun deserialize(decoder: Decoder) = serializer.deserialize(decoder)
    override fun serialize(encoder: Encoder, value: DisplayPolicy) = serializer.serialize(encoder, value)
}

/*
 * Converts a DisplayPolicy to and from a JSON document stored as one string value: decoding first
 * reads that string and then parses it with the app's Json instance, while encoding renders the
 * object with the same Json and writes the text as a string.
 */
package app.cloud.desktop.serializer

import com.aliyun.wuying.kmp.kmppudding.net.getAppJson
import app.cloud.support.KmpLog
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Reads and writes a [DisplayPolicy] that is carried as a nested JSON string.
 */
class DisplayPolicyJsonStringSerializer : KSerializer<DisplayPolicy> {
    private val serializer: KSerializer<DisplayPolicy> = DisplayPolicy.serializer()

    override val descriptor: SerialDescriptor = serializer.descriptor

    override fun deserialize(decoder: Decoder): DisplayPolicy {
        val jsonString = decoder.decodeString()
        try {
            // Any failure here, such as malformed text, is rethrown as SerializationException with
            // the raw string included for diagnosis.
            return getAppJson().decodeFromString(serializer, jsonString)
        } catch (e: Exception) {
            throw SerializationException("Failed to deserialize nested json string to object jsonString: $jsonString, error: $e")
        }
    }

    override fun serialize(encoder: Encoder, value: DisplayPolicy) {
        try {
            encoder.encodeString(getAppJson().encodeToString(serializer, value))
        } catch (e: Exception) {
            // Encoding failures are logged before rethrow, whereas decoding failures are only
            // rethrown.
            KmpLog.warn("[jsonStringSerializer] Failed to serialize nested object to json string error: $e")
            throw SerializationException("Failed to serialize nested object to json string error: $e")
        }
    }
}

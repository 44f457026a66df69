package kotlinx.serialization.json

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.modules.SerializersModule

/**
 * A Json under the name SearchResult imports: d is the default Json, a() its serializers module,
 * b encodes and c decodes.
 */
class c_2(private val json: Json) {
    fun a(): SerializersModule = json.serializersModule

    fun <T> b(serializer: SerializationStrategy<T>, value: T): String = json.encodeToString(serializer, value)

    fun <T> c(deserializer: DeserializationStrategy<T>, string: String): T = json.decodeFromString(deserializer, string)

    companion object {
        val d = c_2(Json)
    }
}

/*
 * Gson deserializer that turns UTC timestamp strings into Date values. Each helper builds its own
 * SimpleDateFormat per call, so no formatter state is shared between calls, and a ParseException
 * becomes null instead of an error.
 */
package com.dorvetor.petram.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class DateDeserializer : JsonDeserializer<Date> {

    /**
     * The quoted 'Z' is matched as literal text, not read as a zone, so "…:45.123Z" fits this
     * pattern and "…:45Z" only the next one.
     */
    private val dateFormatWithMillis = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    private val dateFormatWithoutMillis = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    @Throws(JsonParseException::class)
    override fun deserialize(element: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        val dateString: String = element.asString
        var date: Date? = parseWithMillis(dateString)

        // Tries the format with milliseconds first, then without; falls back to the current date
        return if (date == null) {
            date = parseWithoutMillis(dateString)
            date ?: Date()
        } else {
            date
        }
    }

    private fun parseWithMillis(dateString: String): Date? {
        val formatter = SimpleDateFormat(dateFormatWithMillis)
        // The time zone comes from here rather than the string, so without it the time would be
        // read in the device's default zone.
        formatter.timeZone = TimeZone.getTimeZone("UTC")

        return try {
            formatter.parse(dateString)
        } catch (e: ParseException) {
            null
        }
    }


    private fun parseWithoutMillis(dateString: String): Date? {
        val formatter = SimpleDateFormat(dateFormatWithoutMillis)
        // Same UTC rule as the millisecond variant, so both patterns yield the same instant for
        // the same clock time.
        formatter.timeZone = TimeZone.getTimeZone("UTC")

        return try {
            formatter.parse(dateString)
        } catch (e: ParseException) {
            null
        }
    }
}

/*
 * Writes an AnalyticEvent to JSON as just its payload, so the event wrapper adds no fields of its
 * own.
 */
package com.dorvetor.petram.networking

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.dorvetor.petram.models.AnalyticEvent
import java.lang.reflect.Type

internal class AnalyticEventAdapter : JsonSerializer<AnalyticEvent> {
    val gson: Gson by lazy { Gson() }

    override fun serialize(
        src: AnalyticEvent?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement = gson.toJsonTree(src?.payload)
}

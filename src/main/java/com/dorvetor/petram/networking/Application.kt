/*
 * Builds the Retrofit ApplicationService, whose responses hold polymorphic Component trees. Gson
 * picks each component's concrete class from its "type" field through a RuntimeTypeAdapterFactory,
 * uses snake-case field names and parses dates with DateDeserializer. A network interceptor adds
 * the client ID and, when a token is set, a bearer Authorization header. A new client and Gson are
 * built on every call.
 */
package com.dorvetor.petram.networking

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import com.dorvetor.petram.Petram
import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.components.AnalyticsComponent
import com.dorvetor.petram.models.components.CalendarEventComponent
import com.dorvetor.petram.models.components.CardComponent
import com.dorvetor.petram.models.components.CarouselComponent
import com.dorvetor.petram.models.components.CarouselItemComponent
import com.dorvetor.petram.models.components.ContactComponent
import com.dorvetor.petram.models.components.EmailComponent
import com.dorvetor.petram.models.components.FileComponent
import com.dorvetor.petram.models.components.HTMLComponent
import com.dorvetor.petram.models.components.ImageComponent
import com.dorvetor.petram.models.components.InboxComponent
import com.dorvetor.petram.models.components.LinkComponent
import com.dorvetor.petram.models.components.MarkdownComponent
import com.dorvetor.petram.models.components.MenuChildrenComponent
import com.dorvetor.petram.models.components.OnboardingComponent
import com.dorvetor.petram.models.components.PhoneComponent
import com.dorvetor.petram.models.components.SectionComponent
import com.dorvetor.petram.models.components.VideoComponent
import com.dorvetor.petram.util.DateDeserializer
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Date

fun applicationService(): ApplicationService {
    // A JSON object read as Component is routed by its "type" string, e.g. {"type": "Markdown", …}
    // becomes a MarkdownComponent; labels are matched exactly, and a missing or unregistered label
    // makes deserialization throw JsonParseException. A new component class needs a
    // registerSubtype line here with a label not already used, since the factory rejects duplicate
    // labels or classes with IllegalArgumentException.
    val componentTypeAdapterFactory = RuntimeTypeAdapterFactory
        .of(Component::class.java, "type")
        .registerSubtype(CarouselComponent::class.java, "Carousel")
        .registerSubtype(CarouselItemComponent::class.java, "CarouselItem")
        .registerSubtype(MarkdownComponent::class.java, "Markdown")
        .registerSubtype(HTMLComponent::class.java, "HTML")
        .registerSubtype(LinkComponent::class.java, "Link")
        .registerSubtype(ImageComponent::class.java, "Image")
        .registerSubtype(PhoneComponent::class.java, "Phone")
        .registerSubtype(VideoComponent::class.java, "Video")
        .registerSubtype(OnboardingComponent::class.java, "Onboarding")
        .registerSubtype(MenuChildrenComponent::class.java, "MenuChildren")
        .registerSubtype(SectionComponent::class.java, "Section")
        .registerSubtype(FileComponent::class.java, "File")
        .registerSubtype(EmailComponent::class.java, "Email")
        .registerSubtype(ContactComponent::class.java, "Contact")
        .registerSubtype(CalendarEventComponent::class.java, "CalendarEvent")
        .registerSubtype(InboxComponent::class.java, "Inbox")
        .registerSubtype(CardComponent::class.java, "Card")
        .registerSubtype(AnalyticsComponent::class.java, "Analytics")

    val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .registerTypeAdapterFactory(componentTypeAdapterFactory)
        .registerTypeAdapter(Date::class.java, DateDeserializer())
        .create()

    val clientBuilder = OkHttpClient
        .Builder()
        .addNetworkInterceptor { chain ->
            val builder = chain.request().newBuilder().header("X-Client-Id", Petram.clientID)
            Petram.token?.also { builder.header("Authorization", "Bearer ${it.accessToken}") }
            chain.proceed(builder.build())
        }

    val retrofit = Retrofit.Builder()
        .baseUrl(Petram.host)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(clientBuilder.build())
        .build()

    return retrofit.create(ApplicationService::class.java)
}

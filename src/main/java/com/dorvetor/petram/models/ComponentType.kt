package com.dorvetor.petram.models

/**
 * Entry order sets each ordinal, so inserting or reordering entries changes them.
 */
enum class ComponentType {
    Unknown,
    Carousel,
    CarouselItem,
    Email,
    File,
    HTML,
    Image,
    Link,
    Markdown,
    MenuChildren,
    Onboarding,
    Phone,
    Section,
    Video,
    Contact,
    CalendarEvent,
    Inbox,
    Card,
    Analytics
}

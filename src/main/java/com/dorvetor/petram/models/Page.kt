package com.dorvetor.petram.models

/**
 * menuAffinityId names the menu whose children the page shows instead of its own menu's.
 */
class Page(val id: String, val title: String?, val menuAffinityId: String?, val components: List<Component?>)

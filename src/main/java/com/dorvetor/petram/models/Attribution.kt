package com.dorvetor.petram.models

import java.io.Serializable

/**
 * Where a tracked action came from: the page, menu or inbox message, what was done (subType) and
 * any ids worth keeping (metadata). It travels between screens as an Intent extra.
 */
class Attribution(val pageId: String? = null, val menuId: String? = null, val messageId: String? = null) : Serializable {
    var subType: String? = null
    val metadata = HashMap<String, String>()
}

package com.dorvetor.petram.ui.page

import androidx.lifecycle.ViewModel
import com.dorvetor.petram.models.Page

/**
 * Keeps the page a PageFragment shows across configuration changes.
 */
class PageViewModel : ViewModel() {
    private var page: Page? = null

    fun setPage(page: Page?) {
        this.page = page
    }
}

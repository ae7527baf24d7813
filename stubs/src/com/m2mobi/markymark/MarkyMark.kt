// Stand-in for MarkyMark's core (com.m2mobi.markymark), which no registry here serves: a renderer
// that turns Markdown into a list of T (views on Android), and the flavour of Markdown it reads.
package com.m2mobi.markymark

import org.commonmark.Extension

interface MarkyMark<T> {
    fun parseMarkdown(markdown: String): List<T>
}

/** The Markdown syntax a MarkyMark reads: CommonMark plus the commonmark extensions listed here. */
interface Flavor {
    fun getExtensions(): List<Extension> = emptyList()
}

package com.dorvetor.petram.util.markdown

import com.m2mobi.markymark.Flavor

/**
 * The Markdown the app's texts are written in: plain CommonMark, with no extensions.
 */
class PetramFlavor : Flavor

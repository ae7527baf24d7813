package com.dorvetor.petram.ui.home

import androidx.lifecycle.ViewModel

/**
 * Held by SplashFragment; the splash keeps no state of its own beyond the fragment.
 */
class SplashViewModel : ViewModel()

package com.dorvetor.petram

import com.dorvetor.petram.activities.PageActivity
import com.dorvetor.petram.device.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val device = Device()

    @After
    fun tearDown() = device.stop()

    @Test
    fun launchLoadsTheApplicationAndOpensHome() {
        device.launch()
        assertEquals(PageActivity::class.java, device.top?.javaClass)
    }
}

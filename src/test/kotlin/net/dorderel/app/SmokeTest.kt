package net.dorderel.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun starts() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(android.view.View.VISIBLE, a.findViewById<android.view.View>(R.id.login).visibility)
    }
}

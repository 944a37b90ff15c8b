package app.imageutil

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DensityTest {

    @Test
    @Config(qualifiers = "xhdpi")
    fun layoutSizesInDpFollowTheScreenDensity() {
        // The picker sheets cap their height at 480 dp: 960 px on a 2x screen.
        assertEquals(960, dpToPx(480))
        assertEquals(960, 480.dpToPx())
        assertEquals(3f, dpToPx(1.5f), 0f)
    }
}

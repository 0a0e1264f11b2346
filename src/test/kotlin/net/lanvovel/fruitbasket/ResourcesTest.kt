/*
 * Walks every nested class of the generated R and checks, through Robolectric's resources, that
 * each id resolves back to its field name and to its class name as the resource type. It then
 * checks that the variable font has a real file behind it.
 */
package net.lanvovel.fruitbasket

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test fun everyFieldOfRResolvesUnderItsNameAndType() {
        val res = RuntimeEnvironment.getApplication().resources
        var fields = 0
        for (cls in R::class.java.declaredClasses) for (f in cls.declaredFields) {
            val id = f.getInt(null)
            assertEquals(f.name, res.getResourceEntryName(id))
            assertEquals(cls.simpleName, res.getResourceTypeName(id))
            fields++
        }
        // The total pins the number of resources, so adding or removing one means changing this
        // count.
        assertEquals(47, fields)
        // A font that is only pinned, with no file behind it, would fall back silently
        res.openRawResource(R.font.archivo_variable).use { assertTrue(it.available() > 1000) }
    }
}

/*
 * Checks NativeUpdate.verify against a list, its minisign signatures and a public key from test
 * resources. Both signature formats pass. Appending a byte to the list, editing the signature's
 * trusted comment, using another key or passing no key all fail.
 */
package net.lanvovel.fruitbasket.update

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The list and its signatures in nativeupdate/ were made with Debian's minisign (prehashed and legacy -l). */
@RunWith(RobolectricTestRunner::class)
class NativeUpdateTest {
    private fun res(name: String) = javaClass.getResource("/nativeupdate/$name")!!.readBytes()

    @Test fun acceptsAListSignedByTheKeyAndRefusesChangesOtherKeysAndTheReleaseKey() {
        val list = res("list.json")
        val sig = String(res("list.json.minisig"))
        // The second line of test.pub holds the key alone; the legacy case below passes the whole
        // file instead.
        val key = String(res("test.pub")).lines()[1]
        assertTrue(NativeUpdate.verify(list, sig, key))
        assertTrue(NativeUpdate.verify(list, String(res("list.json.legacy.minisig")), String(res("test.pub"))))
        assertFalse(NativeUpdate.verify(list + 0x20, sig, key))
        // The trusted comment is covered by minisign's global signature, so changing its text must
        // fail.
        assertFalse(NativeUpdate.verify(list, sig.replace("test list", "test lists"), key))
        assertFalse(NativeUpdate.verify(list, sig, "RWRlMgnw6iVXk4LgXP1+ACYQcwQkyG8gvJU137tkq2Q41Jg865IVT4MZ"))
        assertFalse(NativeUpdate.verify(list, sig, null))
    }
}

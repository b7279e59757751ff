/*
 * Unit tests for policy data: how a PackagePolicy name matches package names, how a JSON entry
 * becomes a PackagePolicy or is rejected with a specific exception, how InstallType and
 * PermissionPolicy convert from names and stored indexes, and how PolicyDbHelper picks the stored
 * row for a package and removes rows.
 */
package io.talmelio.arc.policymanager

import io.talmelio.arc.policymanager.Host.app
import java.net.MalformedURLException
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolicyRulesTest {
    /**
     * Test policies differ only in name and install type; permission is always DENY and there is
     * no URL.
     */
    private fun policy(name: String, type: InstallType = InstallType.BLOCKED) =
        PackagePolicy(name, type, PermissionPolicy.DENY, null)

    @Test
    fun matchByExactNameStarPrefixAndRegex() {
        // A plain name is not treated as a regex and matches only the identical name, so
        // com.example.app2 misses.
        assertFalse(policy("com.example.app").isRegex)
        assertTrue(policy("com.example.app").match("com.example.app"))
        assertFalse(policy("com.example.app").match("com.example.app2"))
        // A trailing .* matches by prefix up to the dot, so com.examples.app misses even though it
        // starts with com.example.
        assertTrue(policy("com.example.*").match("com.example.app"))
        assertFalse(policy("com.example.*").match("com.examples.app"))
        assertTrue(policy("*").match("any.thing"))
        // A regex is searched within the name rather than matched whole: com.example.app matches
        // although the pattern does not cover com, while the $ anchor rejects com.example.apps.
        assertTrue(policy("example\\.a.p$").match("com.example.app"))
        assertFalse(policy("example\\.a.p$").match("com.example.apps"))
        // A pattern that does not compile matches nothing, not even its own text.
        assertFalse(policy("com.(broken").match("com.(broken"))
    }

    @Test
    fun jsonEntriesAreChecked() {
        fun parse(json: String) = PackagePolicy.createByJsonObject(JSONObject(json))
        // Install type and permission names are accepted in any case, and an entry read from JSON
        // is marked as coming from the host.
        val forced = parse("""{"packageName":"com.a","installType":"force_installed","defaultPermissionPolicy":"Grant","downloadUrl":"http://localhost/a.apk"}""")
        assertEquals(InstallType.FORCE_INSTALLED, forced.installType)
        assertEquals(PermissionPolicy.GRANT, forced.permissionPolicy)
        assertEquals("http://localhost/a.apk", forced.installUrl.toString())
        assertEquals(Origin.HOST, forced.origin)
        // An unknown install type, an unknown permission or a missing packageName fail as
        // JSONException; FORCE_INSTALLED without a URL fails as IllegalArgumentException; an
        // unparsable URL fails as MalformedURLException even for AVAILABLE.
        assertThrows(JSONException::class.java) { parse("""{"packageName":"com.a","installType":"HIDDEN","defaultPermissionPolicy":"GRANT"}""") }
        assertThrows(JSONException::class.java) { parse("""{"packageName":"com.a","installType":"BLOCKED","defaultPermissionPolicy":"ASK"}""") }
        assertThrows(JSONException::class.java) { parse("""{"installType":"BLOCKED","defaultPermissionPolicy":"DENY"}""") }
        assertThrows(IllegalArgumentException::class.java) { parse("""{"packageName":"com.a","installType":"FORCE_INSTALLED","defaultPermissionPolicy":"DENY"}""") }
        assertThrows(MalformedURLException::class.java) { parse("""{"packageName":"com.a","installType":"AVAILABLE","defaultPermissionPolicy":"DENY","downloadUrl":"no url"}""") }
    }

    @Test
    fun enumsByNameAndStoredIndex() {
        // byName ignores case and gives null for null or unknown names; byIndex round-trips toInt,
        // while an index of 7 falls back to AVAILABLE and -1 to PERMISSION_POLICY_UNSPECIFIED.
        assertEquals(InstallType.BLOCKED, InstallType.byName("blocked"))
        assertNull(InstallType.byName(null))
        assertEquals(InstallType.BLOCKED, InstallType.byIndex(InstallType.BLOCKED.toInt()))
        assertEquals(InstallType.AVAILABLE, InstallType.byIndex(7))
        assertEquals(PermissionPolicy.DENY, PermissionPolicy.byName("deny"))
        assertNull(PermissionPolicy.byName("never"))
        assertEquals(PermissionPolicy.DENY, PermissionPolicy.byIndex(PermissionPolicy.DENY.toInt()))
        assertEquals(PermissionPolicy.PERMISSION_POLICY_UNSPECIFIED, PermissionPolicy.byIndex(-1))
    }

    @Test
    fun storedPoliciesAnswerLongestNameFirst() {
        PolicyDbHelper(app).use { db ->
            listOf(policy("*", InstallType.AVAILABLE), policy("com.example.*"), policy("com.example.app", InstallType.AVAILABLE))
                .forEach { assertTrue(db.storePolicy(it)) }
            // For com.example.app the exact row wins over com.example.* and *, and a row read back
            // from the database is marked LOCAL.
            assertEquals("com.example.app", db.getPolicy("com.example.app").packageName)
            assertEquals(Origin.LOCAL, db.getPolicy("com.example.app").origin)
            // With no exact row, the longer pattern com.example.* answers before *.
            assertEquals("com.example.*", db.getPolicy("com.example.other").packageName)
            assertEquals("*", db.getPolicy("org.other").packageName)
            // Storing a policy under an existing name replaces that row, so the same package now
            // reads BLOCKED.
            assertTrue(db.storePolicy(policy("com.example.app")))
            assertEquals(InstallType.BLOCKED, db.getPolicy("com.example.app").installType)

            // Returns the rows whose names are not in the given array, here only com.example.*,
            // flagged as a regex; afterwards hasPolicy is false, so the call also leaves the table
            // empty.
            val left = db.getExclusivePolicies(arrayOf("*", "com.example.app"))
            assertEquals(listOf("com.example.*"), left.map { it.packageName })
            assertTrue(left[0].isRegex)
            assertFalse(db.hasPolicy())
            assertNull(db.getPolicy("com.example.app"))
        }
    }
}

/*
 * Checks the pure helpers that the library rests on: how tag text is cleaned, split, deduplicated
 * and limited, how search keys fold accents and case, which web address a text yields as its link,
 * and that the stored tag list round-trips through the Room converter.
 */
package pt.quavemex.swipevault

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the library jobs rest on: tags, search keys, links and the stored tag list. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun addTagsCleansSplitsAndLimits() {
        // Tabs become spaces, empty pieces and a lone hash are dropped, repeated hashes are
        // stripped, and "cafe" duplicates "Café".
        assertEquals(listOf("a b", "x", "Café"), addTags(emptyList(), "a\tb ,, ##x, Café,cafe, #, "))
        assertEquals(listOf("old", "new"), addTags(listOf("old"), "OLD, new"))
        // A tag longer than 36 characters is cut to 36.
        assertEquals("y".repeat(36), addTags(emptyList(), "y".repeat(50)).single())
        // With 19 tags present only one more fits, so the list stops at 20.
        assertEquals((1..20).map { "t$it" }, addTags((1..19).map { "t$it" }, "t20, t21, t22"))
    }

    @Test fun searchKeyDropsAccentsAndCase() {
        assertEquals("creme brulee", searchKey("Crème BRÛLÉE"))
    }

    @Test fun webLinkFindsTheFirstValidAddress() {
        assertEquals("https://example.com/a", webLink("Moodboard https://example.com/a."))
        // Balanced parentheses stay in the address while the unmatched closing ones and the
        // punctuation after them are dropped.
        assertEquals("https://w.org/x_(y)", webLink("see (https://w.org/x_(y)))!"))
        assertEquals("HTTP://Example.com/b", webLink("[HTTP://Example.com/b]"))
        // An address with user information and one with no host are skipped, and the trailing
        // question mark is dropped.
        assertEquals("https://ok.com", webLink("https://user@evil.com https:// https://ok.com?"))
        assertNull(webLink("ftp://files.com and www.site.com"))
    }

    @Test fun tagsConverterRoundTripsAndRefusesMalformedInput() {
        val converter = TagsConverter()
        val tags = listOf("a", "é \"quoted\", with comma")
        assertEquals(tags, converter.decode(converter.encode(tags)))
        assertEquals(emptyList<String>(), converter.decode("[]"))
        assertThrows(JSONException::class.java) { converter.decode("not json") }
    }
}

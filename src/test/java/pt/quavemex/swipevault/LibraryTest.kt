/*
 * Drives the library through its screens as a person would: creating items, typing and picking
 * tags, browsing the gallery, searching, filtering by tag chips, opening a detail, editing,
 * deleting and leaving with Back. Most tests create items through the editor, while the filter and
 * search tests seed them through the store and read the view model's gallery state, which is
 * worked out off the main thread and so is awaited with until.
 */
package pt.quavemex.swipevault

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The library: create, tag, browse, search, filter, view, edit, delete, leave. */
class LibraryTest : VaultTest() {
    @Test fun createStoresTheItemAndShowsItsCard() {
        // The tag text holds a leading hash, stray spaces and a repeated tag, which the editor
        // strips, trims and drops.
        create("Moodboard https://example.com/a.", "Palette", "warm tones", "#ideas, Décor ,ideas")
        await(R.string.saved)
        val item = items.single()
        assertEquals(listOf("Palette", "Moodboard https://example.com/a.", "warm tones"), listOf(item.title, item.content, item.notes))
        assertEquals(listOf("ideas", "Décor"), item.tags)
        // The trailing full stop after the address is not part of the item's link.
        assertEquals("https://example.com/a", item.link)
        // A card shows its tags joined as hash-prefixed words with two spaces between them.
        listOf("Link", "Palette", "Moodboard https://example.com/a.", "#ideas  #Décor").forEach { app.onNodeWithText(it).assertExists() }
    }

    @Test fun saveWithoutContentOrImageIsRefused() {
        click("New")
        type("Title", "only a title")
        app.onNodeWithText("Save").assertIsNotEnabled()
        // Calling save directly gets past the disabled button, so the refusal is checked in the
        // view model too.
        app.runOnUiThread { vault.save() }
        await(R.string.content_required)
        assertTrue(items.isEmpty())
    }

    @Test fun tagsAreAddedSuggestedAndDropped() {
        seed(Draft(content = "old", tags = listOf("Travel")))
        click("New")
        // Runs of spaces collapse to one, the hash is stripped and "blue sky" is dropped as a
        // case-insensitive duplicate of the first tag.
        type("Add tags", " #Blue   sky , blue sky,")
        app.onNodeWithText("Add tags").performImeAction()
        // "Travel" is offered as a suggestion from the seeded item, and clicking it adds it to the
        // draft.
        click("Travel")
        assertEquals(listOf("Blue sky", "Travel"), vault.draft.value!!.tags)
        // Clicking a tag that the draft already holds removes it.
        click("Blue sky")
        assertEquals(listOf("Travel"), vault.draft.value!!.tags)
    }

    @Test fun galleryShowsNewestFirstWithKindHeadingAndThreeTags() {
        create("first note", tags = "a, b, c, d")
        create("https://example.org", "Second")
        app.onAllNodesWithText("Text").assertCountEquals(1)
        // Only the first three of the four tags are shown on the card.
        app.onNodeWithText("#a  #b  #c").assertExists()
        app.onNodeWithText("Second").assertExists()
        app.onNodeWithText("https://example.org").assertExists()
        // The newest item comes first, and the item without a title keeps an empty title, while
        // its card shows the kind heading "Text".
        assertEquals(listOf("Second", ""), items.map { it.title })
    }

    @Test fun searchMatchesEveryWordIgnoringCaseAndAccents() {
        seed(Draft(content = "Warm palette", tags = listOf("Décor")), Draft(content = "Cold city", notes = "grey"))
        // Every word must match somewhere in the item, here one in a tag and one in the content,
        // regardless of case and accents.
        type("Search", "DECOR warm")
        until { vault.gallery.value.items.map { it.content } == listOf("Warm palette") }
        app.onNodeWithContentDescription("Clear search").performClick()
        until { vault.gallery.value.items.size == 2 }
        type("Search", "nothing here")
        // Reset filters also clears the search text, as the final assertion checks.
        click("Reset filters")
        until { vault.gallery.value.items.size == 2 }
        assertEquals("", vault.query.value)
    }

    @Test fun tagChipsFilterAndAllClears() {
        seed(Draft(content = "one", tags = listOf("Red", "Sea")), Draft(content = "two", tags = listOf("Red", "Blue")))
        click("#Red")
        until { vault.gallery.value.items.size == 2 }
        // Filters combine, so with Red and Sea chosen only the item holding both tags remains.
        click("#Sea")
        until { vault.gallery.value.items.map { it.content } == listOf("one") }
        click("All")
        until { vault.gallery.value.items.size == 2 }
        assertTrue(vault.filters.value.isEmpty())
    }

    @Test fun galleryListsTagsOncePerKeyAndMatchesEveryFilter() {
        seed(Draft(content = "one", tags = listOf("Zoo", "Rosé")), Draft(content = "two", tags = listOf("rose", "art")))
        // "Rosé" and "rose" share a search key, so three tags are listed for the four given.
        until { vault.gallery.value.tags.size == 3 }
        // Which spelling of the shared key is listed is left open, so it is filtered out before
        // the order is checked.
        assertEquals(listOf("art", "Zoo"), vault.gallery.value.tags.filter { searchKey(it) != "rose" })
        // Filters are matched by key, so differently cased spellings select the same tags.
        app.runOnUiThread { vault.toggleFilter("ROSE"); vault.toggleFilter("zoo") }
        until { vault.gallery.value.items.map { it.content } == listOf("one") }
        // Toggling a spelling of an active filter's key removes that filter.
        app.runOnUiThread { vault.toggleFilter("Zoo") }
        until { vault.gallery.value.items.size == 2 }
    }

    @Test fun cardOpensTheDetail() {
        create("Body text", "Heading", "Some notes", "mood")
        click("Heading")
        app.onNodeWithText("Details").assertExists()
        app.onNodeWithText("Added", substring = true).assertExists()
        listOf("Body text", "Some notes", "#mood", "Copy text", "Share", "Edit").forEach { app.onNodeWithText(it).assertExists() }
    }

    @Test fun editKeepsIdAndDate() {
        create("Body", "Before")
        val original = items.single()
        click("Before")
        click("Edit")
        app.onNodeWithText("Edit item").assertExists()
        app.onNodeWithText("Title").performTextReplacement("Before after")
        click("Save")
        until { items.single().title == "Before after" }
        await(R.string.saved)
        // The copy keeps the original id and creation time, so only the title may differ after the
        // edit.
        assertEquals(original.copy(title = "Before after"), items.single())
    }

    @Test fun deleteAfterConfirmReturnsToGallery() {
        create("Doomed")
        click("Doomed")
        click("Delete")
        app.onNodeWithText("Delete this item?").assertExists()
        app.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()

        await(R.string.deleted)
        until { items.isEmpty() }
        shows(hasText("Your vault is empty"))
    }

    @Test fun backClosesDetailAndAsksOnlyForAChangedDraft() {
        create("Kept")
        click("Kept")
        back()
        app.onNodeWithText("Inspirations").assertExists()
        click("New")
        // A new draft that was not changed closes without asking.
        app.onNodeWithContentDescription("Back").performClick()
        assertNull(vault.draft.value)
        click("New")
        type("Details or link", "unsaved")
        // Once the draft holds text, Back asks first, and Discard closes it without saving.
        back()
        click("Discard")
        assertNull(vault.draft.value)
        assertEquals(1, items.size)
    }
}

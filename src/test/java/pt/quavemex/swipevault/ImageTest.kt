/*
 * Checks how images move through the staged and images folders: picking or replacing a picture
 * stages a copy, saving copies it into the stored images and drops the staged file, and editing or
 * deleting removes the stored file that no row needs any more. The zoom test checks the limits of
 * the image preview's zoom buttons. The clean-up test calls the store directly, and the discard
 * test checks that leaving a draft touches only its own staged file.
 */
package pt.quavemex.swipevault

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Images: attach, store, replace, zoom, remove. */
class ImageTest : VaultTest() {
    /**
     * The staged folder only exists once something has been staged, so a null listing counts as
     * empty.
     */
    private val staged get() = File(app.activity.filesDir, "staged").list().orEmpty().toList()

    /**
     * Expects an empty vault, since it returns the single item after saving.
     */
    private fun seedImage(uri: Uri): Inspiration {
        seed(Draft(newImage = runBlocking { vault.store.stage(uri) }))
        return items.single()
    }

    @Test fun attachReplaceAndSaveAnImage() {
        val red = picture("red.png", Color.RED)
        val blue = picture("blue.png", Color.BLUE)
        click("New")
        val request = pick("Choose image", red)
        // The picker is asked for any image type through GET_CONTENT.
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "image/*"), listOf(request.action, request.type))
        // Staging runs on the IO dispatcher, so the draft gains its image some time after the pick
        // returns.
        until { vault.draft.value?.newImage != null }
        val first = vault.draft.value!!.newImage!!
        // FilesProvider reports image/png for every file, and the store takes the extension from
        // that type.
        assertEquals(listOf("png", "image/png"), listOf(first.extension, first.mime))
        assertArrayEquals(bytes(red), vault.store.stagedImage(first).readBytes())
        shows(hasContentDescription("Image preview"))
        pick("Replace image", blue)
        until { vault.draft.value?.newImage != first }
        // Replacing an image discards the file staged for the earlier one.
        assertFalse(vault.store.stagedImage(first).exists())
        click("Save")
        until { items.size == 1 }
        val item = items.single()
        assertEquals("image/png", item.imageMime)
        assertArrayEquals(bytes(blue), vault.store.image(item.imageName!!).readBytes())
        // Saving copies the staged file into the images folder and only then deletes it, so
        // nothing stays staged.
        assertTrue(staged.isEmpty())
        shows(hasText("Image"))
    }

    @Test fun unreadablePictureLeavesTheDraftAsItWas() {
        click("New")
        pick("Choose image", Uri.parse("content://pictures/missing.png"))
        // The picture is not in the cache folder, so opening it fails, the store deletes its
        // half-written copy and rethrows, and an import error is reported.
        await(R.string.import_error)
        assertNull(vault.draft.value!!.newImage)
        assertTrue(staged.isEmpty())
    }

    @Test fun zoomScalesBetweenOneAndFiveAndBackReturns() {
        seedImage(picture("red.png", Color.RED))
        click("Image")
        click("Zoom in")
        shows(hasContentDescription("Image preview"))
        // The first three clickable nodes other than Back are taken as zoom out, fit and zoom in,
        // in screen order.
        val (out, fit, zoomIn) = app.onAllNodes(hasClickAction() and !hasContentDescription("Back")).let { listOf(it[0], it[1], it[2]) }
        out.assertIsNotEnabled()
        fit.assertIsNotEnabled()
        // Four presses bring the zoom to its upper limit, after which zoom in is disabled.
        repeat(4) { zoomIn.performClick() }
        zoomIn.assertIsNotEnabled()
        out.assertIsEnabled().performClick()
        zoomIn.assertIsEnabled()
        fit.performClick()
        out.assertIsNotEnabled()
        back()
        app.onNodeWithText("Zoom in").assertExists()
    }

    @Test fun editReplacesTheStoredImageAndDeleteRemovesIt() {
        val old = seedImage(picture("red.png", Color.RED))
        click("Image")
        click("Edit")
        pick("Replace image", picture("blue.png", Color.BLUE))
        until { vault.draft.value?.newImage != null }
        click("Save")
        // The store deletes the previous stored image only after the row is updated, so the old
        // file is gone once the new name shows.
        until { items.single().imageName != old.imageName }
        val edited = items.single()
        assertEquals(listOf(old.id, old.createdAt), listOf(edited.id, edited.createdAt))
        assertFalse(vault.store.image(old.imageName!!).exists())
        assertTrue(vault.store.image(edited.imageName!!).exists())
        // Lets the saved snackbar time out so it no longer covers the detail's buttons.
        app.mainClock.advanceTimeBy(10_000)
        click("Delete")
        // The dialog has its own Delete button, which confirms; the first Delete only opens the
        // dialog.
        app.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        until { items.isEmpty() }
        assertFalse(vault.store.image(edited.imageName!!).exists())
    }

    @Test fun cleanupKeepsOnlyImagesThatARowNames() {
        val item = seedImage(picture("red.png", Color.RED))
        File(app.activity.filesDir, "images/orphan.png").writeText("png")
        runBlocking { vault.store.cleanOrphanedImages() }
        // The orphan is removed because no row names it, while the saved item's image stays.
        assertEquals(listOf(item.imageName), File(app.activity.filesDir, "images").list()!!.toList())
    }

    @Test fun discardingADraftRemovesOnlyItsStagedImage() {
        val item = seedImage(picture("red.png", Color.RED))
        click("Image")
        click("Edit")
        pick("Replace image", picture("blue.png", Color.BLUE))
        until { staged.size == 1 }
        back()
        click("Discard")
        assertTrue(staged.isEmpty())
        // Discarding only drops the draft's newly staged file; the item's stored image is
        // untouched.
        assertTrue(vault.store.image(item.imageName!!).exists())
    }
}

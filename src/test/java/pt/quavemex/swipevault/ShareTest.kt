/*
 * Checks the ways items leave the app and shares enter it. The share helper builds a send intent
 * aimed at the main activity, and receive delivers it through onNewIntent, as when the app is
 * already running. Copy, open link and share out are read from the clipboard and from the
 * activities the detail starts. The incoming tests show that a share arriving while a draft is
 * open waits for the person to keep the draft or replace it, and that a third share is refused
 * while one already waits. A separate class starts the app with a share.
 */
package pt.quavemex.swipevault

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A share from another app, as Android hands it to the activity. */
fun share(text: String? = null, image: Uri? = null, subject: String? = null) = Intent(Intent.ACTION_SEND)
    .setClassName("pt.quavemex.swipevault", "pt.quavemex.swipevault.MainActivity")
    .setType(if (image == null) "text/plain" else "image/png")
    .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_STREAM, image).putExtra(Intent.EXTRA_SUBJECT, subject)

/** Copy, open a link, share an item out, receive shares. */
class ShareTest : VaultTest() {
    // Robolectric hands out each started activity once, so every read takes the next one.
    private val started get() = shadowOf(app.activity).nextStartedActivity

    // Seeds an item with both a link and an image and opens its detail.
    private fun openLinkedItem(): Inspiration {
        val image = picture("red.png", Color.RED)
        seed(Draft(content = "Moodboard https://example.com/a.", newImage = runBlocking { vault.store.stage(image) }))
        click("Image")
        return items.single()
    }

    private fun receive(intent: Intent) {
        app.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, intent) }
        app.waitForIdle()
    }

    @Test fun copyPutsTheLinkOrTheTextOnTheClipboard() {
        openLinkedItem()
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)!!
        click("Copy link")
        assertEquals("https://example.com/a", clipboard.primaryClip!!.getItemAt(0).text)
        click("Copy text")
        assertEquals("Moodboard https://example.com/a.", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test fun openLinkStartsABrowsableViewOrSaysItFailed() {
        openLinkedItem()
        click("Open link")
        val view = started
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/a", view.dataString)
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE))
        // From here Robolectric only starts activities that something resolves, and nothing does,
        // so the next open fails.
        shadowOf(app.activity.application).checkActivities(true)
        click("Open link")
        await(R.string.open_failed)
    }

    @Test fun shareSendsTheTextAndTheImageThroughTheAppsProvider() {
        val item = openLinkedItem()
        click("Share")
        // Share starts a chooser that wraps the send intent.
        val send = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "image/png", item.content), listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image is offered through the app's own provider, with clip data and a read grant so
        // the chosen app can open it.
        assertEquals("pt.quavemex.swipevault.images", uri.authority)
        assertEquals(uri, send.clipData!!.getItemAt(0).uri)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(vault.store.image(item.imageName!!).readBytes(), bytes(uri))
        shadowOf(app.activity.application).checkActivities(true)
        click("Share")
        await(R.string.share_failed)
    }

    @Test fun sharesWhileTheAppRunsBecomeDraftsOrWaitForTheUsersChoice() {
        // The first share becomes a draft whose title comes from the subject.
        receive(share("Shared words", subject = "From a friend"))
        until { vault.draft.value != null }
        assertEquals(listOf("From a friend", "Shared words"), vault.draft.value!!.let { listOf(it.title, it.content) })
        receive(share(image = picture("blue.png", Color.BLUE)))
        until { vault.incoming.value != null }
        receive(share("a third"))
        // A third share is refused while an earlier one still waits.
        await(R.string.operation_pending)
        val waiting = vault.store.stagedImage(vault.incoming.value!!.newImage!!)
        click("Keep draft")
        // Keeping the draft discards the waiting share's staged image.
        assertFalse(waiting.exists())
        assertEquals("Shared words", vault.draft.value!!.content)
        receive(share(image = picture("red.png", Color.RED)))
        until { vault.incoming.value != null }
        click("Replace")
        assertNull(vault.incoming.value)
        assertTrue(vault.store.stagedImage(vault.draft.value!!.newImage!!).exists())
        app.runOnUiThread { vault.closeDraft() }
        receive(share())
        // A share with neither text nor image is reported as unsupported and opens no draft.
        await(R.string.unsupported_share)
        assertNull(vault.draft.value)
    }

    @Test fun aWaitingShareStaysWhileTheDraftIsSaving() {
        receive(share(image = picture("red.png", Color.RED)))
        until { vault.draft.value != null }
        val staged = vault.store.stagedImage(vault.draft.value!!.newImage!!)
        // 32 shl 20 is 33,554,432 bytes, which keeps the save busy copying.
        staged.appendBytes(ByteArray(32 shl 20)) // a large picture, so the save is still copying it
        val size = staged.length()
        receive(share("Theirs"))
        until { vault.incoming.value != null }
        // Accepting while the save is still copying keeps the waiting share, as the later Replace
        // shows.
        app.runOnUiThread { vault.save(); vault.acceptIncoming(true) }
        until { items.isNotEmpty() && !vault.busy.value }
        // The stored copy has the full length, so the staged file was not removed during the copy.
        assertEquals(size, vault.store.image(items.single().imageName!!).length())
        click("Replace")
        assertEquals("Theirs", vault.draft.value!!.content)
    }
}

/**
 * Overrides the start intent, so the app is launched by a share, which the activity passes to the
 * view model in onCreate.
 */
class ShareAtStartTest : VaultTest() {
    override val start get() = share("Started by a share", subject = "Hello")

    @Test fun aShareThatStartsTheAppOpensADraft() {
        until { vault.draft.value != null }
        assertEquals(listOf("Hello", "Started by a share"), vault.draft.value!!.let { listOf(it.title, it.content) })
        app.onNodeWithText("Started by a share").assertExists()
    }
}

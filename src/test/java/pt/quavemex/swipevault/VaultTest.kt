package pt.quavemex.swipevault

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app through its launcher activity and records the messages its view model emits. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class VaultTest {
    /** The intent the app is started with, when not the launcher's. */
    open val start: Intent? get() = null

    @get:Rule(order = 1) val app = start?.let { intent ->
        AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(intent)) { rule ->
            lateinit var activity: MainActivity
            rule.scenario.onActivity { activity = it }
            activity
        }
    } ?: createAndroidComposeRule<MainActivity>()
    val vault: VaultViewModel get() = ViewModelProvider(app.activity)[VaultViewModel::class.java]
    val messages = mutableListOf<Int>()
    val items get() = vault.allItems.value

    @Before fun listen() {
        app.runOnUiThread { vault.viewModelScope.launch { vault.messages.collect { messages += it } } }
    }

    // The view model factory keeps the first Application statically; a real process has only one,
    // but Robolectric makes one for each test.
    @After fun forgetApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    // Texts are found unmerged, as a floating button's label is not merged into the button.
    fun click(text: String) {
        shows(hasText(text))
        app.onNodeWithText(text, useUnmergedTree = true).performClick()
    }

    /** Waits until a [node] is on screen: images load and the gallery is worked out off the main thread. */
    fun shows(node: SemanticsMatcher) = until { app.onAllNodes(node, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    fun back() {
        app.waitForIdle()
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
    }

    fun type(label: String, text: String) = app.onNodeWithText(label).performTextInput(text)

    /** Waits for a condition, letting the main looper run the view model's coroutines meanwhile. */
    fun until(condition: () -> Boolean) = app.waitUntil(5_000) { app.waitForIdle(); condition() }

    fun await(message: Int) = until { message in messages }

    /** Creates an item as a person would: New, the fields, Save. */
    fun create(content: String, title: String = "", notes: String = "", tags: String = "") {
        val count = items.size
        click("New")
        type("Details or link", content)
        if (title.isNotEmpty()) type("Title", title)
        if (notes.isNotEmpty()) type("Notes", notes)
        if (tags.isNotEmpty()) type("Add tags", tags)
        click("Save")
        until { items.size == count + 1 && vault.gallery.value.count == count + 1 }
        app.mainClock.advanceTimeBy(10_000) // the "Saved" snackbar would cover the editor's Save
    }

    /** A one-colour PNG that a gallery app serves as content://pictures/[name]. */
    fun picture(name: String, color: Int): Uri {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        File(context.cacheDir, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Robolectric.setupContentProvider(FilesProvider::class.java, "pictures")
        return Uri.parse("content://pictures/$name")
    }

    fun bytes(uri: Uri) = app.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /** Presses [button], which asks for a picture, and answers with [uri]; returns the request. */
    fun pick(button: String, uri: Uri): Intent {
        click(button)
        app.waitForIdle()
        val activity = shadowOf(app.activity)
        val request = activity.nextStartedActivityForResult.intent
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        app.waitForIdle()
        return request
    }

    /** Stores items straight through the app's store, for tests that start from a full vault. */
    fun seed(vararg drafts: Draft) {
        runBlocking { drafts.forEach { vault.store.save(it) } }
        until { vault.gallery.value.count == items.size && items.size >= drafts.size }
    }
}

/**
 * Stands in for other apps' providers: serves and takes files in the cache folder by name, and
 * records what is inserted, as the media provider does for a download.
 */
class FilesProvider : ContentProvider() {
    val inserted = mutableListOf<ContentValues>()
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/png"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, "${inserted.size + 1}").also { inserted += values!! }
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

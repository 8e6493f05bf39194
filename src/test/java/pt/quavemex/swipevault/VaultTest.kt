package pt.quavemex.swipevault

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Starts the app through its launcher activity and records the messages its view model emits. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class VaultTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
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
    fun click(text: String) = app.onNodeWithText(text, useUnmergedTree = true).performClick()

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
        until { items.size == count + 1 }
        app.mainClock.advanceTimeBy(10_000) // the "Saved" snackbar would cover the editor's Save
    }

    /** Stores items straight through the app's store, for tests that start from a full vault. */
    fun seed(vararg drafts: Draft) {
        runBlocking { drafts.forEach { vault.store.save(it) } }
        until { vault.gallery.value.count == items.size && items.size >= drafts.size }
    }
}

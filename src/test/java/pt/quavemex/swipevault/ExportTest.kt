/*
 * Checks that the backup export writes every item and its stored image, both to a chosen document
 * and to the Downloads collection, and that an unwritable destination is reported. The setup seeds
 * three items through the store and presses Export backup, so each test begins at the destination
 * choice. A successful test unzips the written file, rebuilds rows from items.json and compares
 * them with the live items, then compares the one stored image byte for byte. The files land in
 * the cache folder because FilesProvider serves and writes files there by the URI's last path
 * segment.
 */
package pt.quavemex.swipevault

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** Export: a zip of every item and its image, to a chosen document or to Downloads. */
class ExportTest : VaultTest() {
    /**
     * The store's file name is built from the pattern yyyy-MM-dd-HHmmss, which gives a four, two
     * and two digit date and a six digit time.
     */
    private val backupName = Regex("swipevault-\\d{4}-\\d{2}-\\d{2}-\\d{6}\\.zip")

    @Before fun seedThreeItems() {
        val image = picture("red.png", Color.RED)
        // Only the third draft has an image, which the single() call in the backup check relies
        // on; the accented, spaced tag checks that the JSON text survives the round trip.
        seed(
            Draft(title = "Plain", content = "words", notes = "n", tags = listOf("a", "é b")),
            Draft(content = "https://example.com"),
            Draft(content = "pictured", newImage = runBlocking { vault.store.stage(image) }),
        )
        app.onNodeWithContentDescription("Export backup").performClick()
    }

    /**
     * The backup writes JSONObject.NULL for a missing image name or type, and this reads that back
     * as Kotlin null rather than as text.
     */
    private fun JSONObject.text(key: String) = if (isNull(key)) null else getString(key)

    private fun assertBackupHoldsEverything(zip: File) {
        // nextEntry returns null after the last entry, which ends the sequence; readBytes reads
        // only the current entry.
        val entries = ZipInputStream(zip.inputStream()).use { input ->
            generateSequence { input.nextEntry }.associate { it.name to input.readBytes() }
        }
        val rows = JSONArray(String(entries.getValue("items.json")))
        // The fields are passed in the same order as the backup's keys, so each row becomes the
        // item it was written from.
        val restored = List(rows.length()) { index ->
            val row = rows.getJSONObject(index)
            val tags = row.getJSONArray("tags")
            Inspiration(
                row.getString("id"), row.getString("title"), row.getString("content"), row.getString("notes"),
                List(tags.length()) { tags.getString(it) }, row.getLong("createdAt"), row.text("imageName"), row.text("imageMime"),
            )
        }
        // Equality of the lists covers every field of every row and the order of the rows.
        assertEquals(items, restored)
        val name = items.mapNotNull { it.imageName }.single()
        assertArrayEquals(vault.store.image(name).readBytes(), entries.getValue("images/$name"))
    }

    @Test fun exportWritesTheBackupToTheChosenDocument() {
        val request = pick("Choose location", Uri.parse("content://pictures/backup.zip"))
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "application/zip"), listOf(request.action, request.type))
        assertTrue(backupName.matches(request.getStringExtra(Intent.EXTRA_TITLE)!!))
        // The write runs off the main thread, so the file is only read once the exported message
        // has been emitted.
        await(R.string.exported)
        assertBackupHoldsEverything(File(app.activity.cacheDir, "backup.zip"))
    }

    @Test fun exportWritesTheBackupToDownloads() {
        // "media" is the MediaStore authority, so the store's insert into Downloads reaches this
        // provider, which records the values it is given.
        val media = Robolectric.setupContentProvider(FilesProvider::class.java, "media")
        click("Save to Downloads")
        await(R.string.exported_downloads)
        val row = media.inserted.single()
        assertTrue(backupName.matches(row.getAsString(MediaStore.Downloads.DISPLAY_NAME)))
        assertEquals("application/zip", row.getAsString(MediaStore.Downloads.MIME_TYPE))
        // The first insert returns the collection URI with "1" appended, because the inserted list
        // was empty, so the backup is written to a cache file named 1.
        assertBackupHoldsEverything(File(app.activity.cacheDir, "1"))
    }

    @Test fun aDestinationThatCannotBeWrittenGivesExportError() {
        // No provider answers this authority, so opening the output fails and the view model
        // reports an export error.
        pick("Choose location", Uri.parse("content://nowhere/backup.zip"))
        await(R.string.export_error)
    }
}

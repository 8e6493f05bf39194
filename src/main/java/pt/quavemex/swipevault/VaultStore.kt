package pt.quavemex.swipevault

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.room.Room
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the Room database and the two image folders: images staged for an open draft, and images
 * stored with a saved item. File and database work runs on the IO dispatcher, one operation at a
 * time, so the start-up clean-up never sees a half-staged or half-saved image.
 */
class VaultStore(private val application: Application) {
    private val database =
        Room.databaseBuilder(application, VaultDatabase::class.java, "vault.db").build()
    private val dao = database.inspirations()
    private val staged = File(application.filesDir, "staged")
    private val images = File(application.filesDir, "images")
    private val lock = Mutex()

    val items = dao.observe()

    fun image(name: String) = File(images, name)

    fun stagedImage(image: StagedImage) = File(staged, "${image.token}.${image.extension}")

    fun discard(image: StagedImage?) {
        image?.let { stagedImage(it).delete() }
    }

    suspend fun cleanOrphanedImages() = io {
        staged.listFiles()?.forEach(File::delete)
        val named = dao.snapshot().mapNotNull(Inspiration::imageName).toSet()
        images.listFiles()?.filter { it.name !in named }?.forEach(File::delete)
    }

    suspend fun stage(uri: Uri): StagedImage = io {
        val resolver = application.contentResolver
        val mime = resolver.getType(uri) ?: "image/*"
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "img"
        val image = StagedImage(UUID.randomUUID().toString(), extension, mime)
        val file = stagedImage(image)
        staged.mkdirs()
        try {
            val input = resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
        } catch (error: Exception) {
            file.delete()
            throw error
        }
        image
    }

    suspend fun save(draft: Draft) = io {
        val previous = draft.previous
        val newImage = draft.newImage
        // The staged file is copied, not moved, until the row is written, so a failed save
        // leaves the draft's image in place for another try.
        val stored = newImage?.let { image(stagedImage(it).name) }
        val item = Inspiration(
            id = previous?.id ?: UUID.randomUUID().toString(),
            title = draft.title,
            content = draft.content,
            notes = draft.notes,
            tags = draft.tags,
            createdAt = previous?.createdAt ?: System.currentTimeMillis(),
            imageName = stored?.name ?: previous?.imageName,
            imageMime = newImage?.mime ?: previous?.imageMime,
        )
        try {
            if (newImage != null) stagedImage(newImage).copyTo(stored!!, overwrite = true)
            if (previous == null) dao.insert(item)
            else if (dao.update(item) == 0) throw IOException("No item ${item.id} to update")
        } catch (error: Exception) {
            stored?.delete()
            throw error
        }
        discard(newImage)
        if (stored != null) previous?.imageName?.let { image(it).delete() }
    }

    suspend fun delete(item: Inspiration) = io {
        dao.delete(item)
        item.imageName?.let { image(it).delete() }
    }

    /** Writes the backup to [uri], or to the public Downloads collection when it is null. */
    suspend fun export(uri: Uri?) = io {
        val items = dao.snapshot()
        val resolver = application.contentResolver
        if (uri != null) {
            val output = resolver.openOutputStream(uri) ?: throw FileNotFoundException(uri.toString())
            output.use { backup(items, it) }
        } else {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, backupFilename())
                put(MediaStore.Downloads.MIME_TYPE, "application/zip")
            }
            val target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("Downloads refused the backup")
            try {
                val output = resolver.openOutputStream(target) ?: throw FileNotFoundException("$target")
                output.use { backup(items, it) }
            } catch (error: Exception) {
                resolver.delete(target, null, null)
                throw error
            }
        }
    }

    // items.json holds every item with all its fields; each image lies under images/ by its name.
    private fun backup(items: List<Inspiration>, output: OutputStream) {
        ZipOutputStream(output).use { zip ->
            val list = JSONArray(items.map { item ->
                JSONObject()
                    .put("id", item.id)
                    .put("title", item.title)
                    .put("content", item.content)
                    .put("notes", item.notes)
                    .put("tags", JSONArray(item.tags))
                    .put("createdAt", item.createdAt)
                    .put("imageName", item.imageName ?: JSONObject.NULL)
                    .put("imageMime", item.imageMime ?: JSONObject.NULL)
            })
            zip.putNextEntry(ZipEntry("items.json"))
            zip.write(list.toString(2).toByteArray())
            zip.closeEntry()
            items.mapNotNull(Inspiration::imageName).map(::image).filter(File::exists).forEach { file ->
                zip.putNextEntry(ZipEntry("images/${file.name}"))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    // The lock is taken in call order on the caller's thread and given back on the IO thread, so
    // releasing it never waits for a busy main thread.
    private suspend fun <T> io(block: suspend () -> T): T {
        lock.lock()
        return withContext(Dispatchers.IO) {
            try {
                block()
            } finally {
                lock.unlock()
            }
        }
    }

    companion object {
        fun backupFilename(): String =
            "swipevault-${SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US).format(Date())}.zip"
    }
}

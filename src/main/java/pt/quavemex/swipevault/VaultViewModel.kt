/*
 * Holds the UI state for a vault of saved items: the search query, tag filters, the draft being
 * edited, a shared draft waiting for the user, and flags for save, import and export work. Store
 * items are turned into a searchable index, which is combined with the query and filters on a
 * background dispatcher to produce a Gallery of matches and tags. Edits go through one draft at a
 * time, identified by its token, and staged images are discarded whenever a draft or share is
 * dropped or replaced. Long work runs in viewModelScope and is guarded by the flags, and failures
 * are reported as string resource ids on messages.
 */
package pt.quavemex.swipevault

import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class VaultViewModel(application: Application) : AndroidViewModel(application) {
    internal val store = VaultStore(application)

    val query = MutableStateFlow("")
    val filters = MutableStateFlow<Set<String>>(emptySet())
    val draft = MutableStateFlow<Draft?>(null)
    val incoming = MutableStateFlow<Draft?>(null)
    val busy = MutableStateFlow(false)
    val importing = MutableStateFlow(false)
    val exporting = MutableStateFlow(false)
    /**
     * Carries string resource ids for one-off messages. There is no replay, so an id emitted while
     * nothing collects is lost. The eight-slot buffer lets tryEmit succeed without suspending
     * while a collector lags.
     */
    val messages = MutableSharedFlow<Int>(extraBufferCapacity = 8)

    val allItems = store.items.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Computes each item's search text once per store change, so a query or filter change only
     * filters and does not rebuild the keys.
     */
    private val indexed = allItems.map { items -> items.map { it to searchable(it) } }

    val gallery = combine(indexed, query, filters) { index, rawQuery, selectedFilters ->
        val terms = searchKey(rawQuery).split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Tags are deduplicated by normalized key, keeping the first spelling met, then sorted by
        // that key.
        val tags = index.flatMap { it.first.tags }.distinctBy { searchKey(it) }
            .sortedBy { searchKey(it) }
        // An item matches when every term is a substring of its search text and every selected
        // filter equals the key of one of its tags. Filters hold keys because toggleFilter stores
        // searchKey(tag).
        val matched = index.filter { (item, searchable) ->
            terms.all(searchable::contains) &&
                selectedFilters.all { filter -> item.tags.any { searchKey(it) == filter } }
        }.map { it.first }
        // The total count is the unfiltered item count, so the UI can show, for example, 3 of 40.
        Gallery(index.size, matched, tags)
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.Eagerly, Gallery())

    init {
        viewModelScope.launch {
            // Removes leftover images when the model is created, and reports a failure as
            // load_error.
            attempt(R.string.load_error) { store.cleanOrphanedImages() }
        }
    }

    fun toggleFilter(tag: String) {
        val key = searchKey(tag)
        // Toggles by normalized key, so two spellings that share a key add or remove the same
        // filter.
        filters.value = if (key in filters.value) filters.value - key else filters.value + key
    }

    fun begin(item: Inspiration? = null) {
        // Opens only when no draft is open. An existing item is copied through Draft.from;
        // otherwise an empty draft is created.
        if (draft.value == null) draft.value = item?.let(Draft::from) ?: Draft()
    }

    fun change(updated: Draft) {
        // Ignores updates carrying another draft's token, and ignores all edits while saving, so a
        // stale editor cannot overwrite a newer draft or the snapshot being saved.
        if (draft.value?.token == updated.token && !busy.value) draft.value = updated
    }

    fun closeDraft() {
        // Refused while saving or importing, because those coroutines write draft when they
        // finish.
        if (busy.value || importing.value) return
        store.discard(draft.value?.newImage)
        draft.value = null
    }

    fun acceptIncoming(replace: Boolean) {
        val received = incoming.value ?: return
        // A draft being saved keeps its staged image; the share waits until the save ends.
        if (replace && busy.value) return
        if (replace) {
            store.discard(draft.value?.newImage)
            draft.value = received
        } else {
            store.discard(received.newImage)
        }
        incoming.value = null
    }

    fun receive(intent: Intent) {
        if (intent.action != Intent.ACTION_SEND) return
        // Only one share is handled at a time; a new one is rejected with a message instead of
        // queued.
        if (busy.value || importing.value || incoming.value != null) {
            messages.tryEmit(R.string.operation_pending)
            return
        }
        viewModelScope.launch {
            importing.value = true
            try {
                // The first clip item serves as a fallback for both the text and the image uri.
                val clip = intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)
                val content = (intent.getCharSequenceExtra(Intent.EXTRA_TEXT) ?: clip?.text)
                    ?.toString().orEmpty().take(MAX_CONTENT)
                val title = intent.getStringExtra(Intent.EXTRA_SUBJECT).orEmpty().take(MAX_TITLE)
                val sourceUri =
                    if (intent.type?.startsWith("image/") == true) {
                        IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                            ?: clip?.uri
                    } else {
                        null
                    }
                val image = sourceUri?.let { store.stage(it) }
                // A share with neither text nor an image produces unsupported_share.
                if (content.isBlank() && image == null) {
                    messages.emit(R.string.unsupported_share)
                } else {
                    val received = Draft(content = content, title = title, newImage = image)
                    // An open draft is not replaced silently; the share waits for the user's choice.
                    if (draft.value == null) draft.value = received else incoming.value = received
                }
            } catch (error: CancellationException) {
                // Rethrown so that scope cancellation ends the coroutine instead of being reported
                // as import_error.
                throw error
            } catch (_: Exception) {
                messages.emit(R.string.import_error)
            } finally {
                importing.value = false
            }
        }
    }

    fun attach(uri: Uri) {
        val current = draft.value ?: return
        if (busy.value || importing.value) return
        viewModelScope.launch {
            importing.value = true
            try {
                attempt(R.string.import_error) {
                    val image = store.stage(uri)
                    val latest = draft.value
                    // The token is checked after stage because the draft may have been closed or
                    // replaced while staging suspended. The unused copy is then discarded so it is
                    // not left behind.
                    if (latest?.token == current.token) {
                        store.discard(latest.newImage)
                        draft.value = latest.copy(newImage = image)
                    } else {
                        store.discard(image)
                    }
                }
            } finally {
                importing.value = false
            }
        }
    }

    fun save() {
        val snapshot = draft.value ?: return
        if (busy.value || importing.value) return
        // A draft needs an image or non-blank content to be saved.
        if (!snapshot.hasImage && snapshot.content.isBlank()) {
            messages.tryEmit(R.string.content_required)
            return
        }
        viewModelScope.launch {
            busy.value = true
            try {
                attempt(R.string.save_error) {
                    // The snapshot taken before launch is saved; change() refuses edits while
                    // busy, so it stays current.
                    store.save(snapshot)
                    draft.value = null
                    messages.emit(R.string.saved)
                }
            } finally {
                busy.value = false
            }
        }
    }

    fun delete(item: Inspiration, onSuccess: () -> Unit) {
        if (busy.value) return
        viewModelScope.launch {
            busy.value = true
            try {
                attempt(R.string.delete_error) {
                    store.delete(item)
                    // Runs only if the delete did not throw, and before the deleted message.
                    onSuccess()
                    messages.emit(R.string.deleted)
                }
            } finally {
                busy.value = false
            }
        }
    }

    fun export(uri: Uri?) {
        if (exporting.value) return
        viewModelScope.launch {
            exporting.value = true
            try {
                attempt(R.string.export_error) {
                    store.export(uri)
                    messages.emit(
                        if (uri == null) R.string.exported_downloads else R.string.exported
                    )
                }
            } finally {
                exporting.value = false
            }
        }
    }

    fun imagePath(item: Inspiration): String? =
        item.imageName?.let { store.image(it).absolutePath }

    fun draftImagePath(active: Draft): String? =
        active.newImage?.let { store.stagedImage(it).absolutePath } ?: active.previous?.let(::imagePath)

    fun share(item: Inspiration): Intent {
        val application = getApplication<Application>()
        val file = item.imageName?.let { store.image(it) }
        return Intent(Intent.ACTION_SEND).apply {
            type = item.imageMime ?: "text/plain"
            if (file != null) {
                // The authority is the package name plus .images. getUriForFile throws if no
                // FileProvider with that authority covers the file.
                val uri = FileProvider.getUriForFile(
                    application, "${application.packageName}.images", file
                )
                putExtra(Intent.EXTRA_STREAM, uri)
                // The clip data and the read flag together grant the receiving app read access to
                // the image uri.
                clipData = ClipData.newUri(application.contentResolver, "SwipeVault", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            if (item.content.isNotBlank()) putExtra(Intent.EXTRA_TEXT, item.content)
        }
    }

    // Runs the operation and reports failures as the given message; cancellation is passed on.
    private suspend fun attempt(error: Int, operation: suspend () -> Unit) {
        try {
            operation()
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            messages.emit(error)
        }
    }

    companion object {
        /**
         * Character limits; MAX_TITLE and MAX_CONTENT are applied to incoming shares.
         */
        const val MAX_TITLE = 140
        const val MAX_NOTES = 20_000
        const val MAX_CONTENT = 50_000
    }
}

/*
 * Chooses the single screen to show from the hoisted state passed in, then may lay an import
 * progress banner over it. The branches are checked in priority order: an open draft shows the
 * capture screen, a selected item with the full-image flag shows a zoomable image, a selected item
 * alone shows its details, and otherwise the gallery appears. Callbacks do not switch screens
 * themselves. They write to the shared MutableState holders (fullImage, confirmDelete, detailId)
 * or to the view model, and the next composition picks the matching branch. Failures and
 * confirmations are reported as string resources through vault.messages.tryEmit.
 */
package pt.quavemex.swipevault

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri

/**
 * Implements the composable function type so an instance can be passed wherever a (PaddingValues)
 * -> Unit content lambda is expected. The active and item values are fixed per instance, but the
 * State holders are read inside invoke, so Compose tracks those reads.
 */
internal class VaultAppContent(
    private val active: Draft?,
    private val vault: VaultViewModel,
    private val pickImage: ManagedActivityResultLauncher<String, Uri?>,
    private val item: Inspiration?,
    private val fullImage: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
    private val context: Context,
    private val detailId: MutableState<String?>,
    private val gallery: State<Gallery>,
    private val busy: State<Boolean>,
    private val importing: State<Boolean>,
    private val query: State<String>,
    private val filters: State<Set<String>>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // imePadding is applied after the caller's padding so the content also stays above the
        // soft keyboard.
        Box(
            Modifier.fillMaxSize().padding(padding).imePadding()
        ) {
            // An active draft takes precedence even when an item is also selected, so editing
            // always shows the capture screen.
            when {
                active != null -> CaptureScreen(
                    active = active,
                    availableTags = gallery.value.tags,
                    busy = busy.value,
                    importing = importing.value,
                    imagePath = vault.draftImagePath(active),
                    onChange = remember(vault) { vault::change },
                    onPickImage = remember(pickImage) { { pickImage.launch("image/*") } },
                    onSave = remember(vault) { vault::save },
                )

                // This branch is chosen before the image path is resolved, so if imagePath returns
                // null the box shows nothing here rather than the detail screen.
                item != null && fullImage.value && item.imageName != null ->
                    vault.imagePath(item)?.let {
                        ZoomImage(
                            path = it,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }

                // The edit and share lambdas use item as a remember key so they are rebuilt when a
                // different item is shown. The other lambdas capture only holders and the view
                // model.
                item != null -> DetailScreen(
                    item = item,
                    imagePath = vault.imagePath(item),
                    busy = busy.value,
                    onZoom = remember(fullImage) { { fullImage.value = true } },
                    onEdit = remember(vault, item) { { vault.begin(item) } },
                    onDelete = remember(confirmDelete) { { confirmDelete.value = true } },
                    onCopy = remember(context, vault) {
                        { url ->
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText("SwipeVault", url))
                            // From Android 13 (TIRAMISU) the system shows its own clipboard
                            // confirmation, so the app's copied message is emitted only on older
                            // versions.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                vault.messages.tryEmit(R.string.copied)
                            }
                        }
                    },
                    onShare = remember(context, vault, item) {
                        {
                            // startActivity throws when no activity can handle the intent. Any
                            // throwable is turned into a share_failed message instead of crashing.
                            try {
                                context.startActivity(
                                    Intent.createChooser(vault.share(item), null)
                                )
                            } catch (_: Throwable) {
                                vault.messages.tryEmit(R.string.share_failed)
                            }
                        }
                    },
                    onOpen = remember(context, vault) {
                        { url ->
                            try {
                                // CATEGORY_BROWSABLE restricts the view intent to activities that
                                // accept links opened from a browser.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, url.toUri()).addCategory(
                                        Intent.CATEGORY_BROWSABLE
                                    )
                                )
                            } catch (_: Throwable) {
                                vault.messages.tryEmit(R.string.open_failed)
                            }
                        }
                    },
                )

                else -> GalleryScreen(
                    gallery = gallery.value,
                    query = query.value,
                    filters = filters.value,
                    onQuery = remember(vault) { { vault.query.value = it } },
                    imagePath = remember(vault) { vault::imagePath },
                    onClear = remember(vault) { { vault.query.value = ""; vault.filters.value = emptySet() } },
                    onClearTags = remember(vault) { { vault.filters.value = emptySet() } },
                    onCreate = remember(vault) { { vault.begin() } },
                    onTag = remember(vault) { vault::toggleFilter },
                    onSelect = remember(detailId, fullImage) {
                        { picked: Inspiration ->
                            detailId.value = picked.id
                            // Clearing the zoom flag makes a newly picked item open on its detail
                            // screen, not on a zoom state left over from an earlier item.
                            fullImage.value = false
                        }
                    },
                )
            }
            // The banner is skipped while a draft is open, because the capture screen already
            // receives the importing flag itself.
            if (importing.value && active == null) {
                Column(
                    Modifier.fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .background(Paper)
                ) {
                    // No progress value is given, so the bar runs indeterminately until importing
                    // becomes false.
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text(
                        stringResource(R.string.import_working),
                        Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
                    )
                }
            }
        }
    }
}

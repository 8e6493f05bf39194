/*
 * Builds the app's whole Compose interface: a warm custom theme, the root VaultApp screen, its top
 * bar and dialogs, the searchable gallery grid and its cards. VaultApp collects the view model's
 * state flows and picks one of three screens: an open draft shows the editor, a chosen item shows
 * the detail view, and otherwise the gallery shows. User actions go back to the view model as
 * method references, while UI-only state such as the chosen id and which dialog is open lives in
 * saveable Compose state. Back presses, the top bar and the dialogs all route through the same
 * rules, so the screen precedence of draft, then detail, then gallery must stay the same in each
 * place.
 */
package pt.quavemex.swipevault

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Palette shared by the theme and by direct uses below; Paper, Rust and Olive are internal so
 * other files in the module can paint with the same tones.
 */
private val Ink = Color(0xFF202A23)
internal val Paper = Color(0xFFFBF8F2)
private val Parchment = Color(0xFFF2EADF)
internal val Rust = Color(0xFF963E2B)
internal val Olive = Color(0xFF46584A)

/**
 * Wraps content in a light Material 3 theme built from the palette above; there is no dark
 * variant, so the same colours apply whatever the system setting.
 */
@Composable
fun SwipeVaultTheme(content: @Composable () -> Unit) {
    val colors =
        lightColorScheme(
            primary = Rust,
            onPrimary = Color.White,
            primaryContainer = Color(0xFFF7DCD0),
            onPrimaryContainer = Color(0xFF522717),
            secondary = Olive,
            secondaryContainer = Color(0xFFDFE8DB),
            onSecondaryContainer = Ink,
            background = Paper,
            onBackground = Ink,
            surface = Paper,
            onSurface = Ink,
            surfaceVariant = Parchment,
            onSurfaceVariant = Color(0xFF514E46),
            outline = Color(0xFF797367),
            outlineVariant = Color(0xFFDBD1C4),
        )
    // Only the two headline styles are replaced, both with a serif face; every other text style
    // keeps the Material 3 default, which the cards below rely on through titleSmall, bodySmall
    // and the label styles.
    val typography =
        Typography(
            headlineLarge = TextStyle(
                fontFamily = FontFamily.Serif,
                fontWeight = FontWeight.Medium,
                fontSize = 40.sp,
                lineHeight = 44.sp,
                letterSpacing = (-.8).sp,
            ),
            headlineSmall = TextStyle(
                fontFamily = FontFamily.Serif,
                fontWeight = FontWeight.Medium,
                fontSize = 25.sp,
                lineHeight = 30.sp,
            ),
        )
    // The colour scheme is passed positionally as the first parameter, while typography is named.
    MaterialTheme(colors, typography = typography, content = content)
}

/**
 * Root composable: reads all view model state once here and passes it down as state objects to the
 * top bar, floating button and body classes, which also receive the view model itself.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun VaultApp(vault: VaultViewModel) {
    val context = LocalContext.current
    // Each flow is collected only while the lifecycle is at least STARTED, so nothing recomposes
    // from these flows while the activity is stopped.
    val gallery = vault.gallery.collectAsStateWithLifecycle()
    val query = vault.query.collectAsStateWithLifecycle()
    val filters = vault.filters.collectAsStateWithLifecycle()
    val items by vault.allItems.collectAsStateWithLifecycle()
    val draft by vault.draft.collectAsStateWithLifecycle()
    val incoming by vault.incoming.collectAsStateWithLifecycle()
    val busy = vault.busy.collectAsStateWithLifecycle()
    val importing = vault.importing.collectAsStateWithLifecycle()
    val exporting = vault.exporting.collectAsStateWithLifecycle()

    // Saveable state survives configuration changes and process recreation; only the item id is
    // kept, not the item itself.
    val selection = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedId by selection
    val fullImage = rememberSaveable { mutableStateOf(false) }
    var showFullImage by fullImage
    val confirmExport = rememberSaveable { mutableStateOf(false) }
    var exportConfirmation by confirmExport
    val confirmDelete = rememberSaveable { mutableStateOf(false) }
    var deleteConfirmation by confirmDelete
    val confirmDiscard = rememberSaveable { mutableStateOf(false) }
    var discardConfirmation by confirmDiscard
    // The chosen item is looked up again on every recomposition, so if it vanishes from allItems
    // this becomes null and the gallery shows again, even though selectedId still holds the old
    // id.
    val selected = items.firstOrNull { it.id == selectedId }
    // Copying the delegated draft into a local val lets Kotlin smart-cast it to non-null in the
    // branches below, which a delegated property does not allow.
    val current = draft
    val snackbarHost = remember { SnackbarHostState() }

    // Keyed on vault and context, so collection restarts if either changes; showSnackbar suspends
    // until the snackbar is dismissed, so messages are shown one at a time in the order they
    // arrive.
    LaunchedEffect(vault, context) {
        vault.messages.collect { message ->
            snackbarHost.showSnackbar(context.getString(message))
        }
    }

    // GetContent hands back null when the user leaves the picker without choosing, and the let
    // then skips attach.
    val picker =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let(vault::attach)
        }
    // The launch input is the suggested file name, and a null result from a cancelled save dialog
    // skips export.
    val exporter =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/zip")
        ) { uri ->
            uri?.let(vault::export)
        }

    // Enabled only while a draft or a selection exists, so on the gallery the back press falls
    // through to the system.
    BackHandler(enabled = current != null || selectedId != null) {
        closeScreen(current, vault, busy, importing, confirmDiscard, fullImage, selection)
    }

    // The bar, the floating button and the body follow the same precedence: draft, then detail,
    // then gallery.
    Scaffold(topBar = {
        VaultTopBarContent(
            current, selected, busy, importing, confirmDiscard, vault, fullImage, selection,
            confirmExport, exporting,
        )()
    }, snackbarHost = { SnackbarHost(snackbarHost) }, floatingActionButton = {
        VaultFabContent(current, vault, selection, gallery, query, filters)()
    }, containerColor = Paper) { padding ->
        Box(
            Modifier.windowInsetsPadding(
                WindowInsets.safeDrawing.only(
                    WindowInsetsSides.Horizontal
                )
            ).consumeWindowInsets(padding).fillMaxSize()
        ) {
            VaultAppContent(
                current, vault, picker, selected, fullImage, confirmDelete, context, selection,
                gallery, busy, importing, query, filters,
            )(padding)
        }
    }

    // On API 29 and above, the confirm button calls export with no destination and the dismiss
    // button opens the create-document dialog instead; below 29, only the confirm button opens
    // that dialog and dismiss just closes.
    if (exportConfirmation) {
        AlertDialog(onDismissRequest = { exportConfirmation = false }, confirmButton = {
            TextButton(onClick = {
                exportConfirmation = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) vault.export(null)
                else exporter.launch(VaultStore.backupFilename())
            }) { Text(stringResource(R.string.export_now)) }
        }, dismissButton = {
            TextButton(onClick = {
                exportConfirmation = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    exporter.launch(VaultStore.backupFilename())
            }) { Text(stringResource(R.string.export_cancel)) }
        }, title = { Text(stringResource(R.string.export_title)) }, text = {
            Text(stringResource(R.string.export_body))
        })
    }

    // The delete dialog can only appear while an item is chosen. The callback given to delete
    // clears both the selection and the full-image flag, so the view returns to the gallery.
    selected?.let { item ->
        if (deleteConfirmation) {
            ConfirmDialog(R.string.delete_title, R.string.delete_body, R.string.delete, {
                deleteConfirmation = false
            }, onConfirm = {
                deleteConfirmation = false
                vault.delete(item) {
                    selectedId = null
                    showFullImage = false
                }
            })
        }
    }
    // Also requires a live draft, so if the draft closes by another route the dialog disappears
    // without being answered.
    if (discardConfirmation && current != null) {
        ConfirmDialog(
            R.string.discard_title,
            R.string.discard_body,
            R.string.discard,
            { discardConfirmation = false },
            onConfirm = {
                discardConfirmation = false
                vault.closeDraft()
            },
        )
    }
    // Shown whenever incoming is non-null. The confirm button and the dismiss button or outside
    // tap call acceptIncoming with true and false respectively, and the confirm path also clears
    // any pending discard prompt.
    incoming?.let {
        ConfirmDialog(
            R.string.incoming_title,
            R.string.incoming_body,
            R.string.incoming_replace,
            { vault.acceptIncoming(false) },
            R.string.keep_draft,
            { discardConfirmation = false; vault.acceptIncoming(true) },
        )
    }
}

// Back steps out of the innermost screen: an edited draft asks before it is dropped,
// then the full-size image closes, then the detail view.
internal fun closeScreen(
    current: Draft?,
    vault: VaultViewModel,
    busy: State<Boolean>,
    importing: State<Boolean>,
    discardConfirmation: MutableState<Boolean>,
    showFullImage: MutableState<Boolean>,
    selectedId: MutableState<String?>,
) {
    when {
        // While the view model is busy or importing, back does nothing to a draft, so an
        // in-flight save or import never loses its draft underneath it.
        current != null && !busy.value && !importing.value -> {
            // An edited item counts as changed when any field differs from previous or a new
            // image was attached; a new draft counts as changed when any text is non-blank,
            // any tag exists or it has an image. For example, a new draft with only the tag
            // "ideas" asks before it is dropped, while an empty one closes at once.
            val changed =
                current.previous?.let { original ->
                    original.title != current.title || original.content != current.content ||
                        original.notes != current.notes || original.tags != current.tags ||
                        current.newImage != null
                } ?: (current.title.isNotBlank() || current.content.isNotBlank() ||
                    current.notes.isNotBlank() || current.tags.isNotEmpty() || current.hasImage)
            if (changed) discardConfirmation.value = true else vault.closeDraft()
        }
        // Closing the full-size image is not gated on busy, unlike leaving the detail view on
        // the next line.
        current == null && showFullImage.value -> showFullImage.value = false
        current == null && !busy.value -> selectedId.value = null
    }
}

/**
 * Both the dismiss button and tapping outside the dialog run onCancel; onConfirm comes after the
 * defaulted cancelText, so callers that keep the default must pass it by name.
 */
@Composable
private fun ConfirmDialog(
    title: Int,
    body: Int,
    confirmText: Int,
    onCancel: () -> Unit,
    cancelText: Int = R.string.cancel,
    onConfirm: () -> Unit,
) =
    AlertDialog(onDismissRequest = onCancel, confirmButton = {
        TextButton(onClick = onConfirm) { Text(stringResource(confirmText)) }
    }, dismissButton = {
        TextButton(onClick = onCancel) { Text(stringResource(cancelText)) }
    }, title = { Text(stringResource(title)) }, text = { Text(stringResource(body)) })

/**
 * A null onClose hides the navigation icon and a null onExport hides the export action; exporting
 * disables that action and adds a progress bar under the bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun VaultBar(
    title: Int,
    onClose: (() -> Unit)?,
    onExport: (() -> Unit)?,
    exporting: Boolean,
) =
    Column {
        // The bar takes top and horizontal safe-drawing insets itself, which is why the body Box
        // only adds horizontal ones.
        TopAppBar(title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    Modifier.size(width = 48.dp, height = 32.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = Color.White,
                ) { RemouldMark(Modifier.padding(4.dp)) }
                Spacer(Modifier.width(10.dp))
                Text(
                    stringResource(title),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 19.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }, navigationIcon = {
            if (onClose != null)
                IconButton(onClick = onClose) {
                    Icon(
                        Icons.AutoMirrored.Outlined.ArrowBack,
                        stringResource(R.string.back),
                    )
                }
        }, actions = {
            if (onExport != null)
                IconButton(onClick = onExport, enabled = !exporting) {
                    Icon(
                        Icons.Outlined.CloudDownload,
                        stringResource(R.string.export_title),
                    )
                }
        }, windowInsets = WindowInsets.safeDrawing.only(
            WindowInsetsSides.Top + WindowInsetsSides.Horizontal
        ), colors = TopAppBarDefaults.topAppBarColors(containerColor = Paper))
        // Indeterminate bar spanning the width, shown for as long as exporting is true.
        if (exporting) LinearProgressIndicator(Modifier.fillMaxWidth())
    }

/**
 * Gallery layout: a heading, a search field, a row of tag filter chips, then either an empty-state
 * panel or a staggered grid of cards filling the remaining height through weight.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
internal fun GalleryScreen(
    gallery: Gallery,
    query: String,
    filters: Set<String>,
    onQuery: (String) -> Unit,
    onTag: (String) -> Unit,
    onClear: () -> Unit,
    onClearTags: () -> Unit,
    onCreate: () -> Unit,
    imagePath: (Inspiration) -> String?,
    onSelect: (Inspiration) -> Unit,
) =
    Column(Modifier.fillMaxSize()) {
        Text(
            stringResource(R.string.archive_title),
            Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 18.dp),
            style = MaterialTheme.typography.headlineLarge,
        )
        // Input is cut to its first 200 characters before reaching onQuery, so longer pasted text
        // is truncated rather than refused.
        OutlinedTextField(
            value = query,
            onValueChange = { onQuery(it.take(200)) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            label = { Text(stringResource(R.string.search)) },
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            trailingIcon = if (query.isNotEmpty()) {
                {
                    // The clear button exists only while the query is non-empty and resets it
                    // through the same onQuery path.
                    IconButton({ onQuery("") }) {
                        Icon(
                            Icons.Outlined.Clear,
                            stringResource(R.string.clear_search),
                        )
                    }
                }
            } else null,
            shape = RoundedCornerShape(16.dp),
            singleLine = true,
        )

        // Selected filters that match no current tag stay listed so they can be turned off.
        val selectedExtras =
            filters.filter { key -> gallery.tags.none { tag -> searchKey(tag) == key } }
        // Extras only hold keys matching no current tag, so the two parts never share a searchKey,
        // which keeps the chip keys below distinct.
        val filterTags = gallery.tags + selectedExtras
        if (filterTags.isNotEmpty())
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The leading chip reads as selected exactly when no filter is active, and tapping
                // it clears only the tag filters.
                item {
                    FilterChip(
                        selected = filters.isEmpty(),
                        onClick = onClearTags,
                        label = { Text(stringResource(R.string.all_visuals)) },
                    )
                }
                // A chip is active when its searchKey is in filters, because filters hold search
                // keys rather than display text; active chips pass the tag itself to onTag and
                // inactive ones pass its searchKey.
                items(filterTags, key = { searchKey(it) }) { tag ->
                    val activeTag = filters.contains(searchKey(tag))
                    FilterChip(
                        selected = activeTag,
                        onClick = { onTag(if (activeTag) tag else searchKey(tag)) },
                        label = {
                            Text(
                                "#$tag",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                    )
                }
            }
        else Spacer(Modifier.height(14.dp))
        // The empty state has two meanings: with count zero and no query or filter the vault is
        // new and the button creates an item; otherwise nothing matched and the button calls
        // onClear.
        if (gallery.items.isEmpty()) {
            val empty = gallery.count == 0 && query.isBlank() && filters.isEmpty()
            Box(
                Modifier.weight(1f).fillMaxWidth().padding(20.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    Modifier.fillMaxWidth().padding(bottom = 22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Surface(
                        shape = RoundedCornerShape(22.dp),
                        color = MaterialTheme.colorScheme.secondaryContainer,
                    ) { RemouldMark(Modifier.padding(9.dp)) }
                    Text(
                        stringResource(if (empty) R.string.empty_title else R.string.no_results),
                        style = MaterialTheme.typography.headlineSmall,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        stringResource(if (empty) R.string.empty_help else R.string.no_results_help),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                    Button(if (empty) onCreate else onClear) {
                        if (empty) {
                            Icon(Icons.Outlined.Add, null, Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                        }
                        Text(stringResource(if (empty) R.string.new_item else R.string.reset_filters))
                    }
                }
            }
        } else
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Adaptive(150.dp),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(
                    start = 20.dp,
                    end = 20.dp,
                    top = 2.dp,
                    bottom = 96.dp,
                ),
                verticalItemSpacing = 12.dp,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by id keeps each card's state tied to its item when filtering reorders
                // the list.
                items(gallery.items, key = { it.id }) { item ->
                    InspirationCard(item, imagePath(item), { onSelect(item) })
                }
            }
    }

/**
 * Card for one item: an optional image, a kind label, a heading, a second text line and up to
 * three tags, on a tint chosen by kind.
 */
@Composable
private fun InspirationCard(item: Inspiration, path: String?, onClick: () -> Unit) {
    // The string resource returned by kind also chooses the tint, so a new kind without a branch
    // here falls back to the default colour.
    val (typeLabel, icon) = item.kind()
    val background =
        when (typeLabel) {
            R.string.link -> Color(0xFFEAF0E7)
            R.string.text -> Color(0xFFF6EBE0)
            else -> Color(0xFFF4EEE5)
        }
    Card(onClick, shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = background)) {
        // The image, when there is one, sits above the padded text column at the card's full
        // width.
        if (path != null) LocalImage(path)
        Column(
            Modifier.padding(horizontal = 13.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(painterResource(icon), null, Modifier.size(15.dp), tint = Olive)
                Spacer(Modifier.width(5.dp))
                Text(
                    stringResource(typeLabel),
                    color = Olive,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The heading falls back from title to content to notes. For example, a blank title
            // with content "Moodboard" shows "Moodboard" as the heading.
            val heading = item.title.ifBlank { item.content }.ifBlank { item.notes }
            if (heading.isNotBlank())
                Text(
                    heading,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            // The second line is drawn only when a title exists, so it never repeats the heading.
            // With title "T", blank content and notes "n", the card shows "T" and then "n".
            val second = item.content.ifBlank { item.notes }
            if (item.title.isNotBlank() && second.isNotBlank())
                Text(
                    second,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            // Only the first three tags are shown, joined by two spaces: tags a, b, c and d give
            // "#a  #b  #c".
            if (item.tags.isNotEmpty())
                Text(
                    item.tags.take(3).joinToString("  ") { "#$it" },
                    style = MaterialTheme.typography.labelSmall,
                    color = Rust,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
        }
    }
}

/**
 * Returns the label string and icon drawable for an item's kind. An image name wins over a link,
 * so an item that has both is treated as an image, and anything with neither counts as text.
 */
fun Inspiration.kind(): Pair<Int, Int> =
    when {
        imageName != null -> R.string.image to R.drawable.ic_image
        link != null -> R.string.link to R.drawable.ic_link
        else -> R.string.text to R.drawable.ic_text
    }

/** The app's mark, shown in the top bar and on the empty-vault panel. */
@Composable
fun RemouldMark(modifier: Modifier = Modifier) =
    Image(painterResource(R.drawable.remould_mark), null, modifier)

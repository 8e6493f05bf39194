/*
 * Provides two Compose screens for one vault item: an edit form for a Draft and a read-only view
 * of a saved Inspiration. CaptureScreen does not hold the draft itself. Each edit builds a copy of
 * active and passes it to onChange, so the fields change only when the caller passes the updated
 * draft back in. The only local state is the tag text not yet added. DetailScreen displays an item
 * and sends each action to a callback from the caller. Both screens disable their changing actions
 * while busy, and DetailAction gives the detail screen's chips a common look.
 */
package pt.quavemex.swipevault

import android.text.format.DateFormat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.util.Date

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CaptureScreen(
    active: Draft,
    availableTags: List<String>,
    busy: Boolean,
    importing: Boolean,
    imagePath: String?,
    onChange: (Draft) -> Unit,
    onPickImage: () -> Unit,
    onSave: () -> Unit
) {
    // The pending tag text survives configuration changes, but it is keyed on active.token, so
    // switching to a draft with a different token resets the field to empty.
    var newTags by rememberSaveable(active.token) { mutableStateOf("") }
    // While either flag is set, every input, chip and the Save button is disabled, so no edits are
    // sent during a save or import.
    val enabled = !busy && !importing

    // Adds the typed tags to the draft and clears the input.
    fun commitTags() {
        // Blank or whitespace-only input is ignored and left in the field. Otherwise the whole
        // string goes to addTags, which merges it into the existing tags.
        if (newTags.isNotBlank()) {
            onChange(active.copy(tags = addTags(active.tags, newTags)))
            newTags = ""
        }
    }

    Column(Modifier.fillMaxSize()) {
        // A single indeterminate bar covers both the busy and importing states.
        if (importing || busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // weight(1f) gives the scrolling form all height left over after the divider and Save
        // button, so the button stays pinned at the bottom however long the form grows.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The preview appears only when the caller supplies a path, independently of
            // active.hasImage, which only chooses the button label below.
            imagePath?.let {
                LocalImage(
                    it,
                    Modifier
                        .clip(RoundedCornerShape(16.dp)),
                    960,
                    240.dp
                )
            }
            OutlinedButton(
                onClick = onPickImage,
                enabled = enabled
            ) {
                Icon(
                    painterResource(R.drawable.ic_image),
                    null,
                    Modifier.padding(end = 8.dp)
                )
                Text(
                    stringResource(
                        if (active.hasImage) R.string.replace_image else R.string.choose_image
                    )
                )
            }
            // Input is truncated with take, so pasting 60,000 characters keeps only the first
            // 50,000 rather than rejecting the edit.
            OutlinedTextField(
                value = active.content,
                onValueChange = {
                    onChange(active.copy(content = it.take(VaultViewModel.MAX_CONTENT)))
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                maxLines = 8,
                minLines = 3,
                label = { Text(stringResource(R.string.details_link)) },
                placeholder = { Text(stringResource(R.string.content_hint)) }
            )
            // Titles are capped at 140 characters and kept to one line. Notes below are capped at
            // 20,000.
            OutlinedTextField(
                value = active.title,
                onValueChange = { onChange(active.copy(title = it.take(VaultViewModel.MAX_TITLE))) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                singleLine = true,
                label = { Text(stringResource(R.string.title)) }
            )
            OutlinedTextField(
                value = active.notes,
                onValueChange = { onChange(active.copy(notes = it.take(VaultViewModel.MAX_NOTES))) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                maxLines = 5,
                minLines = 2,
                label = { Text(stringResource(R.string.notes)) }
            )
            Text(stringResource(R.string.tags), style = MaterialTheme.typography.titleMedium)
            if (active.tags.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each current tag shows as a selected chip, and tapping it sends a draft with
                    // that tag removed.
                    active.tags.forEach { tag ->
                        InputChip(
                            selected = true,
                            enabled = enabled,
                            onClick = {
                                onChange(active.copy(tags = active.tags - tag))
                            },
                            label = { Text(tag) },
                            trailingIcon = { Icon(Icons.Outlined.Close, contentDescription = null) }
                        )
                    }
                }
            }
            // The raw field is capped at 256 characters. Pressing the keyboard's Done action and
            // tapping the trailing add button both run commitTags.
            OutlinedTextField(
                value = newTags,
                onValueChange = { newTags = it.take(256) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                singleLine = true,
                label = { Text(stringResource(R.string.add_tags)) },
                supportingText = { Text(stringResource(R.string.tags_hint)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { commitTags() }),
                trailingIcon = {
                    IconButton(
                        onClick = { commitTags() },
                        enabled = enabled && newTags.isNotBlank() &&
                            active.tags.size < 20
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_add),
                            contentDescription = stringResource(R.string.add_tags)
                        )
                    }
                }
            )
            // Existing tags are compared through searchKey on both sides rather than by plain
            // equality, so a suggestion is hidden when its key matches the key of any tag on the
            // draft.
            val suggestions = availableTags.filter { tag ->
                active.tags.none { searchKey(it) == searchKey(tag) }
            }
            // The suggestion row is dropped entirely when nothing is left to suggest or the draft
            // already has 20 tags.
            if (suggestions.isNotEmpty() && active.tags.size < 20) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a suggestion goes through addTags just like typed input, so it is
                    // merged the same way.
                    items(suggestions.size) { index ->
                        val tag = suggestions[index]
                        InputChip(
                            selected = false,
                            enabled = enabled,
                            onClick = {
                                onChange(active.copy(tags = addTags(active.tags, tag)))
                            },
                            label = { Text(tag) }
                        )
                    }
                }
            }
        }
        HorizontalDivider()
        // commitTags runs before onSave, so text left in the tag field is sent through onChange
        // before the save callback fires. Saving requires an image or non-blank content, so a
        // title or notes alone cannot be saved.
        Button(
            onClick = {
                commitTags()
                onSave()
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp)
                .heightIn(min = 50.dp),
            enabled = enabled && (active.hasImage || active.content.isNotBlank())
        ) {
            Icon(painterResource(R.drawable.ic_check), contentDescription = null)
            Text(stringResource(R.string.save), Modifier.padding(start = 8.dp))
        }
    }
}

/**
 * Shows a saved item read-only, with its image, type, date, text, tags and a row of action chips.
 * Every action is forwarded to a callback. Share, Edit and Delete are disabled while busy. Copy,
 * open and zoom stay available.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DetailScreen(
    item: Inspiration,
    imagePath: String?,
    busy: Boolean,
    onZoom: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCopy: (String) -> Unit,
    onShare: () -> Unit,
    onOpen: (String) -> Unit
) {
    val context = LocalContext.current
    // createdAt is read as milliseconds since the epoch by Date and formatted with the device's
    // medium date style, so the text follows the user's locale.
    val date = DateFormat.getMediumDateFormat(context).format(Date(item.createdAt))
    val link = item.link
    // kind returns a pair used as resource ids: first is the type label's string, second is its
    // icon drawable.
    val kind = item.kind()
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Both tapping the image and the separate zoom chip call onZoom, so the chip gives a
        // visible, labelled control for the same action. Neither appears without an image path.
        imagePath?.let {
            LocalImage(
                it,
                Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .clickable(
                        onClickLabel = stringResource(R.string.zoom_in),
                        onClick = onZoom
                    ),
                1200,
                380.dp
            )
            DetailAction(
                label = R.string.zoom_in,
                icon = painterResource(R.drawable.ic_zoom),
                onClick = onZoom
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(
                painterResource(kind.second),
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = MaterialTheme.colorScheme.secondary
            )
            Text(stringResource(kind.first), fontWeight = FontWeight.SemiBold)
            Text(
                stringResource(R.string.added_date, date),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Wrapping the text blocks lets the user select and copy parts of the title, content and
        // notes. Each block, and the Notes heading, is shown only when its text is not blank.
        SelectionContainer {
            Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
                if (item.title.isNotBlank()) {
                    Text(item.title, style = MaterialTheme.typography.headlineSmall)
                }
                if (item.content.isNotBlank()) {
                    Text(item.content, style = MaterialTheme.typography.bodyLarge)
                }
                if (item.notes.isNotBlank()) {
                    Text(stringResource(R.string.notes), style = MaterialTheme.typography.titleMedium)
                    Text(item.notes, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        if (item.tags.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Tags are shown as plain "#tag" text, not chips, so they cannot be tapped here.
                item.tags.forEach { tag ->
                    Text(
                        "#$tag",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(vertical = 4.dp)
                    )
                }
            }
        }
        HorizontalDivider()
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            DetailAction(R.string.share, rememberVectorPainter(Icons.Outlined.Share), onShare, !busy)
            // The copy-link and open-link chips appear only when the item has a link, and both
            // receive that link string.
            link?.let {
                DetailAction(R.string.copy_link, painterResource(R.drawable.ic_copy), { onCopy(it) })
                DetailAction(R.string.open_link, painterResource(R.drawable.ic_link), { onOpen(it) })
            }
            // The copy-text chip is left out when the content is blank or is exactly the link, so
            // two chips never copy the same string.
            if (item.content.isNotBlank() && item.content != link) {
                DetailAction(
                    R.string.copy_text,
                    painterResource(R.drawable.ic_copy),
                    { onCopy(item.content) }
                )
            }
            // Delete is a text button in the error colour rather than a chip, so it stands apart
            // from the other actions.
            DetailAction(R.string.edit, rememberVectorPainter(Icons.Outlined.Edit), onEdit, !busy)
            TextButton(
                onClick = onDelete,
                enabled = !busy
            ) { Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Builds an assist chip from a string resource id and a painter. The icon is 18dp with no content
 * description, since the label already names the action. Enabled defaults to true, so callers pass
 * it only for actions that depend on busy.
 */
@Composable
private fun DetailAction(
    label: Int,
    icon: Painter,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    AssistChip(
        onClick = onClick,
        enabled = enabled,
        label = { Text(stringResource(label)) },
        leadingIcon = { Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp)) }
    )
}

/*
 * Builds the top bar from the current draft, selected item and detail id, choosing a title and
 * offering exactly one of a close action or an export action.
 */
package pt.quavemex.swipevault

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * The contextual top bar: its title and its close/export actions both depend on the current mode.
 */
internal class VaultTopBarContent(
    private val active: Draft?,
    private val item: Inspiration?,
    private val busy: State<Boolean>,
    private val importing: State<Boolean>,
    private val confirmDiscard: MutableState<Boolean>,
    private val vault: VaultViewModel,
    private val fullImage: MutableState<Boolean>,
    private val detailId: MutableState<String?>,
    private val confirmExport: MutableState<Boolean>,
    private val exporting: State<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A draft with a previous value is an edit, so it must be tested before the plain
        // new-draft case; item counts only when no draft exists.
        val title = when {
            active?.previous != null -> R.string.edit_item
            active != null -> R.string.new_item
            item != null -> R.string.detail
            else -> R.string.app_name
        }
        // Close appears while a draft or detail is open and hands all state to closeScreen;
        // otherwise export only sets the confirmation flag.
        VaultBar(
            title = title,
            onClose = if (active == null && detailId.value == null) null else { { closeScreen(active, vault, busy, importing, confirmDiscard, fullImage, detailId) } },
            onExport = if (active == null && detailId.value == null) { { confirmExport.value = true } } else null,
            exporting = exporting.value,
        )
    }
}

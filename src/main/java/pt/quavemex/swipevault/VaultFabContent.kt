/*
 * Draws the gallery's add button as a composable lambda, reading the draft, open detail id,
 * gallery count, query and filters each time it composes, and calling begin on the view model when
 * tapped.
 */
package pt.quavemex.swipevault

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

/**
 * The floating action button, shown on the gallery once it has items or a search or filter is set.
 */
internal class VaultFabContent(
    private val active: Draft?,
    private val vault: VaultViewModel,
    private val detailId: MutableState<String?>,
    private val gallery: State<Gallery>,
    private val query: State<String>,
    private val filters: State<Set<String>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Hidden while a draft or detail is open, or when the gallery is empty with a blank query
        // and no filters; count 0 with query "red" still shows the button.
        if (active != null || detailId.value != null
            || (gallery.value.count <= 0 && query.value.isBlank() && filters.value.isEmpty())
        ) return
        ExtendedFloatingActionButton(
            text = { Text(stringResource(R.string.new_item), maxLines = 1, softWrap = false) },
            icon = { Icon(Icons.Filled.Add, contentDescription = null) },
            onClick = vault::begin,
            containerColor = Rust,
            contentColor = Color.White,
        )
    }
}

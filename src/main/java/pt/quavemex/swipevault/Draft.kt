/*
 * Holds the fields of an inspiration being edited, with a random token, the original item when
 * editing, and any newly picked image.
 */
package pt.quavemex.swipevault

import java.util.UUID

/** In-progress edit state for an inspiration. */
data class Draft(
    val token: String = UUID.randomUUID().toString(),
    val previous: Inspiration? = null,
    val title: String = "",
    val content: String = "",
    val notes: String = "",
    val tags: List<String> = emptyList(),
    val newImage: StagedImage? = null,
) {
    /**
     * True if a new image has been picked or the original item already stored an image name.
     */
    val hasImage: Boolean get() = newImage != null || previous?.imageName != null

    companion object {
        /**
         * Copies the editable fields from an existing item and keeps it as previous, with no new
         * image and a fresh token.
         */
        fun from(item: Inspiration) = Draft(
            previous = item,
            title = item.title,
            content = item.content,
            notes = item.notes,
            tags = item.tags,
        )
    }
}

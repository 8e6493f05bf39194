package pt.quavemex.swipevault

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A saved inspiration. tags is a JSON-encoded List<String> at the storage
 *  boundary; the entity itself exposes the decoded form. */
@Entity(tableName = "inspirations")
data class Inspiration(
    @PrimaryKey val id: String,
    val title: String,
    val content: String,
    val notes: String,
    val tags: List<String>,
    val createdAt: Long,
    val imageName: String?,
    val imageMime: String?,
) {
    /**
     * Computed from content on each read; with no backing field, Room does not store it.
     */
    val link: String? get() = webLink(content)
}

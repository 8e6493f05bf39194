package pt.quavemex.swipevault

/** Snapshot of the library: a [count], the [items] and the known [tags]. */
data class Gallery(
    val count: Int = 0,
    val items: List<Inspiration> = emptyList(),
    val tags: List<String> = emptyList(),
)

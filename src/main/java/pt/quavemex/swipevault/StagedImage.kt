package pt.quavemex.swipevault

/** Freshly picked image staged for persist on Save. */
data class StagedImage(val token: String, val extension: String, val mime: String)

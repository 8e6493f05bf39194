package pt.quavemex.swipevault

import androidx.compose.ui.graphics.ImageBitmap

/** Decoded image preview state. Distinguishes "not tried" (bitmap == null,
 *  failed == false) from "tried and failed" (failed == true). */
internal data class Preview(
    val bitmap: ImageBitmap? = null,
    val failed: Boolean = false,
)

/*
 * Displays image files in Compose through two composables: a bounded preview and a zoomable
 * viewer. Both read their bitmap from imagePreview, which decodes the file on the IO dispatcher,
 * caps its longer side at a pixel limit and reports either a bitmap or a failure flag through a
 * Preview state. LocalImage sizes its box from the decoded aspect ratio. ZoomImage keeps per-path
 * scale and offset state, which gestures update through resize and the buttons reset directly.
 */
package pt.quavemex.swipevault

import android.graphics.ImageDecoder
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LocalImage(path: String, modifier: Modifier = Modifier, limit: Int = 480, maxHeight: Dp = 360.dp) {
    val preview = imagePreview(path, limit)
    val image = preview.bitmap
    // The ratio is clamped so extreme images keep a usable height; for example, 4000x1000 gives
    // 4.0, which clamps to 2.15. While decoding, and after a failure, the fallback 1.35 gives the
    // box a placeholder shape.
    val aspect = image?.let { it.width.toFloat() / it.height }?.coerceIn(0.72f, 2.15f) ?: 1.35f
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // With a 400dp width and an aspect of 2.15 this is about 186dp; a narrow image is capped
        // at maxHeight instead.
        val height = minOf(maxWidth / aspect, maxHeight)
        Box(Modifier.fillMaxWidth().height(height), contentAlignment = Alignment.Center) {
            image?.let {
                Image(it, stringResource(R.string.image_preview), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            // The error text sits in the same centered box, so a failed load still keeps the
            // placeholder height.
            if (preview.failed) Text(
                stringResource(R.string.image_error), Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
fun ZoomImage(path: String, modifier: Modifier = Modifier) {
    val preview = imagePreview(path, 3072)
    val image = preview.bitmap
    // Keying on path resets zoom and pan to the fitted view whenever another file is shown.
    var scale by remember(path) { mutableFloatStateOf(1f) }
    var offset by remember(path) { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current
    // Clamps the zoom to 1..5 and keeps the pan inside the scaled image bounds.
    fun resize(value: Float, bounds: Offset, maxWidth: Dp, maxHeight: Dp, extraOffset: Offset = Offset.Zero) {
        // For example, with a fitted size of 1000x500px in a 1000x800px box at next = 2, maxPanX
        // is (2000 - 1000) / 2 = 500 and maxPanY is (1000 - 800) / 2 = 100. An axis that still
        // fits gets a limit of 0, which centers it.
        val next = value.coerceIn(1f, 5f)
        val limitX = with(density) { maxWidth.toPx() }
        val limitY = with(density) { maxHeight.toPx() }
        val maxPanX = ((bounds.x * next - limitX) / 2f).coerceAtLeast(0f)
        val maxPanY = ((bounds.y * next - limitY) / 2f).coerceAtLeast(0f)
        // Multiplying by next / scale keeps the same image point under the center as the zoom
        // changes, and the gesture pan is added before clamping.
        val panned = offset * (next / scale) + extraOffset
        offset = Offset(panned.x.coerceIn(-maxPanX, maxPanX), panned.y.coerceIn(-maxPanY, maxPanY))
        scale = next
    }
    Column(
        modifier = modifier
    ) {
        BoxWithConstraints(
            Modifier.weight(1f).fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
                .clipToBounds(),
            contentAlignment = Alignment.Center
        ) {
            val maxWidthPx = with(density) { maxWidth.toPx() }
            val maxHeightPx = with(density) { maxHeight.toPx() }
            if (image != null) {
                // This matches what ContentScale.Fit draws at scale 1, so fittedSize is the
                // on-screen image size that the pan limits are computed from.
                val fitScale = minOf(maxWidthPx / image.width, maxHeightPx / image.height)
                val fittedSize = Offset(image.width * fitScale, image.height * fitScale)
                // These keys restart the gesture detector when the file or the fitted size
                // changes, so resize never clamps against stale bounds.
                Box(Modifier.fillMaxSize().pointerInput(path, fittedSize) {
                    detectTransformGestures { _, pan, gestureZoom, _ ->
                        resize(scale * gestureZoom, fittedSize, maxWidth, maxHeight, pan)
                    }
                }) {
                    Image(
                        image, stringResource(R.string.image_preview), Modifier.fillMaxSize().graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                            translationX = offset.x
                            translationY = offset.y
                        }, contentScale = ContentScale.Fit
                    )
                }
            } else if (preview.failed) {
                Text(
                    stringResource(R.string.image_error), Modifier.padding(16.dp)
                )
            }
        }
        if (image != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                IconButton({
                    // The buttons reset the offset to zero rather than rescaling it, and zero is
                    // within the pan limits at every scale.
                    scale = (scale / 1.5f).coerceAtLeast(1f)
                    offset = Offset.Zero
                }, enabled = scale > 1f) { Icon(Icons.Default.ZoomOut, null) }
                IconButton({
                    scale = 1f
                    offset = Offset.Zero
                }, enabled = scale > 1f) { Icon(Icons.Default.FitScreen, null) }
                IconButton({
                    scale = (scale * 1.5f).coerceAtMost(5f)
                    offset = Offset.Zero
                }, enabled = scale < 5f) { Icon(Icons.Default.ZoomIn, null) }
            }
        } else {
            // Without a bitmap, this small gap takes the place of the control row.
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun imagePreview(path: String, limit: Int): Preview = produceState(Preview(), path, limit) {
    // produceState keeps its value when the keys change, so this clears the previous file's bitmap
    // while the new one decodes.
    value = Preview()
    value = try {
        Preview(withContext(Dispatchers.IO) {
            val source = ImageDecoder.createSource(File(path))
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                val largest = maxOf(info.size.width, info.size.height)
                // Only oversized images are scaled down: 4000x3000 with a limit of 480 gives a
                // scale of 0.12 and a 480x360 target. Smaller images keep their size, and each
                // side is held to at least 1 pixel.
                if (largest > limit) {
                    val scale = limit.toFloat() / largest
                    decoder.setTargetSize(
                        (info.size.width * scale).roundToInt().coerceAtLeast(1),
                        (info.size.height * scale).roundToInt().coerceAtLeast(1)
                    )
                }
            }.asImageBitmap()
        })
    } catch (error: CancellationException) {
        // Cancellation happens when the path or limit changes or the composable leaves, so it is
        // rethrown rather than turned into a failed preview.
        throw error
    } catch (_: IOException) {
        // Decode and file errors, and runtime errors from the decoder, both become the failed
        // state that the composables show as error text.
        Preview(failed = true)
    } catch (_: RuntimeException) {
        Preview(failed = true)
    }
}.value

package pt.quavemex.swipevault

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource

/** The app's start as the README runs it: the first screen is saved as target/start.png. */
class StartTest : VaultTest() {
    private val files = ApplicationProvider.getApplicationContext<Application>().filesDir

    /** An earlier run left a staged image and a stored image that no row names. */
    @get:Rule(order = 0) val earlierRun = object : ExternalResource() {
        override fun before() {
            listOf("staged/left.png", "images/orphan.png").forEach { File(files, it).apply { parentFile!!.mkdirs() }.writeText("png") }
        }
    }

    @Test fun startShowsTheEmptyVaultAndRemovesOrphanedImages() {
        app.onNodeWithText("Inspirations").assertIsDisplayed()
        app.onNodeWithText("Your vault is empty").assertIsDisplayed()
        app.onNodeWithText("New").assertIsDisplayed()
        until { File(files, "staged").list()!!.isEmpty() && File(files, "images").list()!!.isEmpty() }
        val root = app.activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

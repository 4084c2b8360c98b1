/*
 * Launches MainActivity under Robolectric on a fixed phone-sized configuration and waits until the
 * app is idle. It then writes every text on the first screen to screen.txt and a rendered picture
 * of the window to screen.png, and prints both to the console.
 */
package com.ralleria.ventas

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README: `mvn test -Dtest=StartApp`), not a test: runs MainActivity as Android would, under
 * Robolectric, with the licence stand-in, and leaves the first screen's texts and picture in target/start/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * Reading TestServers.license starts the licence stub and sets ventas.license.url when the
     * class is built, before the rule launches the activity.
     */
    init { TestServers.license }

    @Test fun start() {
        rule.waitForIdle()
        val out = File("target/start").apply { mkdirs() }
        // An empty substring matches every node that has text. The unmerged tree keeps each text
        // node separate. Nodes with several text parts are joined with spaces.
        val texts = rule.onAllNodesWithText("", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
        File(out, "screen.txt").writeText(texts.joinToString("\n"))
        val view = rule.activity.window.decorView
        // The bitmap matches the decor view's size. Drawing happens on the UI thread, and NATIVE
        // graphics mode makes the pixels real.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bmp)) }
        // PNG is lossless, so the quality value of 100 has no effect.
        File(out, "screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("first screen:\n" + texts.joinToString("\n") + "\npicture: ${File(out, "screen.png").absolutePath}")
    }
}

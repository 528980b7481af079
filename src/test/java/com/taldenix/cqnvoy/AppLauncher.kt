package com.taldenix.cqnvoy

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.taldenix.cqnvoy.data.service.RouteService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.osrm.OsrmStandInServer

/**
 * The start: does the host's part and no more. Robolectric loads CqnvoyApp and MainActivity with
 * native graphics; the screen's texts are printed and a PNG of it is written to
 * target/cqnvoy-start.png. Run with: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        OsrmStandInServer().use { router ->
            RouteService.baseUrl = router.baseUrl
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            // Twenty steps of 100 ms advance the main looper's clock by two seconds in all, so
            // work posted with a delay inside that window runs before the screen is read.
            repeat(20) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
            val root = activity.window.decorView
            val texts = mutableListOf<String>()
            collectTexts(root, texts)
            println("Cqnvoy screen texts:")
            texts.forEach { println("  $it") }
            // coerceAtLeast(1) keeps createBitmap from getting a zero width or height, which it
            // rejects, if the decor view has not been laid out.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/cqnvoy-start.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        }
    }

    private fun collectTexts(view: View, into: MutableList<String>) {
        if (view is TextView && view.text.isNotBlank()) into += view.text.toString()
        // Matching by class name also catches the AndroidComposeView host, which is not itself a
        // ComposeView; the safe cast to RootForTest gives null for anything else, so only real
        // Compose roots add semantics text.
        if (view is ComposeView || view.javaClass.name.contains("AndroidComposeView")) {
            val owner = (view as? androidx.compose.ui.node.RootForTest)
            owner?.semanticsOwner?.unmergedRootSemanticsNode?.let { collectSemantics(it, into) }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }

    private fun collectSemantics(node: androidx.compose.ui.semantics.SemanticsNode, into: MutableList<String>) {
        // The Text property holds a list, so a node with several text parts adds each in order; a
        // node without it adds nothing, but its children are still walked.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { into += it.text }
        node.children.forEach { collectSemantics(it, into) }
    }
}

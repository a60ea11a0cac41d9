package com.example.iqmemo

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test: stores the notes given as -Dnotes="a|b", starts the app
 * from the manifest's launcher intent, prints what the list screen shows and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {

    private fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val now = System.currentTimeMillis()
        System.getProperty("notes", "").split('|').filter { it.isNotBlank() }
            .forEachIndexed { index, text -> store(text, updatedAt = now - index) }
        val activity = launchApp()
        shownTexts(activity.window.decorView).forEach { println("| $it") }
        File("target/screen.png").outputStream().use {
            activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("screenshot: target/screen.png")
    }
}

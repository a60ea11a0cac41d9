package com.example.iqmemo

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.iqmemo.data.database.NoteEntity
import com.example.iqmemo.data.repository.NoteRepository
import kotlinx.coroutines.runBlocking
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /** Robolectric gives each test a new Application but keeps statics: AndroidX caches the first one. */
    @Before
    fun forgetCachedApplication() {
        AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }
}

val app get() = RuntimeEnvironment.getApplication() as IQMemoApplication

fun notes(): List<NoteEntity> = runBlocking { NoteRepository(app).getAllNotes() }

fun store(content: String, updatedAt: Long, status: String = "normal"): Long = runBlocking {
    NoteRepository(app).insert(NoteEntity(content = content, createdAt = updatedAt, updatedAt = updatedAt, status = status))
}

/** Runs the main looper, giving background work time, until [done] holds or [rounds] of 20 ms pass. */
fun settle(rounds: Int = 25, done: () -> Boolean = { false }): Boolean {
    repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

fun waitFor(what: String, done: () -> Boolean) = assertTrue(what, settle(250, done))

/** Starts the activity that the manifest names for the launcher, as the system would. */
fun launchApp(): MainActivity {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val type = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
    return Robolectric.buildActivity(type, intent).setup().get().also { settle(250) { shownNotes(it).size == notes().size } }
}

/** The dialog on screen, answered with [button] (DialogInterface.BUTTON_POSITIVE or _NEGATIVE). */
fun answerDialog(button: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    settle()
}

/** The note texts the list screen shows, top to bottom. */
fun shownNotes(activity: MainActivity): List<String> {
    val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
    if (list.visibility != android.view.View.VISIBLE) return emptyList()
    return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvContent).text.toString() }
}

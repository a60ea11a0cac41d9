package com.example.iqmemo

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.iqmemo.data.database.NoteEntity
import com.example.iqmemo.data.repository.NoteRepository
import kotlinx.coroutines.runBlocking
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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

/** Runs the main looper, giving background saves time, until [done] holds (or ~3 s pass). */
fun settle(done: () -> Boolean = { false }): Boolean {
    repeat(150) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

fun waitFor(what: String, done: () -> Boolean) = assertTrue(what, settle(done))

/** Starts the activity that the manifest names for the launcher, as the system would. */
fun launchApp(): MainActivity {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val type = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
    return Robolectric.buildActivity(type, intent).setup().get().also { settle { shownNotes(it).size == notes().size } }
}

/** The note texts the list screen shows, top to bottom. */
fun shownNotes(activity: MainActivity): List<String> {
    val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
    if (list.visibility != android.view.View.VISIBLE) return emptyList()
    return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvContent).text.toString() }
}

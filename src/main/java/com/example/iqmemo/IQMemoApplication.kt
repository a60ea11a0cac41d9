/*
 * Holds process-wide objects: a coroutine scope whose SupervisorJob keeps one failed child from
 * cancelling the others, and a lazily opened note database.
 */
package com.example.iqmemo

import android.app.Application
import com.example.iqmemo.data.database.NoteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class IQMemoApplication : Application() {

    /**
     * 应用级协程作用域，不随Activity销毁而取消（编辑页退出后的保存与删除在此完成）
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val database by lazy { NoteDatabase(this) }
}

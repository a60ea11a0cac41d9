package com.example.iqmemo.data.database

/**
 * 笔记实体，对应 notes 表的一行；id 为 0 表示尚未保存
 */
data class NoteEntity(
    val id: Long = 0,
    val content: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val source: String = "manual",
    val status: String = "normal",
    val voiceDuration: Int = 0
)

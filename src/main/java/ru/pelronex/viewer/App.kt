package ru.pelronex.viewer

import android.app.Application
import java.io.File

/** Пишет стек необработанного исключения в files/crash.txt; MainActivity покажет его при следующем запуске. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { File(filesDir, "crash.txt").writeText(error.stackTraceToString()) }
            previous?.uncaughtException(thread, error)
        }
    }
}

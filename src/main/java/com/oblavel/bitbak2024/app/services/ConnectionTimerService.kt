/*
 * Counts connection time in seconds on a single background Timer. Each start command reads a
 * starting count from the intent and swaps in a new per-second task. Each tick increments the
 * count, saves it to preferences and broadcasts it under TIMER_UPDATED. Destroying the service
 * cancels the timer and every task on it.
 */
package com.oblavel.bitbak2024.app.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences.Key
import container.AppContainer
import java.util.Timer
import java.util.TimerTask

class ConnectionTimerService : Service() {

    private val timer = Timer()

    /** The one task that counts; a new start replaces it. */
    private var task: TimerTask? = null

    companion object {
        const val TIMER_UPDATED = "com.robvpn.robvpn2024.timerUpdated"
        const val TIME_EXTRA = "com.robvpn.robvpn2024.timeExtra"
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val initialTime = intent.getIntExtra(TIME_EXTRA, 0)
        // Every start replaces the counting task on this same timer. A missing extra makes the
        // count start from 0.
        task?.cancel()
        // Delay 0 and period 1000 ms: with an extra of 5, 6 is sent at once, then 7 a second
        // later.
        timer.scheduleAtFixedRate(TimeTask(initialTime).also { task = it }, 0, 1000)
        return START_NOT_STICKY
    }

    inner class TimeTask(private var time: Int) : TimerTask() {
        override fun run() {
            val intent = Intent(TIMER_UPDATED)
            // Pre-increment keeps the broadcast and stored values equal.
            intent.putExtra(TIME_EXTRA, ++time)
            AppContainer.preferencesStore.setInt(Key.CONNECTION_TIMER, time)
            Log.d("timer", "ConnectionTimerService onStartCommand")
            sendBroadcast(intent)
        }
    }

}

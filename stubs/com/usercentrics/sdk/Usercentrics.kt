// Stand-in for the consent SDK, which no registry serves here (see README). Settings come from
// settings.json beside this file, in place of the vendor's server, read in the background as the
// SDK fetches them; choices persist on the device under a controller id.
package com.usercentrics.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object Usercentrics {
    private val executor = Executors.newCachedThreadPool()
    private var loading: Future<UsercentricsSDK>? = null
    private var appContext: Context? = null
    private var timeoutMillis = 0L
    private var loggerLevel = UsercentricsLoggerLevel.NONE
    internal val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun initialize(context: Context, options: UsercentricsOptions) {
        appContext = context.applicationContext
        timeoutMillis = options.timeoutMillisOption
        loggerLevel = options.loggerLevelOption
        loading = executor.submit(Callable { UsercentricsSDK(context.applicationContext, options) })
    }

    /** Waits, off the main thread, for the settings; the callbacks run on the main thread. */
    @JvmStatic
    fun isReady(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) {
        val pending = loading
        executor.execute {
            try {
                val sdk = pending?.get(timeoutMillis, TimeUnit.MILLISECONDS)
                    ?: throw UsercentricsError("Usercentrics is not initialized")
                val status = sdk.readyStatus()
                mainHandler.post { onSuccess(status) }
            } catch (e: Exception) {
                val error = when (e) {
                    is UsercentricsError -> e
                    is ExecutionException -> e.cause as? UsercentricsError ?: UsercentricsError(e.cause.toString())
                    is TimeoutException -> UsercentricsError("Settings not loaded within ${timeoutMillis}ms")
                    else -> UsercentricsError(e.toString())
                }
                log(UsercentricsLoggerLevel.ERROR, error.message)
                mainHandler.post { onFailure(error) }
            }
        }
    }

    @JvmStatic
    fun getInstance(): UsercentricsSDK {
        val pending = loading ?: throw IllegalStateException("Usercentrics is not initialized")
        return pending.get()
    }

    /** Clears the choices stored on the device; initialize has to run again. */
    @JvmStatic
    fun reset() {
        appContext?.let { UsercentricsSDK.preferences(it).edit().clear().commit() }
        loading = null
        log(UsercentricsLoggerLevel.DEBUG, "reset: stored choices cleared")
    }

    internal fun log(level: UsercentricsLoggerLevel, message: String) {
        if (level != UsercentricsLoggerLevel.NONE && level <= loggerLevel) {
            val priority = when (level) {
                UsercentricsLoggerLevel.ERROR -> Log.ERROR
                UsercentricsLoggerLevel.WARNING -> Log.WARN
                else -> Log.DEBUG
            }
            Log.println(priority, "Usercentrics", message)
        }
    }
}

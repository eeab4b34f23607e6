/*
 * Runs the download step of a remote-config load and decides how the load ends. Downloaded files
 * are stored on the shared ConfigManager. A failure is recorded in a BooleanRef owned by the
 * caller, so any code holding the same reference sees it. After the download, the coroutine must
 * still be active before anything else happens. A failure then either finalizes the config or
 * resets the manager, and both paths report RC_PARSE_DOWNLOAD_UNZIP. A success hands the manager
 * to ConfigApplier on the main thread.
 */
package com.caltavia.ttplugins.analyticsagents.firebase

import android.util.Log
import com.caltavia.ttplugins.analyticsagents.firebase.models.RemoteConfigDownloader
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.stopwatch.Stopwatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class FirebaseConfigLoader(
    private val scope: CoroutineScope,
    private val configJson: JSONObject,
    private val manager: ConfigManager,
    private val downloadFailed: Ref.BooleanRef,
    private val activateOnSuccess: Boolean,
    private val onConfigReady: (Analytics.RemoteConfigError) -> Unit
) {
    /**
     * Downloads the files referenced by the remote configuration, then either finalizes or resets
     * the configuration when the download failed, or applies it on the main thread.
     */
    internal suspend fun loadAndParseConfig() {

        RemoteConfigDownloader.download(
            configJson,
            manager.activityHolder.activity,
            manager.localStorage,
            manager.serviceProvider.getService(TTPHttpConnectorFactory::class.java) as TTPHttpConnectorFactory,
            manager.coroutineScope
        ).onSuccess { files ->
            manager.downloadedFiles = files
            Log.d(manager.logTag(), "loadAndParseConfig:: files downloaded successfully")
        }.onFailure { ex ->
            downloadFailed.element = true
            Log.e(manager.logTag(), "loadAndParseConfig:: files failed to download because of $ex")
        }

        Stopwatch.getStopwatchInstance().stop("RCParseDownload")
        Log.d(manager.logTag(), "loadAndParseConfig:: files downloaded.")
        // If scope was cancelled during the download, this throws CancellationException, so no
        // branch below runs and onConfigReady is never called.
        scope.coroutineContext.ensureActive()

        // The flag is only ever set to true here and never cleared, so a true value passed in also
        // takes the failure path even when the download succeeds.
        if (downloadFailed.element) {
            if (activateOnSuccess) {
                manager.cancel()
                val finalConfig = manager.buildFinalConfig()
                Log.d(manager.logTag(), "loadAndParseConfig:: final config ready: $finalConfig")
                finalConfig.keys().forEach { key ->
                    val value = finalConfig[key]
                    Log.d(manager.logTag(), "final config ready for key: $key, value: $value")
                }
                ConfigManager.finishConfigLoad(manager)
                onConfigReady.invoke(Analytics.RemoteConfigError.RC_PARSE_DOWNLOAD_UNZIP)
            } else {
                // On this path, the error reaches onConfigReady only when reset invokes this
                // callback.
                val callback: () -> Unit = { onConfigReady.invoke(Analytics.RemoteConfigError.RC_PARSE_DOWNLOAD_UNZIP) }
                Log.e(manager.logTag(), "cancelAndReset::")
                manager.cancel()
                manager.reset(callback)
            }
        } else {
            // Only a successful download applies the config, and it does so on the main thread.
            withContext(Dispatchers.Main) {
                ConfigApplier.apply(manager, onConfigReady)
            }
        }
    }
}

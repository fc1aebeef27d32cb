package com.selvero.xyxpos.core.app

import android.app.Application
import com.hjq.toast.Toaster
import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.sysapi.SysApiManager

/** Sets up what every app of the platform uses in its main process. */
object CoreApplicationInitializer {
    /**
     * Logger, language and toasts always; resumable downloads, the connectivity monitor and the
     * SysApi binding when asked for (an app that starts the last two itself passes false).
     */
    fun initSharedBasics(
        application: Application,
        debug: Boolean,
        module: String,
        resumableDownloads: Boolean,
        startConnectivityMonitor: Boolean,
        bindSysApi: Boolean,
    ) {
        CoreLogger.init(application, debug)
        CoreLogger.i("CoreApplicationInitializer", "init module=$module")
        LanguageManager.init(application)
        Toaster.init(application)
        if (resumableDownloads) CoreDownloadManager.setupResumable(application)
        if (startConnectivityMonitor) CoreConnectivityMonitor.start(application)
        if (bindSysApi) SysApiManager.getInstance(application).bind(null)
    }
}

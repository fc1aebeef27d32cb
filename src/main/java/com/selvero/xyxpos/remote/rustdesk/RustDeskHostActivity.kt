package com.selvero.xyxpos.remote.rustdesk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.TextView
import java.util.Locale

/**
 * The consent page of the :rustdesk process: it asks the local user to accept or reject a remote
 * control command, shows the device id and temporary password, and closes when the command ends.
 */
internal class RustDeskHostActivity : Activity() {
    var token: String? = null
        private set

    override fun attachBaseContext(base: Context) {
        val tag = RustDeskHostRuntime.languageTag
        super.attachBaseContext(
            if (tag.isEmpty()) base else base.createConfigurationContext(
                Configuration(base.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) }
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        token = intent.getStringExtra(EXTRA_TOKEN)
        if (!RustDeskHostRuntime.isAuthorizationPending(token)) {
            finish()
            return
        }
        RustDeskHostRuntime.page?.finish()
        RustDeskHostRuntime.page = this
        setContentView(R.layout.rd_control_consent)
        findViewById<TextView>(R.id.rd_consent_request).text =
            getString(R.string.rd_control_request, RustDeskHostRuntime.authorizationEvent(token))
        RustDeskCredentialsView.bind(
            findViewById(R.id.rd_consent_credentials),
            RustDeskHostRuntime.service?.credentials
        )
        findViewById<View>(R.id.rd_consent_accept).setOnClickListener { answer(true) }
        findViewById<View>(R.id.rd_consent_reject).setOnClickListener { answer(false) }
    }

    override fun onResume() {
        super.onResume()
        RustDeskHostEndpoint.authorizationVisible(token, true)
    }

    private fun answer(accept: Boolean) {
        RustDeskHostRuntime.answerAuthorization(token, accept)
        finish()
    }

    override fun onDestroy() {
        if (RustDeskHostRuntime.page === this) {
            RustDeskHostRuntime.page = null
            // Leaving the page unanswered rejects the command.
            if (isFinishing) RustDeskHostRuntime.answerAuthorization(token, false)
            RustDeskHostEndpoint.authorizationVisible(token, false)
        }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_TOKEN = "commandToken"

        fun authorizationIntent(context: Context, token: String?): Intent =
            Intent(context, RustDeskHostActivity::class.java)
                .putExtra(EXTRA_TOKEN, token)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}

/*
 * Builds the form in code: label and field pairs stacked in one vertical layout inside a
 * CoreDialogViewWindow, each field prefilled from the given config. All saving happens in the Save
 * action. It stops at the first problem and marks that field's error, so onSave is reached only
 * once every URL has passed. Cancel only dismisses.
 */
package com.selvero.xyxpos.core.network.env

import android.app.Activity
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.selvero.xyxpos.core.network.CoreTransportSecurityPolicy
import com.selvero.xyxpos.core.ui.dialog.CoreDialogViewWindow
import com.selvero.xyxpos.corebase.R

/**
 * The environment dialog: base URL, image URL, MQTT URL, user and password. Save checks each URL
 * through [CoreTransportSecurityPolicy] (HTTPS, or a TLS broker) and hands the config to [show]'s
 * callback; the dialog closes only when the callback returns true.
 */
object CoreHttpEnvConfigDialogLauncher {
    @JvmStatic
    fun show(activity: Activity, moduleName: String, config: CoreHttpEnvConfig, onSave: (CoreHttpEnvConfig) -> Boolean) {
        val dialog = CoreDialogViewWindow(activity, 520)
        val context = dialog.context
        val form = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Each label adds itself to the form, so the order of calls below is the order on screen.
        fun label(text: String) = TextView(context, null, 0, R.style.CoreDialogViewBody).also { it.text = text; form.addView(it) }
        fun field(name: Int, value: String, password: Boolean = false): EditText {
            label(context.getString(name))
            return EditText(context).also {
                it.setText(value)
                // Only the password field gets the password variation, which masks the input; the
                // others get a URI keyboard.
                it.inputType = InputType.TYPE_CLASS_TEXT or
                    if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_URI
                form.addView(it)
            }
        }
        label(context.getString(R.string.core_http_env_config_module, moduleName))
        label(context.getString(R.string.core_http_env_config_hint))
        val base = field(R.string.core_http_env_config_base_url, config.baseUrl)
        val image = field(R.string.core_http_env_config_image_url, config.imageUrl)
        val mqtt = field(R.string.core_http_env_config_mqtt_url, config.mqttUrl)
        val user = field(R.string.core_http_env_config_mqtt_username, config.mqttUsername)
        val password = field(R.string.core_http_env_config_mqtt_password, config.mqttPassword, true)
        dialog.setTitle(R.string.core_http_env_config_title)
        dialog.setContentView(form)
        dialog.addAction(context.getString(R.string.core_http_env_config_cancel), false) { dialog.dismiss() }
        dialog.addAction(context.getString(R.string.core_http_env_config_save), true) {
            val baseUrl = base.text.toString().trim()
            // Checked here because checked() lets an empty value through.
            if (baseUrl.isEmpty()) {
                base.error = context.getString(R.string.core_http_env_config_base_url_required)
                return@addAction
            }
            // An empty image or MQTT URL is left to the caller; a given one must be secure.
            fun checked(field: EditText, check: (String) -> String): String? {
                val url = field.text.toString().trim()
                return try {
                    // The trimmed value that the policy returns is what gets saved.
                    if (url.isEmpty()) url else check(url)
                } catch (e: IllegalArgumentException) {
                    // Shows the policy's message on the field, for example "Scheme not allowed:
                    // http", and falls back to the generic string when the message is null.
                    field.error = e.message ?: context.getString(R.string.core_http_env_config_save_failed)
                    null
                }
            }
            val saved = CoreHttpEnvConfig(
                checked(base) { CoreTransportSecurityPolicy.requireSecureHttpUrl(it, false) } ?: return@addAction,
                checked(image) { CoreTransportSecurityPolicy.requireSecureHttpUrl(it, false) } ?: return@addAction,
                checked(mqtt) { CoreTransportSecurityPolicy.requireSecureMqttUrl(it, false) } ?: return@addAction,
                user.text.toString().trim(),
                password.text.toString(),
            )
            // When onSave returns false, the dialog stays open with the entered values and a toast
            // is shown.
            if (onSave(saved)) dialog.dismiss()
            else Toast.makeText(context, R.string.core_http_env_config_save_failed, Toast.LENGTH_SHORT).show()
        }
        dialog.show()
    }
}

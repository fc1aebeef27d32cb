/*
 * Shows the device ID and password in two text views, using empty text when they are absent, and
 * hides the whole root view when there are no credentials.
 */
package com.selvero.xyxpos.remote.rustdesk

import android.view.View
import android.widget.TextView

internal object RustDeskCredentialsView {
    fun bind(root: View, credentials: RustDeskTemporaryCredentials?) {
        root.findViewById<TextView>(R.id.rd_credential_id).text = credentials?.deviceId.orEmpty()
        root.findViewById<TextView>(R.id.rd_credential_password).text = credentials?.password.orEmpty()
        root.visibility = if (credentials == null) View.GONE else View.VISIBLE
    }
}

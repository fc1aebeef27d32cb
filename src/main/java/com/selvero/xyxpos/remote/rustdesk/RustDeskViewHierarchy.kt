package com.selvero.xyxpos.remote.rustdesk

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * A text dump of a view tree for diagnostics: one line a view, indented by depth, with its class,
 * id name, visibility and, for text views, the text.
 */
internal object RustDeskViewHierarchy {
    fun describe(root: View): String = buildString { append(root, 0) }

    private fun StringBuilder.append(view: View, depth: Int) {
        append("  ".repeat(depth)).append(view.javaClass.simpleName)
        if (view.id != View.NO_ID) {
            append(" #").append(runCatching { view.resources.getResourceEntryName(view.id) }
                .getOrDefault(view.id.toString()))
        }
        append(
            when (view.visibility) {
                View.VISIBLE -> " visible"
                View.INVISIBLE -> " invisible"
                else -> " gone"
            }
        )
        if (view is TextView) append(" \"").append(view.text).append('"')
        append('\n')
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) append(view.getChildAt(index), depth + 1)
        }
    }
}

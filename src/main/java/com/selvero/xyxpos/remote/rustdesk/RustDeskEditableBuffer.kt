/*
 * Immutable text with a selection from start to end; every edit returns a new buffer whose caret
 * is collapsed just after the edited spot.
 */
package com.selvero.xyxpos.remote.rustdesk

internal data class RustDeskEditableBuffer(
    val text: String,
    val start: Int,
    val end: Int
) {
    fun selectAll(): RustDeskEditableBuffer = copy(start = 0, end = text.length)

    /**
     * For example, "abc" with a selection from 1 to 2, replaced by "XY", gives "aXYc" with the
     * caret at 3.
     */
    fun replace(value: String): RustDeskEditableBuffer =
        RustDeskEditableBuffer(
            text = text.replaceRange(start, end, value).toString(),
            start = start + value.length,
            end = start + value.length
        )

    /**
     * With a collapsed caret it removes one whole code point before it, so a surrogate pair goes
     * as two chars; otherwise it removes the selection, and a caret at 0 changes nothing.
     */
    fun backspace(): RustDeskEditableBuffer {
        val deletionStart = if (start == end && start > 0) {
            Character.offsetByCodePoints(text, start, -1)
        } else {
            start
        }
        return copy(start = deletionStart).replace("")
    }

    fun deleteForward(): RustDeskEditableBuffer {
        // This mirrors backspace: it removes the code point after the caret, or the selection, and
        // a caret at the end changes nothing.
        val deletionEnd = if (start == end && end < text.length) {
            Character.offsetByCodePoints(text, end, 1)
        } else {
            end
        }
        return copy(end = deletionEnd).replace("")
    }
}

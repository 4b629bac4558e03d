/*
 * Turns a stretch of text into a tap target that sends its frequency string through the activity's
 * remote controller, while still looking like plain text.
 */
package cyveto.app

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

class ClickableFrequencySpan(
    private val activity: MainActivity,
    private val freq: String,
    private val textView: TextView
) : ClickableSpan() {
    override fun onClick(widget: View) {
        activity.tefRemoteController.sendFrequencyCommand(freq)
    }

    override fun updateDrawState(ds: TextPaint) {
        // The base defaults are applied first so that the next two lines override them.
        super.updateDrawState(ds)
        ds.isUnderlineText = false  // No underline
        ds.color = textView.currentTextColor  // Use the same text color as the surrounding text
    }
}

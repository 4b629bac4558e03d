package cyveto.app

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Hides the button row while the soft keyboard is open and shows it again once it closes.
 */
class KeyboardVisibilityListener(
    private val rootView: View,
    private val activity: UploadActivity
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val visibleFrame = Rect()
        rootView.getWindowVisibleDisplayFrame(visibleFrame)
        // The window's root view keeps its full height while the keyboard is up, whereas the
        // visible frame ends at the keyboard's top edge. A gap over 15% is taken as the keyboard.
        val screenHeight = rootView.rootView.height
        val keyboardHeight = screenHeight - visibleFrame.bottom
        val buttonContainer = activity.findViewById<View>(R.id.buttonContainer)
        buttonContainer.visibility = if (keyboardHeight > screenHeight * 0.15) View.GONE else View.VISIBLE
    }
}

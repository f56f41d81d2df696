package org.almeto.ziggi.Util

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

/**
 * A VideoView that fills all the space its parent gives it instead of keeping the clip's aspect
 * ratio.
 */
class FullScreenVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : VideoView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With a default size of 0, an exact or at-most spec yields the parent's size and an
        // unspecified one yields 0, so the clip's own size never counts.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec))
    }
}

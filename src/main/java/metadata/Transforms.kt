package metadata

import android.graphics.RectF

object Transforms {
    @JvmField
    val NORMALIZED_RECT = RectF(-1f, -1f, 1f, 1f)
}

/*
 * Debug logging that clips the tag to 23 characters before both the loggability check and the
 * write.
 */
package logging

import android.util.Log

object LogUtil {
    @JvmStatic
    fun debug(tag: String, message: String) {
        val truncated = truncateTag(tag)
        if (isLoggable(Log.DEBUG, truncated)) {
            Log.d(truncated, message)
        }
    }

    // Android limits tags to 23 characters.
    @JvmStatic
    fun truncateTag(tag: String): String = tag.take(23)

    @JvmStatic
    fun isLoggable(level: Int, tag: String): Boolean = Log.isLoggable(tag, level)
}

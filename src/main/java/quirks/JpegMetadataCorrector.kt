/*
 * Looks up the incorrect-JPEG-metadata quirk once, at construction; it is null when the list lacks
 * it.
 */
package quirks

import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import info.Quirks

class JpegMetadataCorrector(quirks: Quirks) {
    @JvmField
    val quirk: IncorrectJpegMetadataQuirk? = quirks.get(IncorrectJpegMetadataQuirk::class.java)
}

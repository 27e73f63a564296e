/*
 * Exif metadata parsed from an ExifInputStream through the platform ExifInterface.
 */
package metadata

import android.media.ExifInterface
import exif.ExifInputStream

class ExifData(stream: ExifInputStream) : ExifInterface(stream)

/*
 * Pass-through input stream type that ExifData reads from.
 */
package exif

import java.io.FilterInputStream
import java.io.InputStream

class ExifInputStream(input: InputStream) : FilterInputStream(input)

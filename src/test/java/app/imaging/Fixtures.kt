/*
 * Test builders for images, Exif, capture requests and features, used across the suite.
 */
package app.imaging

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import camera.ImageProxyHolder
import camera.ImageProxyHolder.Plane
import exif.ExifInputStream
import feature.FeatureRequirement
import featuretype.FeatureType
import metadata.ExifData
import request.CaptureResult
import request.ImageCaptureRequest
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer

// What a camera app hands in: images, requests and features.

// A grey gradient; each row of the luma plane is padded by 4 bytes and chroma is interleaved.
fun yuvImage(width: Int, height: Int): ImageProxyHolder {
    // Byte i holds (i % (width + 4)) * 8, so column x is grey x * 8 on every row: column 23 gives
    // 184, stored as -72.
    val luma = ByteArray((width + 4) * height) { (it % (width + 4) * 8).toByte() }
    // Chroma is 128 everywhere, which centers to zero and keeps every pixel grey; the U and V
    // planes share these bytes.
    val chroma = ByteBuffer.wrap(ByteArray(width * height / 2) { 128.toByte() })
    return ImageProxyHolder(
        ImageFormat.YUV_420_888,
        arrayOf(Plane(ByteBuffer.wrap(luma), width + 4, 1), Plane(chroma, width, 2), Plane(chroma.duplicate(), width, 2)),
    )
}

fun jpegImage(bytes: ByteArray, format: Int = ImageFormat.JPEG) =
    ImageProxyHolder(format, arrayOf(Plane(ByteBuffer.wrap(bytes), 0, 0)))

fun exifOf(jpeg: ByteArray) = ExifData(ExifInputStream(ByteArrayInputStream(jpeg)))

fun captureRequest(image: ImageProxyHolder, exif: ExifData?, cropRect: Rect, rotationDegrees: Int = 0) =
    ImageCaptureRequest(
        CaptureResult(image, exif, Size(32, 16), cropRect, rotationDegrees, Matrix(), "metadata"),
        90,
    )

/**
 * With no equals override, features compare by identity, and toString prints the type.
 */
class Feature(private val type: FeatureType) : FeatureRequirement {
    override fun featureType() = type

    override fun toString() = type.name
}

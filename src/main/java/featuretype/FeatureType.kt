/*
 * Kinds of camera feature that a requirement can belong to.
 */
package featuretype

// ImageCaptureProcessor.validateFeatures switches on the ordinal, so the order matters.
enum class FeatureType {
    DYNAMIC_RANGE,
    FRAME_RATE,
    STABILIZATION,
    IMAGE_FORMAT,
    VIDEO_QUALITY,
}

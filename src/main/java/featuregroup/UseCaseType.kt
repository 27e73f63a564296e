/*
 * Capture purposes a use case can declare.
 */
package featuregroup

enum class UseCaseType {
    PREVIEW,
    VIDEO_CAPTURE,
    IMAGE_ANALYSIS,
    IMAGE_CAPTURE,
}

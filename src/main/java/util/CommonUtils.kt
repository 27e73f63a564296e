/*
 * Precondition helpers: a state check that throws IllegalStateException, and a feature-set check
 * that asks ImageCaptureProcessor.validateFeatures about each feature and throws
 * IllegalArgumentException on the first error.
 */
package util

import app.imaging.ImageCaptureProcessor
import camera.FeatureGroupRequest
import feature.FeatureRequirement
import featuregroup.FeatureSet
import info.CameraInfoImpl

object CommonUtils {
    @JvmStatic
    fun checkState(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalStateException(message)
        }
    }

    // Each feature of the set needs one of its use cases among the request's.
    @JvmStatic
    fun validateFeatureGroup(cameraInfo: CameraInfoImpl, request: FeatureGroupRequest, featureSet: FeatureSet) {
        for (feature in featureSet.features) {
            // Every element must implement FeatureRequirement for this cast; the first error stops
            // the loop and supplies the exception's message.
            val error = ImageCaptureProcessor.validateFeatures(feature as FeatureRequirement, request.useCases)
            if (error != null) {
                throw IllegalArgumentException(error.message)
            }
        }
    }
}

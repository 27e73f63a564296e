/*
 * A requested camera feature that reports its type and, by default, counts as supported when the
 * camera's feature set contains it by equals.
 */
package feature

import camera.FeatureGroupRequest
import featuretype.FeatureType
import info.CameraInfoImpl

interface FeatureRequirement {
    fun featureType(): FeatureType

    // Whether the camera lists this feature.
    fun isSupported(request: FeatureGroupRequest, cameraInfo: CameraInfoImpl): Boolean =
        this in cameraInfo.supportedFeatures
}

/*
 * Matches only use cases with capture type VIDEO_CAPTURE; a null type never matches.
 */
package camera

import featuregroup.UseCaseType

object FeatureQuirkChecker {
    // Whether the use case records video.
    @JvmStatic
    fun matches(useCase: UseCaseConfig): Boolean = useCase.captureType == UseCaseType.VIDEO_CAPTURE
}

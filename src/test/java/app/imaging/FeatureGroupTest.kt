/*
 * Checks feature-group validation and resolution in ImageCaptureProcessor. When none of the use
 * case types a feature needs is in the list, validateFeatures names them joined by " or ";
 * otherwise it returns null. resolveFeatureGroup adds to the request's features the candidates the
 * camera lists and skips those it lacks. It reports unsupported when a required feature has no
 * matching use case.
 */
package app.imaging

import camera.CameraControlImpl
import camera.FeatureGroupRequest
import camera.ImageSourceUseCase
import camera.PreviewUseCase
import camera.UseCaseConfig
import feature.FeatureRequirement
import featuregroup.FeatureSet
import featuregroup.UseCaseType
import featuretype.FeatureType.DYNAMIC_RANGE
import featuretype.FeatureType.FRAME_RATE
import featuretype.FeatureType.IMAGE_FORMAT
import featuretype.FeatureType.VIDEO_QUALITY
import info.CameraInfoImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import resolution.FeatureGroupSupported
import resolution.FeatureGroupUnsupported

@RunWith(RobolectricTestRunner::class)
class FeatureGroupTest {

    /**
     * Plain use case config tagged VIDEO_CAPTURE, which satisfies video-only features.
     */
    private val video = UseCaseConfig(UseCaseType.VIDEO_CAPTURE)

    @Test
    fun validateFeaturesNamesTheMissingUseCases() {
        val none = listOf<UseCaseConfig>()
        assertEquals("PREVIEW or VIDEO_CAPTURE", ImageCaptureProcessor.validateFeatures(Feature(DYNAMIC_RANGE), none)?.message)
        // ImageSourceUseCase satisfies DYNAMIC_RANGE even though its captureType is null.
        assertNull(ImageCaptureProcessor.validateFeatures(Feature(DYNAMIC_RANGE), listOf(ImageSourceUseCase())))
        assertEquals(
            "PREVIEW or VIDEO_CAPTURE or IMAGE_ANALYSIS",
            ImageCaptureProcessor.validateFeatures(Feature(FRAME_RATE), none)?.message,
        )
        assertNull(ImageCaptureProcessor.validateFeatures(Feature(FRAME_RATE), listOf(PreviewUseCase())))
        assertEquals("IMAGE_CAPTURE", ImageCaptureProcessor.validateFeatures(Feature(IMAGE_FORMAT), listOf(video))?.message)
        // CameraControlImpl satisfies IMAGE_FORMAT, whose message names IMAGE_CAPTURE.
        assertNull(ImageCaptureProcessor.validateFeatures(Feature(IMAGE_FORMAT), listOf(CameraControlImpl(0))))
        assertEquals("VIDEO_CAPTURE", ImageCaptureProcessor.validateFeatures(Feature(VIDEO_QUALITY), listOf(PreviewUseCase()))?.message)
        assertNull(ImageCaptureProcessor.validateFeatures(Feature(VIDEO_QUALITY), listOf(video)))
    }

    /**
     * Starts from index 0 with an empty list, copying the candidates into a fresh ArrayList on
     * each call.
     */
    private fun resolve(request: FeatureGroupRequest, candidates: List<Feature>, supported: Set<FeatureRequirement>) =
        ImageCaptureProcessor(0, CameraInfoImpl(supported))
            .resolveFeatureGroup(request, ArrayList(candidates), 0, emptyList<Any>())

    private val own = Feature(FRAME_RATE)
    /**
     * FRAME_RATE is satisfied by the preview use case, so the base request is valid.
     */
    private val request = FeatureGroupRequest(setOf(own), listOf(PreviewUseCase(), video))

    @Test
    fun resolvesTheFirstSupportedSetTryingEachCandidateBeforeLeavingItOut() {
        val a = Feature(DYNAMIC_RANGE)
        val b = Feature(VIDEO_QUALITY)
        val all = setOf(own, a, b)
        // Features compare by identity, so the expected sets must hold these same instances.
        assertEquals(FeatureGroupSupported(FeatureSet(all)), resolve(request, listOf(a, b), all))
        // The camera does not list A.
        assertEquals(FeatureGroupSupported(FeatureSet(setOf(own, b))), resolve(request, listOf(a, b), setOf(own, b)))
    }

    @Test
    fun leavesOutFeaturesOfOneTypeAndFailsWithoutTheirUseCase() {
        val a = Feature(DYNAMIC_RANGE)
        // A second DYNAMIC_RANGE feature, distinct from a by identity.
        val sameType = Feature(DYNAMIC_RANGE)
        // Only the first feature of a type is kept, even though the camera lists both.
        assertEquals(FeatureGroupSupported(FeatureSet(setOf(own, a))), resolve(request, listOf(a, sameType), setOf(own, a, sameType)))
        val noVideo = FeatureGroupRequest(setOf(Feature(VIDEO_QUALITY)), listOf(PreviewUseCase()))
        // VIDEO_QUALITY needs VIDEO_CAPTURE, which is absent here, so the result is unsupported
        // even though the camera lists the feature.
        assertEquals(FeatureGroupUnsupported.INSTANCE, resolve(noVideo, listOf(), noVideo.features))
    }
}

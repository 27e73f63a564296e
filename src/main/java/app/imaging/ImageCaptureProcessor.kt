/*
 * Turns captured camera images into ProcessedImage results, searches for a supported camera
 * feature group, and acts as a set of callbacks, futures and flow adapters. Each instance holds an
 * integer kind and an untyped target, and each method casts target to the type it needs, so an
 * instance only works for the methods that match how it was built. processImageProxy chooses by
 * image format between buildJpegResult, which needs a JpegMetadataCorrector target, and
 * convertYuvToJpeg, and it closes the source image on every path. The callback methods onSuccess
 * and onFailure choose by kind, and beginCreating must run before markCreated on the same
 * AtomicState target.
 */
package app.imaging

import atomic.AtomicState
import callbacks.OperationCallback
import camera.CameraControlImpl
import camera.ClosableImageSource
import camera.FeatureGroupRequest
import camera.FeatureQuirkChecker
import camera.ImageEncodeException
import camera.ImageProxyHolder
import camera.ImageSourceUseCase
import camera.PreviewUseCase
import camera.UseCaseConfig
import collections.EmptyCollection
import completers.CompleterResolver
import completers.FutureCompleter
import encoding.JpegEncoder
import errors.CameraFeatureException
import exif.ExifInputStream
import failures.JpegEncodeFailure
import feature.FeatureRequirement
import featuregroup.FeatureSet
import featuregroup.UseCaseType
import featuretype.UseCaseConfigHolder
import flow.FlowFusion
import functions.Transform
import futures.AsyncTransform
import futures.ChainedFuture
import futures.CombinedFuture
import futures.FutureListener
import futures.FutureUtils
import handlers.ReplyHandler
import host.CameraHolder
import info.CameraInfoImpl
import info.Quirks
import logging.LogUtil
import metadata.ExifData
import processing.CompletionTask
import processing.ProcessedImage
import provider.InstanceProvider
import quirks.JpegMetadataCorrector
import registry.ListenerRegistry
import replies.MethodResult
import request.ImageCaptureRequest
import resolution.FeatureGroupError
import resolution.FeatureGroupResult
import resolution.FeatureGroupSupported
import resolution.FeatureGroupUnsupported
import results.FutureResult
import sequencing.CameraState
import sequencing.ConcurrentSequencer
import sequencing.ListenerEntry
import sync.SyncState
import util.CommonUtils

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.util.Log
import android.util.Size

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.internal.FusibleFlow

import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.Buffer
import java.util.Objects

/**
 * Every interface method is dispatched on target, and for some callbacks also on kind.
 */
@OptIn(InternalCoroutinesApi::class)
class ImageCaptureProcessor :
    OperationCallback,
    FutureListener,
    InstanceProvider,
    FusibleFlow<Any?>,
    Flow<Any?>,
    ReplyHandler,
    CompleterResolver,
    AsyncTransform {

    // Selects which behaviour this instance provides.
    @JvmField
    val kind: Int

    /**
     * A method whose cast does not match the instance's target type throws ClassCastException.
     */
    @JvmField
    var target: Any?

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    companion object {

        /**
         * Computes four presence flags over the use case list, then chooses one by the ordinal of
         * the feature's type. It returns an error naming the required use case types when that
         * flag is false. For example, ordinal 3 with no CameraControlImpl in the list yields an
         * error whose message is the IMAGE_CAPTURE type name.
         */
        @JvmStatic
        fun validateFeatures(feature: FeatureRequirement, list: List<UseCaseConfig>): FeatureGroupError? {
            val hasCameraControl = list.any { it is CameraControlImpl }
            val hasSourceOrQuirk = list.any { it is ImageSourceUseCase || FeatureQuirkChecker.matches(it) }
            val hasSourcePreviewOrQuirk =
                list.any { it is ImageSourceUseCase || it is PreviewUseCase || FeatureQuirkChecker.matches(it) }
            val hasQuirk = list.any { FeatureQuirkChecker.matches(it) }

            val ordinal = feature.featureType().ordinal
            val preview = UseCaseType.PREVIEW
            val videoCapture = UseCaseType.VIDEO_CAPTURE
            // takeUnless turns the message into null when the requirement is met, and an ordinal
            // above 4 throws.
            val msg = when (ordinal) {
                0 -> "$preview or $videoCapture".takeUnless { hasSourceOrQuirk }
                1 -> "$preview or $videoCapture or ${UseCaseType.IMAGE_ANALYSIS}".takeUnless { hasSourcePreviewOrQuirk }
                2 -> {
                    feature as UseCaseConfigHolder
                    throw NullPointerException()
                }
                3 -> (UseCaseType.IMAGE_CAPTURE.toString()).takeUnless { hasCameraControl }
                4 -> (videoCapture.toString()).takeUnless { hasQuirk }
                else -> throw NoWhenBranchMatchedException()
            }

            // A null result means the list satisfies the feature.
            return if (msg == null) {
                null
            } else {
                FeatureGroupError(msg, feature)
            }
        }

        /**
         * Re-encodes a YUV capture as JPEG, reads its Exif back, and reframes geometry so the
         * output starts at the crop origin.
         */
        @JvmStatic
        fun convertYuvToJpeg(request: ImageCaptureRequest): ProcessedImage {
            val captureResult = request.input
            val cropRect = captureResult.cropRect

            val jpegBytes: ByteArray = try {
                JpegEncoder.encode(
                    captureResult.image,
                    cropRect,
                    request.jpegQuality,
                    captureResult.rotationDegrees,
                )
            } catch (e: JpegEncodeFailure) {
                // Encoding failures carry code 1 and Exif read failures carry code 0, so callers
                // can tell the two steps apart.
                throw ImageEncodeException(
                    1,
                    "Failed to encode the image to JPEG.",
                    e,
                )
            }

            // Read the Exif data back from the encoded JPEG.
            val exifData = try {
                ExifData(ExifInputStream(ByteArrayInputStream(jpegBytes)))
            } catch (e: IOException) {
                throw ImageEncodeException(
                    0,
                    "Failed to extract Exif from YUV-generated JPEG",
                    e,
                )
            }

            // With a crop rect of (100,50)-(740,530), size is 640x480, the output crop is
            // (0,0,640,480), and the transform is shifted by (-100,-50).
            val size = Size(cropRect.width(), cropRect.height())
            val outputCropRect = Rect(0, 0, cropRect.width(), cropRect.height())
            val rotationDegrees = captureResult.rotationDegrees
            val transform = captureResult.transform
            // Shift the transform so that it maps into the cropped image.
            val outputTransform = Matrix(transform)
            // postTranslate applies after the original mapping, so points already in full-frame
            // coordinates are moved into crop-relative coordinates.
            outputTransform.postTranslate(-cropRect.left.toFloat(), -cropRect.top.toFloat())

            return ProcessedImage(
                jpegBytes,
                exifData,
                ImageFormat.JPEG,
                size,
                outputCropRect,
                rotationDegrees,
                outputTransform,
                captureResult.metadata)
        }

        /**
         * The delegate can be set only once; a second call throws IllegalStateException because
         * target is already non-null.
         */
        @JvmStatic
        fun setDelegate(provider: ImageCaptureProcessor, delegate: InstanceProvider) {
            if ((provider.target as InstanceProvider?) != null) {
                throw IllegalStateException()
            }
            provider.target = delegate
        }
    }

    /**
     * The image is closed on every path: when reading the format fails, when processing throws,
     * and after a successful result.
     */
    fun processImageProxy(any: Any?): ProcessedImage {
        val imageCaptureRequest = any as ImageCaptureRequest
        val captureResult = imageCaptureRequest.input

        // Reading the format is guarded on its own so the image is still closed if that read
        // throws.
        val format : Int = try {
            captureResult.format
        } catch (e: Throwable) {
            captureResult.image.close()
            throw e
        }
        val image = captureResult.image

        val result = try {
            // JPEG and JPEG_R keep their format through buildJpegResult, YUV_420_888 comes out as
            // ImageFormat.JPEG, and any other format is rejected.
            when (format) {
                ImageFormat.JPEG, ImageFormat.JPEG_R -> {
                    buildJpegResult(imageCaptureRequest, format)
                }

                ImageFormat.YUV_420_888 -> {
                    convertYuvToJpeg(imageCaptureRequest)
                }

                else -> {
                    throw IllegalArgumentException("Unexpected format: $format")
                }
            }
        } catch (e: Throwable) {
            captureResult.image.close()
            throw e
        }

        // The image is closed only after the result has copied its bytes out of the plane buffer.
        image.close()
        return result
    }

    /**
     * Runs the Transform synchronously and wraps its value in an already completed future.
     */
    override fun apply(input: Any?): FutureResult {
        return FutureUtils.immediateFuture((target as Transform).apply(input))
    }

    /**
     * Fusion is delegated with this flow as the upstream.
     */
    override fun fuse(context: CoroutineContext, capacity: Int, onBufferOverflow: BufferOverflow): Flow<Any?> {
        return FlowFusion.fuse(this, context, capacity, onBufferOverflow)
    }

    /**
     * Succeeds only on the PENDING to CREATING transition, so a second call, or a call after
     * markCreated, throws.
     */
    suspend fun beginCreating() {
        if (!(target as AtomicState).compareAndSet(CameraState.PENDING, CameraState.CREATING)) {
            throw NullPointerException()
        }
    }

    override fun onError(details: Any?, message: String?) {
        (target as MethodResult).error("sqlite_error", message, details)
    }

    /**
     * Searches candidate subsets depth-first, always including a candidate before excluding it, so
     * earlier candidates take priority. For candidates [A,B] the tried order is {A,B}, {A}, {B},
     * {}. The first supported set wins, and n candidates can mean up to 2^n leaf checks.
     */
    fun resolveFeatureGroup(
        request: FeatureGroupRequest,
        candidates: ArrayList<*>,
        index: Int,
        chosen: List<*>,
    ): FeatureGroupResult {
        // Base case: every candidate has been included or excluded.
        if (index >= candidates.size) {
            // The request's own features are always part of the group, and chosen candidates are
            // added to them.
            val iterable = request.features + chosen
            LogUtil.debug(
                "DefaultFeatureGroupResolver",
                "getFeatureListResolvedByPriority: features = $iterable, useCases = ${request.useCases}"
            )
            val featureTypes = iterable.map { (it as FeatureRequirement).featureType() }
            val distinctTypes = featureTypes.distinct()
            val iterator = distinctTypes.iterator()
            while (iterator.hasNext()) {
                val featureType = iterator.next()
                val sameType = iterable.filter { (it as FeatureRequirement).featureType() == featureType }

                // Only one feature of each type may be selected.
                if (sameType.size > 1) {
                    return FeatureGroupUnsupported.INSTANCE
                }
            }

            // The leaf checks need target to be a CameraInfoImpl.
            val cameraInfoImpl = target as CameraInfoImpl
            val featureSet = FeatureSet(iterable)
            for (feature in iterable) {
                if (!(feature as FeatureRequirement).isSupported(request, cameraInfoImpl)) {
                    LogUtil.debug("CameraInfoInternal", "$feature is not supported.")
                    return FeatureGroupUnsupported.INSTANCE
                }
            }

            // Both exception types from validation count as unsupported, and they are logged only
            // when debug logging is enabled for the tag.
            try {
                CommonUtils.validateFeatureGroup(cameraInfoImpl, request, featureSet)
            } catch (e: IllegalArgumentException) {
                val tag = LogUtil.truncateTag("CameraInfoInternal")
                if (LogUtil.isLoggable(Log.DEBUG, tag)) {
                    Log.d(tag, "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                }
                return FeatureGroupUnsupported.INSTANCE
            } catch (e: CameraFeatureException) {
                val tag = LogUtil.truncateTag("CameraInfoInternal")
                if (LogUtil.isLoggable(Log.DEBUG, tag)) {
                    Log.d(tag, "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                }
                return FeatureGroupUnsupported.INSTANCE
            }

            return FeatureGroupSupported(FeatureSet(iterable))
        }

        val nextIndex = index + 1

        // First try with the candidate at this index, then without it.
        val withCandidate = resolveFeatureGroup(request, candidates, nextIndex, chosen + candidates[index])
        if (withCandidate is FeatureGroupSupported) {
            return withCandidate
        }
        // If both branches fail, the unsupported result from the exclusion branch propagates up.
        return resolveFeatureGroup(request, candidates, nextIndex, chosen)
    }

    /**
     * Kind 24 attaches to a ChainedFuture and every other kind to a CombinedFuture. checkState
     * fails if a completer was already attached, and the returned string is a description.
     */
    override fun attachCompleter(completer: FutureCompleter): Any? {
        when (kind) {
            24 -> {
                val chained = target as ChainedFuture
                CommonUtils.checkState("The result can only set once!", chained.completer == null)
                chained.completer = completer
                return "FutureChain[$chained]"
            }
            else -> {
                val combined = target as CombinedFuture
                CommonUtils.checkState("The result can only set once!", combined.completer == null)
                combined.completer = completer
                return "ListFuture[$this]"
            }
        }
    }

    override fun onResult(result: Any?) {
        (target as MethodResult).success(result)
    }

    /**
     * Throws until setDelegate has supplied a provider.
     */
    override fun get(): Any? {
        val delegate = target as InstanceProvider? ?: throw IllegalStateException()
        return delegate.get()
    }

    /**
     * Collecting a SharedFlow never completes normally, which matches the Nothing return type.
     */
    override suspend fun collect(collector: FlowCollector<Any?>): Nothing {
        (target as SharedFlow<Any?>).collect(collector)
    }

    /**
     * Resets the saved and stopped flags, then recurses into each non-null stored item, wrapping
     * it with the same kind. Each item must itself be a CameraHolder, and nothing happens when the
     * session has no owner.
     */
    fun clearSavedState() {
        val session = (target as CameraHolder).session
        if (session.owner != null) {
            session.isSaved = false
            session.isStopped = false
            // Throws if config is null, after both flags have already been cleared.
            Objects.requireNonNull(session.config)
            for (o in session.store.items()) {
                if (o != null) {
                    ImageCaptureProcessor(kind, o).clearSavedState()
                }
            }
        }
    }

    /**
     * Sticky entries are never removed, and removal locks the listener list so it does not race
     * with other users of that list.
     */
    fun removeListener(entry: ListenerEntry) {
        if (!entry.sticky) {
            val registry = target as ListenerRegistry
            synchronized(registry.listeners) {
                registry.listeners.remove(entry)
            }
            return
        }
    }

    /**
     * Kind 9 and kind 10 close their image resource and drop the error, kind 12 ignores it, and
     * every other kind forwards it to the completer.
     */
    override fun onFailure(t: Throwable) {
        when (kind) {
            9 -> {
                (target as ImageProxyHolder).close()
                return
            }
            10 -> {
                (target as ClosableImageSource).close()
                return
            }
            12 -> {}
            else -> {
                (target as FutureCompleter).setException(t)
            }
        }
    }

    /**
     * Copies plane 0 into a byte array. When a quirk is present, it trims the data so it starts at
     * a usable start-of-image position before pairing it with the capture's own metadata.
     */
    fun buildJpegResult(request: ImageCaptureRequest, format: Int): ProcessedImage {
        val captureResult = request.input
        val corrector = target as JpegMetadataCorrector
        val imageProxy = captureResult.image
        val quirk = corrector.quirk

        val byteArray = if (quirk != null) {
            // The array is sized by capacity, not limit, and rewind moves the position to 0 so the
            // copy starts at the first byte.
            val imageP = imageProxy.planes()[0]

            val imageByteBuffer = imageP.buffer()
            val capacity = imageByteBuffer.capacity()
            val imageBytes = ByteArray(capacity)

            (imageByteBuffer as Buffer).rewind()
            imageByteBuffer.get(imageBytes)

            // A value of -1 means no start position has been found yet.
            var startPosition: Int = -1
            // Starts at 2 to skip the two start-of-image bytes at the front of the buffer.
            var i = 2
            // The walk stops at any byte that is not a marker prefix, or when fewer than 4 bytes
            // remain for a marker and length.
            while (i + 4 <= capacity && imageBytes[i] == 0xFF.toByte()) {
                // Start-of-scan marker reached: the segments before it are intact.
                if (imageBytes[i + 1] == 0xDA.toByte()) {
                    startPosition = 0
                    break
                }

                // 2 byte marker + 2 byte segment length
                val segmentLength =
                    ((imageBytes[i + 2].toInt() and 0xFF) shl 8) or (imageBytes[i + 3].toInt() and 0xFF)
                // With bytes FF E1 00 10 at i=2, the segment length is 0x0010=16, so the next
                // marker is read at i=2+2+16=20.
                i += (2 + segmentLength)
            }

            // If the segment walk did not reach a start-of-scan marker, a byte-by-byte scan for FF
            // D8 begins after the leading marker.
            if (startPosition == -1) {
                // Look for a later start-of-image marker.
                var position = 2
                while (position + 1 < capacity) {
                    if (imageBytes[position] == 0xFF.toByte() && imageBytes[position + 1] == 0xD8.toByte()) {
                        startPosition = position
                        break
                    }
                    position++
                }
            }

            // Still can't find it. Keep the whole buffer.
            if (startPosition == -1) {
                // The whole capacity-length copy is kept unchanged.
                imageBytes
            } else {
                // If the marker is found at 100 and the limit is 5000, the output holds bytes 100
                // through 4999. A start of 0 keeps everything up to the limit.
                imageBytes.copyOfRange(startPosition, imageByteBuffer.limit())
            }
        } else {
            // Without a quirk, all capacity bytes of plane 0 are copied as they are.
            val imageP = imageProxy.planes()[0]
            val imageByteBuffer = imageP.buffer()
            val bytes = ByteArray(imageByteBuffer.capacity())
            (imageByteBuffer as Buffer).rewind()
            imageByteBuffer.get(bytes)

            bytes
        }

        val exif = captureResult.exif

        // The JPEG path needs Exif from the capture and throws NullPointerException if it is
        // missing.
        Objects.requireNonNull(exif)
        val size = captureResult.size
        val cropRect = captureResult.cropRect

        // Unlike the YUV path, size, crop rect and transform pass through unchanged.
        return ProcessedImage(
            byteArray,
            exif,
            format,
            size,
            cropRect,
            captureResult.rotationDegrees,
            captureResult.transform,
            captureResult.metadata)
    }

    /**
     * Kinds 9 and 10 do nothing, kind 12 runs its CompletionTask, and other kinds complete the
     * future. An exception thrown while setting the value is reported through setException
     * instead.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            9 -> {
                return
            }
            10 -> {
                return
            }
            12 -> {
                (target as CompletionTask).run()
                return
            }
            else -> {
                val completer = target as FutureCompleter
                try {
                    completer.set(result)
                } catch (e: Throwable) {
                    completer.setException(e)
                }
                return
            }
        }
    }

    /**
     * getAndSet writes CREATED before the check, so the state is CREATED even when this throws
     * because beginCreating had not run first.
     */
    fun markCreated() {
        val state = target as AtomicState
        if (AtomicState.UPDATER.getAndSet(state, CameraState.CREATED) != CameraState.CREATING) {
            throw NullPointerException()
        }
    }

    /**
     * The pending value is taken and cleared atomically under the lock, and it is applied only
     * when it differs from the current value. A null pending value does nothing.
     */
    fun applyPendingValue() {
        val capture = target as CameraControlImpl
        synchronized(capture.pendingValue) {
            val pending = capture.pendingValue.getAndSet(null)
            if (pending != null) {
                if (pending != capture.currentValue()) {
                    capture.applyValue()
                }
                return
            }
        }
    }

    /**
     * target starts as null, which is what setDelegate requires.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
        this.target = null
    }

    /**
     * Kind 19 pairs with the JpegMetadataCorrector that buildJpegResult needs.
     */
    constructor(quirks: Quirks) {
        kind = 19
        target = JpegMetadataCorrector(quirks)
    }

    /**
     * Kind 1 starts in PENDING, ready for beginCreating followed by markCreated.
     */
    constructor(concurrentSequencer: ConcurrentSequencer) {
        kind = 1
        target = AtomicState(CameraState.PENDING)
    }

    /**
     * Kind 4 gets a SyncState target, and every other kind gets the shared EmptyCollection
     * instance.
     */
    constructor(kind: Int) {
        this.kind = kind
        target = when (kind) {
            4 -> SyncState()
            else -> EmptyCollection.INSTANCE
        }
    }
}

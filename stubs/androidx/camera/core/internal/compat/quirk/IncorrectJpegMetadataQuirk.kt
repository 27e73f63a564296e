// Stand-in for the camera library's device quirk of that name, which no reachable registry serves:
// the device writes JPEG data whose leading segments are broken. Its presence among the quirks is
// all that this library reads.
package androidx.camera.core.internal.compat.quirk

/**
 * An empty class that, unlike the camera library's quirk, implements no Quirk interface.
 */
class IncorrectJpegMetadataQuirk

/*
 * Creation stages, in order: pending, creating, then created.
 */
package sequencing

enum class CameraState {
    PENDING,
    CREATING,
    CREATED,
}

/*
 * Use case configuration that leaves its capture type null.
 */
package camera

class ImageSourceUseCase : UseCaseConfig()

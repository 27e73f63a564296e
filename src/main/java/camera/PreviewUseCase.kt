/*
 * Preview use case whose capture type stays null, not PREVIEW.
 */
package camera

class PreviewUseCase : UseCaseConfig()

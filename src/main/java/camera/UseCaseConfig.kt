/*
 * Base use case configuration whose capture type defaults to null when not given.
 */
package camera

import featuregroup.UseCaseType

open class UseCaseConfig(@JvmField val captureType: UseCaseType? = null)

/*
 * Resolution outcome naming the feature that failed and why.
 */
package resolution

import feature.FeatureRequirement

data class FeatureGroupError(val message: String, val feature: FeatureRequirement) : FeatureGroupResult

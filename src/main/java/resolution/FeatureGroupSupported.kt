/*
 * Resolution outcome carrying the feature set found to be supported.
 */
package resolution

import featuregroup.FeatureSet

data class FeatureGroupSupported(val featureSet: FeatureSet) : FeatureGroupResult

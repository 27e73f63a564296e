/*
 * Pairs the features wanted together with the use cases they must run on.
 */
package camera

import feature.FeatureRequirement

class FeatureGroupRequest(@JvmField val features: Set<FeatureRequirement>, @JvmField val useCases: List<UseCaseConfig>)

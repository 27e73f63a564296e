/*
 * A FeatureRequirement under another name, adding no members.
 */
package featuretype

import feature.FeatureRequirement

interface UseCaseConfigHolder : FeatureRequirement

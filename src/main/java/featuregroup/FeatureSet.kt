/*
 * Value wrapper over a feature set; data-class equality compares the contained sets.
 */
package featuregroup

data class FeatureSet(val features: Set<*>)

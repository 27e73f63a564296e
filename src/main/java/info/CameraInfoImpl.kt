/*
 * Describes a camera by the set of feature requirements it supports.
 */
package info

import feature.FeatureRequirement

class CameraInfoImpl(@JvmField val supportedFeatures: Set<FeatureRequirement>)

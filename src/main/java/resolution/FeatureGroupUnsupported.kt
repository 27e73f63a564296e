/*
 * Single-value outcome saying that no supported feature group was found.
 */
package resolution

enum class FeatureGroupUnsupported : FeatureGroupResult {
    INSTANCE,
}

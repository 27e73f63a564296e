/*
 * Camera control holding a current value, the last one applied, and a pending value swapped
 * atomically.
 */
package camera

import java.util.concurrent.atomic.AtomicReference

class CameraControlImpl(@JvmField var value: Int) : UseCaseConfig() {

    // The value last applied to the camera.
    var appliedValue: Int? = null

    @JvmField
    val pendingValue = AtomicReference<Int?>()

    fun currentValue(): Int = value

    fun applyValue() {
        appliedValue = value
    }
}

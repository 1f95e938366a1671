/*
 * Attaches one throwable to another as suppressed, using Throwable methods found reflectively once
 * and cached in a nested object.
 */
package exceptions

import java.lang.reflect.Method

@Suppress("unused")
open class ThrowableSuppressor {

    open fun suppress(
        cause: Throwable,
        exception: Throwable
    ) {
        // Safe call: when the runtime lacks addSuppressed, nothing is recorded.
        ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Throwable's suppression methods, looked up reflectively; null where the runtime lacks them.
     */
    private object ThrowableMethods {
        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods

            // Matches only the overload that takes a single Throwable.
            addSuppressedMethod = methods.find { it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java }
            getSuppressedMethod = methods.find { it.name == "getSuppressed" }
        }
    }
}

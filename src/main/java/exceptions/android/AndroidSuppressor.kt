package exceptions.android

import android.os.Build
import exceptions.ThrowableSuppressor

@Suppress("unused")
open class AndroidSuppressor : ThrowableSuppressor() {
    override fun suppress(
        cause: Throwable,
        exception: Throwable
    ) {
        if (isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.suppress(cause, exception)
        }
    }

    /**
     * An unknown SDK level counts as new enough.
     */
    private fun isSdkAtLeast(apiLevel: Int): Boolean {
        return (SdkVersion.sdkInt ?: return true) >= apiLevel
    }

    private object SdkVersion {
        /**
         * SDK level read reflectively; null when it cannot be read or is not positive.
         */
        val sdkInt: Int?

        init {
            val value: Int? = try {
                Class.forName("android.os.Build\$VERSION")
                        .getField("SDK_INT")[null] as? Int?
            } catch (e: Throwable) {
                null
            }

            sdkInt = value?.takeIf { it > 0 }
        }
    }
}

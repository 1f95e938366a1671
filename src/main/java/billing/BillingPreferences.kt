/*
 * Keeps two premium flags in the private "app_settings" preferences file and reports premium
 * access when either flag is set. The preferences object is opened lazily, on the first read or
 * write.
 */
package billing

import android.content.Context
import android.content.SharedPreferences

class BillingPreferences(val context: Context) {
    /**
     * The lazy initializer takes no lock, so the first access is expected to come from a single
     * thread.
     */
    private val settingsPreferences: SharedPreferences by lazy(LazyThreadSafetyMode.NONE) {
        context.getSharedPreferences(
            "app_settings",
            Context.MODE_PRIVATE
        )
    }

    val isBillingEnabled: Boolean
        get() = settingsPreferences.getBoolean(KEY_IS_BILLING, false)

    val isSubscriptionEnabled: Boolean
        get() = settingsPreferences.getBoolean(KEY_IS_SUBSCRIPTION, false)

    /**
     * True if either flag is true; a flag that was never written reads as false.
     */
    val hasPremiumAccess: Boolean
        get() = isSubscriptionEnabled || isBillingEnabled

    fun setBillingEnabled(isEnabled: Boolean) {
        // apply() saves to disk in the background, but a read straight afterwards already returns
        // the new value from memory.
        settingsPreferences.edit().putBoolean(KEY_IS_BILLING, isEnabled).apply()
    }

    fun setSubscriptionEnabled(isEnabled: Boolean) {
        settingsPreferences.edit().putBoolean(KEY_IS_SUBSCRIPTION, isEnabled).apply()
    }

    companion object {
        private const val KEY_IS_BILLING = "KEY_IS_BILLING"
        private const val KEY_IS_SUBSCRIPTION = "KEY_IS_SUBSCRIPTION"
    }

}

/*
 * Reads the signed-in user's purchase records from the Firestore "purchases" collection and
 * publishes the unexpired ones as a Subscription through LiveData. fetchSubscriptions attaches a
 * live snapshot listener, so each later change to those documents posts a new Subscription, and
 * distinctUntilChanged drops a post equal to the previous one. saveSubscription writes one
 * document per unique ID, and validateSubscription uses it to mark Google purchases expired.
 */
package billing

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.lanrizo.theorytest.data.model.Purchase
import com.lanrizo.theorytest.data.model.Subscription
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

object FirestoreManager {

    private val firestore: FirebaseFirestore by lazy(LazyThreadSafetyMode.NONE) { FirebaseFirestore.getInstance() }

    private val _subscriptions = MutableLiveData<Subscription>()
    val subscriptions: LiveData<Subscription> = Transformations.distinctUntilChanged(_subscriptions)

    private val TAG = "FirestoreManager"

    /**
     * Each call registers another snapshot listener. With no signed-in user, an empty Subscription
     * is posted only when isSignIn is true.
     */
    fun fetchSubscriptions(isSignIn: Boolean) {
        FirebaseAuth.getInstance().currentUser?.uid
            ?.also { uid ->
                Log.d(TAG, "getSubscriptions() called with: userUid = $uid")
                firestore.collection("purchases")
                    .whereEqualTo("user", uid)
                    .addSnapshotListener { value, e ->
                        Log.d(
                            TAG,
                            "getSubscriptions() SnapshotListener called with: value = $value., error = $e"
                        )
                        // Documents that fail to map to a Purchase are skipped
                        val subscriptionsFirestore = value?.documents?.mapNotNull { document ->
                            runCatching {
                                // The document ID is copied onto the Purchase because
                                // validateSubscription checks it for the "google" prefix.
                                document.toObject(Purchase::class.java)?.also {
                                    it.id = document.reference.id
                                }
                            }.getOrNull()
                        }?.filter { !it.isExpired } ?: emptyList()
                        Log.d(
                            TAG,
                            "getSubscriptions() SnapshotListener called with: active subscriptions = $subscriptionsFirestore"
                        )
                        // A null snapshot, which Firestore passes on error, yields an empty list.
                        // postValue is used so the value can be posted from any thread.
                        _subscriptions.postValue(
                            Subscription(isSignIn, subscriptionsFirestore = subscriptionsFirestore)
                        )
                    }
            }
            ?: run {
                if (isSignIn) {
                    _subscriptions.postValue(Subscription(isSignIn, subscriptionsFirestore = emptyList()))
                }
            }
    }

    fun saveSubscription(uniqueID: String, isExpired: Boolean) {
        Log.d(TAG, "setSubscriptions() for uniqueId: $uniqueID isExpired: $isExpired")
        val defaultPurchase = getDefaultPurchase()
        // For example, uniqueID "abc" gives the document ID "google_abc", so repeated saves for
        // the same ID overwrite one document.
        val id = "google_%1\$s".format(uniqueID)
        // Nothing is written when no user is signed in.
        FirebaseAuth.getInstance().currentUser?.run {
            uid?.let { uid ->
                val subscription = hashMapOf(
                    "name" to defaultPurchase.name,
                    "uniqueID" to uniqueID,
                    "is_expired" to isExpired,
                    "user" to uid
                )
                Log.d(TAG, "setSubscriptions() for userUid: $uid")
                firestore.collection("purchases").document(id)
                    .set(subscription)
                    .addOnCompleteListener {
                        // The complete listener runs on both success and failure.
                        Log.d(
                            TAG,
                            "setSubscriptions() for uniqueId: $uniqueID OnComplete"
                        )
                    }
                    .addOnFailureListener { e ->
                        Log.d(
                            TAG,
                            "setSubscriptions() for uniqueId: $uniqueID OnFailure",
                            e
                        )
                    }
            }
        }
    }

    private fun getDefaultPurchase() = Purchase(
        name = String.format("%1\$s_allHPT", "AB"),
        user = FirebaseAuth.getInstance().currentUser?.uid ?: "",
    )

    /**
     * Returns true when the Subscription reports an active Google subscription, or when any
     * unexpired purchase has an ID that does not start with "google". Example: a list holding only
     * an unexpired "google_x", with isSubscriptionGoogle false, returns false and also saves that
     * purchase as expired.
     */
    fun validateSubscription(subscription: Subscription): Boolean {
        var isValid = false
        // Active Google purchases are marked expired when no Google subscription is active
        subscription.subscriptionsFirestore
            .filter { it.id.startsWith("google") && !it.isExpired }
            .also { activeGoogleList ->
                activeGoogleList.forEach { purchase ->
                    if (!subscription.isSubscriptionGoogle) {
                        // If a listener from fetchSubscriptions is active, this write makes it
                        // post a new list without this purchase.
                        saveSubscription(purchase.uniqueID, true)
                    }
                }
            }
        subscription.subscriptionsFirestore.forEach {
            val key = it.id
            val isExpired = it.isExpired
            if (!key.startsWith("google") && !isExpired) {
                isValid = true
            }
        }
        if (subscription.isSubscriptionGoogle) {
            isValid = true
        }
        return isValid
    }

}

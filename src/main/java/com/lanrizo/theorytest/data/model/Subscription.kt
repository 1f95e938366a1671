package com.lanrizo.theorytest.data.model

/**
 * The user's unexpired Firestore purchases, and whether a Google Play subscription was just bought.
 */
data class Subscription(
    val isSubscriptionGoogle: Boolean,
    val subscriptionsFirestore: List<Purchase>,
)

package com.lanrizo.theorytest.data.model

import com.google.firebase.firestore.PropertyName

/**
 * A document of the Firestore "purchases" collection. [id] is the document id, not a stored field.
 */
data class Purchase(
    var id: String = "",
    var name: String = "",
    var uniqueID: String = "",
    var user: String = "",
    @get:PropertyName("is_expired") @set:PropertyName("is_expired") var isExpired: Boolean = false,
)

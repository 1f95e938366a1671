// Stand-in for Cloud Functions' HttpsCallableReference: call() runs the callable here, as the back end would, over the
// in-memory Firestore stand-in (attributeReferral, addExtraDataToUser, resetFlags, resetStatistics, resourceURL2).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs each callable synchronously in this process over the in-memory Firestore and returns an
 * already completed Task, where the SDK sends the call to the back end.
 */
public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public Task<HttpsCallableResult> call(Object data) {
        try {
            // Data that is not a Map, and any error other than FirebaseFunctionsException, throws
            // from call itself instead of failing the returned Task.
            return Tasks.forResult(new HttpsCallableResult(run((Map<String, Object>) data)));
        } catch (FirebaseFunctionsException e) {
            return Tasks.forException(e);
        }
    }

    private Object run(Map<String, Object> data) throws FirebaseFunctionsException {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        switch (name) {
            case "attributeReferral": {
                // one more friend came with the referrer's link: raise the count its settings carry
                Object referrer = data.get("referrer");
                if (!(referrer instanceof String) || ((String) referrer).isEmpty() || ((String) referrer).contains("/")) {
                    throw new FirebaseFunctionsException("referrer is not a user id", FirebaseFunctionsException.Code.INVALID_ARGUMENT, null);
                }
                synchronized (firestore) {
                    Map<String, Object> settings = appDocument(firestore, (String) referrer).get().getResult().getData();
                    Object count = settings == null ? null : settings.get("referralCount");
                    long referralCount = (count instanceof Number ? ((Number) count).longValue() : 0) + 1;
                    firestore.writeOnServer(appPath((String) referrer), Collections.singletonMap("referralCount", (Object) referralCount));
                }
                return null;
            }
            case "addExtraDataToUser":
                firestore.writeOnServer("users/" + signedInUid(), data);
                return null;
            case "resetFlags":
                deleteBefore(firestore, "FlagInfo", ((Number) data.get("time")).longValue());
                return null;
            case "resetStatistics":
                deleteBefore(firestore, "TestLogs", ((Number) data.get("time")).longValue());
                return null;
            case "resourceURL2": {
                // no storage to sign a link for: the address asked for is the download URL, valid from now
                Map<String, Object> resource = new HashMap<>();
                resource.put("URL", data.get("URL"));
                resource.put("doom", System.currentTimeMillis());
                return resource;
            }
            default:
                throw new FirebaseFunctionsException("No function " + name, FirebaseFunctionsException.Code.NOT_FOUND, null);
        }
    }

    /** The user's settings document of this app, which the app's sync reads and writes. */
    private static String appPath(String uid) {
        return "users/" + uid + "/apps/ttUK";
    }

    private static DocumentReference appDocument(FirebaseFirestore firestore, String uid) {
        return firestore.collection("users").document(uid).collection("apps").document("ttUK");
    }

    private static String signedInUid() throws FirebaseFunctionsException {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            throw new FirebaseFunctionsException("Not signed in", FirebaseFunctionsException.Code.UNAUTHENTICATED, null);
        }
        return user.getUid();
    }

    /** Removes the signed-in user's documents of the collection (flags or test logs) dated before time. */
    private static void deleteBefore(FirebaseFirestore firestore, String collection, long time) throws FirebaseFunctionsException {
        String uid = signedInUid();
        for (DocumentSnapshot document : appDocument(firestore, uid).collection(collection).get().getResult().getDocuments()) {
            Object date = document.getData().get("date");
            if (date instanceof Number && ((Number) date).longValue() < time) {
                firestore.writeOnServer(appPath(uid) + "/" + collection + "/" + document.getId(), null);
            }
        }
    }
}

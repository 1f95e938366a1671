// Stand-in for Amazon's in-app purchasing service: answers unpaid; a purchase gets a request id and never completes.
package com.amazon.device.iap;

import android.util.Log;

import com.amazon.device.iap.model.RequestId;

public final class PurchasingService {
    private PurchasingService() {
    }

    public static RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        Log.d("PurchasingService", "purchase " + sku + " requested as " + requestId + "; the stand-in never completes it");
        return requestId;
    }
}

// Stand-in for the Zendesk support SDK's ZendeskConfig: holds the identity and request fields for the stand-in screens.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CustomField;

import java.util.ArrayList;
import java.util.List;

public enum ZendeskConfig {
    INSTANCE;

    private Identity identity;
    private List<CustomField> customFields = new ArrayList<>();

    public synchronized void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public synchronized Identity getIdentity() {
        return identity;
    }

    public synchronized void setCustomFields(List<CustomField> customFields) {
        this.customFields = new ArrayList<>(customFields);
    }

    public synchronized List<CustomField> getCustomFields() {
        return new ArrayList<>(customFields);
    }
}

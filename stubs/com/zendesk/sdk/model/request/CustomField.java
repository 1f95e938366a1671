// Stand-in for the Zendesk support SDK's CustomField: a field a support request carries.
package com.zendesk.sdk.model.request;

public class CustomField {
    private final Long id;
    private final String value;

    public CustomField(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public String toString() {
        return id + ": " + value;
    }
}

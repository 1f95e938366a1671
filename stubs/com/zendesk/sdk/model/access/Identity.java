// Stand-in for the Zendesk support SDK's Identity: who the help centre would see.
package com.zendesk.sdk.model.access;

public interface Identity {
}

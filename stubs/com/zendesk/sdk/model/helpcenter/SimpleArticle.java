// Stand-in for the Zendesk support SDK's SimpleArticle: a help-centre article id and title.
package com.zendesk.sdk.model.helpcenter;

public class SimpleArticle {
    private final Long id;
    private final String title;

    public SimpleArticle(Long id, String title) {
        this.id = id;
        this.title = title;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}

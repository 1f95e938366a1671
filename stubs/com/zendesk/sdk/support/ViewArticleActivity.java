// Stand-in for the Zendesk support SDK's article screen: names the help-centre article it would show.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zendesk.sdk.model.helpcenter.SimpleArticle;

/**
 * Shows only the article's id as text, where the SDK's screen loads and displays the article
 * itself.
 */
public class ViewArticleActivity extends Activity {
    private static final String EXTRA_ID = "article_id";
    private static final String EXTRA_TITLE = "article_title";

    public static void startActivity(Context context, SimpleArticle article) {
        context.startActivity(new Intent(context, ViewArticleActivity.class)
                .putExtra(EXTRA_ID, article.getId()).putExtra(EXTRA_TITLE, article.getTitle()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        setTitle(title != null ? title : "Help article");
        setContentView(SupportActivity.textScreen(this, "Help-centre article " + getIntent().getLongExtra(EXTRA_ID, 0)
                + " can't be loaded: the help centre service can't be reached from this build."));
    }
}

// Stand-in for the Zendesk support SDK's help centre screen: shows what a support request from here would carry.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;

/**
 * Only shows the configured identity and custom fields as selectable text; unlike the SDK's
 * screen, it loads no help-centre articles and sends no request.
 */
public class SupportActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Help Centre");
        StringBuilder text = new StringBuilder("The help centre service can't be reached from this build.\n\nA support request would be sent as ")
                .append(ZendeskConfig.INSTANCE.getIdentity()).append(" with:\n");
        for (CustomField field : ZendeskConfig.INSTANCE.getCustomFields()) {
            text.append('\n').append(field);
        }
        setContentView(textScreen(this, text));
    }

    static ScrollView textScreen(Activity activity, CharSequence text) {
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        TextView textView = new TextView(activity);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextIsSelectable(true);
        textView.setText(text);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(textView);
        return scrollView;
    }

    public static class Builder {
        public void show(Context context) {
            context.startActivity(new Intent(context, SupportActivity.class));
        }
    }
}

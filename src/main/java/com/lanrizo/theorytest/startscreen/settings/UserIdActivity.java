/*
 * Shows the signed-in user's Firebase uid in a text field and is opened by a long press on the
 * account label. When no user is signed in, the field shows the text "currentUser is null"
 * instead.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.lanrizo.theorytest.moto.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class UserIdActivity extends AppCompatActivity {
    private EditText userIdEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_id);
        userIdEditText = findViewById(R.id.user_id_edittext);
        final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            String userIdString = currentUser.getUid();
            userIdEditText.setText(userIdString);
        } else {
            userIdEditText.setText("currentUser is null");
        }
    }
}

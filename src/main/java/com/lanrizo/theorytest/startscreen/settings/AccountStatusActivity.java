/*
 * Account screen that shows the Firebase sign-in state and offers sign-in, resending the
 * verification email, manual sync and sign-out. onCreate only binds views and preferences.
 * onResume reads the current user each time and sets every row's visibility and click handler, so
 * the screen follows any change in sign-in state when it returns to the front or is recreated. The
 * sign-in flow is launched through MainActivity, and its result is handled in onActivityResult,
 * which sends the user back to MainActivity and starts the sync listeners. A verified user signing
 * out goes through a confirming dialog that also wipes local progress, while an unverified one is
 * signed out at once.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.database.TestDatabase;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.UserDataSync;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

public class AccountStatusActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private SharedPreferences prefs;
    private TextView accountTextView;
    private ImageView statusCircleImageView;
    private RelativeLayout signInLayout;
    private View signInLayoutDivider;
    private RelativeLayout userLayout;
    private View userLayoutDivider;
    private TextView userTextView;
    private RelativeLayout emailLayout;
    private View emailLayoutDivider;
    private TextView emailTextView;
    private TextView syncInfoTextView;
    private RelativeLayout resendVerificationEmailLayout;
    private RelativeLayout syncNowLayout;
    private View signOutDivider;
    private RelativeLayout signOutLayout;
    /**
     * Shared by onActivityResult, the sync-now click and onDestroy. It is null until one of the
     * first two runs, which is why each of them checks for null before creating it.
     */
    private UserDataSync userDataSync;


    /**
     * Clears the whole task and starts MainActivity as its only activity. CLEAR_TASK takes effect
     * only together with NEW_TASK, so back navigation cannot return to this screen or anything
     * below it.
     */
    private void returnToMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Runs from the sign-out dialog's positive button. A separate local UserDataSync, not the
     * field, is created for syncAll, and that call is made before the sign-out request is sent.
     * Local state is cleared only if AuthUI reports success; on failure nothing local is removed
     * and the screen is not rebuilt.
     */
    private void signOut() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        UserDataSync userDataSync = new UserDataSync(this, db);
        userDataSync.syncAll();
        AuthUI.getInstance().signOut(this).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    AppHelper.logMessage(AccountStatusActivity.this, "Sign out: success");
                    AppHelper.logOutUser(AccountStatusActivity.this);
                    // The preference removals are collected in one editor and applied only after
                    // the database has been cleared below.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("statistics_last_reset_time").remove("flags_last_reset_time");
                    editor.remove("max_firestore_version");
                    editor.remove("sharing_url");
                    // TestDatabase is opened with the stored are_primary_categories_chosen flag,
                    // which reads as true when it was never written.
                    boolean primaryCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);
                    TestDatabase db = new TestDatabase(AccountStatusActivity.this, primaryCategoriesChosen);
                    db.clearFlags();
                    db.resetAttempts(true);
                    db.clearLogs();
                    db.clearTests();
                    editor.apply();
                    // recreate runs onCreate and onResume again; with no current user, the sign-in
                    // row is then the only visible row.
                    recreate();
                } else {
                    AppHelper.logMessage(AccountStatusActivity.this, "Sign out: error");
                }
            }
        });
    }

    /**
     * Builds the confirmation dialog without showing it, so the caller must call show. The buttons
     * are recoloured in the show listener because AlertDialog.getButton gives null until the
     * dialog has been shown.
     */
    public AlertDialog createSignOutDialog(final Context context) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("Sign out")
                .setMessage("All of your progress will be removed from this app, and you will need to sign in again to restore it.")
                .setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
                    // signOut only starts the asynchronous request, so the dialog is dismissed
                    // without waiting for its outcome.
                    public void onClick(DialogInterface dialog, int id) {
                        signOut();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppHelper.getAccentColor(context));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(AppHelper.getAccentColor(context));
            }
        });
        return alertDialog;
    }

    /**
     * Only the login request code is handled here, and any other result goes to the superclass.
     * The login branch runs for every result code, so even a cancelled sign-in returns to
     * MainActivity and starts the listeners.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MainActivity.FACEBOOK_LOGIN_REQUEST_CODE) {
            // A verification email is sent only when the sign-in flow reported RESULT_OK.
            if (resultCode == RESULT_OK) {
                AppHelper.sendVerificationEmail(this);
            }
            AppHelper.refreshZendeskIdentity(this);
            returnToMainScreen();
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            // Reuses the field so that onDestroy can later remove the same listeners started here.
            if (userDataSync == null) userDataSync = new UserDataSync(this, db);
            userDataSync.startListeners(null);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed only if the field was created by sign-in or sync now; the local
        // instance made in signOut is not tracked here.
        if (userDataSync != null) userDataSync.removeListeners();
        super.onDestroy();
    }

    /**
     * Only binds views and opens the app_settings preferences. All setup that depends on sign-in
     * state is left to onResume, which runs after this and on every return to the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_status);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        accountTextView = findViewById(R.id.account_textview);
        statusCircleImageView = findViewById(R.id.status_circle_imageview);
        signInLayout = findViewById(R.id.sign_in_layout);
        signInLayoutDivider = findViewById(R.id.sign_in_layout_divider);
        userLayout = findViewById(R.id.user_layout);
        userLayoutDivider = findViewById(R.id.user_layout_divider);
        userTextView = findViewById(R.id.user_textview);
        emailLayout = findViewById(R.id.email_layout);
        emailLayoutDivider = findViewById(R.id.email_layout_divider);
        emailTextView = findViewById(R.id.email_textview);
        syncInfoTextView = findViewById(R.id.sync_info_textview);
        resendVerificationEmailLayout = findViewById(R.id.resend_verification_email_layout);
        syncNowLayout = findViewById(R.id.sync_now_layout);
        signOutDivider = findViewById(R.id.sign_out_divider);
        signOutLayout = findViewById(R.id.sign_out_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The user is read once per resume and captured by the click handlers below, so they act
        // on this snapshot until the next resume.
        final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Stays false when signed out, so every verified-only branch below also treats a missing
        // user as unverified.
        boolean isUserVerified = false;
        if (currentUser != null) {
            isUserVerified = currentUser.isEmailVerified();
        }
        toolbar.setTitle("Account");

        // Long press on the account label opens the user id screen
        accountTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(AccountStatusActivity.this, UserIdActivity.class);
                startActivity(intent);
                return true;
            }
        });

        // The status circle is tinted on every resume with a colour resource that AppHelper picks
        // from the stored preferences.
        int colorResId = AppHelper.getCompatibilityColorRes(prefs);
        Drawable drawable = statusCircleImageView.getDrawable();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, colorResId));

        // Each block below sets both visibility branches explicitly, because the same views are
        // reused across resumes and the sign-in state can change between them.
        if (currentUser != null) {
            signInLayout.setVisibility(View.GONE);
            signInLayoutDivider.setVisibility(View.GONE);
        } else {
            signInLayout.setVisibility(View.VISIBLE);
            signInLayoutDivider.setVisibility(View.VISIBLE);
            signInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result of this sign-in comes back to onActivityResult.
                    MainActivity.launchFacebookLogin(AccountStatusActivity.this);
                }
            });
        }

        if (currentUser != null) {
            userLayout.setVisibility(View.VISIBLE);
            userLayoutDivider.setVisibility(View.VISIBLE);
            userTextView.setText(currentUser.getDisplayName());
        } else {
            userLayout.setVisibility(View.GONE);
            userLayoutDivider.setVisibility(View.GONE);
        }

        if (currentUser != null) {
            emailLayout.setVisibility(View.VISIBLE);
            emailLayoutDivider.setVisibility(View.VISIBLE);
            emailTextView.setText(currentUser.getEmail());
        } else {
            emailLayout.setVisibility(View.GONE);
            emailLayoutDivider.setVisibility(View.GONE);
        }

        // When AppHelper.hasFirestoreUpgrade is false, a verified user sees the working-correctly
        // text and an unverified user sees the verify-your-email text. When it is true, the
        // partially-working text is shown whatever the verification state.
        if (currentUser != null) {
            syncInfoTextView.setVisibility(View.VISIBLE);
            if (!AppHelper.hasFirestoreUpgrade(prefs)) {
                if (isUserVerified) {
                    syncInfoTextView.setText(R.string.sync_is_working_correctly);
                } else {
                    syncInfoTextView.setText(R.string.you_need_to_verify_your_email);
                }
            } else {
                syncInfoTextView.setText(R.string.sync_is_working_partially);
            }
        } else {
            syncInfoTextView.setVisibility(View.GONE);
        }

        if (currentUser != null) {
            if (isUserVerified) {
                resendVerificationEmailLayout.setVisibility(View.GONE);
            } else {
                resendVerificationEmailLayout.setVisibility(View.VISIBLE);
                // A toast appears only on success; a failure is only logged.
                resendVerificationEmailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentUser.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    AppHelper.logMessage(AccountStatusActivity.this, "Verification email resent");
                                    Toast.makeText(AccountStatusActivity.this, "Verification email resent", Toast.LENGTH_SHORT).show();
                                } else {
                                    AppHelper.logMessage(AccountStatusActivity.this, "Resend verification email: error");
                                }
                            }
                        });
                    }
                });
            }
        } else {
            resendVerificationEmailLayout.setVisibility(View.GONE);
        }

        if (currentUser != null) {
            // Sync now is offered only to verified users. Each click restarts the listeners of this
            // screen's UserDataSync before syncAll; onDestroy removes them.
            if (isUserVerified) {
                syncNowLayout.setVisibility(View.VISIBLE);
                syncNowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FirebaseFirestore db = FirebaseFirestore.getInstance();
                        if (userDataSync == null) userDataSync = new UserDataSync(AccountStatusActivity.this, db);
                        userDataSync.startListeners(null);
                        userDataSync.syncAll();
                    }
                });
            } else {
                syncNowLayout.setVisibility(View.GONE);
            }
        } else {
            syncNowLayout.setVisibility(View.GONE);
        }

        if (currentUser != null) {
            signOutDivider.setVisibility(View.VISIBLE);
            signOutLayout.setVisibility(View.VISIBLE);
            signOutLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Verification is checked on the captured user at click time. An unverified
                    // user is signed out immediately without the dialog, and on this path neither
                    // the preferences nor the local database are cleared, unlike in signOut.
                    if (!currentUser.isEmailVerified()) {
                        AuthUI.getInstance().signOut(AccountStatusActivity.this).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    AppHelper.logMessage(AccountStatusActivity.this, "Sign out: success");
                                    AppHelper.logOutUser(AccountStatusActivity.this);
                                    recreate();
                                } else {
                                    AppHelper.logMessage(AccountStatusActivity.this, "Sign out: error");
                                }
                            }
                        });
                    } else {
                        // Verified users must confirm in the dialog, whose positive button runs
                        // signOut with its full local cleanup.
                        AlertDialog signOutDialog = createSignOutDialog(AccountStatusActivity.this);
                        signOutDialog.show();
                    }
                }
            });
        } else {
            signOutDivider.setVisibility(View.GONE);
            signOutLayout.setVisibility(View.GONE);
        }
    }
}

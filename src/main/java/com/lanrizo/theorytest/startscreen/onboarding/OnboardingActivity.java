/*
 * Runs a four-page onboarding flow in a ViewPager2: welcome, test date, data sync and tutorial.
 * Each page is a fragment that reaches the activity only through the
 * WelcomeFragment.OnboardingNavigator callbacks implemented here. Page selection updates a back
 * chevron and four position circles. Finishing, from the close button or the tutorial page, starts
 * MainActivity and closes this screen, and a stored preference sends the user straight on. A login
 * started from the sync page reports back through onActivityResult.
 */
package com.lanrizo.theorytest.startscreen.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.startscreen.MainActivity;

import adapter.UnlockPagerAdapter;

public class OnboardingActivity extends AppCompatActivity
        implements WelcomeFragment.OnboardingNavigator {

    private ViewPager2 viewPager;
    private UnlockPagerAdapter pagerAdapter;
    private ImageView chevronImage;
    private ImageView firstCircle;
    private ImageView secondCircle;
    private ImageView thirdCircle;
    private ImageView fourthCircle;
    private int themeColor;
    private int circleColor;

    /**
     * Page order fixes the indexes used everywhere else: 0 welcome, 1 test date, 2 sync, 3
     * tutorial, which match the four circles in updateCircleColors; all titles are empty strings.
     */
    private UnlockPagerAdapter createPagerAdapter() {
        UnlockPagerAdapter unlockPagerAdapter =
                new UnlockPagerAdapter(getSupportFragmentManager(), getLifecycle());
        unlockPagerAdapter.addFragment(new WelcomeFragment(), "");
        unlockPagerAdapter.addFragment(new TestDateFragment(), "");
        unlockPagerAdapter.addFragment(new SyncDataFragment(), "");
        unlockPagerAdapter.addFragment(new TutorialFragment(), "");
        return unlockPagerAdapter;
    }

    /**
     * The chevron is hidden on the first page, where there is nothing to go back to; INVISIBLE
     * rather than GONE keeps its layout space, so the circles do not shift.
     */
    private void updateChevron(int position) {
        if (position == 0) {
            chevronImage.setVisibility(View.INVISIBLE);
        } else {
            chevronImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every circle is reset to the dim color first and only the one for the page gets the theme
     * color. For example, position 2 highlights the third circle and leaves circles one, two and
     * four dim; a position outside 0 to 3 leaves all four dim.
     */
    private void updateCircleColors(int position) {
        firstCircle.setColorFilter(circleColor);
        secondCircle.setColorFilter(circleColor);
        thirdCircle.setColorFilter(circleColor);
        fourthCircle.setColorFilter(circleColor);
        switch(position) {
            case 0:
                firstCircle.setColorFilter(themeColor);
                break;
            case 1:
                secondCircle.setColorFilter(themeColor);
                break;
            case 2:
                thirdCircle.setColorFilter(themeColor);
                break;
            case 3:
                fourthCircle.setColorFilter(themeColor);
                break;
        }
    }

    @Override
    public void onSyncRequested() {
        // Called from the sync page; onActivityResult handles the result under
        // MainActivity.FACEBOOK_LOGIN_REQUEST_CODE.
        MainActivity.launchFacebookLogin(this);
    }

    @Override
    public void onOnboardingFinished(boolean goToTutorial) {
        // The launching intent's data URI is forwarded so MainActivity still receives it, and
        // finish() removes onboarding from the back stack so Back does not return here.
        Intent intent = MainActivity.createTutorialIntent(this, goToTutorial);
        intent.setData(getIntent().getData());
        startActivity(intent);
        finish();
    }

    @Override
    public void onNextPage() {
        int position = viewPager.getCurrentItem();
        viewPager.setCurrentItem(position + 1, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AppHelper.sendVerificationEmail runs only when the login returned RESULT_OK, while
        // AppHelper.refreshZendeskIdentity runs for any result of that request, a cancel included;
        // other request codes get the default handling.
        if (requestCode == MainActivity.FACEBOOK_LOGIN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                AppHelper.sendVerificationEmail(this);
            }
            AppHelper.refreshZendeskIdentity(this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        // The flag is stored as a string, so Boolean.valueOf gives true only for "true" in any
        // letter case; a missing key falls back to "false" and the flow is shown.
        SharedPreferences preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        String navigationDrawerLearnedAlreadyStr =
                preferences.getString("navigation_drawer_learned", "false");
        boolean navigationDrawerLearnedAlready = Boolean.valueOf(navigationDrawerLearnedAlreadyStr);
        if (navigationDrawerLearnedAlready) {
            // finish() does not end onCreate, so the views below are still set up before the
            // activity closes.
            onOnboardingFinished(false);
        }
        viewPager = findViewById(R.id.onboarding_viewpager);
        pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        firstCircle = findViewById(R.id.first_circle);
        secondCircle = findViewById(R.id.second_circle);
        thirdCircle = findViewById(R.id.third_circle);
        fourthCircle = findViewById(R.id.fourth_circle);
        themeColor = ContextCompat.getColor(this, R.color.onboarding_theme_color);
        circleColor = ContextCompat.getColor(this, R.color.onboarding_circles_color);
        chevronImage = findViewById(R.id.chevron_left_imageview);
        chevronImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = viewPager.getCurrentItem();
                // Without this guard the pager would be asked for page -1 on the first page.
                if (position > 0) {
                    viewPager.setCurrentItem(position - 1, true);
                }
            }
        });
        ImageView closeImage = findViewById(R.id.close_imageview);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing early counts as finishing with the tutorial requested.
                onOnboardingFinished(true);
            }
        });
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selection drives both indicators, and onResume refreshes the chevron again for
                // whatever page is shown when the activity comes back.
                updateChevron(position);
                updateCircleColors(position);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        int position = viewPager.getCurrentItem();
        updateChevron(position);
    }
}

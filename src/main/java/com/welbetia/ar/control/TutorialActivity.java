/*
 * Runs a six-page onboarding pager with Next, Skip and a progress bar, and leaves either by
 * finishing or by opening InitActivity. An intent extra picks the mode: when it is set, leaving
 * only finishes and the don't-show checkbox is hidden; otherwise orientation is locked to
 * landscape and the checkbox writes a showTutorial flag to shared preferences. Page selection and
 * the Next button both keep the button label, Skip visibility and progress in step with the
 * current page.
 */
package com.welbetia.ar.control;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.overlay.activity.TutorialPageFragment;

import com.welbetia.ar.testing.R;

/**
 * Activity class provides tutorial for app
 */
public class TutorialActivity extends AppCompatActivity {

    public ViewPager viewPager;
    public Button nextButton, skipButton;
    public ProgressBar progressBar;
    /**
     * Set from the turorialFromAbout extra in onCreate; true means the tutorial returns to its
     * caller instead of starting InitActivity.
     */
    public Boolean openedFromAbout = false;
    /**
     * Argument key under which each page fragment receives its zero-based position.
     */
    public String positionKey = "FragmentPosition";

    /**
     * Exits the tutorial of the given activity
     *
     * @param activity Tutorial activity to exit
     */
    public static void skipTutorial(TutorialActivity activity) {
        activity.exitTutorial();
    }

    /**
     * Exits from the tutorial into other activities
     */
    public final void exitTutorial() {
        if (openedFromAbout) {
            finish();
        } else {
            // CLEAR_TOP brings an existing InitActivity forward by removing the activities above
            // it, and finish then removes the tutorial itself.
            Intent intent = new Intent(this, InitActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Prepares the Tutorial Activity
     *
     * @param savedInstanceState Hold a bundle of key-value pairs maintained by the application
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //get intent
        Intent intent = getIntent();
        if (intent != null) {
            openedFromAbout = intent.getBooleanExtra("turorialFromAbout", false);
        }
        setContentView(R.layout.activity_tutorial);

        viewPager = findViewById(R.id.tutorial_viewPager);
        // A limit of six on each side keeps every one of the six pages alive once it has been
        // created.
        viewPager.setOffscreenPageLimit(6);
        final FragmentPagerAdapter adapterViewPager = new TutorialPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapterViewPager);
        // The buttons and progress bar are looked up further down; this listener reads them only
        // when a page is selected, which is after they are assigned.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                int pageNumber = position + 1;
                // Position 5 is the last page, so the label becomes Finish, Skip is hidden and the
                // bar is filled.
                if (pageNumber == 6) {
                    nextButton.setText(getString(R.string.finish));
                    skipButton.setVisibility(View.GONE);
                    progressBar.setProgress(100);
                } else {
                    nextButton.setText(getString(R.string.next));
                    skipButton.setVisibility(View.VISIBLE);
                    // 100 / 6 is integer division and gives 16, so page 3 shows 48 and page 5
                    // shows 80; Math.round receives an int here and changes nothing.
                    progressBar.setProgress(Math.round(pageNumber * (100 / 6)));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        nextButton = findViewById(R.id.tutorial_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialNext(v);
            }
        });
        skipButton = findViewById(R.id.tutorial_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipTutorial(TutorialActivity.this);
            }
        });

        CheckBox dontShow = findViewById(R.id.dont_show_again);
        if (openedFromAbout) {
            dontShow.setVisibility(View.GONE);
        } else {
            //lock screen orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            dontShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context applicationContext = getApplicationContext();
                    // A checked box means don't show again, so the stored flag is the inverse of
                    // the checkbox state.
                    boolean showTutorial = !((CheckBox) v).isChecked();
                    SharedPreferences.Editor editor = applicationContext.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE)
                            .edit();
                    editor.putBoolean("showTutorial", showTutorial);
                    // apply writes in the background, so the click does not wait on storage.
                    editor.apply();
                }
            });
        }

        progressBar = findViewById(R.id.tutorial_progress);
        // The first page starts at 16, the same integer step that later pages use.
        progressBar.setProgress(Math.round(100 / 6));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current page index is stored under CurrentFragment.
        outState.putInt("CurrentFragment", viewPager.getCurrentItem());
    }

    /**
     * Aligns ViewPager item click action with the position.
     *
     * @param v View element
     */
    public void tutorialNext(View v) {
        int p = viewPager.getCurrentItem();
        int next_p = p + 1;
        // next_p + 1 == 6 means the pager is about to move to index 5, the last page, so the
        // finish state is shown before the move.
        if (next_p + 1 == 6) {
            //update progress bar progress to match finish label
            progressBar.setProgress(100);
            nextButton.setText(getString(R.string.finish));
            skipButton.setVisibility(View.GONE);
        }
        // On the last page (index 5), next_p reaches 6, which is past the end, so Next exits
        // instead of paging; from index 2, for example, it moves to index 3 with progress 3 * 16 =
        // 48.
        if (next_p == 6) {
            exitTutorial();
        } else {
            progressBar.setProgress(Math.round(next_p * (100 / 6)));
            viewPager.setCurrentItem(next_p);
        }
    }

    /**
     * Adapter that provides customized layout structure for ViewPager fragment in the Tutorial Activity
     */
    public class TutorialPagerAdapter extends FragmentPagerAdapter {
        public TutorialPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Fixed page count, which matches the literal 6 used in the last-page checks above.
            return 6;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = new TutorialPageFragment();
            // Each page gets the activity's intent extras, or an empty bundle when there are none,
            // plus its own position under positionKey.
            Bundle args = getIntent().getExtras();
            if (args == null) {
                args = new Bundle();
            }
            args.putInt(positionKey, position);
            f.setArguments(args);
            return f;
        }
    }
}

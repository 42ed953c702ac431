/*
 * Handles LandingActivity's navigation drawer as one shared instance. A tap records the item id,
 * closes the drawer and opens either the config dialog or the sequence replay. Each opening of the
 * drawer re-checks the item whose id is in checkedItemId. The activity is reached through
 * activityReference, which must be set before either callback does anything.
 */
package app.overlay.activity;

import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.welbetia.ar.control.LandingActivity;
import com.welbetia.ar.testing.R;

import java.lang.ref.WeakReference;

/**
 * The debug drawer of LandingActivity: a tapped item closes the drawer and opens the config
 * dialog or the sequence replay; opening the drawer marks the checked item again.
 */
public enum NavigationStrategy implements DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {
    INSTANCE;

    /**
     * Weak so the shared instance does not keep a destroyed activity alive. A cleared reference
     * makes both callbacks do nothing.
     */
    public WeakReference<LandingActivity> activityReference;
    public int selectedItemId;
    public int checkedItemId;

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        selectedItemId = item.getItemId();
        LandingActivity activity = activityReference == null ? null : activityReference.get();
        if (activity == null) {
            // Returning false leaves the tapped item unselected, although selectedItemId was still
            // recorded.
            return false;
        }
        activity.drawerLayout.closeDrawer(GravityCompat.START);
        if (selectedItemId == R.id.nav_welbetia) {
            activity.onConfigButtonClick(null);
        } else if (selectedItemId == R.id.nav_replay) {
            activity.onReplaySeqButtonClicked(null);
        }
        return true;
    }

    /**
     * Empty, as are the slide and state callbacks; DrawerListener requires all four.
     */
    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        LandingActivity activity = activityReference == null ? null : activityReference.get();
        if (activity != null && activity.navigationMenu != null) {
            MenuItem item = activity.navigationMenu.findItem(checkedItemId);
            // findItem gives null when no menu item has that id, and then nothing is checked.
            if (item != null) {
                item.setChecked(true);
            }
        }
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}

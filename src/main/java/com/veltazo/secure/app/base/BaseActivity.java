/*
 * Gives every screen shared state and hooks. onCreate stores the context and a Handler, then posts
 * onReady so that it runs once per activity, unless the destroyed flag is already set by the time
 * the post runs. onResume and onPause keep the resumed flag. onDestroy sets the destroyed flag,
 * which both the posted guard and isActivityDestroyed read. Subclasses call setupToolbar after
 * setting a layout that holds R.id.toolbar, and the home item then goes to onBackPressed. The
 * AdHelper is made on the first request and kept for the activity's life.
 */
package com.veltazo.secure.app.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.selbelix.library.ad.AdManager;
import com.veltazo.secure.R;
import com.veltazo.secure.helper.SecureStore;
import com.veltazo.secure.util.ad.AdHelper;

/**
 * Common base of the app's screens: context and a main-thread handler for subclasses, the
 * resumed and destroyed flags, the toolbar with its up arrow, and onReady, which runs once after
 * the first resume.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Context context;
    protected Handler handler;
    protected boolean resumed = false;
    private boolean destroyed = false;
    private AdHelper adHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // new Handler() binds to the looper of the calling thread. onCreate runs on the main
        // thread, so everything posted through this handler runs there.
        handler = new Handler();
        // Posted, so it runs after onCreate, onStart and onResume have finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If the activity was destroyed before the post ran, onReady is skipped, so
                // subclasses never set up a screen that is already gone.
                if (!destroyed) {
                    onReady();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so code reached from the pause already sees the screen as
        // not resumed.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow that setupToolbar turns on. Returning true marks the
        // item handled, so the parent class does not handle it again.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once, after the screen has been created and shown.
     */
    public void onReady() {
    }

    public boolean isActivityDestroyed() {
        return destroyed;
    }

    /**
     * Makes the layout's R.id.toolbar the action bar, with an up arrow that goes back.
     */
    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The check avoids a NullPointerException when no action bar was set.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * One listener serves several views, and it tells them apart by the View it receives. A null
     * element in views throws a NullPointerException.
     */
    protected void setClickListeners(View.OnClickListener listener, View... views) {
        for (View view : views) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Builds the ad placements for this user; ads keep this activity as their context.
     */
    protected void initVpn() {
        // isShortPeriodNewUser chooses between the new-user and regular ad units, as AdRulesTest
        // shows with the two start_app units.
        AdManager.loadAdPlacements(this, SecureStore.isShortPeriodNewUser(this));
    }

    protected void showToast(@StringRes int textId, boolean longDuration) {
        Toast.makeText(this, textId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    protected AdHelper getAdHelper() {
        // Created on the first call and reused afterwards, so all callers in this activity share
        // one AdHelper.
        if (adHelper == null) {
            adHelper = new AdHelper(this);
        }
        return adHelper;
    }
}

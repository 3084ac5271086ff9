package com.syrilio.newalbum;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: shows the subclass's layout, sets up its toolbar and hands the
 * toolbar's colours to the subclass once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called with the toolbar's background colour and -1 for a muted colour, so the subclass
     * derives its other colours from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int vibrantColor, int mutedColor);

    /**
     * Sets the subclass's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has finished here, so its views (the control bar) exist.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    /**
     * State shared by the instances of one screen class.
     */
    public static class SharedState {
        /**
         * A screen has a parent when it is listed in activity_000_classes after the first entry,
         * the app's home screen. The theme name is kept for callers and does not change the answer.
         */
        public boolean isParentReachable(AndromoActivity activity, String theme) {
            String[] classNames = activity.getParentClassNamesArray();
            String name = activity.getClass().getName();
            for (int i = 1; i < classNames.length; i++) {
                if (name.equals(activity.getPackageName() + "." + classNames[i])) {
                    return true;
                }
            }
            return false;
        }
    }
}

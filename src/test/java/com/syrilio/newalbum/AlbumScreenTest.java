/*
 * Robolectric tests of the album screen. One starts the app through Host, waits, and checks the
 * text dump for the title, the playback line and four track rows. One checks that the control bar
 * takes the toolbar colours and that its icons are tinted. One checks how AspectRatioImageView
 * sizes itself against its drawable and an optional parent ratio.
 */
package com.syrilio.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.support.v7.app.ActionBar;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syrilio.newalbum.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {

    @Test
    public void launchShowsTheAlbum() throws Exception {
        Host host = Host.start();
        // The screen is read only after this wait, and the assertions below expect the tracks to
        // be loaded.
        host.run("wait 3000");
        String screen = host.show();
        assertTrue(screen, screen.contains("title: New Album"));
        // No track has played yet, so both times are 0:00, which is what TimeFormatter gives for
        // zero.
        assertTrue(screen, screen.contains("track: no track  time: 0:00 / 0:00"));
        String[] titles = {"First Light", "Second Wind", "Third Stone", "Fourth Wall"};
        for (int i = 0; i < titles.length; i++) {
            // Each row starts with two spaces and its index, and a " | " separator follows the
            // title.
            assertTrue(screen, screen.contains("  " + i + " " + titles[i] + " | "));
        }
        // The text after the last row's separator is that row's description.
        assertTrue(screen, screen.contains("Fourth Wall | A playlist holding the rest of the album."));
    }

    @Test
    public void controlBarTakesTheToolbarColours() {
        Audio618313 activity = Host.start().activity();
        // Audio618313 is the first of activity_000_classes: no parent, no up button.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        View controls = activity.findViewById(R.id.music_controls);
        // The bar's background must be a ColorDrawable, or the cast fails.
        assertEquals(ThemeUtils.getAttrColor(activity, R.attr.colorPrimary), ((ColorDrawable) controls.getBackground()).getColor());
        // The expected value is getForegroundColor applied to white: 0x00ffffff | 0xdf000000 =
        // 0xdfffffff.
        assertEquals(tint(0xdfffffff), ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        // Shuffle and repeat are off: dimmed.
        assertEquals(tint(0x6fffffff), ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // 0x6f is half of 0xdf rounded down (223 / 2 = 111), as getInactiveColor computes.
        assertEquals(tint(0x6fffffff), ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    private static PorterDuffColorFilter tint(int color) {
        // SRC_IN keeps the icon's shape and replaces its colour with the given one.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawable() {
        // A 200x100 drawable in 300 of width keeps its 2:1 ratio, which gives 300x150.
        assertEquals("300x150", measure(null, false));
        // A 0.5 ratio on the 300x300 parent caps the space at 150 wide, which gives 150x75.
        assertEquals("150x75", measure("0.5", false));
        // No ancestor has the id: the walk stops at the window's root and nothing caps the space.
        assertEquals("300x150", measure("0.5", true));
    }

    /**
     * Measures a 200x100 drawable in 300x300, capped by a parent ratio when one is given; the
     * parent either has the id or, without it, is a screen's content.
     */
    private static String measure(String parentRatio, boolean inWindow) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect_adjust, "both");
        // Without a parent ratio, only aspect_adjust is set, so the drawable alone decides the
        // size.
        if (parentRatio != null) {
            attrs.addAttribute(R.attr.aspect_parentId, "@id/recycler")
                    .addAttribute(R.attr.aspect_widthRatio, parentRatio)
                    .addAttribute(R.attr.aspect_heightRatio, parentRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(context);
        // This id matches aspect_parentId, so the view finds this parent as its capping ancestor.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
        parent.addView(view);
        if (inWindow) {
            // Clearing the id before the parent is attached makes the lookup fail, which covers
            // the path with no ancestor.
            parent.setId(View.NO_ID);
            Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(parent);
        }
        // The view reports a size fitted to its drawable rather than the exact 300 by 300 it is
        // offered.
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}

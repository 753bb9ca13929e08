/*
 * Checks the app's screens and widgets under Robolectric. Activities are built with setup, which
 * takes them through create, start and resume in one call. Results are then read from the shadows:
 * the next started intent, the latest dialog and view state. The fragment test adds fragments with
 * commitNow, so their views exist by the time the assertion runs.
 */
package com.telvatia.jhzlsy.yw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.telvatia.jhzlsy.yw.base.BaseFragment;
import com.telvatia.jhzlsy.yw.webview.GameWebX5;
import com.telvatia.jhzlsy.yw.widget.AppProgress;
import com.telvatia.jhzlsy.yw.widget.dialog.CommenDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theSplashOpensTheGameAndFinishes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash finishes itself in the same setup pass that starts the game activity.
        assertTrue(splash.isFinishing());
        assertEquals(GameWebX5.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // launched again while the game runs, the splash only brings the game back
        Intent front = new Intent(app, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        assertTrue(Robolectric.buildActivity(SplashActivity.class, front).setup().get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theMainButtonOpensTheGame() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // forum_context is the view whose click opens the game.
        main.findViewById(R.id.forum_context).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GameWebX5.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void theProgressShowsOnceWithItsAnimationAndHides() {
        MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
        page.showAppProgress();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof AppProgress && progress.isShowing());
        ImageView image = progress.findViewById(R.id.progress_app_img);
        assertTrue(((AnimationDrawable) image.getDrawable()).isRunning());
        // A second show reuses the dialog already shown instead of creating another.
        page.showAppProgress();
        assertSame(progress, ShadowDialog.getLatestDialog());
        page.hideAppProgress();
        assertFalse(progress.isShowing());
    }

    @Test
    public void theDialogCancelsQuietlyAndConfirmsAfterClosing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CommenDialog dialog = new CommenDialog(main, "Title", "Message");
        boolean[] confirmed = new boolean[1];
        dialog.show();
        Dialog shown = ShadowDialog.getLatestDialog();
        // Set after show, the listener records whether the dialog was already hidden when confirm
        // called it, so confirmed[0] is true only if the dialog closes before the callback runs.
        dialog.setAlertListener(() -> confirmed[0] = !shown.isShowing());
        assertEquals("Title", ((TextView) shown.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Message", ((TextView) shown.findViewById(R.id.tvContent)).getText().toString());

        // Cancel hides the dialog without calling the listener, so confirmed[0] stays false.
        shown.findViewById(R.id.tv_cancel).performClick();
        assertFalse(shown.isShowing());
        assertFalse(confirmed[0]);

        // The same dialog can be shown again after a cancel.
        dialog.show();
        shown.findViewById(R.id.tv_confirm).performClick();
        assertFalse(shown.isShowing());
        assertTrue(confirmed[0]);
    }

    /**
     * Counts onLazyLoad calls so the test can see how often loading happens. initView does
     * nothing, and the splash layout only supplies a valid layout id.
     */
    public static class LazyFragment extends BaseFragment {
        int loads;

        @Override
        protected void initView(View rootView) {
        }

        @Override
        protected int getLayoutId() {
            return R.layout.activity_splash;
        }

        @Override
        public void onLazyLoad() {
            loads++;
        }
    }

    @Test
    public void aFragmentLoadsOnceWhenVisibleAndPrepared() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LazyFragment fragment = new LazyFragment();
        // Hidden before it is added, the fragment must not load when its view is created.
        fragment.setUserVisibleHint(false);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals(0, fragment.loads);
        fragment.setUserVisibleHint(true);
        // A repeated true hint must not load a second time.
        fragment.setUserVisibleHint(true);
        assertEquals(1, fragment.loads);

        LazyFragment visible = new LazyFragment();
        // Marked visible before it has a view: nothing loads until commitNow creates the view, and
        // then it loads once.
        visible.setUserVisibleHint(true);
        assertEquals(0, visible.loads);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, visible).commitNow();
        assertEquals(1, visible.loads);
    }
}

package jp.selmetia.app.Selmetia0021;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Starts the app from its launcher intent and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idleFor(0);
    }

    /** Runs what is due on the main looper after the given time on its clock. */
    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits in real time for the game's timers, then runs what they posted. */
    protected void waitReal(long millis) throws InterruptedException {
        Thread.sleep(millis);
        idleFor(0);
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) screen().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps the view and lets the screen change finish. */
    protected void tap(View view) {
        shadowOf(view).checkedPerformClick();
        idleFor(600);
    }

    protected void tap(int id) {
        tap(view(id));
    }

    /** Drags the view from where it lies so that its top-left corner ends at (x, y). */
    protected void drag(View view, int x, int y) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, view.getLeft(), view.getTop()));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, y));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    protected AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the menu from the current screen's menu button and picks an entry. */
    protected void choose(int entry) {
        tap(R.id.menu_button);
        shadowOf(dialog()).clickOnItem(entry);
        idleFor(600);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    protected boolean played(String sound) throws Exception {
        Field field = MainActivity.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return shadowOf((SoundPool) field.get(activity))
                .wasPathPlayed(activity.getFilesDir() + "/" + activity.fileNames.get("sound:" + sound));
    }
}

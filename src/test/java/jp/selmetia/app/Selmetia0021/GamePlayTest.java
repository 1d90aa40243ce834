/*
 * Plays rounds of the sorting game through the UI. A test starts from the title, waits out the
 * countdown, then drags the stage items tagged "trash" onto the recycle machine or the trash box.
 * It then checks points, sounds, the clear popup and the saved total. The countdown and the game
 * clock tick in real time, so the tests pair real sleeps with main-looper idling. One test sets
 * the fragment's timeCount field through reflection to fix the score's base.
 */
package jp.selmetia.app.Selmetia0021;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.selmetia.app.Selmetia0021.Garbage.GameCollectionFragment;
import jp.selmetia.app.Selmetia0021.Garbage.GameHowToFragment;
import jp.selmetia.app.Selmetia0021.Garbage.GamePlayFragment;
import jp.selmetia.app.Selmetia0021.Garbage.GameTitleFragment;

public class GamePlayTest extends AppTestCase {

    /** Opens the game and waits through its countdown. */
    private void startRound() throws InterruptedException {
        tap(R.id.button01);
        waitCountdown();
    }

    /** The countdown starts 750 ms after the round is prepared; the clock runs 1 s after it ends. */
    private void waitCountdown() throws InterruptedException {
        // 750 ms of looper time starts the countdown, 3300 ms of real time lets its three steps
        // pass, and 1000 ms more starts the clock.
        idleFor(750);
        waitReal(3300);
        idleFor(1000);
    }

    private List<ImageButton> items() {
        FrameLayout stage = view(R.id.stage_view);
        List<ImageButton> items = new ArrayList<ImageButton>();
        for (int i = 0; i < stage.getChildCount(); i++) {
            // Only children tagged "trash" are items; other stage children are skipped.
            if ("trash".equals(stage.getChildAt(i).getTag())) items.add((ImageButton) stage.getChildAt(i));
        }
        return items;
    }

    /** Drops the item on the bin that takes it, or on the other one. */
    private void drop(ImageButton item, boolean right) {
        // Item ids of 3 and below are taken as recyclable. right with a recyclable item picks the
        // recycle machine, and any other case picks the trash box. The drop lands 10 px inside the
        // bin's corner.
        boolean recyclable = item.getId() <= 3;
        View bin = view(recyclable == right ? R.id.recycle_machine : R.id.trash_box);
        drag(item, bin.getLeft() + 10, bin.getTop() + 10);
    }

    private void sortAll() {
        for (ImageButton item : items()) drop(item, true);
        // 600 ms lets the clear popup open after the last item.
        idleFor(600);
    }

    @Test
    public void howToShowsImageAndTextAndCloses() throws Exception {
        tap(R.id.button03);
        assertTrue(screen() instanceof GameHowToFragment);
        assertTrue(played("button"));
        assertNotNull(((android.widget.ImageView) view(R.id.howto_image_view)).getDrawable());
        assertTrue(text(R.id.howto_text_view).startsWith("画面のごみを指でドラッグして"));
        tap(R.id.button06);
        assertTrue(screen() instanceof GameTitleFragment);
    }

    @Test
    public void playCountsDownScoresAndClears() throws Exception {
        tap(R.id.button01);
        assertTrue(screen() instanceof GamePlayFragment);
        idleFor(750);
        // 750 ms after opening, the count shows 3 and its sound plays.
        assertEquals("3", text(R.id.count_label));
        assertTrue(played("countdown"));
        waitReal(1500);
        assertEquals("2", text(R.id.count_label));
        waitReal(1000);
        assertEquals("1", text(R.id.count_label));
        waitReal(800);
        idleFor(1000);
        // Back is free again once play starts, and the sheet over the stage is hidden.
        assertFalse(activity.back_locked);
        assertEquals(View.INVISIBLE, view(R.id.sheet_view).getVisibility());

        List<ImageButton> items = items();
        assertEquals(6, items.size());
        // A wrong bin at 0 points stays at 0 and the item slides back to where its drag began.
        ImageButton first = items.get(0);
        // Moves the item first, so its return spot is (140, 200) and not where it started.
        drag(first, 140, 200);
        drop(first, false);
        assertTrue(played("NG"));
        assertEquals("0", text(R.id.points_label));
        assertNotEquals(140, first.getLeft());
        // 400 ms finishes the slide back.
        idleFor(400);
        assertEquals(140, first.getLeft());
        assertEquals(200, first.getTop());

        // 100 for the first OK in the first 10 s, then x1.2 for each within a second.
        drop(first, true);
        assertTrue(played("OK"));
        assertEquals("100", text(R.id.points_label));
        // Each of the next four drops falls in the combo and scores 120, so 100 + 4 × 120 = 580,
        // and the sixth drop brings 700.
        for (int i = 1; i < 5; i++) drop(items.get(i), true);
        assertTrue(played("combo"));
        assertEquals("580", text(R.id.points_label));
        assertEquals(View.INVISIBLE, view(R.id.clear_view).getVisibility());
        // The popup shows the clock as it stands at clearing, before ticks still queued run.
        waitReal(0);
        String time = text(R.id.time_label);
        drop(items.get(5), true);
        idleFor(600);
        assertEquals(View.VISIBLE, view(R.id.clear_view).getVisibility());
        assertEquals("700", text(R.id.clear_points_label));
        assertEquals("700", text(R.id.clear_total_points_label));
        assertEquals(time, text(R.id.clear_time_label));
        // The round's 700 is added to a zero total and saved.
        assertEquals(700, prefs().getLong("totalPoints", 0));

        tap(R.id.button08);
        assertTrue(screen() instanceof GameTitleFragment);
    }

    @Test
    public void pauseHoldsTheClockAndEndsTheGameOnYes() throws Exception {
        startRound();
        tap(R.id.stop_button);
        assertEquals("ゲームをやめますか？", shadowOf(dialog()).getMessage().toString());
        String time = text(R.id.time_label);
        waitReal(300);
        // The clock holds while the dialog is up.
        assertEquals(time, text(R.id.time_label));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitReal(300);
        assertNotEquals(time, text(R.id.time_label));

        // Back on the dialog resumes play too.
        tap(R.id.stop_button);
        time = text(R.id.time_label);
        dialog().onBackPressed();
        waitReal(300);
        assertNotEquals(time, text(R.id.time_label));

        tap(R.id.stop_button);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(600);
        assertTrue(screen() instanceof GameTitleFragment);
    }

    @Test
    public void leavingMidGameStopsTheClock() throws Exception {
        startRound();
        // Keeps a reference to the label, because the game screen is gone after back.
        TextView clock = view(R.id.time_label);
        activity.onBackPressed();
        idleFor(600);
        assertTrue(screen() instanceof GameTitleFragment);
        // The first sleep lets any tick already due land before the clock is read.
        waitReal(100);
        String time = clock.getText().toString();
        waitReal(300);
        assertEquals(time, clock.getText().toString());
    }

    @Test
    public void clearPopupRetriesWithNewItemsAndOpensTheCollection() throws Exception {
        startRound();
        List<ImageButton> before = items();
        sortAll();
        tap(R.id.button10);
        // Retry locks back during the new countdown and hides the popup.
        assertTrue(activity.back_locked);
        assertEquals(View.INVISIBLE, view(R.id.clear_view).getVisibility());
        waitCountdown();
        List<ImageButton> after = items();
        assertEquals(6, after.size());
        // None of the new items is an old button object, so the stage is filled afresh.
        for (ImageButton item : after) assertFalse(before.contains(item));

        sortAll();
        assertEquals(View.VISIBLE, view(R.id.clear_view).getVisibility());
        tap(R.id.button09);
        idleFor(600);
        assertTrue(screen() instanceof GameCollectionFragment);
        // Opening the collection from the popup leaves the openCollection flag false.
        assertFalse(activity.openCollection);
    }

    @Test
    public void scoreFallsWithTimeAndComboRaisesIt() throws Exception {
        startRound();
        Field timeCount = GamePlayFragment.class.getDeclaredField("timeCount");
        timeCount.setAccessible(true);
        // With timeCount at 250, the first correct drop is worth 60 and the next, in combo, 72,
        // for a total of 132. A wrong drop then takes 100, leaving 32.
        timeCount.setInt(screen(), 250);
        List<ImageButton> items = items();
        drop(items.get(0), true);
        assertEquals("60", text(R.id.points_label));
        drop(items.get(1), true);
        assertEquals("132", text(R.id.points_label));
        drop(items.get(2), false);
        assertEquals("32", text(R.id.points_label));
    }
}

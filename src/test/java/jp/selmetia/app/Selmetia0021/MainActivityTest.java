/*
 * Checks the main activity through helpers inherited from AppTestCase: which screen opens first,
 * the menu dialog's four entries and the screen each one opens, how back presses depend on
 * back_locked, the PDF intents and sound playback. Each test reads the current fragment through
 * screen(). After a dialog click or a back press, it calls idleFor(600) so pending work runs
 * before it asserts.
 */
package jp.selmetia.app.Selmetia0021;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Test;

import java.util.Arrays;

import jp.selmetia.app.Selmetia0021.Garbage.GameHowToFragment;
import jp.selmetia.app.Selmetia0021.Garbage.GamePlayFragment;
import jp.selmetia.app.Selmetia0021.Garbage.GameTitleFragment;
import jp.selmetia.app.Selmetia0021.Garbage.MultilingualFragment;
import jp.selmetia.app.Selmetia0021.Generic.ContactFragment;

public class MainActivityTest extends AppTestCase {

    @Test
    public void launcherOpensGameTitle() {
        assertTrue(screen() instanceof GameTitleFragment);
        assertEquals("game", activity.viewCode);
        assertNotNull(((ImageView) view(R.id.title_image_view)).getDrawable());
        for (int id : new int[]{R.id.button01, R.id.button02, R.id.button03}) {
            assertNotNull(((ImageButton) view(id)).getDrawable());
        }
    }

    @Test
    public void menuListsEntriesAndEachOpensItsScreen() {
        tap(R.id.menu_button);
        assertEquals(Arrays.asList("ごみ分別ゲーム", "外国語ガイド", "問い合わせ先", "施設案内"),
                Arrays.asList(shadowOf(dialog()).getItems()));
        // Index 1 is the second entry, the foreign-language guide, so the multilingual fragment
        // and its title are expected next.
        shadowOf(dialog()).clickOnItem(1);
        idleFor(600);
        assertTrue(screen() instanceof MultilingualFragment);
        assertEquals("外国語ガイド", text(R.id.title_label));
        choose(2);
        assertTrue(screen() instanceof ContactFragment);
        assertEquals("問い合わせ先", text(R.id.title_label));
        choose(3);
        // Entry 3 has no fragment type to check, so it is identified by the viewCode contact3.
        assertEquals("contact3", activity.viewCode);
        assertEquals("施設案内", text(R.id.title_label));
        choose(0);
        assertTrue(screen() instanceof GameTitleFragment);
    }

    @Test
    public void backPopsModalIsHeldWhileLockedAndLeavesFromTopLevel() {
        tap(R.id.button03);
        assertTrue(screen() instanceof GameHowToFragment);
        activity.onBackPressed();
        idleFor(600);
        assertTrue(screen() instanceof GameTitleFragment);

        // Starting play sets back_locked, so the next back press must leave GamePlayFragment on
        // screen.
        tap(R.id.button01);
        assertTrue(activity.back_locked);
        activity.onBackPressed();
        idleFor(600);
        assertTrue(screen() instanceof GamePlayFragment);

        // Clearing the lock by hand lets the first press leave play, and the second press, made
        // from the top level, finishes the activity.
        activity.back_locked = false;
        activity.onBackPressed();
        idleFor(600);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void multilingualButtonsOpenEachLanguagesPdf() {
        choose(1);
        String[] languages = {"English", "Chinese", "Korean"};
        int[] buttons = {R.id.pdf_button1, R.id.pdf_button2, R.id.pdf_button3};
        for (int i = 0; i < 3; i++) {
            tap(buttons[i]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/pdf", intent.getType());
            assertEquals("content://jp.selmetia.app.Selmetia0021.fileprovider/files/" + languages[i] + ".pdf",
                    intent.getData().toString());
            // Without this flag the app that views the PDF could not read the content URI.
            assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void eachSoundPlaysItsOwnFile() throws Exception {
        for (String sound : new String[]{"button", "countdown", "OK", "NG", "combo", "complete"}) {
            // Asserting false first shows that each sound is reported only after its own soundPlay
            // call.
            assertFalse(played(sound));
            activity.soundPlay(sound);
            assertTrue(sound, played(sound));
        }
    }
}

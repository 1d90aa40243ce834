/*
 * Drives the collection and feeding screens from seeded preferences. Each test writes the points
 * and the collection string, opens the collection, and then checks cards, feed buttons, point
 * costs and the screens reached after feeding. Timings mix main-looper time with real sleeps,
 * because feeding waits on the game's real-time timers before running its posted steps.
 */
package jp.selmetia.app.Selmetia0021;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.selmetia.app.Selmetia0021.Garbage.CollectionView;
import jp.selmetia.app.Selmetia0021.Garbage.GameCollectionFragment;
import jp.selmetia.app.Selmetia0021.Garbage.GameCompleteFragment;
import jp.selmetia.app.Selmetia0021.Garbage.GameEatFragment;
import jp.selmetia.app.Selmetia0021.Garbage.GameItemFragment;

public class CollectionTest extends AppTestCase {

    /**
     * Every code from 0_1 to 3_3. The tests treat this list as a finished collection.
     */
    private static final String ALL = "0_1,0_2,0_3,1_1,1_2,1_3,2_1,2_2,2_3,3_1,3_2,3_3";

    private void openCollection(long points, String collection) {
        // commit writes synchronously, so the collection screen that the tap builds reads these
        // values.
        prefs().edit().putLong("totalPoints", points).putString("collection", collection).commit();
        tap(R.id.button02);
    }

    /** The item buttons of a card: the collected slots. */
    private List<ImageButton> buttons(ViewGroup card) {
        List<ImageButton> buttons = new ArrayList<ImageButton>();
        for (int i = 0; i < card.getChildCount(); i++) {
            // The check is for ImageButton, not ImageView, so a card's group image, a plain
            // ImageView, is not counted among the slots.
            if (card.getChildAt(i) instanceof ImageButton) buttons.add((ImageButton) card.getChildAt(i));
        }
        return buttons;
    }

    /** The feed buttons, one per named group. */
    private List<ImageButton> feedButtons() {
        return buttons((FrameLayout) view(R.id.g_buttons_view));
    }

    private void feed(int group) {
        tap(feedButtons().get(group));
        // Confirms the feeding dialog, then idleFor(0) runs what the confirm posted.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }

    @Test
    public void collectionShowsPointsCardsAndOpensCollectedItems() {
        // The codes are out of order, yet 1_2 still lands on the card at index 1 and nothing lands
        // on index 2.
        openCollection(250, "1_2,0_1");
        assertTrue(screen() instanceof GameCollectionFragment);
        assertEquals("250", text(R.id.total_points_label));
        RelativeLayout cards = view(R.id.collection_view);
        // One card per group, four in all.
        assertEquals(4, cards.getChildCount());
        CollectionView bottles = (CollectionView) cards.getChildAt(1);
        assertEquals("びん", ((TextView) bottles.getChildAt(1)).getText().toString());
        assertNotNull(((ImageView) bottles.getChildAt(0)).getDrawable());
        assertEquals(1, buttons(bottles).size());
        assertEquals(0, buttons((ViewGroup) cards.getChildAt(2)).size());

        tap(buttons(bottles).get(0));
        assertTrue(screen() instanceof GameItemFragment);
        assertEquals("ジュースのびん", text(R.id.recycle_name_label));
        assertEquals("中をすすいでから出そう。", text(R.id.recycle_text_view));
        assertNotNull(((ImageView) view(R.id.recycle_image_view)).getDrawable());
        // Opening an already collected item shows no dialog, unlike the item reached by feeding.
        assertNull(dialog());
        tap(R.id.button06);
        assertTrue(screen() instanceof GameCollectionFragment);
    }

    @Test
    public void aPartialRowOfItemsStaysInsideItsCard() throws Exception {
        File file = new File(activity.getFilesDir(), activity.fileNames.get("data:game_parameter"));
        String plist = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // $0 keeps the matched opening of the items array and adds one extra item after it, so a
        // row of slots ends partly filled.
        plist = plist.replaceFirst("<key>items</key>\\s*<array>", "$0<dict><key>name</key><string>x</string></dict>");
        Files.write(file.toPath(), plist.getBytes("UTF-8"));
        openCollection(0, "");
        ViewGroup card = (ViewGroup) ((RelativeLayout) view(R.id.collection_view)).getChildAt(0);
        View lastSlot = card.getChildAt(card.getChildCount() - 1);
        // The card's height must take in the last slot even when its row is not full.
        assertTrue(lastSlot.getBottom() <= card.getHeight());
    }

    @Test
    public void feedSpendsPointsSavesANewItemAndShowsIt() throws Exception {
        openCollection(500, "");
        tap(R.id.button11);
        assertTrue(screen() instanceof GameEatFragment);
        assertEquals("500", text(R.id.total_points_label));
        assertEquals(3, feedButtons().size());
        for (ImageButton button : feedButtons()) assertTrue(button.isEnabled());

        tap(feedButtons().get(0));
        assertEquals("びんをたべさせますか？", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        // Feeding costs 100, so 500 becomes 400.
        assertEquals(400, prefs().getLong("totalPoints", 0));
        String item = prefs().getString("collection", "");
        // For feed button 0, the test accepts any code from group 0 or group 1.
        assertTrue(item, item.matches("[01]_[123]"));
        assertEquals(View.VISIBLE, view(R.id.eating_view).getVisibility());
        assertTrue(activity.back_locked);
        // Back is locked while eating, so this press leaves the screen unchanged.
        activity.onBackPressed();
        idleFor(600);
        assertTrue(screen() instanceof GameEatFragment);

        // The real sleep lets the eating timer fire, and the 900 ms then runs the steps it posted.
        waitReal(1000);
        idleFor(900);
        assertTrue(screen() instanceof GameItemFragment);
        assertEquals("新しいなかまを手に入れた！", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog is confirmed and 2500 ms pass, the close button shows.
        idleFor(2500);
        assertTrue(screen() instanceof GameItemFragment);
        assertEquals(View.VISIBLE, view(R.id.button06).getVisibility());
    }

    @Test
    public void feedButtonsFollowCollectionAndPoints() {
        // A complete group is disabled while the pool is complete too.
        openCollection(100, "0_1,0_2,0_3,1_1,1_2,1_3");
        tap(R.id.button11);
        // 100 points, exactly the cost, keeps group 1 enabled. The 99 points below disable every
        // group.
        assertFalse(feedButtons().get(0).isEnabled());
        assertTrue(feedButtons().get(1).isEnabled());
        tap(R.id.button06);

        // An incomplete pool enables every group.
        prefs().edit().putString("collection", "0_1,1_1,1_2,1_3").commit();
        tap(R.id.button11);
        for (ImageButton button : feedButtons()) assertTrue(button.isEnabled());
        tap(R.id.button06);

        // Too few points disable every group.
        prefs().edit().putLong("totalPoints", 99).commit();
        tap(R.id.button11);
        for (ImageButton button : feedButtons()) assertFalse(button.isEnabled());
    }

    @Test
    public void feedingTheLastItemLeadsToTheCompleteScreen() throws Exception {
        // Every code but 2_3 is collected, so feed button 1 can only add 2_3, which is appended at
        // the end.
        openCollection(100, ALL.replace(",2_3", ""));
        tap(R.id.button11);
        assertFalse(feedButtons().get(0).isEnabled());
        feed(1);
        assertTrue(prefs().getString("collection", "").endsWith(",2_3"));
        waitReal(1000);
        idleFor(900);
        assertTrue(screen() instanceof GameItemFragment);
        assertEquals("ツナのかん", text(R.id.recycle_name_label));
        // For the last item, the close button stays hidden and back stays locked. The dialog
        // ignores back too.
        assertEquals(View.INVISIBLE, view(R.id.button06).getVisibility());
        assertTrue(activity.back_locked);
        dialog().onBackPressed();
        assertTrue(dialog().isShowing());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The complete screen replaces the item screen between 1900 and 2600 ms after the dialog
        // is confirmed.
        idleFor(1900);
        assertTrue(screen() instanceof GameItemFragment);
        idleFor(700);
        assertTrue(screen() instanceof GameCompleteFragment);
    }

    @Test
    public void completeCollectionOpensTheCompleteScreen() throws Exception {
        openCollection(0, ALL);
        tap(R.id.button11);
        // With the collection full, button11 goes straight to the complete screen instead of
        // feeding, even at 0 points.
        assertTrue(screen() instanceof GameCompleteFragment);
        assertTrue(played("complete"));
        assertEquals(View.INVISIBLE, view(R.id.textbox_view).getVisibility());
        // The text box shows once 1000 ms have passed after the screen opened.
        idleFor(1000);
        assertEquals(View.VISIBLE, view(R.id.textbox_view).getVisibility());
        assertEquals("おめでとう！図鑑のなかまが全部そろったよ。", text(R.id.message_label));
        tap(R.id.button06);
        assertTrue(screen() instanceof GameCollectionFragment);
    }
}

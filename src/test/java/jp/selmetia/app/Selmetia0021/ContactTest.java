/*
 * Checks the contact screens picked from the menu. Rows come straight from the list adapter, and a
 * label counts as a link when its text holds a URLSpan. Pushed screens are built as modals with
 * anchor arguments, to test scrolling and the way back. The last test follows the profile row into
 * ProfileFragment and back.
 */
package jp.selmetia.app.Selmetia0021;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import jp.selmetia.app.Selmetia0021.Garbage.MultilingualFragment;
import jp.selmetia.app.Selmetia0021.Garbage.ProfileFragment;
import jp.selmetia.app.Selmetia0021.Generic.ContactFragment;

public class ContactTest extends AppTestCase {

    private View row(int position) {
        ListView list = view(R.id.contact_list_view);
        // A null convertView makes the adapter build a fresh row, apart from whatever the ListView
        // has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static TextView label(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    private static boolean linked(TextView label) {
        // A label counts as linked only when its text is Spanned and carries at least one URLSpan.
        return label.getText() instanceof Spanned
                && ((Spanned) label.getText()).getSpans(0, label.length(), URLSpan.class).length > 0;
    }

    @Test
    public void contactListShowsRowsAndOpensTheMap() {
        // Menu entry 2 opens a contact list of 12 rows.
        choose(2);
        ListAdapter adapter = ((ListView) view(R.id.contact_list_view)).getAdapter();
        assertEquals(12, adapter.getCount());
        assertEquals("ごみの収集", label(row(0), R.id.text_label).getText().toString());

        View full = row(1);
        assertEquals("環境事業課", label(full, R.id.text_label).getText().toString());
        for (int id : new int[]{R.id.tel_label, R.id.fax_label, R.id.mail_label, R.id.url_label, R.id.comment_label}) {
            assertEquals(View.VISIBLE, full.findViewById(id).getVisibility());
        }
        assertTrue(linked(label(full, R.id.tel_label)));
        assertTrue(linked(label(full, R.id.url_label)));
        assertTrue(linked(label(full, R.id.mail_label)));

        View telOnly = row(2);
        assertEquals(View.VISIBLE, telOnly.findViewById(R.id.tel_label).getVisibility());
        // A row with only a phone number hides every other field and the address button.
        for (int id : new int[]{R.id.fax_label, R.id.mail_label, R.id.url_label, R.id.comment_label, R.id.address_button}) {
            assertEquals(View.GONE, telOnly.findViewById(id).getVisibility());
        }

        // ad "0": phone and web stay plain text, mail is still linked.
        View noAd = row(5);
        assertFalse(linked(label(noAd, R.id.tel_label)));
        assertFalse(linked(label(noAd, R.id.url_label)));
        assertTrue(linked(label(noAd, R.id.mail_label)));

        full.findViewById(R.id.address_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The map intent uses a geo URI: latitude and longitude, then the row's name in
        // parentheses.
        assertEquals("geo:0,0?q=34.8164,135.5686(環境事業課)", intent.getData().toString());
    }

    /**
     * Builds the arguments of a pushed contact screen. pushed shows the back button, and anchor
     * with subAnchor picks the row to scroll to.
     */
    private void push(int anchor, int subAnchor) {
        ContactFragment pushed = new ContactFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("pushed", true);
        arguments.putString("viewCode", "contact1");
        arguments.putInt("anchor", anchor);
        arguments.putInt("subAnchor", subAnchor);
        pushed.setArguments(arguments);
        activity.addModal(pushed);
        idleFor(600);
    }

    @Test
    public void pushedContactShowsBackScrollsToAnchorAndReturns() {
        choose(1);
        push(2, 2);
        assertEquals(View.VISIBLE, view(R.id.back_button).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.menu_button).getVisibility());
        assertEquals("問い合わせ先", text(R.id.title_label));
        // Anchor 2 with subAnchor 2 scrolls so that row 6 is the first visible row.
        assertEquals(6, ((ListView) view(R.id.contact_list_view)).getFirstVisiblePosition());
        tap(R.id.back_button);
        // Back pops the modal, which rebuilds the screen chosen before it.
        assertTrue(screen() instanceof MultilingualFragment);
    }

    @Test
    public void anchorWithoutMatchingRowScrollsToItsCategory() {
        push(2, 9);
        // No row matches subAnchor 9, so the list scrolls to row 4, the category row.
        assertEquals(4, ((ListView) view(R.id.contact_list_view)).getFirstVisiblePosition());
    }

    @Test
    public void profileRowOpensProfileAndCloseReturns() {
        choose(3);
        ListAdapter adapter = ((ListView) view(R.id.contact_list_view)).getAdapter();
        View profile = row(adapter.getCount() - 1);
        assertEquals(View.GONE, profile.findViewById(R.id.text_label).getVisibility());
        // The profile row's address button opens the profile as a modal. Closing it rebuilds the
        // contact screen of menu entry 3.
        profile.findViewById(R.id.address_button).performClick();
        idleFor(600);
        assertTrue(screen() instanceof ProfileFragment);
        assertTrue(text(R.id.profile_text_view).startsWith("リサイクルが大好き"));
        assertNotNull(((android.widget.ImageView) view(R.id.profile_image_view)).getDrawable());
        tap(R.id.button06);
        assertTrue(screen() instanceof ContactFragment);
        assertEquals("施設案内", text(R.id.title_label));
    }
}

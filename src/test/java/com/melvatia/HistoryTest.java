/*
 * Robolectric test of the History screen. Entries are stored under history/u1 in Firebase, Home is
 * opened with History chosen from the drawer, and the list is checked for order, names, type icons
 * and dates. It is then filtered through the search box, and one entry is deleted through a
 * confirmation dialog. The database is read back after the unknown caller is named, after the
 * dates are shown and after the delete. The test covers both what the screen shows and what it
 * writes.
 */
package com.melvatia;

import static com.melvatia.AppTest.app;
import static com.melvatia.AppTest.idle;
import static com.melvatia.AppTest.row;
import static com.melvatia.AppTest.text;
import static com.melvatia.AppTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.database.FirebaseDatabase;
import com.melvatia.DatabaseModels.HistoryM;
import com.melvatia.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** The drawer's History lists history/<uid> live, with icons by type, names from contacts, search and delete. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Every entry refers to message m1 and user u1, has the text "Reply to <id>", no picture and
     * the same date; only number, name, type and incoming type vary.
     */
    private static void history(String id, String number, String name, String type, String incomingType) {
        FirebaseDatabase.getInstance().getReference("history").child("u1").child(id).setValue(new HistoryM(id, "m1", "u1",
                number, null, name, "Reply to " + id, "Dec 17, 2026 02:30 PM", type, incomingType));
    }

    /**
     * Returns the drawable resource the icon was created from, through the Robolectric shadow, so
     * it can be compared with R.drawable ids.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void historyListsEntriesWithNamesIconsAndDatesAndSearchesAndDeletes() throws Exception {
        AppTest.phone();
        AppTest.signedIn("u1", "+15550000000");
        // Ann Lee's local "(555) 123-4567", read with the US SIM set below, matches h1's
        // +15551234567; that match is how the entry stored as "unknown" gets her name.
        AppTest.contacts("Ann Lee", "(555) 123-4567");
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        history("h1", "+15551234567", "unknown", "CALL", null);
        history("h2", "+15559876543", "Bob", "FACEBOOK", null);
        // h3 is GENERAL with incoming type MESSAGE, and its row is expected to show the message
        // icon.
        history("h3", "+15551112222", "Cy", "GENERAL", "MESSAGE");
        idle();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.rlHistory).performClick();
        idle();
        // The extra idle time gives the contact lookup and its write back to history/u1/h1 time to
        // finish before the list is checked.
        AppTest.idleFor(1000);
        RecyclerView list = home.findViewById(R.id.rvHistory);
        assertEquals(3, list.getAdapter().getItemCount());

        // Newest first; the unknown caller is named from the phone's contacts, in the list and the database.
        View call = row(list, 2);
        // h1 was stored first and is at position 2, while h3 is at 0; all dates are equal, so this
        // order cannot come from the date.
        assertEquals("Ann Lee", text(call, R.id.tvName));
        assertEquals("Ann Lee", value("history/u1/h1", HistoryM.class).getUserName());
        assertEquals("Reply to h1", text(call, R.id.tvMessage));
        assertEquals(R.drawable.ic_call_list, icon(call));
        assertEquals("Bob", text(row(list, 1), R.id.tvName));
        assertEquals(R.drawable.ic_fb, icon(row(list, 1)));
        assertEquals(R.drawable.ic_message, icon(row(list, 0)));

        // An afternoon date reads back as written, on screen and in the database.
        assertEquals("Dec 17, 2026 02:30 PM", text(call, R.id.tvDate));
        // The stored date of every entry must still read exactly as written after the screen has
        // shown it.
        for (String id : new String[]{"h1", "h2", "h3"}) {
            assertEquals("Dec 17, 2026 02:30 PM", value("history/u1/" + id, HistoryM.class).getDate());
        }

        // Search by name. The rows had shown pictures; rebound to entries without one, they show none.
        for (int i = 0; i < 3; i++) {
            ((ImageView) row(list, i).findViewById(R.id.iv_userImage)).setImageResource(R.drawable.ic_fb);
        }
        ((EditText) home.findViewById(R.id.etSearch)).setText("ann");
        // The filter is applied after the text changes, so the test waits for the single match
        // before checking it.
        AppTest.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        View found = row(list, 0);
        assertEquals("Ann Lee", text(found, R.id.tvName));
        // Matching entries have no picture, so the reused row must clear the drawable set on it
        // above rather than keep it.
        assertNull(((ImageView) found.findViewById(R.id.iv_userImage)).getDrawable());

        // Delete the entry after confirming.
        found.findViewById(R.id.ivDeleteIcon).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Deleting needs the positive button of the confirmation dialog; the icon click alone
        // removes nothing.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Map<?, ?> left = value("history/u1", Map.class);
        assertFalse(left.containsKey("h1"));
        // Only h1 is removed from the database; h2 and h3 remain.
        assertTrue(left.containsKey("h2") && left.containsKey("h3"));

        // The search cleared, the deleted entry stays gone.
        ((EditText) home.findViewById(R.id.etSearch)).setText("");
        AppTest.waitFor(() -> list.getAdapter().getItemCount() != 1);
        assertEquals(2, list.getAdapter().getItemCount());
        // With the filter cleared the list has the two remaining entries, newest first: Cy (h3)
        // and then Bob (h2).
        assertEquals("Cy", text(row(list, 0), R.id.tvName));
        assertEquals("Bob", text(row(list, 1), R.id.tvName));
    }
}

/*
 * Drives the app's reply screens under Robolectric against the Firebase branch messages/u1 and
 * checks both what the screens show and what ends up stored. The helpers seed replies straight
 * into the database, read them back, find the message-list fragment, and tap popup-menu items and
 * alert buttons. Each test calls phone() before building any activity, so a signed-in user exists
 * when the screens first load. Most taps are followed by idle(), idleFor() or waitFor(), because
 * database listeners, filters and delayed screen starts land only after queued work runs.
 */
package com.melvatia;

import static com.melvatia.AppTest.home;
import static com.melvatia.AppTest.idle;
import static com.melvatia.AppTest.idleFor;
import static com.melvatia.AppTest.openStarted;
import static com.melvatia.AppTest.prefs;
import static com.melvatia.AppTest.row;
import static com.melvatia.AppTest.text;
import static com.melvatia.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melvatia.DatabaseModels.AddMessageM;
import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.DatabaseModels.UserMessageM;
import com.melvatia.activity.AddMessageActivity;
import com.melvatia.activity.EditMessageActivity;
import com.melvatia.activity.EditMsgContactActivity;
import com.melvatia.activity.HomeActivity;
import com.melvatia.activity.ReOrderActivity;
import com.melvatia.activity.SelectContactActivity;
import com.melvatia.activity.ViewContactsActivity;
import com.melvatia.adapter.ReOrderMsgListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The message list, adding, editing, switching, viewing, deleting and reordering replies. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * The user id that is signed in, used as the key under messages/ and stored inside every
     * seeded reply; stored() reads another branch if these disagree.
     */
    private static final String UID = "u1";

    /**
     * Each call builds a new reference from the default database instance, so no reference is kept
     * between tests.
     */
    private static DatabaseReference messages() {
        return FirebaseDatabase.getInstance().getReference("messages").child(UID);
    }

    /** Stores a reply under messages/<uid> and returns its id. */
    private static String seed(String type, String text, boolean on, String... nameNumber) {
        // nameNumber is read in pairs (name, number): ("Ann", "+15551110001") gives one contact,
        // no arguments give an empty list, and an odd count throws ArrayIndexOutOfBoundsException
        // at nameNumber[i + 1].
        List<UserMessageContacts> contacts = new ArrayList<>();
        for (int i = 0; i < nameNumber.length; i += 2) {
            contacts.add(new UserMessageContacts(nameNumber[i], nameNumber[i + 1], null,
                    "1970-01-01 01:01:01", "1970-01-01 01:01:01"));
        }
        // push() makes the key on the client, and push keys sort by creation time, so replies
        // seeded one after another come back from stored() in seeding order.
        String id = messages().push().getKey();
        // The id is both the child key and a field of the model, which lets find() match on
        // getMessageId().
        messages().child(id).setValue(new UserMessageM(UID, id, text, type, on, contacts, "01-01-2020 10:00:00.000", "No", ""));
        // Runs the queued work from the write before returning, so an open list and a later
        // stored() both see the new reply.
        idle();
        return id;
    }

    /** The replies stored under messages/<uid>, in key order. */
    private static List<UserMessageM> stored() {
        return AppTest.read("messages/" + UID, UserMessageM.class);
    }

    /** The phone as usual, signed in. */
    private static void phone() {
        AppTest.phone();
        AppTest.signedIn(UID, "+15550000000");
    }

    private static View messageList(HomeActivity home) {
        // Looked up by tag, and the assertNotNull makes a missing fragment fail here rather than
        // as a NullPointerException on getView().
        Fragment list = home.getSupportFragmentManager().findFragmentByTag("MessageListFragment");
        assertNotNull(list);
        return list.getView();
    }

    /** Taps the item with the given title in the popup menu shown last. */
    private static void menu(int title) {
        // Only the most recent popup is searched, so the caller must tap an rlPopup immediately
        // before; titles are compared with the resolved string resource.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().equals(AppTest.app().getString(title))) {
                // Calls the menu's click listener directly with the matching item, then idles so
                // any write or activity start it queues has run.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                idle();
                return;
            }
        }
        // An AssertionError turns a missing item into a test failure instead of a test error.
        throw new AssertionError("no menu item " + AppTest.app().getString(title));
    }

    /** The stored reply with that id. */
    private static UserMessageM find(String id) {
        // Each call reads the whole branch again; null means no stored reply has that id, which
        // the delete step relies on.
        for (UserMessageM m : stored()) {
            if (m.getMessageId().equals(id)) return m;
        }
        return null;
    }

    @Test
    public void messageListIsLiveWithOneDefaultGeneralReply() throws Exception {
        phone();
        // The contacts exist before home() is built, so the default reply made on first load holds
        // Ann and Bob.
        AppTest.contacts("Ann", "+15551110001", "Bob", "+15551110002");
        HomeActivity home = home();
        View list = messageList(home);
        // The reorder icon belongs to the activity's layout, not the fragment's view.
        View reOrder = home.findViewById(R.id.ivReOrder);

        // No replies yet: a GENERAL one is made from the phone's contacts and shown at the top.
        List<UserMessageM> all = stored();
        assertEquals(1, all.size());
        UserMessageM general = all.get(0);
        assertEquals("GENERAL", general.getMessageType());
        // Index 1 is Bob, so the default reply keeps the contacts in the order the phone lists
        // them.
        assertEquals("+15551110002", general.getUserMessageContacts().get(1).getMessageUserContactNumber());
        View header = list.findViewById(R.id.rel_GenMsgLayout);
        assertEquals("Busy in a meeting.", text(header, R.id.tvMsg));
        assertTrue(((Switch) header.findViewById(R.id.switch_msg)).isChecked());
        assertEquals(View.GONE, reOrder.getVisibility());

        // New replies show up live, the GENERAL one is not made again; the reorder icon shows from 3 on.
        String call = seed("CALL", "Call you back soon", true, "Ann", "+15551110001");
        // With two replies the icon is still hidden; it appears only once the third is added, and
        // the default reply counts.
        assertEquals(View.GONE, reOrder.getVisibility());
        String text = seed("MESSAGE", "Text you later", true, "Bob", "+15551110002");
        RecyclerView rows = list.findViewById(R.id.rvMessage);
        // The adapter holds all three replies, the default one included, as later tests that use
        // row 1 for the first seeded non-default reply also show.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals(3, stored().size());
        assertEquals(View.VISIBLE, reOrder.getVisibility());

        // Search, then switch the one row found off: that reply (and no other) is switched off.
        list.findViewById(R.id.etSearchMsg).performClick();
        ((EditText) list.findViewById(R.id.etSearchMsg)).setText("TEXT");
        // Filtering is asynchronous, hence the wait; "TEXT" matches only "Text you later", not
        // "Call you back soon" or the default text, so matching ignores case.
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals(1, rows.getAdapter().getItemCount());
        // Row 0 of the filtered list is the MESSAGE reply, and the three checks that follow show
        // the tap reached that reply rather than whatever sits at position 0 of the full list.
        row(rows, 0).findViewById(R.id.switch_msg).performClick();
        idle();
        assertFalse(find(text).isOn());
        assertTrue(find(call).isOn());
        assertTrue(find(general.getMessageId()).isOn());

        // The GENERAL switch.
        header.findViewById(R.id.switch_msg).performClick();
        // Three taps in all turn the default reply off, on and off again, which leaves it off for
        // the edit step below.
        idle();
        assertFalse(find(general.getMessageId()).isOn());
        header.findViewById(R.id.switch_msg).performClick();
        idle();
        assertTrue(find(general.getMessageId()).isOn());
        header.findViewById(R.id.switch_msg).performClick();
        idle();

        // Its Edit menu opens the editor on its text; a new text is stored with the same contacts, still off.
        header.findViewById(R.id.rlPopup).performClick();
        menu(R.string.edit);
        // The editor is built from the very intent Home started, so the "Message" extra fills its
        // text field.
        Intent edit = AppTest.started(home, EditMessageActivity.class);
        assertEquals("Busy in a meeting.", edit.getStringExtra("Message"));
        EditMessageActivity editor = Robolectric.buildActivity(EditMessageActivity.class, edit).setup().get();
        idle();
        ((EditText) editor.findViewById(R.id.et_message)).setText("In a meeting, later.");
        editor.findViewById(R.id.tvNext).performClick();
        UserMessageM edited = find(general.getMessageId());
        assertEquals("In a meeting, later.", edited.getMessage());
        // Editing replaces only the text: both contacts and the off state survive, and no fourth
        // reply is created.
        assertEquals(2, edited.getUserMessageContacts().size());
        assertFalse(edited.isOn());
        assertEquals(3, stored().size());
        assertNotNull(AppTest.started(editor, HomeActivity.class));
    }

    /** Opens the type picker from the + of the Messages tab and returns it. */
    private static Dialog picker(HomeActivity home) {
        // The + icon opens the type-picker dialog; the latest dialog is the one it just showed.
        home.findViewById(R.id.ivAddGroup).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The toast shown last. */
    private static String toast() {
        // Idles first, so a toast posted by queued work has appeared before its text is read.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void skypeReplyIsSavedAtOnceAndTheScreensSayWhatIsMissing() throws Exception {
        phone();
        AppTest.contacts("Ann", "+15551110001");
        HomeActivity home = home();

        Dialog picker = picker(home);
        // Continue with no type chosen shows a toast and leaves the picker open.
        picker.findViewById(R.id.tvContinue).performClick();
        assertEquals(AppTest.app().getString(R.string.please_select_an_option), toast());
        assertTrue(picker.isShowing());

        // Skype not installed: the store prompt instead of the editor.
        picker.findViewById(R.id.ivSkype).performClick();
        // With no Skype package on the phone, Continue shows an alert with the install prompt
        // instead of opening the editor.
        picker.findViewById(R.id.tvContinue).performClick();
        idle();
        assertEquals(AppTest.app().getString(R.string.install_skype),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Registering a package named com.skype.raider with the shadow package manager is what
        // makes the app treat Skype as installed on the next attempt.
        PackageInfo skype = new PackageInfo();
        skype.packageName = "com.skype.raider";
        skype.applicationInfo = new ApplicationInfo();
        skype.applicationInfo.packageName = skype.packageName;
        shadowOf(AppTest.app().getPackageManager()).installPackage(skype);
        picker = picker(home);
        picker.findViewById(R.id.ivSkype).performClick();
        picker.findViewById(R.id.tvContinue).performClick();
        AddMessageActivity add = openStarted(home, AddMessageActivity.class);
        // Next with an empty text shows please_select_message and saves nothing.
        add.findViewById(R.id.tvNext).performClick();
        assertEquals(AppTest.app().getString(R.string.please_select_message), toast());

        ((EditText) add.findViewById(R.id.et_message)).setText("On Skype later");
        add.findViewById(R.id.tvNext).performClick();
        idle();
        assertNotNull(AppTest.started(add, HomeActivity.class));
        // Index 0 is the default reply made on first load, so the Skype reply is the second stored
        // one.
        UserMessageM saved = stored().get(1);
        assertEquals("SKYPE", saved.getMessageType());
        assertEquals("On Skype later", saved.getMessage());
        assertTrue(saved.isOn());
        assertTrue(prefs().getBoolean("IS_SKYPE_MESSAGE_CREATED", false));

        // Only one Skype reply.
        picker = picker(home);
        // A second Skype reply is refused with the cannot_add_multiple_skype toast.
        picker.findViewById(R.id.ivSkype).performClick();
        picker.findViewById(R.id.tvContinue).performClick();
        assertEquals(AppTest.app().getString(R.string.cannot_add_multiple_skype), toast());
    }

    @Test
    public void allReplyIsSavedAsCallAndTextWithEveryContactPicked() throws Exception {
        phone();
        AppTest.contacts("Ann", "+15551110001", "Bob", "+15551110002", "Cy", "+15551110003");
        HomeActivity home = home();
        // The default reply's id is kept to check later that it stays first.
        String general = stored().get(0).getMessageId();

        Dialog picker = picker(home);
        // Choosing "all" is what makes the saved reply appear twice below, once as CALL and once
        // as MESSAGE.
        picker.findViewById(R.id.rel_select_all).performClick();
        picker.findViewById(R.id.tvContinue).performClick();
        AddMessageActivity add = openStarted(home, AddMessageActivity.class);
        ((EditText) add.findViewById(R.id.et_message)).setText("Driving, talk later");
        add.findViewById(R.id.tvNext).performClick();
        SelectContactActivity select = openStarted(add, SelectContactActivity.class);
        idle();
        View contacts = select.getSupportFragmentManager().findFragmentById(R.id.fmLayout).getView();
        // Done with no contact picked shows please_select_contact.
        contacts.findViewById(R.id.tvDone).performClick();
        assertEquals(AppTest.app().getString(R.string.please_select_contact), toast());

        // Pick Ann, search for Bob and pick him too (Ann stays picked).
        RecyclerView rows = contacts.findViewById(R.id.rvContact);
        // Row 0 is Ann; the search "bo" then leaves Bob alone at row 0, and both end up saved, so
        // a pick survives a change of filter.
        row(rows, 0).findViewById(R.id.rlSelect).performClick();
        contacts.findViewById(R.id.etSearchContact).performClick();
        ((EditText) contacts.findViewById(R.id.etSearchContact)).setText("bo");
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        row(rows, 0).findViewById(R.id.rlSelect).performClick();
        contacts.findViewById(R.id.tvDone).performClick();
        // The records are written on an AsyncTask's thread; Home opens 750 + 1000 ms around it.
        waitFor(() -> {
            // Each check moves the main looper on 250 ms, letting the delayed start of Home come
            // due without hard-coding the total wait.
            idleFor(250);
            return shadowOf(select).peekNextStartedActivity() != null;
        });
        assertNotNull(AppTest.started(select, HomeActivity.class));

        List<UserMessageM> all = stored();
        assertEquals(3, all.size());
        assertEquals(general, all.get(0).getMessageId());
        // In key order the CALL record comes before the MESSAGE one.
        assertEquals("CALL", all.get(1).getMessageType());
        assertEquals("MESSAGE", all.get(2).getMessageType());
        for (UserMessageM saved : all.subList(1, 3)) {
            assertEquals("Driving, talk later", saved.getMessage());
            // Each record holds exactly the two picked contacts, Ann then Bob; Cy, who was never
            // tapped, is left out.
            assertEquals(2, saved.getUserMessageContacts().size());
            assertEquals("Ann", saved.getUserMessageContacts().get(0).getMessageUserName());
            assertEquals("+15551110002", saved.getUserMessageContacts().get(1).getMessageUserContactNumber());
        }
    }

    @Test
    public void replyRowMenuViewsEditsAndDeletes() throws Exception {
        phone();
        AppTest.contacts("Ann", "+15551110001", "Bob", "+15551110002", "Cy", "+15551110003");
        // Seeding a GENERAL reply before home() means no default one is made, so exactly two
        // replies exist.
        seed("GENERAL", "Busy", true, "Ann", "+15551110001");
        String call = seed("CALL", "Call you back soon", false, "Ann", "+15551110001", "Bob", "+15551110002");
        HomeActivity home = home();
        RecyclerView rows = messageList(home).findViewById(R.id.rvMessage);

        // View: the contacts, with search.
        row(rows, 1).findViewById(R.id.rlPopup).performClick();
        // Row 1 is the CALL reply, since the GENERAL one takes row 0.
        menu(R.string.view);
        ViewContactsActivity view = openStarted(home, ViewContactsActivity.class);
        RecyclerView viewed = view.findViewById(R.id.rvAssociatedContacts);
        assertEquals(2, viewed.getAdapter().getItemCount());
        ((EditText) view.findViewById(R.id.etSearchMsg)).setText("bo");
        // The contacts screen filters its own list: "bo" keeps Bob and drops Ann.
        waitFor(() -> viewed.getAdapter().getItemCount() == 1);
        assertEquals("Bob", text(row(viewed, 0), R.id.tvContactName));

        // Edit: a new text, Ann dropped and Cy added; still off.
        row(rows, 1).findViewById(R.id.rlPopup).performClick();
        menu(R.string.edit);
        EditMessageActivity editor = openStarted(home, EditMessageActivity.class);
        idle();
        EditText text = editor.findViewById(R.id.et_message);
        assertEquals("Call you back soon", text.getText().toString());
        text.setText("Call you tonight");
        editor.findViewById(R.id.tvNext).performClick();
        EditMsgContactActivity pick = openStarted(editor, EditMsgContactActivity.class);
        RecyclerView contacts = pick.findViewById(R.id.rvContact);
        // The contact screen lists the phone's contacts in order with the current ones already
        // picked: tapping row 0 unpicks Ann and tapping row 2 picks Cy, leaving Bob and Cy.
        row(contacts, 0).findViewById(R.id.rlSelect).performClick();
        row(contacts, 2).findViewById(R.id.rlSelect).performClick();
        pick.findViewById(R.id.tvDone).performClick();
        idle();
        assertNotNull(AppTest.started(pick, HomeActivity.class));
        UserMessageM edited = find(call);
        assertEquals("Call you tonight", edited.getMessage());
        assertEquals("CALL", edited.getMessageType());
        // The edit keeps the type and the off state; only the text and the contacts change.
        assertFalse(edited.isOn());
        assertEquals(2, edited.getUserMessageContacts().size());
        assertEquals("Bob", edited.getUserMessageContacts().get(0).getMessageUserName());
        assertEquals("Cy", edited.getUserMessageContacts().get(1).getMessageUserName());

        // Delete.
        row(rows, 1).findViewById(R.id.rlPopup).performClick();
        // Delete removes the reply without a confirmation, from both the database and the list.
        menu(R.string.delete);
        assertNull(find(call));
        assertEquals(1, stored().size());
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    /** Taps a button of the alert dialog shown last. */
    private static void answer(int button) {
        // button is a DialogInterface constant such as BUTTON_POSITIVE; idle() runs what the
        // button queues.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void reorderRewritesTheRepliesInTheNewOrderOrDiscards() throws Exception {
        phone();
        // Four replies with no contacts, enough for the reorder icon; "Two" is seeded off.
        seed("GENERAL", "Busy", true);
        seed("CALL", "One", true);
        seed("MESSAGE", "Two", false);
        seed("CALL", "Three", true);
        HomeActivity home = home();

        // Drag "Three" up two rows (each step as ItemTouchHelper reports it), then Done and OK.
        home.findViewById(R.id.ivReOrder).performClick();
        ActivityController<ReOrderActivity> reOrder = Robolectric.buildActivity(ReOrderActivity.class,
                AppTest.started(home, ReOrderActivity.class)).setup();
        RecyclerView rows = reOrder.get().findViewById(R.id.rv_Messages);
        ReOrderMsgListAdapter adapter = (ReOrderMsgListAdapter) rows.getAdapter();
        // Worked through: [Busy, One, Two, Three] becomes [Busy, One, Three, Two] after 3→2, then
        // [Busy, Three, One, Two] after 2→1.
        adapter.onItemMove(3, 2);
        adapter.onItemMove(2, 1);
        reOrder.get().findViewById(R.id.tv_done).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The first second lets the rewrite land; because stored() reads in key order, the new
        // order shows only if the replies end up under keys that sort that way.
        idleFor(1000);
        assertEquals("[Busy, Three, One, Two]", texts());
        // "Two", now last, keeps its off state through the rewrite.
        assertFalse(stored().get(3).isOn());
        idleFor(1000);
        // The screen finishes only after a further second, so it stays open for a while after the
        // write.
        assertTrue(reOrder.get().isFinishing());

        // A drag, then Discard and OK: nothing is written.
        home.findViewById(R.id.ivReOrder).performClick();
        reOrder = Robolectric.buildActivity(ReOrderActivity.class,
                AppTest.started(home, ReOrderActivity.class)).setup();
        ((ReOrderMsgListAdapter) ((RecyclerView) reOrder.get().findViewById(R.id.rv_Messages)).getAdapter()).onItemMove(1, 2);
        // Had the 1→2 move been saved, the order would read [Busy, One, Three, Two]; after Discard
        // and OK the stored order is unchanged.
        reOrder.get().findViewById(R.id.tv_discard).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        idleFor(2000);
        assertTrue(reOrder.get().isFinishing());
        assertEquals("[Busy, Three, One, Two]", texts());
    }

    /** Adds a reply to the predefined ones, as the server does. */
    private static void predefined(String text) {
        // Writes a new child under predefined_msg_list, outside the user's own branch.
        FirebaseDatabase.getInstance().getReference("predefined_msg_list").push().setValue(new AddMessageM(text));
        idle();
    }

    /** Adds a predefined reply and returns how often the screen's list of them was refilled. */
    private static int refillsOnNewPredefined(RecyclerView list, String text) {
        // A one-element array lets the anonymous observer count; only onChanged is counted, so
        // range notifications would not show up here.
        final int[] refills = new int[1];
        RecyclerView.AdapterDataObserver counter = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refills[0]++;
            }
        };
        list.getAdapter().registerAdapterDataObserver(counter);
        predefined(text);
        // Unregistering before returning keeps each call's count limited to the change it made
        // itself.
        list.getAdapter().unregisterAdapterDataObserver(counter);
        return refills[0];
    }

    @Test
    public void addScreenFollowsThePredefinedRepliesOnlyWhileShown() {
        phone();
        predefined("Busy");
        ActivityController<AddMessageActivity> add = Robolectric.buildActivity(AddMessageActivity.class).setup();
        idle();
        RecyclerView list = add.get().findViewById(R.id.rvCustomMsg);

        // Back from the background: the list is refilled once per change, and not after the screen is gone.
        add.pause().stop().restart().resume();
        // After a full trip to the background and back, one added reply must give exactly one
        // refill.
        idle();
        assertEquals(1, refillsOnNewPredefined(list, "Driving"));
        // Two rows: "Busy" from before the restart and "Driving" added now.
        assertEquals(2, list.getAdapter().getItemCount());
        add.pause().stop().destroy();
        // After destroy, a new predefined reply causes no refill of the old screen's list.
        assertEquals(0, refillsOnNewPredefined(list, "At the gym"));
    }

    @Test
    public void editScreenKeepsTheTypedTextWhenThePredefinedRepliesFireAgain() {
        phone();
        predefined("Busy");
        ActivityController<EditMessageActivity> edit = Robolectric.buildActivity(EditMessageActivity.class,
                new Intent(AppTest.app(), EditMessageActivity.class).putExtra("Message", "Call you back soon")).setup();
        idle();
        EditText text = edit.get().findViewById(R.id.et_message);
        assertEquals("Call you back soon", text.getText().toString());
        text.setText("Call you tonight");
        RecyclerView list = edit.get().findViewById(R.id.rvCustomMsg);

        edit.pause().stop().restart().resume();
        idle();
        // The refill caused by "Driving" leaves the typed "Call you tonight" in place.
        assertEquals(1, refillsOnNewPredefined(list, "Driving"));
        assertEquals("Call you tonight", text.getText().toString());
        edit.pause().stop().destroy();
        assertEquals(0, refillsOnNewPredefined(list, "At the gym"));
    }

    @Test
    public void rowsTheSearchRebindsWriteNothing() throws Exception {
        phone();
        seed("GENERAL", "Busy", true);
        seed("CALL", "Call later", true);
        String text = seed("MESSAGE", "Text later", false);
        HomeActivity home = home();
        View list = messageList(home);
        RecyclerView rows = list.findViewById(R.id.rvMessage);
        EditText search = list.findViewById(R.id.etSearchMsg);
        // row() binds positions without tapping anything; "later" then matches "Call later" and
        // "Text later" but not "Busy", giving two rows.
        row(rows, 2);
        search.performClick();
        search.setText("later");
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        row(rows, 1);

        // The text reply is edited on another phone; a narrower search then shows it in the call's row.
        messages().child(text).child("message").setValue("Text me later");
        // Only the message field is changed, straight in the database, the way an edit made on
        // another phone arrives.
        idle();
        // "text" matches only "Text me later", which moves into row 0, the row that last showed
        // "Call later".
        search.setText("text");
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        row(rows, 0);
        // The new text stays stored, so rebinding that row wrote nothing back from its old
        // contents.
        assertEquals("Text me later", find(text).getMessage());
    }

    @Test
    public void allPickerClosesAndDoneTwiceThenBackSavesTheRepliesOnce() throws Exception {
        phone();
        AppTest.contacts("Ann", "+15551110001");
        seed("GENERAL", "Busy", true);
        seed("CALL", "One", true);
        HomeActivity home = home();

        Dialog picker = picker(home);
        picker.findViewById(R.id.rel_select_all).performClick();
        picker.findViewById(R.id.tvContinue).performClick();
        // Continue closes the picker once a type is chosen.
        assertFalse(picker.isShowing());
        AddMessageActivity add = openStarted(home, AddMessageActivity.class);
        ((EditText) add.findViewById(R.id.et_message)).setText("Later");
        add.findViewById(R.id.tvNext).performClick();
        ActivityController<SelectContactActivity> select = Robolectric.buildActivity(SelectContactActivity.class,
                AppTest.started(add, SelectContactActivity.class)).setup();
        idle();
        View contacts = select.get().getSupportFragmentManager().findFragmentById(R.id.fmLayout).getView();
        row(contacts.findViewById(R.id.rvContact), 0).findViewById(R.id.rlSelect).performClick();
        contacts.findViewById(R.id.tvDone).performClick();
        // Done is tapped a second time while the first save is still under way.
        contacts.findViewById(R.id.tvDone).performClick();

        // Back once the replies are written, while Home waits to open.
        idleFor(750);
        waitFor(() -> stored().size() == 4);
        // Back is pressed and the screen destroyed before Home has opened.
        select.get().onBackPressed();
        select.pause().stop().destroy();
        idleFor(1000);
        // Exactly two "Later" replies, one per type, so neither the second Done nor Back added a
        // duplicate; they sit before "One" in key order.
        assertEquals("[Busy, Later, Later, One]", texts());
    }

    /** The texts of the stored replies, in stored order. */
    private static String texts() {
        // Uses the key order of stored(), so the string shows both contents and order, e.g.
        // "[Busy, Three, One, Two]".
        List<String> texts = new ArrayList<>();
        for (UserMessageM m : stored()) texts.add(m.getMessage());
        return texts.toString();
    }
}

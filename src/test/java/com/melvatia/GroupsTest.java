/*
 * Robolectric tests of groups on Home's Groups tab and of a reply written for a group through the
 * contact picker. Each test calls phone() to sign in u1 with three device contacts and a US SIM.
 * It then stores groups and replies under groups/u1 and messages/u1 and drives the screens by
 * clicks, following each started activity with openStarted. Results are read back from the
 * database: member numbers in their stored form, which replies carry a group's members, and which
 * replies survive a deletion. groupRow opens the Groups tab of Home or the picker. menu fires a
 * popup item on a group row; item 0 leads to editing and item 1 deletes.
 */
package com.melvatia;

import static com.melvatia.AppTest.app;
import static com.melvatia.AppTest.idle;
import static com.melvatia.AppTest.openStarted;
import static com.melvatia.AppTest.read;
import static com.melvatia.AppTest.row;
import static com.melvatia.AppTest.started;
import static com.melvatia.AppTest.text;
import static com.melvatia.AppTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.google.firebase.database.FirebaseDatabase;
import com.melvatia.DatabaseModels.UserGroupContactM;
import com.melvatia.DatabaseModels.UserGroupsM;
import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.DatabaseModels.UserMessageM;
import com.melvatia.activity.AddGroupContactActivity;
import com.melvatia.activity.AddMessageActivity;
import com.melvatia.activity.CreateGroupNameActivity;
import com.melvatia.activity.EditGroupContactActivity;
import com.melvatia.activity.EditGroupNameActivity;
import com.melvatia.activity.HomeActivity;
import com.melvatia.activity.SelectContactActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Groups made, edited and deleted from Home's Groups tab, and a reply written for a group from the contact picker. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * The stored forms of the three contacts' numbers: Ann's "+44 20 7946 0958" keeps its +44,
     * Bob's "1 (555) 123-4567" becomes +15551234567 and Cy's "555-222-3333" gets +1 from the SIM.
     */
    private static final String ANN = "+442079460958", BOB = "+15551234567", CY = "+15552223333";

    /** A signed-in US phone whose contacts are Ann (with a UK country code), Bob and Cy (without "+"). */
    private static void phone() {
        AppTest.phone();
        AppTest.signedIn("u1", "+15550000000");
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        // Contacts are listed as Ann, Bob, Cy, and the tests pick picker rows by index on that
        // order: rows 0 and 1 are expected to give Ann and Bob, and row 2 Cy.
        AppTest.contacts("Ann", "+44 20 7946 0958", "Bob", "1 (555) 123-4567", "Cy", "555-222-3333");
    }

    /**
     * Stores a saved reply at messages/u1/<id> with text "Text <id>", each number used as both
     * contact name and number, and fixed times. forGroup "Yes" with a group id ties it to that
     * group, while "No" with "" leaves it general.
     */
    private static void message(String id, String type, String forGroup, String groupId, String... numbers) {
        List<UserMessageContacts> contacts = new ArrayList<>();
        for (String number : numbers) {
            contacts.add(new UserMessageContacts(number, number, null, "1970-01-01 01:01:01", "1970-01-01 01:01:01"));
        }
        FirebaseDatabase.getInstance().getReference("messages/u1").child(id).setValue(
                new UserMessageM("u1", id, "Text " + id, type, true, contacts, "2026-01-01 10:00:00", forGroup, groupId));
    }

    /** The group Family (Ann, Bob) and a general reply are stored; Home opens. */
    private static HomeActivity homeWithGroup() {
        String time = "1970-01-01 01:01:01";
        // Family is g1 with members Ann then Bob; the order matters because the member lists are
        // compared with equals.
        FirebaseDatabase.getInstance().getReference("groups/u1/g1").setValue(new UserGroupsM("g1", "u1", "Family", "MESSAGE",
                Arrays.asList(new UserGroupContactM("Ann", ANN, null, time, time), new UserGroupContactM("Bob", BOB, null, time, time))));
        // m0 is a general reply for Bob, so every test has one reply outside any group that must
        // remain.
        message("m0", "GENERAL", "No", "", BOB);
        return AppTest.home();
    }

    /**
     * Clicks the Groups tab and idles so the list is filled from the database before row 0 is
     * taken; it works on any activity with tvGroup and rvGroupList, and is used on both Home and
     * the picker.
     */
    private static View groupRow(Activity activity) {
        activity.findViewById(R.id.tvGroup).performClick();
        idle();
        return row(activity.findViewById(R.id.rvGroupList), 0);
    }

    private static void menu(View groupRow, int item) {
        groupRow.findViewById(R.id.rlMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not shown under Robolectric, so its click listener is taken from the shadow
        // and called directly with the chosen item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
    }

    private static List<String> numbers(UserGroupsM group) {
        List<String> numbers = new ArrayList<>();
        // Keeps member order, so the assertions also check that the order of the stored members is
        // preserved.
        group.getUserGroupContactMS().forEach(member -> numbers.add(member.getGroupContactNumber()));
        return numbers;
    }

    private static List<String> numbers(UserMessageM message) {
        List<String> numbers = new ArrayList<>();
        message.getUserMessageContacts().forEach(contact -> numbers.add(contact.getMessageUserContactNumber()));
        return numbers;
    }

    @Test
    public void groupIsCreatedWithItsMembersNumbersInInternationalForm() throws Exception {
        phone();
        // Built directly rather than through homeWithGroup, with no group stored, so the
        // empty-group view must show.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tvGroup).performClick();
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.rlNoGroup).getVisibility());
        home.findViewById(R.id.tvCreate).performClick();

        AddGroupContactActivity pick = openStarted(home, AddGroupContactActivity.class);
        pick.findViewById(R.id.tvNext).performClick();
        // Next with nothing selected only shows this toast; the name screen is looked for only
        // after the second Next.
        assertEquals(pick.getString(R.string.please_select_contact), ShadowToast.getTextOfLatestToast());
        RecyclerView contacts = pick.findViewById(R.id.rvContactGroup);
        row(contacts, 0).findViewById(R.id.rlSelect).performClick();
        row(contacts, 1).findViewById(R.id.rlSelect).performClick();
        pick.findViewById(R.id.tvNext).performClick();

        CreateGroupNameActivity name = openStarted(pick, CreateGroupNameActivity.class);
        EditText groupName = name.findViewById(R.id.etGroupName);
        groupName.setText("ab");
        name.findViewById(R.id.tvDone).performClick();
        // "ab" is rejected with an error on the field and nothing is written under groups/u1,
        // while "Team" is then accepted.
        assertNotNull(groupName.getError());
        assertNull(value("groups/u1", Object.class));
        groupName.setText("Team");
        name.findViewById(R.id.tvDone).performClick();
        assertNotNull(started(name, HomeActivity.class));
        // Done returns to HomeActivity; idling lets the group write and Home's list refresh finish
        // before both are read.
        idle();

        // A number that has its country code keeps it; one without gets the SIM's (+1).
        UserGroupsM team = read("groups/u1", UserGroupsM.class).get(0);
        assertEquals("Team", team.getGroupName());
        // Ann keeps her +44 code and Bob's local form gains +1, matching ANN and BOB exactly.
        assertEquals(Arrays.asList(ANN, BOB), numbers(team));
        assertEquals("Team", text(row(home.findViewById(R.id.rvGroupList), 0), R.id.tvGroupName));
    }

    @Test
    public void groupIsEditedWithItsMessagesAndDeletedWithThem() throws Exception {
        phone();
        // m1 belongs to g1 and must follow the edit; m2 is a CALL reply for another group id, g2,
        // and must not change.
        message("m1", "MESSAGE", "Yes", "g1", ANN, BOB);
        message("m2", "CALL", "Yes", "g2", CY);
        HomeActivity home = homeWithGroup();
        // Taken as a raw Object so that a change in any field of m2 fails the later equality
        // check.
        Object otherGroupsMessage = value("messages/u1/m2", Object.class);
        menu(groupRow(home), 0);

        // Edit: Cy joins the members, the group is renamed; its message follows, another group's does not.
        EditGroupContactActivity members = openStarted(home, EditGroupContactActivity.class);
        // Row 2 is Cy, the one contact not yet in Family; Ann and Bob stay selected.
        row(members.findViewById(R.id.rvContact), 2).findViewById(R.id.rlSelect).performClick();
        members.findViewById(R.id.tvDone).performClick();
        EditGroupNameActivity name = openStarted(members, EditGroupNameActivity.class);
        EditText groupName = name.findViewById(R.id.etGroupName);
        // The name screen opens with the group's current name filled in.
        assertEquals("Family", groupName.getText().toString());
        groupName.setText("Friends");
        name.findViewById(R.id.tvDone).performClick();
        // Waits until the name screen is finishing before the database is read.
        AppTest.waitFor(name::isFinishing);

        UserGroupsM group = value("groups/u1/g1", UserGroupsM.class);
        assertEquals("Friends", group.getGroupName());
        assertEquals(Arrays.asList(ANN, BOB, CY), numbers(group));
        // The group's reply m1 now carries the same three members as the group.
        assertEquals(Arrays.asList(ANN, BOB, CY), numbers(value("messages/u1/m1", UserMessageM.class)));
        assertEquals(otherGroupsMessage, value("messages/u1/m2", Object.class));

        // Delete: the group and its messages go; others stay.
        menu(row(home.findViewById(R.id.rvGroupList), 0), 1);
        // Waits for m1 to leave messages/u1 before checking that the group node is gone and only
        // m0 and m2 remain.
        AppTest.waitFor(() -> !value("messages/u1", Map.class).containsKey("m1"));
        assertNull(value("groups/u1/g1", Object.class));
        assertEquals(Arrays.asList("m0", "m2"), new ArrayList<>(value("messages/u1", Map.class).keySet()));
    }

    @Test
    public void groupMessageIsMadeOnlyFromThePickersGroupsTab() throws Exception {
        phone();
        // m1 is a general CALL reply for Cy; it must end up unchanged.
        message("m1", "CALL", "No", "", CY);
        HomeActivity home = homeWithGroup();

        // The user starts a text reply, opens the picker's Groups tab and goes back without choosing.
        AddMessageActivity add = textReply(home);
        ActivityController<SelectContactActivity> picker =
                Robolectric.buildActivity(SelectContactActivity.class, started(add, SelectContactActivity.class)).setup();
        picker.get().findViewById(R.id.tvGroup).performClick();
        idle();
        picker.get().onBackPressed();
        // Going back without choosing and destroying the picker sets up the check that a later tap
        // on Home's own Groups tab writes nothing.
        picker.pause().stop().destroy();

        // A tap on a row of Home's Groups tab then changes no message.
        Object before = value("messages/u1", Object.class);
        groupRow(home).performClick();
        // After a tap on Home's group row and 1500 ms of idle time, messages/u1 must equal the
        // earlier snapshot.
        AppTest.idleFor(1500);
        assertEquals(before, value("messages/u1", Object.class));

        // In the picker's Groups tab, a tap on the group writes the reply for its members; the others are kept.
        picker = Robolectric.buildActivity(SelectContactActivity.class, picker.getIntent()).setup();
        // The rebuilt picker, from the same intent, is the path where a tap on the group row
        // writes the reply.
        groupRow(picker.get()).performClick();
        AppTest.idleFor(1000);
        // Three replies are expected: m0, m1 and the new one. They are matched by text because the
        // new reply's key is not known to the test.
        AppTest.waitFor(() -> value("messages/u1", Map.class).size() == 3);
        Map<String, UserMessageM> byText = new HashMap<>();
        for (UserMessageM message : read("messages/u1", UserMessageM.class)) {
            byText.put(message.getMessage(), message);
        }
        assertEquals(3, byText.size());
        assertEquals("m0", byText.get("Text m0").getMessageId());
        assertEquals(Arrays.asList(CY), numbers(byText.get("Text m1")));
        UserMessageM reply = byText.get("Call you back");
        // MESSAGE comes from choosing ivMessage in the type dialog; the group fields point to g1,
        // and the numbers are Family's members in order.
        assertEquals("MESSAGE", reply.getMessageType());
        assertEquals("Yes", reply.getForGroup());
        assertEquals("g1", reply.getAssociatedGroupId());
        assertEquals(Arrays.asList(ANN, BOB), numbers(reply));
    }

    @Test
    public void groupMessageIsMadeForAUserWithNoSavedReplies() throws Exception {
        phone();
        HomeActivity home = homeWithGroup();
        // The replies are removed after Home opened, so the picker writes into an empty
        // messages/u1.
        FirebaseDatabase.getInstance().getReference("messages/u1").removeValue();
        idle();

        AddMessageActivity add = textReply(home);
        groupRow(openStarted(add, SelectContactActivity.class)).performClick();
        AppTest.idleFor(1000);
        // Waits until the node exists again, that is until the new reply has been written.
        AppTest.waitFor(() -> value("messages/u1", Map.class) != null);
        List<UserMessageM> stored = read("messages/u1", UserMessageM.class);
        // Exactly one reply, the new group reply, with Family's two members.
        assertEquals(1, stored.size());
        assertEquals("g1", stored.get(0).getAssociatedGroupId());
        assertEquals(Arrays.asList(ANN, BOB), numbers(stored.get(0)));
    }

    /** Starts a text reply "Call you back" from Home's + and presses Next, which opens the picker. */
    private static AddMessageActivity textReply(HomeActivity home) throws InterruptedException {
        // Home's + opens a dialog of reply types; ivMessage picks a text reply and tvContinue
        // opens AddMessageActivity.
        home.findViewById(R.id.ivAddGroup).performClick();
        Dialog types = ShadowDialog.getLatestDialog();
        types.findViewById(R.id.ivMessage).performClick();
        types.findViewById(R.id.tvContinue).performClick();
        AddMessageActivity add = openStarted(home, AddMessageActivity.class);
        ((EditText) add.findViewById(R.id.et_message)).setText("Call you back");
        // Next starts SelectContactActivity from add, and callers take that started intent from
        // add.
        add.findViewById(R.id.tvNext).performClick();
        return add;
    }
}

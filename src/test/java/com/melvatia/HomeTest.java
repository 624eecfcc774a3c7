/*
 * Robolectric tests of HomeActivity. Before each test the device is prepared and u1 is signed in.
 * Tests that are not about the notification-access prompt grant that access before opening Home.
 * The tests cover drawer navigation in the fragment container and logout back to SplashActivity.
 * They also cover the five reply switches kept in shared prefs, the access prompt and menu that
 * open the listener settings, and the repeat delay chosen in MinutesActivity and returned as a
 * result.
 */
package com.melvatia;

import static com.melvatia.AppTest.app;
import static com.melvatia.AppTest.home;
import static com.melvatia.AppTest.idle;
import static com.melvatia.AppTest.notificationAccess;
import static com.melvatia.AppTest.prefs;
import static com.melvatia.AppTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.melvatia.activity.HomeActivity;
import com.melvatia.activity.MinutesActivity;
import com.melvatia.activity.SplashActivity;
import com.melvatia.fragment.AccountFragment;
import com.melvatia.fragment.FaqFragment;
import com.melvatia.fragment.HistoryFragment;
import com.melvatia.fragment.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The Home hub (drawer, switches, logout, notification access) and the repeat delay. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Compared with the action of the intents Home starts for the prompt and for the menu item.
     */
    private static final String LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    @Before
    public void signedInPhone() {
        AppTest.phone();
        AppTest.signedIn("u1", "+15551234567");
    }

    private static Fragment shown(HomeActivity home) {
        // The fragment currently in the fragment container, which the drawer rows replace.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Lets the drawer slide: Robolectric draws no frames, so this does the drawing pass's scroll step. */
    private static void slide(DrawerLayout drawer) {
        // The order matters: animation time passes first, then the scroll step moves the drawer,
        // then idle runs what that step posted.
        AppTest.idleFor(1000);
        drawer.computeScroll();
        idle();
    }

    @Test
    public void drawerOpensEachScreenAndLogoutReturnsToSplash() throws Exception {
        notificationAccess();
        HomeActivity home = home();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        assertTrue(shown(home) instanceof HomeFragment);

        // Parallel arrays: rows[i] must open screens[i]; the last row returns to HomeFragment,
        // whose ivMenu every pass clicks first.
        int[] rows = {R.id.rlHistory, R.id.rlAccount, R.id.rlFaq, R.id.rlMessageList};
        Class<?>[] screens = {HistoryFragment.class, AccountFragment.class, FaqFragment.class, HomeFragment.class};
        for (int i = 0; i < rows.length; i++) {
            // The menu icon of the Messages screen opens the drawer; a row opens its screen and closes it.
            shown(home).getView().findViewById(R.id.ivMenu).performClick();
            slide(drawer);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            home.findViewById(rows[i]).performClick();
            slide(drawer);
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown(home)));
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            // No back press after the last row, since it already shows Messages.
            if (i < rows.length - 1) {
                home.onBackPressed(); // back from another screen returns to Messages
                idle();
                assertTrue(shown(home) instanceof HomeFragment);
            }
        }

        home.findViewById(R.id.rlLogout).performClick();
        idle();
        // The default true means a missing key fails too; logout must store false.
        assertFalse(prefs().getBoolean("IS_VERIFICATION_COMPLETE", true));
        Intent splash = AppTest.started(home, SplashActivity.class);
        // The splash intent must clear the task, so back cannot return to Home.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void switchesAreRestoredAndKeptInPrefs() {
        notificationAccess();
        HomeActivity home = home();
        int[] ids = {R.id.call_switch, R.id.msg_switch, R.id.fb_switch, R.id.skype_switch, R.id.whatsapp_switch};
        String[] keys = {"IS_SETTINGS_CALL_ON", "IS_SETTINGS_TEXT_ON", "IS_SETTINGS_FB_ON",
                "IS_SETTINGS_SKYPE_ON", "IS_SETTINGS_WHATSAPP_ON"};
        boolean[] before = {true, true, true, false, false}; // as AppTest.signedIn stored them
        for (int i = 0; i < ids.length; i++) {
            Switch s = home.findViewById(ids[i]);
            // Each switch is checked against its key, then a click must flip both the switch and
            // the stored value. Passing before[i] as the default makes a missing key fail.
            assertEquals(keys[i], before[i], s.isChecked());
            s.performClick();
            assertEquals(keys[i], !before[i], prefs().getBoolean(keys[i], before[i]));
        }
        // The next Home shows them as left.
        HomeActivity again = home();
        for (int i = 0; i < ids.length; i++) {
            // A fresh Home must read the flipped values back into every switch.
            assertEquals(keys[i], !before[i], ((Switch) again.findViewById(ids[i])).isChecked());
        }
    }

    @Test
    public void notificationAccessPromptAndMenuOpenTheListenerSettings() {
        // Without access: a prompt whose OK opens the listener settings.
        HomeActivity home = home();
        // No notificationAccess call precedes this Home, so the prompt shows on launch.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app().getString(R.string.access_message), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // getNextStartedActivity consumes the intent it returns, so the check after the menu click
        // sees only the menu's start.
        assertEquals(LISTENER_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        assertFalse(prompt.isShowing());

        // The right-hand menu of the Messages screen opens them too.
        shown(home).getView().findViewById(R.id.iv_right_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(app().getString(R.string.notification_settings), menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals(LISTENER_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        // With access granted: no prompt.
        ShadowAlertDialog.reset();
        // reset drops earlier dialogs, so a null below means the second Home showed no prompt at
        // all.
        notificationAccess();
        home();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void repeatDelayPickedInMinutesIsShownAndSaved() throws Exception {
        notificationAccess();
        HomeActivity home = home();
        TextView minutes = home.findViewById(R.id.tv_minutes);
        // Before any change the delay reads 15.
        assertEquals("15", minutes.getText().toString());

        home.findViewById(R.id.rel_minutes).performClick();
        // The picker is started for a result, which is later handed back to Home by hand.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MinutesActivity.class.getName(), pick.getComponent().getClassName());
        MinutesActivity picker = Robolectric.buildActivity(MinutesActivity.class, pick).setup().get();
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        // Robolectric lays nothing out, so the list is measured and laid out by hand to create
        // holders; 2000 px of height is enough to reach position 5.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(5);
        // Position 5 holds 30 minutes.
        assertEquals("30", text(row.itemView, R.id.tv_minutes));
        row.itemView.performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are delivered to Home with the original request
        // intent, as the system would.
        shadowOf(home).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("30", minutes.getText().toString());
        // The delay is saved as the string "30", together with the screen text and a toast.
        assertEquals("30", prefs().getString("TIME_DURATION", null));
        assertEquals(app().getString(R.string.repeat_delay_modified), ShadowToast.getTextOfLatestToast());
    }
}

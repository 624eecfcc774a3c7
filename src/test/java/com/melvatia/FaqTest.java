/*
 * Robolectric tests that store FAQ entries in Firebase under faq_list/<language>/<index>, launch
 * the app from SplashActivity into HomeActivity and open the FAQ screen from the drawer. Both
 * tests go through launchAndOpenFaq, which stores both the English and the Spanish entries, so
 * only the device locale set by the Config qualifier decides which set the list shows. The English
 * test also clicks a row through its open and closed states. It then rewrites the stored entry
 * behind the open row to check that the rebound row shows the new question closed.
 */
package com.melvatia;

import static com.melvatia.AppTest.idle;
import static com.melvatia.AppTest.row;
import static com.melvatia.AppTest.text;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;
import com.melvatia.activity.HomeActivity;
import com.melvatia.activity.SplashActivity;
import com.melvatia.model.FAQListM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The drawer's FAQ lists faq_list in the phone's language (set at the launch) and a row opens its answer. */
@RunWith(RobolectricTestRunner.class)
public class FaqTest {

    /**
     * Takes alternating question and answer strings and stores each pair under index i / 2, so
     * ("q0", "a0", "q1", "a1") writes children "0" and "1"; an odd number of arguments makes
     * questionAnswer[i + 1] run past the end.
     */
    private static void faq(String language, String... questionAnswer) {
        for (int i = 0; i < questionAnswer.length; i += 2) {
            FAQListM faq = new FAQListM();
            faq.setQuestion(questionAnswer[i]);
            faq.setAnswer(questionAnswer[i + 1]);
            // Writing the same language and index again replaces that child, which is how the
            // first test later swaps the question behind row 1.
            FirebaseDatabase.getInstance().getReference("faq_list").child(language).child(String.valueOf(i / 2)).setValue(faq);
        }
    }

    /** Launches the app as a signed-in user, follows it Home and opens FAQ from the drawer; returns the list. */
    private static RecyclerView launchAndOpenFaq() throws Exception {
        AppTest.phone();
        AppTest.signedIn("u1", "+15551234567");
        // Both languages are stored in every test, so the row counts show that the screen filters
        // by locale rather than showing whatever is stored.
        faq("english", "How do I add a reply?", "Tap +.", "Can I pause replies?", "Use the switch.");
        faq("spanish", "¿Cómo añado una respuesta?", "Toca +.");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        HomeActivity activity = AppTest.openStarted(splash, HomeActivity.class);
        activity.findViewById(R.id.rlFaq).performClick();
        // Lets the fragment change and the database read finish before the list is looked up;
        // without it the adapter may still be empty.
        idle();
        return activity.findViewById(R.id.recycler_view);
    }

    @Test
    public void englishPhoneListsTheEnglishFaqAndARowOpensItsAnswer() throws Exception {
        RecyclerView list = launchAndOpenFaq();
        // Two English pairs were stored, so two rows; the single Spanish pair must not appear
        // here.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("How do I add a reply?", text(row(list, 0), R.id.tv_question));
        assertEquals("Can I pause replies?", text(row(list, 1), R.id.tv_question));

        View row = row(list, 1);
        // Each click toggles the row: closed shows the question only, open shows the answer with
        // the question hidden, and a second click closes it.
        assertEquals(View.GONE, row.findViewById(R.id.rel_answer).getVisibility());
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.rel_answer).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.rel_question).getVisibility());
        assertEquals("Use the switch.", text(row, R.id.tv_answer));
        row.performClick();
        assertEquals(View.GONE, row.findViewById(R.id.rel_answer).getVisibility());

        // An open row that comes to show another question opens on that question.
        row.performClick();
        // Row 1 is left open by the click above, then its stored question is replaced; the rebound
        // row must show the new question closed rather than keep the stale open state.
        faq("english", "How do I add a reply?", "Tap +.", "How do I delete a reply?", "Use the menu.");
        idle();
        row = row(list, 1);
        assertEquals("How do I delete a reply?", text(row, R.id.tv_question));
        assertEquals(View.VISIBLE, row.findViewById(R.id.rel_question).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.rel_answer).getVisibility());
    }

    @Test
    @Config(qualifiers = "es")
    public void spanishPhoneListsTheSpanishFaq() throws Exception {
        RecyclerView list = launchAndOpenFaq();
        // Only one Spanish pair was stored, so exactly one row under the "es" qualifier.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("¿Cómo añado una respuesta?", text(row(list, 0), R.id.tv_question));
    }
}

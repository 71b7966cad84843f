/*
 * Robolectric checks of the report screen in EMAIL mode. Each case resets and configures BR
 * through BRTest's helpers, writes a small report file into the external cache dir and opens
 * ActivityBugReport with that path as the REPORT_FILE extra. Views are found by position, so the
 * cases depend on the form holding the text field at child 0 and the button row at child 1. Each
 * click is checked through the intent the activity starts next and whether it finishes. Other
 * cases check the toast shown when the report can't be loaded.
 */
package me.timos.br;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import me.timos.br.enumerator.LogStorageType;
import me.timos.br.enumerator.ReportMode;

@RunWith(RobolectricTestRunner.class)
public class ActivityBugReportTest {

    Application app;
    File reportFile;

    @Before
    public void setUp() throws Exception {
        // reset comes first because it clears the FAQ settings and rebinds the next init;
        // configure then supplies every setting init checks for.
        app = BRTest.reset();
        BRTest.configure(ReportMode.EMAIL, LogStorageType.BUFFER);
        reportFile = new File(app.getExternalCacheDir(), "report.txt");
        FileOutputStream out = new FileOutputStream(reportFile);
        out.write("report".getBytes());
        out.close();
    }

    /** Builds the screen with the intent that the gathering thread sends in EMAIL mode. */
    ActivityBugReport open() {
        BR.init(app);
        Intent i = new Intent(app, ActivityBugReport.class);
        i.putExtra(BR.REPORT_FILE, reportFile.getAbsolutePath());
        // setup runs create, start and resume, so the views exist before the test looks them up.
        return Robolectric.buildActivity(ActivityBugReport.class, i).setup().get();
    }

    static ViewGroup form(ActivityBugReport activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(0);
    }

    static ViewGroup buttons(ActivityBugReport activity) {
        return (ViewGroup) form(activity).getChildAt(1);
    }

    @Test
    public void sendStartsEmailChooserAndFinishes() {
        ActivityBugReport activity = open();
        ((EditText) form(activity).getChildAt(0)).setText("it broke");
        ViewGroup row = buttons(activity);
        // With no FAQ the row holds two buttons: cancel at index 0 and send at index 1.
        assertEquals(2, row.getChildCount());
        row.getChildAt(1).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("dev@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject is the configured subject, the app version and the Android id joined by
        // spaces, here Crash 1.4 abc123.
        assertEquals("Crash " + BRTest.VERSION + " " + BRTest.ANDROID_ID,
                email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("it broke", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(reportFile), email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelDeletesReportAndFinishes() {
        ActivityBugReport activity = open();
        buttons(activity).getChildAt(0).performClick();
        assertFalse(reportFile.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void faqButtonOpensFaq() {
        Uri faq = Uri.parse("https://example.com/faq");
        BR.setFaq(faq);
        // A FAQ link needs its label resource too; init throws in EMAIL mode when only the link is
        // set.
        BR.setResFaq(android.R.string.search_go);
        ActivityBugReport activity = open();
        ViewGroup row = buttons(activity);
        // The FAQ adds a third button, and it takes index 1.
        assertEquals(3, row.getChildCount());
        row.getChildAt(1).performClick();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(faq, view.getData());
        // Opening the FAQ keeps the screen open, unlike send and cancel.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingReportFileShowsErrorAndFinishes() {
        BR.init(app);
        // With no REPORT_FILE extra the activity shows the log-generation error string and closes.
        ActivityBugReport activity = Robolectric.buildActivity(ActivityBugReport.class,
                new Intent(app, ActivityBugReport.class)).setup().get();
        assertEquals(app.getString(android.R.string.unknownName),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void killAppScreenFinishesAtOnce() {
        for (ReportMode mode : new ReportMode[] { ReportMode.MANUAL, ReportMode.EMAIL }) {
            BRTest.reset();
            BRTest.configure(mode, LogStorageType.BUFFER);
            if (mode == ReportMode.MANUAL) {
                // In MANUAL mode init doesn't check the screen's resources, so the quit path has
                // to work even with a zero title.
                BR.setResTitle(0);
            }
            BR.init(app);
            // the intent that BR.killApp sends
            Intent i = new Intent(app, ActivityBugReport.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra(BR.QUIT_ON_START, true);
            // Only create runs: the QUIT_ON_START extra makes the activity finish there without
            // showing a toast, even though no report file is given.
            ActivityBugReport activity = Robolectric.buildActivity(ActivityBugReport.class, i)
                    .create().get();
            assertTrue(activity.isFinishing());
            assertNull(ShadowToast.getLatestToast());
        }
    }
}

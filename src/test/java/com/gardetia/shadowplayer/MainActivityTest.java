/*
 * Starts MainActivity through Robolectric and drives it with clicks and key events, checking
 * titles, visibility, dialogs and the intents it starts. Each helper drains the main looper after
 * acting, so posted work and dialog changes are visible to the next assertion. The last test reads
 * the AppUtil preferences directly to check the once-a-day record.
 */
package com.gardetia.shadowplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import com.gardetia.shadowplayer.activity.*;
import com.gardetia.shadowplayer.privacyview.TermActivity;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start, the exit and the Me page through MainActivity as the launcher starts it, the home page's dialogs and the once-a-day ad rule. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static void idle() {
        // Runs the main-looper tasks that are due now, without advancing the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start() {
        // setup takes the activity through create, start and resume, and makes it visible.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    private static void tap(View v) {
        v.performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        // isShown is false when the view or any of its ancestors is not visible, which tells which
        // page is on screen.
        return a.findViewById(id).isShown();
    }

    /** Home first with its three cards; 我的 shows the Me page with the manifest's version name; 首页 switches back. */
    @Test
    public void tabsSwitchHomeAndMe() throws Exception {
        MainActivity a = start();
        assertEquals("首页", text(a, R.id.tv_maintitle));
        assertTrue(shown(a, R.id.cv_connectscreen) && shown(a, R.id.cv_connectprinter) && shown(a, R.id.cv_connectphone));
        // The version text belongs to the Me page, so it stays hidden while the home page shows.
        assertFalse(shown(a, R.id.tv_versionname));

        tap(a.findViewById(R.id.cv_me));
        assertEquals("我的", text(a, R.id.tv_maintitle));
        assertFalse(shown(a, R.id.cv_connectscreen));
        assertTrue(shown(a, R.id.tv_versionname));
        String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        // The manifest's versionName is checked first, so the text comparison below tests a known
        // value.
        assertEquals("1.0.0", version);
        assertEquals(version, text(a, R.id.tv_versionname));

        tap(a.findViewById(R.id.cv_homepage));
        assertEquals("首页", text(a, R.id.tv_maintitle));
        assertTrue(shown(a, R.id.cv_connectscreen));
        assertFalse(shown(a, R.id.tv_versionname));
    }

    private static Dialog back(MainActivity a) {
        // Sends a back key down straight to onKeyDown, which must report the key as handled and
        // leave the newest dialog showing.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** Back opens the exit dialog; exit is enabled only after 1.5 s and finishes; the other button only dismisses. */
    @Test
    public void backOpensExitDialog() {
        MainActivity a = start();
        Dialog d = back(a);
        View exit = d.findViewById(R.id.btn_exit);
        assertFalse(exit.isEnabled());
        // The looper clock moves only through idleFor. After 1400 ms the exit button is still
        // disabled, and the next 100 ms reaches 1500 ms and enables it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertFalse(exit.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(exit.isEnabled());
        tap(exit);
        assertFalse(d.isShowing());
        // Exit dismisses the dialog and finishes the activity.
        assertTrue(a.isFinishing());

        // A fresh activity is needed for the other button, because a is already finishing.
        MainActivity b = start();
        Dialog e = back(b);
        tap(e.findViewById(R.id.btn_enter));
        assertFalse(e.isShowing());
        assertFalse(b.isFinishing());
    }

    /** The Me page's feedback dialog, and the privacy / terms cards open TermActivity with the matching text. */
    @Test
    public void mePageFeedbackAndTerms() {
        MainActivity a = start();
        tap(a.findViewById(R.id.cv_me));
        tap(a.findViewById(R.id.cd_feedback));
        Dialog f = ShadowDialog.getLatestDialog();
        assertTrue(f.isShowing());
        // The title view id comes from the AppCompat alert dialog layout, so this finds the title
        // of an AppCompat AlertDialog.
        assertEquals("问题反馈", ((TextView) f.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        f.dismiss();

        // Each case holds the card id, the expected type extra, the title string and the content
        // string.
        Object[][] cases = {
            {R.id.cd_pri, "Privacy", R.string.privacy_title, R.string.privacy_policy},
            {R.id.cd_ter, "Term", R.string.term_title, R.string.terms_of_use}};
        for (Object[] c : cases) {
            tap(a.findViewById((Integer) c[0]));
            // getNextStartedActivity takes the intent off the queue, so each loop pass sees only
            // its own card's start.
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(TermActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(c[1], i.getStringExtra("type"));
            // TermActivity is built from the captured intent to check the text it shows for that
            // type.
            TermActivity t = Robolectric.buildActivity(TermActivity.class, i).setup().get();
            assertEquals(t.getString((Integer) c[2]), text(t, R.id.tv_termtitle));
            assertEquals(t.getString((Integer) c[3]), text(t, R.id.tv_termcontent));
        }
    }

    /**
     * Taps a home card, then a button in the dialog it opens, and checks that the dialog closed
     * and the started intent has the right class and extras. A type of -1 or a radio of false
     * means that extra is absent or holds the default.
     */
    private static void opens(MainActivity a, int card, int button, Class<?> screen, int type, boolean radio) {
        tap(a.findViewById(card));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        tap(d.findViewById(button));
        assertFalse(d.isShowing());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        assertEquals(type, i.getIntExtra("type", -1));
        assertEquals(radio, i.getBooleanExtra("radio", false));
    }

    /** The home cards' dialogs start the right screens with the right extras (receiving is tested elsewhere). */
    @Test
    public void homeCardsOpenTheirScreens() {
        MainActivity a = start();
        // Casting a picture uses type 1 with radio, casting audio type 1 and video type 2 on the
        // same picker, and printing a picture type 2 with radio. The document, send and history
        // screens get no type.
        opens(a, R.id.cv_connectscreen, R.id.cv_screenpicture, ChoosePictureActivity.class, 1, true);
        opens(a, R.id.cv_connectscreen, R.id.cv_screenaudio, ChooseAudioActivity.class, 1, false);
        opens(a, R.id.cv_connectscreen, R.id.cv_screenvideo, ChooseAudioActivity.class, 2, false);
        opens(a, R.id.cv_connectprinter, R.id.cv_printerpicture, ChoosePictureActivity.class, 2, true);
        opens(a, R.id.cv_connectprinter, R.id.cv_printerdoc, ChooseDocActivity.class, -1, false);
        opens(a, R.id.cv_connectphone, R.id.cv_sendfiles, ChooseAllActivity.class, -1, false);
        opens(a, R.id.cv_connectphone, R.id.cv_receivehistory, HistoryActivity.class, -1, false);
    }

    /** AppUtil.getTodayAd: the day is kept at start, kept on a second start the same day, and a stale day is replaced. */
    @Test
    public void todayAdKeepsTheDay() {
        // Mode 0 is MODE_PRIVATE, and this is the same preferences file that AppUtil writes.
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("AppUtil", 0);
        start();
        // BASIC_ISO_DATE gives yyyyMMdd, the same form AppUtil stores.
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(today, sp.getString("adday", null));
        start();
        assertEquals(today, sp.getString("adday", null));
        // commit writes synchronously, so the next start reads this past day and must replace it
        // with today.
        sp.edit().putString("adday", "19700101").commit();
        start();
        assertEquals(today, sp.getString("adday", null));
    }
}

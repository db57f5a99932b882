/*
 * Drives the picture, audio, video and document pickers end to end in Robolectric, then follows
 * the chosen file into DlnaActivity or the print system. The pickers read rows from the Media
 * provider, registered under the media authority, which lists files that row writes under a
 * temporary storage/emulated/0 folder. Casting is checked against a Renderer that records the
 * commands it receives and its transport state. Printing is checked against the Printer shadow,
 * which keeps the last job name, adapter and attributes in static fields. Static state in
 * Media.ROWS, Printer and HelpDlanSend is reset around each test, so tests do not see each other's
 * data.
 */
package com.gardetia.shadowplayer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.gardetia.shadowplayer.activity.ChooseAudioActivity;
import com.gardetia.shadowplayer.activity.ChooseDocActivity;
import com.gardetia.shadowplayer.activity.ChoosePictureActivity;
import com.gardetia.shadowplayer.activity.DlnaActivity;
import com.ykbjson.lib.screening.Renderer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Casting a picture, audio or video to a TV (DLNA) and printing a picture or a PDF. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CastPrintTest.Printer.class)
public class CastPrintTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so files never carry
     * over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File root;
    /**
     * Set by the tests that power a renderer on, so tearDown can power it off.
     */
    private Renderer tv;

    @Before
    public void setUp() throws Exception {
        // Passing several names to newFolder builds the nested storage/emulated/0 path under the
        // temporary folder.
        root = tmp.newFolder("storage", "emulated", "0");
        // Adds the folder as an external storage directory, so the app's external storage lookups
        // can resolve to it.
        ShadowEnvironment.addExternalDir(root.getPath());
        Robolectric.setupContentProvider(Media.class, "media");
        // ROWS and job are static, so values left by an earlier test are cleared here.
        Media.ROWS.clear();
        Printer.job = null;
        // Granted before any screen starts, so no screen in these tests finds this permission
        // missing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        // Powering off keeps this test's renderer out of the next test's device list.
        if (tv != null) tv.powerOff();
        // HelpDlanSend is a Kotlin object whose apply flag and list persist between tests, so both
        // are reset.
        HelpDlanSend.INSTANCE.setApply(false);
        HelpDlanSend.INSTANCE.setList(null);
    }

    @Test
    public void castPicture() throws Exception {
        File pic = row("images", "a.jpg", 0);
        // radio true with type 1 is how the home screen opens the picker for casting a picture, as
        // homeCardsOpenTheirScreens checks.
        Activity a = start(ChoosePictureActivity.class, new Intent().putExtra("radio", true).putExtra("type", 1));
        tapFirst(list(a, R.id.rv_choosepicture, 1), R.id.iv_fruitpicture);
        // The complete button counts the picked items, so one tap gives 完成(1).
        assertEquals("完成(1)", text(a, R.id.tv_completepicture));
        Intent next = done(a, R.id.cv_completepicture);
        assertEquals(DlnaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(pic.getPath(), next.getStringExtra("path"));
        // A picture is forwarded with type 3 even though the picker was opened with type 1; the
        // audio picker forwards 1 and the video picker 2.
        assertEquals(3, next.getIntExtra("type", 0));

        Activity d = cast(next);
        assertEquals(1, tv.mediaType);
        // The renderer receives the Base64 of the UTF-8 path as its media id, and mediaType 1 for
        // a picture.
        assertEquals(Base64.getEncoder().encodeToString(pic.getPath().getBytes(UTF_8)), tv.mediaId);
        assertEquals(View.VISIBLE, d.findViewById(R.id.ly_operation).getVisibility());
        click(d, R.id.mcv_pause);
        assertEquals("PAUSED_PLAYBACK", tv.state);
        click(d, R.id.mcv_play);
        click(d, R.id.mcv_mute);
        assertTrue(tv.muted);
        click(d, R.id.mcv_stop);
        assertEquals("STOPPED", tv.state);
        // This is the whole command log. Casting sends SetAVTransportURI and Play, and then each
        // button click sends exactly one command in click order.
        assertEquals(Arrays.asList("SetAVTransportURI", "Play", "Pause", "Play", "SetMute", "Stop"), tv.received);
        // Stop also closes the cast screen.
        assertTrue(d.isFinishing());
    }

    /** A picture whose MediaStore title is null is still listed. */
    @Test
    public void pictureWithoutTitle() throws Exception {
        File pic = row("images", "a.jpg", 0);
        // Replaces the row with a four-element one whose last element is null. Media.query uses
        // r[3] as the title whenever a fourth element exists, so the title comes back null.
        Media.ROWS.set(0, new Object[] {"images", pic, 0L, null});
        Activity a = start(ChoosePictureActivity.class, new Intent().putExtra("radio", true).putExtra("type", 1));
        tapFirst(list(a, R.id.rv_choosepicture, 1), R.id.iv_fruitpicture);
        // Completing still yields the file's path, so a null title neither hides the row nor
        // breaks it.
        assertEquals(pic.getPath(), done(a, R.id.cv_completepicture).getStringExtra("path"));
    }

    /** Only rows at least 1 s long whose file exists are listed. */
    @Test
    public void castAudio() throws Exception {
        File song = row("audio", "a.mp3", 5000);
        // 999 ms is just under the 1 s minimum, so this row is left out.
        row("audio", "short.mp3", 999);
        // The file is deleted right after its row is added, so the row points at a missing file
        // and is left out; only a.mp3 remains.
        row("audio", "gone.mp3", 5000).delete();
        Activity a = start(ChooseAudioActivity.class, new Intent().putExtra("type", 1));
        tapFirst(list(a, R.id.rv_chooseaudio1, 1), R.id.cv_fruitfiles);
        Intent next = done(a, R.id.cv_completeaudio1);
        assertEquals(song.getPath(), next.getStringExtra("path"));
        assertEquals(1, next.getIntExtra("type", 0));
        cast(next);
        // Audio arrives on the renderer as mediaType 3; pictures are 1 and videos 2.
        assertEquals(3, tv.mediaType);
    }

    @Test
    public void castVideo() throws Exception {
        File film = row("video", "a.mp4", 60000);
        // type 2 switches ChooseAudioActivity to videos, which also changes its title.
        Activity a = start(ChooseAudioActivity.class, new Intent().putExtra("type", 2));
        assertEquals("选择视频", text(a, R.id.tv_chooseaudiotitles));
        tapFirst(list(a, R.id.rv_chooseaudio1, 1), R.id.cv_fruitfiles);
        Intent next = done(a, R.id.cv_completeaudio1);
        assertEquals(film.getPath(), next.getStringExtra("path"));
        assertEquals(2, next.getIntExtra("type", 0));
        cast(next);
        assertEquals(2, tv.mediaType);
    }

    @Test
    public void printPicture() throws Exception {
        row("images", "a.png", 0);
        // radio with type 2 is the print path: completing hands the picture to PrintManager.print,
        // which the Printer shadow records.
        Activity a = start(ChoosePictureActivity.class, new Intent().putExtra("radio", true).putExtra("type", 2));
        tapFirst(list(a, R.id.rv_choosepicture, 1), R.id.iv_fruitpicture);
        done(a, R.id.cv_completepicture);
        // The job name must be print_picture_ followed by one or two digits; if the check fails,
        // its message shows the actual name.
        assertTrue(Printer.job, Printer.job.matches("print_picture_\\d{1,2}"));
        // Pictures are sent to print in monochrome.
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, Printer.attributes.getColorMode());
    }

    @Test
    public void printPdf() throws Exception {
        File pdf = row("file", "a.pdf", 0);
        // The txt file is a row of the same kind, but the document picker lists only the PDF, so
        // the list holds one item.
        row("file", "b.txt", 0);
        Activity a = start(ChooseDocActivity.class, new Intent());
        tapFirst(list(a, R.id.rv_choosedoc, 1), R.id.cv_fruitdoc);
        assertEquals("a.pdf", ((TextView) a.findViewById(R.id.tv_fruitdoctitle)).getText().toString());
        done(a, R.id.cv_completedoc);
        // PDF jobs get a name starting with WN, unlike picture jobs.
        assertTrue(Printer.job.startsWith("WN"));

        // Collects callback results in order: the layout's document name, then the page range that
        // was written.
        List<Object> got = new ArrayList<>();
        // Drives the adapter as the print spooler would, laying out with the attributes that were
        // passed to print. The cancellation signal and extras are null, which onLayout treats as
        // not cancelled.
        Printer.adapter.onLayout(null, Printer.attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { got.add(info.getName()); }
        }, null);
        // The write target is a real file opened write-only, so the copied bytes can be compared
        // afterwards.
        File out = tmp.newFile("out.pdf");
        Printer.adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY),
                null, new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) { got.add(pages[0]); }
                });
        assertEquals(Arrays.asList("a.pdf", PageRange.ALL_PAGES), got);
        // The output must match the source byte for byte, because the adapter copies the file
        // unchanged.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void pickersWithoutStorageShowGrant() {
        // Marks all-files access as refused for this app, so every picker takes its no-permission
        // path.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Each picker must show its own message and make its grant button visible.
        refused(ChoosePictureActivity.class, R.id.tv_picturesdesc, R.id.cv_picturesbutton, "未授权存储权限，无法加载图片");
        refused(ChooseAudioActivity.class, R.id.tv_audiosdesc1, R.id.cv_audiosbutton1, "未授权存储权限，无法加载");
        refused(ChooseDocActivity.class, R.id.tv_docdesc, R.id.cv_docbutton, "未授权存储权限，无法扫描文件");
    }

    /** No renderer: nothing listed. One that comes is listed; one gone by the tap fails, says so and gets nothing. */
    @Test
    public void dlnaWithoutRenderer() throws Exception {
        Activity d = start(DlnaActivity.class, new Intent().putExtra("path", row("images", "a.jpg", 0).getPath()));
        ListView lv = d.findViewById(R.id.deviceListView);
        // Runs queued main-thread work before checking that no renderer is listed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, lv.getCount());
        // A renderer powered on after the screen opened must still be discovered and listed.
        tv = new Renderer("客厅电视");
        tv.powerOn();
        idleUntil(() -> lv.getCount() == 1);
        // The renderer is powered off before the tap, so the listed entry points at a renderer
        // that no longer answers.
        tv.powerOff();
        // performItemClick takes a row view, so one is built from the adapter at position 0.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        idleUntil(() -> "连接设备失败".equals(ShadowToast.getTextOfLatestToast()));
        // The failed connection must have sent no command and set no URI.
        assertTrue(tv.received.isEmpty());
        assertNull(tv.uri);
        // After the toast, the loading text must settle on the failure message.
        idleUntil(() -> "投送失败，请重试或重启TV设备".equals(text(d, R.id.tv_dlnaconnectloading)));
    }

    /** A closed screen stops its polling and browsing: its list stays, the next screen browses anew. */
    @Test
    public void dlnaReleasesOnClose() throws Exception {
        Intent picked = new Intent().putExtra("path", row("images", "a.jpg", 0).getPath());
        // browsing is set up before the renderer is powered on, so it has to find the renderer by
        // discovery.
        ActivityController<DlnaActivity> browsing = Robolectric.buildActivity(DlnaActivity.class, picked).setup();
        tv = new Renderer("客厅电视");
        tv.powerOn();
        ListView lv = browsing.get().findViewById(R.id.deviceListView);
        idleUntil(() -> lv.getCount() == 1);
        // polling is set up after the renderer is already on.
        ActivityController<DlnaActivity> polling = Robolectric.buildActivity(DlnaActivity.class, picked).setup();
        ListView polled = polling.get().findViewById(R.id.deviceListView);
        idleUntil(() -> polled.getCount() == 1);
        // The polling screen goes through pause, stop and destroy in lifecycle order.
        polling.pause().stop().destroy();
        // Waits until no live thread's class name starts with DlnaActivity$onCreate. This shows
        // that background work started in the closed screen's onCreate has ended.
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(DlnaActivity.class.getName() + "$onCreate")));
        browsing.pause().stop().destroy();
        // A second renderer is powered on only after both screens are closed.
        Renderer other = new Renderer("卧室电视");
        other.powerOn();
        try {
            // A new screen must list both renderers, so it browses afresh instead of reusing a
            // stopped browse.
            ListView next = start(DlnaActivity.class, picked).findViewById(R.id.deviceListView);
            idleUntil(() -> next.getCount() == 2);
            // The closed screen's adapter still holds one entry, so it received no updates after
            // it was destroyed.
            assertEquals(1, lv.getAdapter().getCount());
        } finally {
            other.powerOff();
        }
    }

    // Starts DlnaActivity with the picker's intent, taps the renderer it lists and waits for 投送成功.
    private Activity cast(Intent picked) throws Exception {
        // The renderer is stored in tv, so tearDown powers it off.
        tv = new Renderer("客厅电视");
        tv.powerOn();
        Activity d = start(DlnaActivity.class, picked);
        ListView lv = d.findViewById(R.id.deviceListView);
        idleUntil(() -> lv.getCount() == 1);
        View item = lv.getAdapter().getView(0, null, lv);
        // The row built by DevicesAdapter shows the renderer's name.
        assertEquals("客厅电视", ((TextView) item.findViewById(R.id.tv_devicename)).getText().toString());
        lv.performItemClick(item, 0, 0);
        // Casting is asynchronous, so the loading text is polled until it reads 投送成功.
        idleUntil(() -> "投送成功".equals(text(d, R.id.tv_dlnaconnectloading)));
        // The renderer is given the file path itself as its URI.
        assertEquals(picked.getStringExtra("path"), tv.uri);
        assertEquals("PLAYING", tv.state);
        return d;
    }

    /**
     * Opens a picker without storage access and checks its message text and grant button.
     */
    private void refused(Class<? extends Activity> c, int desc, int button, String says) {
        Activity a = start(c, new Intent());
        assertEquals(says, text(a, desc));
        assertEquals(View.VISIBLE, a.findViewById(button).getVisibility());
    }

    private Activity start(Class<? extends Activity> c, Intent i) {
        // setClass points the caller's intent, with its extras, at c; setup takes the activity
        // through create, start and resume.
        return Robolectric.buildActivity(c, i.setClass(app, c)).setup().get();
    }

    /**
     * Waits for the adapter to be set and checks it holds n items. It then measures and lays out
     * the list at 1080x1920, so tapFirst's getChildAt(0) returns a bound row.
     */
    private RecyclerView list(Activity a, int id, int n) throws Exception {
        RecyclerView rv = a.findViewById(id);
        idleUntil(() -> rv.getAdapter() != null);
        assertEquals(n, rv.getAdapter().getItemCount());
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /**
     * Clicks the view with the given id inside the first row, then drains the main looper so the
     * click's effects are visible.
     */
    private void tapFirst(RecyclerView rv, int id) {
        rv.getChildAt(0).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the complete button and returns the next activity intent started, or null if none was
     * started.
     */
    private Intent done(Activity a, int id) {
        click(a, id);
        return shadowOf(a).getNextStartedActivity();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Polls for up to 5000 ms. The condition is checked first, and each miss fails if the deadline
     * has passed, otherwise drains the main looper and sleeps 50 ms. For example, a condition that
     * becomes true after the fourth drain returns after about 200 ms. Background threads keep
     * running during the sleeps.
     */
    private static void idleUntil(BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !ok.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // A file under storage/emulated/0 and its MediaStore row (kind: images, audio, video or file).
    private File row(String kind, String name, long durationMs) throws Exception {
        File f = new File(root, name);
        Files.write(f.toPath(), ("data of " + name).getBytes(UTF_8));
        Media.ROWS.add(new Object[] {kind, f, durationMs});
        return f;
    }

    /** MediaStore: the rows the test made, for content://media/external/{kind}/... */
    public static class Media extends ContentProvider {
        /**
         * Each row holds kind, file and duration, plus an optional title; the row's index in the
         * list becomes its _id.
         */
        static final List<Object[]> ROWS = new ArrayList<>();
        /**
         * Column order matches the values built in query.
         */
        static final String[] COLS = {"_id", "_data", "_size", "_display_name", "title", "date_added", "duration"};

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            // A null projection returns all columns.
            MatrixCursor c = new MatrixCursor(projection == null ? COLS : projection);
            for (Object[] r : ROWS) {
                if (!uri.getPathSegments().get(1).equals(r[0])) continue;
                File f = (File) r[1];
                // Values follow COLS. _id is the row index, and the title falls back to the file
                // name unless a fourth element exists, even a null one. date_added is 0, and the
                // duration comes from the row.
                Object[] v = {ROWS.indexOf(r), f.getPath(), f.length(), f.getName(), r.length > 3 ? r[3] : f.getName(), 0, r[2]};
                MatrixCursor.RowBuilder b = c.newRow();
                // Values are added by column name, so any column missing from the projection is
                // simply left out.
                for (int i = 0; i < COLS.length; i++) b.add(COLS[i], v[i]);
            }
            return c;
        }

        /**
         * Only query is needed; the other operations return empty results and change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The print system (Robolectric has none): takes the job as the spooler would. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Static so the test can read them without a shadow instance; setUp resets only job.
         */
        static String job;
        static PrintDocumentAdapter adapter;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attrs) {
            job = name;
            adapter = documentAdapter;
            attributes = attrs;
            return null;
        }
    }
}

/*
 * Robolectric tests that drive MainActivity into ChooseDocActivity and into the receive flow,
 * checking how each asks for all-files access and location permission and how it reacts to a
 * grant, a refusal, or permissions already held. setUp makes a fake external storage root holding
 * one empty PDF and registers Media under the "media" authority to report it. It also starts every
 * test with all-files access errored. Tests flip that app-op with allFiles before delivering an
 * activity result. The helpers walk the dialogs, pop and check the started all-files page, and
 * idle the main looper after each step so posted work runs.
 */
package com.gardetia.shadowplayer;

import static android.app.AppOpsManager.MODE_ALLOWED;
import static android.app.AppOpsManager.MODE_ERRORED;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
import static android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.gardetia.shadowplayer.activity.*;
import java.io.File;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Permission requests through ChooseDocActivity and MainActivity's 接收. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * Gives each test a fresh directory, under which the storage root is created.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File pdf;

    /** A MediaStore holding the test's PDF. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; setUp assigns it before
         * registration, and every query reads it.
         */
        static String path;
        public boolean onCreate() { return true; }
        /**
         * Ignores selection, arguments and sort order, and always answers one row: _id 1, the PDF
         * path and a size of 2048, whatever the file holds. MatrixCursor drops any of these
         * columns that the projection does not ask for.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.newRow().add("_id", 1).add("_data", path).add("_size", 2048);
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // The nested storage/emulated/0 folders copy the usual device layout, and addExternalDir
        // makes Environment report them as external storage.
        File root = tmp.newFolder("storage", "emulated", "0");
        ShadowEnvironment.addExternalDir(root.getPath());
        pdf = new File(root, "manual.pdf");
        // createNewFile returns false if the file already exists, so the assertion also checks
        // that the folder is fresh.
        assertTrue(pdf.createNewFile());
        Media.path = pdf.getPath();
        // The activity's MediaStore queries go to this authority, so they reach Media.
        Robolectric.setupContentProvider(Media.class, "media");
        // With access errored, the document screen opens showing its not-granted text and the
        // grant button.
        allFiles(MODE_ERRORED);
    }

    @Test
    public void docGrantRescansAndLists() throws Exception {
        Activity doc = openDoc();
        assertEquals("未授权存储权限，无法扫描文件", text(doc, R.id.tv_docdesc));
        Intent ask = askAllFiles(doc);
        // The mode is switched before the result arrives, so any check the activity makes on
        // return already sees access allowed.
        allFiles(MODE_ALLOWED);
        shadowOf(doc).receiveResult(ask, Activity.RESULT_OK, null);
        idle();
        assertEquals("正在扫描文件...", text(doc, R.id.tv_docdesc));
        assertEquals(View.GONE, doc.findViewById(R.id.cv_docbutton).getVisibility());
        RecyclerView list = doc.findViewById(R.id.rv_choosedoc);
        // The scan finishes off the main thread, so this polls for up to 5 seconds, idling the
        // looper each round so posted UI updates apply, and fails with "no list" when time runs
        // out.
        long end = System.currentTimeMillis() + 5000;
        while (list.getAdapter() == null) {
            assertTrue("no list", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        // One item: the single PDF that Media reports.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void docRefusalOpensAppSettings() {
        Activity doc = openDoc();
        // Cancelled while the mode is still errored, so access stays refused.
        shadowOf(doc).receiveResult(askAllFiles(doc), Activity.RESULT_CANCELED, null);
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals("未授权存储权限，无法扫描文件", text(doc, R.id.tv_docdesc));
    }

    /** Two asked at once, only all-files access granted, location refused (may ask again). */
    @Test
    public void receivePartialGrantToasts() {
        Activity main = receiveDialogConfirmed();
        ShadowActivity.PermissionsRequest r = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, r.requestedPermissions);
        // Marking a rationale as showable makes the denial one the user may be asked about again.
        shadowOf(main.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        main.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        // After the runtime denial, the all-files access page must still be opened.
        Intent ask = asked(main);
        allFiles(MODE_ALLOWED);
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        idle();
        assertEquals("请授予我们全部权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Both granted while the dialog was open: confirm answers at once, no request shown. */
    @Test
    public void receiveAllHeldAnswersAtOnce() {
        // GPS is enabled so the flow does not stop at the GPS check, which otherwise shows a toast
        // and opens location settings.
        shadowOf(app.getSystemService(android.location.LocationManager.class))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        Activity main = receiveDialogConfirmed(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertEquals(ReceiveActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens MainActivity, taps connect-phone and then receive-files in the dialog, and only
     * afterwards grants, which models granting while the permission dialog is open, before
     * confirming.
     */
    private Activity receiveDialogConfirmed(String... grantFirst) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.cv_connectphone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cv_receivefiles).performClick();
        idle();
        shadowOf(app).grantPermissions(grantFirst);
        // All-files access is granted only when some runtime permission is granted too, so calling
        // with no arguments leaves both missing.
        if (grantFirst.length > 0) allFiles(MODE_ALLOWED);
        ShadowDialog.getLatestDialog().findViewById(R.id.cv_permissconfirm).performClick();
        idle();
        return main;
    }

    /** ChooseDocActivity as MainActivity starts it: 打印 → 文档. */
    private Activity openDoc() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.cv_connectprinter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cv_printerdoc).performClick();
        // Robolectric records started activities but does not launch them, so the intent is taken
        // and built by hand, keeping whatever extras MainActivity put on it.
        Intent start = shadowOf(main).getNextStartedActivity();
        Activity doc = Robolectric.buildActivity(ChooseDocActivity.class, start).setup().get();
        idle();
        return doc;
    }

    /** Grant button and 确定: asks Android for all-files access. */
    private Intent askAllFiles(Activity doc) {
        View button = doc.findViewById(R.id.cv_docbutton);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return asked(doc);
    }

    /** The all-files access page, the only one opened so far. */
    private Intent asked(Activity a) {
        // Pops the for-result request and checks that it targets the all-files access settings
        // action.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());
        // Empties the application's started-activity queue, so later getNextStartedActivity calls
        // see only what starts after this point, such as the null asserted after the partial-grant
        // toast.
        shadowOf(app).clearNextStartedActivities();
        return ask;
    }

    private void allFiles(int mode) {
        // Sets MANAGE_EXTERNAL_STORAGE for this app's uid and package in the shadow AppOpsManager.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task that is already due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

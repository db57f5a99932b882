/*
 * Robolectric tests of the Wi-Fi Direct transfer screens, with ReceiveActivity listening on
 * loopback port 2002 and send writing a serialized header object followed by raw file bytes to it,
 * as a sender would. Saved files are checked in subfolders of UniversalReceive under the fake
 * storage root. The P2p shadow counts discoveries and group removals and records which address was
 * connected to, and Media serves rows built from files the test writes. setUp resets those statics
 * and the AppHelps lists and send state, and collects uncaught exceptions from any thread.
 * tearDown destroys every screen started through start, newest first, freeing the port, and fails
 * if a thread crashed. Because transfers run on real threads, tests poll with until and within,
 * idling the main looper in 20 ms steps.
 */
package com.gardetia.shadowplayer;

import static android.Manifest.permission.*;
import static android.net.wifi.p2p.WifiP2pManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.*;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import com.gardetia.shadowplayer.activity.*;
import com.gardetia.shadowplayer.fruit.FruitAllList;
import com.gardetia.shadowplayer.utils.*;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.yzq.zxinglibrary.android.CaptureActivity;
import java.io.*;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** Receiving and sending files over Wi-Fi Direct (loopback, port 2002), and the history. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransferTest.P2p.class)
public class TransferTest {
    /** Plays the device's Wi-Fi Direct part the stock shadow leaves out; records the peer connected to. */
    @Implements(WifiP2pManager.class)
    public static class P2p extends ShadowWifiP2pManager {
        /**
         * Static so tests read them without reaching the shadow instance; setUp resets them
         * because static state outlives each test.
         */
        static volatile String connected;
        static volatile int discovers, removals;

        @Implementation
        protected void discoverPeers(Channel c, ActionListener l) {
            // Counts every discoverPeers call in the process, which lets send wait for the
            // rediscovery that a tap triggers.
            discovers++;
            ok(l);
        }

        @Implementation
        protected void cancelConnect(Channel c, ActionListener l) {
            ok(l);
        }

        @Override
        @Implementation
        protected void connect(Channel c, WifiP2pConfig config, ActionListener l) {
            // Records the target address before delegating, so a test can check which peer was
            // chosen.
            connected = config.deviceAddress;
            super.connect(c, config, l);
        }

        @Override
        @Implementation
        protected void removeGroup(Channel c, ActionListener l) {
            // Counted before delegating; closing ReceiveActivity is expected to call this exactly
            // once.
            removals++;
            super.removeGroup(c, l);
        }

        private static void ok(ActionListener l) {
            // Success is posted to the main looper rather than called inline, so it runs on a
            // later idle, like an asynchronous callback; a null listener is skipped.
            if (l != null) new Handler(Looper.getMainLooper()).post(l::onSuccess);
        }
    }

    /** MediaStore stand-in: answers the projection asked for from the test's files. */
    public static class Media extends ContentProvider {
        /**
         * Filled before setupContentProvider and cleared in setUp.
         */
        static final List<File> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            for (File f : rows) {
                List<Object> r = new ArrayList<>();
                for (String col : cols)
                    r.add(col.equals("_data") ? f.getPath() : col.equals("_id") || col.equals("_size") ? f.length() : f.getName());
                c.addRow(r);
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> built = new ArrayList<>();
    private final List<Throwable> crashes = new ArrayList<>();
    private File ext;

    @Before
    public void setUp() throws IOException {
        // A unique temp directory keeps tests apart; the storage/emulated/0 folders are not
        // created here, because write makes parent folders on demand.
        ext = new File(Files.createTempDirectory("x").toFile(), "storage/emulated/0");
        ShadowEnvironment.setExternalStorageDirectory(ext.toPath());
        ShadowEnvironment.addExternalDir(ext.getPath());
        P2p.connected = null;
        P2p.discovers = 0;
        P2p.removals = 0;
        // Collects throwables that reach no handler, such as those on transfer threads; tearDown
        // asserts the list is empty.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        Media.rows.clear();
        // The AppHelps singleton holds file lists and send state across tests, so they are cleared
        // to keep earlier selections from leaking in.
        AppHelps.INSTANCE.getFruitAll().clear();
        AppHelps.INSTANCE.getFruitList().clear();
        AppHelps.INSTANCE.setSendstate(0);
        // Wi-Fi and GPS start on so flows pass those checks unless a test turns one off.
        wifi().setWifiEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // start prepends each controller, so screens are destroyed in reverse order of starting.
        for (ActivityController<?> c : built) c.pause().stop().destroy(); // closes the receiver on port 2002
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Comparing with an empty list makes any crash appear in the failure message.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void receive() throws Exception {
        MainActivity m = start(MainActivity.class, null);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        tapReceive(m);
        // Granting location before the tap lets it start ReceiveActivity directly; the intent is
        // then built by hand.
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(ReceiveActivity.class.getName(), next.getComponent().getClassName());
        ReceiveActivity r = start(ReceiveActivity.class, next);

        WifiP2pDevice self = new WifiP2pDevice();
        self.deviceName = "PhoneA";
        // The this-device broadcast names the phone, and the QR code then shows that name.
        broadcast(new Intent(WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(EXTRA_WIFI_P2P_DEVICE, self));
        Bitmap qr = ((BitmapDrawable) ((ImageView) r.findViewById(R.id.iv_receiveqrc)).getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight();
        int[] px = new int[w * h];
        qr.getPixels(px, 0, w, 0, 0, w, h);
        // Reads the bitmap's pixels and decodes them with ZXing, expecting the fixed prefix
        // followed by the device name.
        assertEquals("NewFacilityCodePhoneA", new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText());

        // Each push is one connection; received matches by the suffix "_" plus the name, so a
        // saved file may carry a prefix.
        push(new FileTransfer("a.jpg", 0, 0), "AAA");
        push(new FileTransfer("b.apk", 5, 1), "BB");
        until(() -> "文件接收完成".equals(text(r, R.id.tv_receivestate)));
        assertEquals("AAA", received("Pictures", "a.jpg"));
        assertEquals("BB", received("Apks", "b.apk"));
        assertEquals(Arrays.asList("已完成", "已完成"), states(r, R.id.rv_receive));
    }

    @Test
    public void receiveRefusesAnythingButAFileTransfer() throws Exception {
        start(ReceiveActivity.class, null);
        // A Date header instead of a FileTransfer: for 800 ms neither a UniversalReceive folder
        // nor a list entry may appear, and within returns false when nothing does.
        push(new Date(), "XX");
        assertFalse(within(800, () -> new File(ext, "UniversalReceive").exists() || !AppHelps.INSTANCE.getFruitAll().isEmpty()));
    }

    /** Each connection is closed once its file is saved, and so is the file. */
    @Test
    public void receiveClosesEachConnectionAndFile() throws Exception {
        start(ReceiveActivity.class, null);
        // shutdownOutput ends the body; a read of -1 proves the receiver closed its side, while
        // the 5 s timeout fails the test with an exception instead of hanging.
        try (Socket s = send(new FileTransfer("a.pdf", 3, 1), "AAA")) {
            s.shutdownOutput();
            s.setSoTimeout(5000);
            assertEquals(-1, s.getInputStream().read());
        }
        // The PDF is the only file received, so it is the single entry under Documents.
        File saved = new File(ext, "UniversalReceive/Documents").listFiles()[0];
        // On Linux, /proc/self/fd lists this process's open descriptors as links; none resolving
        // to the saved path shows the file was closed.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals(saved.getPath(), fd.getCanonicalPath());
    }

    /** Closing the screen removes the group it made and stops hearing Wi-Fi Direct broadcasts. */
    @Test
    public void receiveReleasesGroupAndReceiverOnClose() {
        // Built without start, so tearDown does not destroy it a second time.
        ActivityController<ReceiveActivity> c = Robolectric.buildActivity(ReceiveActivity.class).setup();
        idle();
        ReceiveActivity r = c.get();
        // Gives the shadow a formed group, so that closing the screen has a group to remove.
        shadowOf(r.getWifiP2pManager()).setGroupInfo(r.getWifiP2pChannel(), new WifiP2pGroup());
        c.pause().stop().destroy();
        idle();
        assertEquals(1, P2p.removals);
        // No registered receiver may remain for the peers-changed action.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(WIFI_P2P_PEERS_CHANGED_ACTION)).isEmpty());
    }

    /** A phone without Wi-Fi Direct: both screens close at once. */
    @Test
    public void withoutWifiDirectTheScreensClose() {
        for (Class<? extends Activity> type : Arrays.asList(SendActivity.class, ReceiveActivity.class)) {
            // Before setup the activity exists but onCreate has not run, so the P2P service can be
            // removed from its base context first; setup then runs onCreate without it.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type);
            ((ShadowContextImpl) Shadow.extract(c.get().getBaseContext())).removeSystemService(Context.WIFI_P2P_SERVICE);
            c.setup();
            idle();
            assertTrue(c.get().isFinishing());
            c.pause().stop().destroy();
            idle();
        }
    }

    @Test
    public void receiveChecksWifiPermissionsAndGps() {
        MainActivity m = start(MainActivity.class, null);
        // With Wi-Fi off, the first tap is expected to switch it on.
        wifi().setWifiEnabled(false);
        tapReceive(m);
        assertTrue(wifi().isWifiEnabled());

        // Without location permission, the permission dialog appears instead.
        tapReceive(m); // no location permission
        assertEquals("申请权限", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_permisstitle)).getText());

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Permission granted but GPS off: a toast and the location settings page, and nothing else
        // started by the three taps.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tapReceive(m);
        assertEquals("请打开GPS服务", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(m).getNextStartedActivity().getAction());
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void send() throws Exception {
        Media.rows.add(write("DCIM/a.jpg", "AAA"));
        Media.rows.add(write("DCIM/b.png", "BB"));
        // The provider is registered after the rows are filled, and query reads the list each time
        // anyway.
        Robolectric.setupContentProvider(Media.class, "media");
        ChooseAllActivity c = start(ChooseAllActivity.class, null);
        c.findViewById(R.id.cv_tranpictures).performClick();
        ViewGroup rv = c.findViewById(R.id.rv_pictures);
        // The pictures load asynchronously, so this waits for both rows.
        until(() -> rv.getChildCount() == 2);
        for (int i = 0; i < 2; i++) rv.getChildAt(i).findViewById(R.id.iv_fruitpicture).performClick();
        assertEquals("完成(2)", text(c, R.id.tv_completeall));

        // Camera and location are granted so that completing goes straight to the scanner.
        shadowOf(app).grantPermissions(CAMERA, ACCESS_FINE_LOCATION);
        c.findViewById(R.id.cv_completeall).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(13, scan.requestCode);
        shadowOf(c).clearNextStartedActivities();
        // A code without the prefix is refused with a toast and starts nothing; with the prefix,
        // the rest, "PhoneB", becomes the "name" extra.
        shadowOf(c).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("codedContent", "PhoneB"));
        assertEquals("扫描二维码不正确，请重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(c).getNextStartedActivity());
        shadowOf(c).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("codedContent", "NewFacilityCodePhoneB"));
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals("PhoneB", next.getStringExtra("name"));

        // The receiver starts first so it is listening on 2002, and the group owner address below
        // is loopback, so both phones run in this process.
        ReceiveActivity r = start(ReceiveActivity.class, null); // the other phone, on loopback
        SendActivity s = start(SendActivity.class, next);
        // The peer list holds PhoneA and PhoneB, and the sender must connect to the address of the
        // one matching its name.
        peers();
        until(() -> P2p.connected != null);
        assertEquals("02:00:00:00:00:0B", P2p.connected);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        // A connection with a formed group and a loopback owner address is what starts the
        // sending.
        broadcast(connection(NetworkInfo.State.CONNECTED).putExtra(EXTRA_WIFI_P2P_INFO, info));
        until(() -> "已发送完成".equals(text(s, R.id.tv_sendstate)));
        assertEquals(Arrays.asList("已完成", "已完成"), states(s, R.id.rv_send));
        until(() -> "文件接收完成".equals(text(r, R.id.tv_receivestate)));
        assertEquals("AAA", received("Pictures", "a.jpg"));
        assertEquals("BB", received("Pictures", "b.png"));

        // after a disconnection a tap rediscovers and reconnects to the same peer
        broadcast(connection(NetworkInfo.State.DISCONNECTED));
        assertEquals("连接已断开，点我重连", text(s, R.id.tv_sendstate));
        // Cleared so the next wait sees a fresh connect call.
        P2p.connected = null;
        s.findViewById(R.id.tv_sendstate).performClick();
        // Waits for the second discoverPeers call, the one triggered by the tap.
        until(() -> P2p.discovers == 2);
        peers();
        until(() -> P2p.connected != null);
    }

    /** Becoming group owner gives no address to send to: sending waits for a connection as a client. */
    @Test
    public void sendWaitsToBeAClient() throws Exception {
        // Seeds the send list directly instead of going through selection.
        AppHelps.INSTANCE.getFruitList().add(new FruitAllList("a.jpg", write("DCIM/a.jpg", "AAA").getPath(), 0, null));
        ReceiveActivity r = start(ReceiveActivity.class, null);
        SendActivity s = start(SendActivity.class, new Intent().putExtra("name", "PhoneB"));
        // First connected as group owner, then disconnected; the second pass as a client must
        // deliver the file.
        for (boolean owner : new boolean[] {true, false}) {
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = true;
            info.isGroupOwner = owner;
            info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
            broadcast(connection(NetworkInfo.State.CONNECTED).putExtra(EXTRA_WIFI_P2P_INFO, info));
            broadcast(connection(NetworkInfo.State.DISCONNECTED));
        }
        until(() -> "文件接收完成".equals(text(r, R.id.tv_receivestate)));
        assertEquals("AAA", received("Pictures", "a.jpg"));
    }

    @Test
    public void history() throws Exception {
        // Write permission is granted so the history screen can read the folder.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A plain file where the folder should be; the screen must start with no crash recorded
        // during 500 ms.
        File notAFolder = write("UniversalReceive", "");
        start(HistoryActivity.class, null);
        assertFalse(within(500, () -> !crashes.isEmpty()));
        // With the file deleted there is no folder, so the empty image shows and the list is
        // hidden.
        notAFolder.delete();
        HistoryActivity empty = start(HistoryActivity.class, null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.iv_receivefiles).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.rv_receivefiles).getVisibility());

        write("UniversalReceive/Pictures/p.png", "P");
        write("UniversalReceive/Apks/k.apk", "K");
        write("UniversalReceive/Documents/d.zzz", "D");
        // Only png gets a MIME type, so the .zzz file has none and no app can open it.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        HistoryActivity h = start(HistoryActivity.class, null);
        ViewGroup rv = h.findViewById(R.id.rv_receivefiles);
        until(() -> rv.getChildCount() == 3);
        assertEquals(View.GONE, h.findViewById(R.id.iv_receivefiles).getVisibility());
        // Opening a row must start ACTION_VIEW with the mapped type and the file path; for .zzz it
        // shows a toast and starts nothing.
        row(rv, "p.png").performClick();
        Intent view = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertEquals(new File(ext, "UniversalReceive/Pictures/p.png").getPath(), view.getData().getPath());
        row(rv, "d.zzz").performClick();
        assertEquals("找不到可以用来打开此文件的程序", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(h).getNextStartedActivity());
    }

    /** The P2P state broadcast is heard by no screen; the receiver still reports it. */
    @Test
    public void p2pStateReachesTheListener() {
        StringBuilder log = new StringBuilder();
        // A dynamic proxy implementing the listener logs each call as method name, first argument
        // and ";", so the log keeps call order.
        DirectActionListener l = (DirectActionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DirectActionListener.class}, (p, m, a) -> log.append(m.getName()).append(a[0]).append(';'));
        WifiP2pManager manager = app.getSystemService(WifiP2pManager.class);
        // The receiver is built and called directly, so no registration or screen is involved.
        DirectBroadcastReceiver d = new DirectBroadcastReceiver(manager, manager.initialize(app, Looper.getMainLooper(), null), l);
        for (int state : new int[] {WIFI_P2P_STATE_ENABLED, WIFI_P2P_STATE_DISABLED})
            d.onReceive(app, new Intent(WIFI_P2P_STATE_CHANGED_ACTION).putExtra(EXTRA_WIFI_STATE, state));
        assertEquals("wifiP2pEnabledtrue;wifiP2pEnabledfalse;", log.toString());
    }

    /**
     * setup runs the activity to resumed; the controller goes to the front of built for
     * reverse-order teardown.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        built.add(0, c);
        idle();
        return c.get();
    }

    private WifiManager wifi() {
        return app.getSystemService(WifiManager.class);
    }

    private void tapReceive(MainActivity m) {
        m.findViewById(R.id.cv_connectphone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cv_receivefiles).performClick();
        idle();
    }

    private void peers() {
        ArrayList<WifiP2pDevice> list = new ArrayList<>();
        for (String name : new String[] {"PhoneA", "PhoneB"}) {
            WifiP2pDevice d = new WifiP2pDevice();
            d.deviceName = name;
            // The last digit is the name's sixth character, so "PhoneB" gives "02:00:00:00:00:0B".
            d.deviceAddress = "02:00:00:00:00:0" + name.charAt(5);
            list.add(d);
        }
        broadcast(new Intent(WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(list)));
    }

    private static Intent connection(NetworkInfo.State state) {
        // valueOf works because CONNECTED and DISCONNECTED exist in both enums; the NetworkInfo is
        // of Wi-Fi P2P type, subtype 0, and available.
        NetworkInfo.DetailedState d = NetworkInfo.DetailedState.valueOf(state.name());
        return new Intent(WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(d, ConnectivityManager.TYPE_WIFI_P2P, 0, true, state));
    }

    private void broadcast(Intent intent) {
        // Idling right after sending lets the registered receivers run before the caller checks
        // anything.
        app.sendBroadcast(intent);
        idle();
    }

    private static void push(Object head, String body) throws Exception {
        // Closes the socket as soon as the header and body are written.
        send(head, body).close();
    }

    /** Sends one object then the bytes to port 2002, as a sender would, retrying until the receiver listens. */
    private static Socket send(Object head, String body) throws Exception {
        // Up to 101 attempts 50 ms apart, about 5 s, because the receiver may not be listening
        // yet; a failed socket is closed and the last failure is rethrown. The header is flushed
        // before the raw bytes are written to the same stream, so the reader sees the object and
        // then the body.
        for (int i = 0; ; i++) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress("127.0.0.1", 2002));
                ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
                out.writeObject(head);
                out.flush();
                s.getOutputStream().write(body.getBytes());
                return s;
            } catch (IOException e) {
                s.close();
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    private File write(String path, String body) throws IOException {
        // The path is relative to the storage root, and parent folders are made as needed.
        File f = new File(ext, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body.getBytes());
        return f;
    }

    /** The one file saved under UniversalReceive/folder whose name ends with _name. */
    private String received(String folder, String name) throws IOException {
        // Returns the contents of the first file whose name ends with "_" plus the name, or null
        // when none does.
        for (File f : new File(ext, "UniversalReceive/" + folder).listFiles())
            if (f.getName().endsWith("_" + name)) return new String(Files.readAllBytes(f.toPath()));
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> states(Activity a, int id) {
        ViewGroup rv = a.findViewById(id);
        // Waits until the list shows rows, then reads each row's state text in order.
        until(() -> rv.getChildCount() > 0);
        List<String> states = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            states.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_fruitsendstate)).getText().toString());
        return states;
    }

    private static View row(ViewGroup rv, String title) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            // Returns the clickable layout of the row whose title matches, and throws an
            // AssertionError naming the title when none matches.
            if (((TextView) v.findViewById(R.id.tv_fruitsendtitle)).getText().toString().equals(title))
                return v.findViewById(R.id.ly_fruitsend);
        }
        throw new AssertionError(title);
    }

    private static void idle() {
        // Advances the main looper clock by 20 ms and runs the tasks due within that span, so
        // delayed posts also fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static boolean within(long ms, BooleanSupplier condition) {
        // Polls by wall clock: each round idles the looper, then checks, then sleeps 20 ms; it
        // returns false once ms has elapsed without a true.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    private static void until(BooleanSupplier condition) {
        // Fails with "timed out" if the condition is not met within 8 seconds.
        assertTrue("timed out", within(8000, condition));
    }
}

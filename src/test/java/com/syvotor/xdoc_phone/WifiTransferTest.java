/*
 * Wi-Fi transfer between the phone and a PC (WifiTransferActivity,
 * TcpFileServer); the PC is played by plain HTTP over a socket to 127.0.0.1 on the server's port.
 */
package com.syvotor.xdoc_phone;

import static com.syvotor.xdoc_phone.AppTestSupport.documentsRoot;
import static com.syvotor.xdoc_phone.AppTestSupport.idle;
import static com.syvotor.xdoc_phone.AppTestSupport.runFor;
import static com.syvotor.xdoc_phone.AppTestSupport.writeFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvotor.xdoc_phone.utils.TcpFileServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each test reaches WifiTransferActivity from the documents screen, as a user would. It then talks
 * to the real TcpFileServer over a loopback socket and checks both the HTTP answers and the views
 * the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {
    private ActivityController<DocPhoneMainActivity> main;
    private ActivityController<WifiTransferActivity> screenController;
    private WifiTransferActivity screen;
    /**
     * Filled by openScreen from the server's own ServerSocket, because the server may not get
     * 8888.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.agreeAndGrant(true);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetAppState();
        // GLOBAL_ACTIVITY is static, so without clearing it the next test's server would still see
        // this test's activity.
        TcpFileServer.GLOBAL_ACTIVITY = null;
    }

    @Test
    public void serveShowsUrlAndQrWhileOnWifiElseTheWifiTip() throws Exception {
        setWifi(true);
        ServerSocket taken = null; // 8888 busy (here or elsewhere): the server takes the next port
        try { taken = new ServerSocket(8888); } catch (IOException heldElsewhere) { }
        // The blocking socket is closed only after openScreen has read the port, so the server had
        // to pass over 8888.
        try { openScreen(); } finally { if (taken != null) taken.close(); }
        // Any of the 19 ports from 8889 to 8907 is accepted.
        assertTrue("port " + port, port > 8888 && port <= 8907);
        // The page served at / names the X-Filename header that upload() sends.
        assertTrue(text(get("/")).contains("X-Filename"));

        // 1100 ms covers one pass of the screen's once-a-second refresh, which is what fills in
        // the URL and QR code.
        runFor(1100);
        TextView url = screen.findViewById(R.id.tv_ip_port);
        ImageView qr = screen.findViewById(R.id.iv_qrcode);
        TextView wifiTip = screen.findViewById(R.id.tv_wifi_tip);
        String ip = firstIpv4();
        // Whether an address exists depends on the host running the test. Without one, the screen
        // is expected to hide the QR code and show its no-IP tip instead.
        if (ip != null) {
            assertEquals("http://" + ip + ":" + port, url.getText().toString());
            assertNotNull(qr.getDrawable());
            for (int id : new int[] {R.id.tv_ip_port, R.id.iv_qrcode, R.id.tv_qr_tip1, R.id.tv_qr_tip2}) {
                assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
            }
            assertEquals(View.GONE, wifiTip.getVisibility());
        } else {
            assertEquals(View.GONE, qr.getVisibility());
            assertEquals("无法获取IP，请在系统设置查看本机IP", wifiTip.getText().toString());
        }

        // With only cellular transport, the next refresh should swap the URL and QR code for the
        // connect-to-Wi-Fi tip.
        setWifi(false);
        runFor(1100);
        assertEquals(View.VISIBLE, wifiTip.getVisibility());
        assertEquals("请先连接 WiFi 网络", wifiTip.getText().toString());
        assertEquals(View.GONE, url.getVisibility());
        assertEquals(View.GONE, qr.getVisibility());
    }

    @Test
    public void pcUploadLandsInDocumentsLogsAndIsListed() throws Exception {
        openScreen();
        byte[] body = "hello from the PC".getBytes(StandardCharsets.UTF_8);

        // upload() URL-encodes the name, so the space and non-ASCII characters travel in the
        // header. The file is expected to be saved under the decoded name.
        String answer = text(upload("报告 1.txt", body));

        assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.endsWith("Upload Success"));
        assertArrayEquals(body, read(new File(documentsRoot(), "报告 1.txt")));
        // The log row is added asynchronously, so the looper runs before the log is read.
        runFor(200);
        assertTrue(logLines().get(0).contains("报告 1.txt"));

        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
        // Pausing and resuming the main screen is what makes its document list reload and pick up
        // the uploaded file.
        main.pause().resume();
        runFor(100);
        assertNotNull(AppTestSupport.findByText(
                main.get().findViewById(R.id.list_view_ducument), "报告 1.txt"));
    }

    @Test
    @Config(qualifiers = "h1200dp") // a tall screen: the selected rows fit below a shown QR code
    public void phoneOffersPickedFilesToThePc() throws Exception {
        // The 1,000,000,000 and 2,000,000,000 ms modification times make new.txt the newest, so it
        // is expected in the first row.
        File older = writeFile(new File(documentsRoot(), "old.txt"), "older text", 1_000_000_000L);
        File newer = writeFile(new File(documentsRoot(), "new.txt"), "newer", 2_000_000_000L);
        setWifi(true);
        openScreen();

        RecyclerView rows = openPicker(2, "new.txt", "old.txt");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_file_select_dialog).getVisibility());
        TextView firstName = rows.getChildAt(0).findViewById(R.id.tv_file_name);
        assertEquals("new.txt", firstName.getText().toString()); // newest first
        TextView confirm = screen.findViewById(R.id.btn_confirm);
        // The confirm label counts the picks, so two taps give 2.
        assertEquals("确定(2)", confirm.getText().toString());
        confirm.performClick();
        runFor(100);

        assertEquals(View.GONE, screen.findViewById(R.id.ll_file_select_dialog).getVisibility());
        // Each entry carries name, size, selected and an id. The id is URL-encoded before it goes
        // into the download query.
        JSONArray files = new JSONObject(text(body(get("/pending-files")))).getJSONArray("files");
        assertEquals(2, files.length());
        for (int i = 0; i < 2; i++) {
            JSONObject f = files.getJSONObject(i);
            // No order of the listing is assumed, so each entry is matched to its local file by
            // name.
            File local = f.getString("name").equals("new.txt") ? newer : older;
            assertEquals(local.length(), f.getLong("size"));
            assertTrue(f.getBoolean("selected"));
            String id = URLEncoder.encode(f.getString("id"), "UTF-8");
            assertArrayEquals(read(local), body(get("/download-pending?id=" + id)));
        }

        assertEquals("已选择 2 个文件", ((TextView) screen.findViewById(R.id.tv_selected_count)).getText().toString());
    }

    @Test
    public void picksFollowTheirFilesWhenTheFolderChanges() throws Exception {
        writeFile(new File(documentsRoot(), "季度报告.pdf"), "pdf", 1_000_000_000L);
        writeFile(new File(documentsRoot(), "设计稿.png"), "png", 2_000_000_000L);
        writeFile(new File(documentsRoot(), "会议纪要.txt"), "txt", 3_000_000_000L);
        openScreen();
        // The three files get increasing modification times, so the picker lists 会议纪要.txt first
        // and 季度报告.pdf last.
        openPicker(3, "季度报告.pdf", "设计稿.png", "会议纪要.txt");
        screen.findViewById(R.id.btn_confirm).performClick();
        runFor(100);

        // Whatever order the folder lists in, the old indices would now name a new file.
        assertTrue(new File(documentsRoot(), "季度报告.pdf").delete());
        writeFile(new File(documentsRoot(), "备忘录.txt"), "memo", 4_000_000_000L);
        writeFile(new File(documentsRoot(), "通知.txt"), "note", 5_000_000_000L);
        // One file was deleted and two were added, so the picker now shows 4 rows.
        RecyclerView rows = openPicker(4);
        // Only the two picked files that still exist stay checked, which shows the picks follow
        // the files and not the row positions.
        assertEquals(Set.of("设计稿.png", "会议纪要.txt"), checked(rows));
        screen.findViewById(R.id.btn_confirm).performClick();
        runFor(100);
        // An empty query asks for the full listing and not for changes since a version.
        assertEquals(Set.of("设计稿.png", "会议纪要.txt"), names(pcList("")));
    }

    @Test
    public void deleteAndClearOnTheSelectedListReachThePc() throws Exception {
        for (String name : new String[] {"a.txt", "b.txt", "c.txt"}) {
            // All three share one modification time, so no row order is relied on. The deleted
            // row's name is read off the view instead.
            writeFile(new File(documentsRoot(), name), name, 1_000_000_000L);
        }
        openScreen();
        openPicker(3, "a.txt", "b.txt", "c.txt");
        screen.findViewById(R.id.btn_confirm).performClick();
        runFor(100);
        // The first listing is kept so the ids of all three files can later be checked for 404.
        JSONObject offered = pcList("");
        RecyclerView selected = screen.findViewById(R.id.rv_selected_files);
        // The selected list binds its rows asynchronously. This waits up to 20 × 50 ms for all 3.
        for (int i = 0; i < 20 && selected.getChildCount() < 3; i++) runFor(50);

        View first = selected.getChildAt(0);
        String deleted = ((TextView) first.findViewById(R.id.tv_selected_file_name)).getText().toString();
        first.findViewById(R.id.iv_delete_file).performClick();
        runFor(100);
        assertEquals("已选择 2 个文件", ((TextView) screen.findViewById(R.id.tv_selected_count)).getText().toString());
        // The deletion must have raised the version beyond the one given here. A query at the
        // current version returns no files, as the last test shows.
        JSONObject poll = pcList("?version=" + offered.getInt("version")); // the page's next poll
        Set<String> remaining = new HashSet<>(Set.of("a.txt", "b.txt", "c.txt"));
        remaining.remove(deleted);
        assertEquals(remaining, names(poll));
        // Once a file leaves the selection, its id no longer downloads, even though the file is
        // still on disk.
        assertTrue(text(get("/download-pending?id=" + id(offered, deleted))).startsWith("HTTP/1.1 404"));

        screen.findViewById(R.id.btn_clear_files).performClick();
        runFor(100);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_selected_files).getVisibility());
        // Clearing raises the version once more, so the page's next poll sees a change.
        assertTrue(pcList("?version=" + poll.getInt("version")).getInt("version") > poll.getInt("version"));
        assertEquals(Set.of(), names(pcList("")));
        for (String name : remaining) {
            assertTrue(text(get("/download-pending?id=" + id(offered, name))).startsWith("HTTP/1.1 404"));
        }
        // After clearing, the picker reopens with nothing checked and the confirm label back at 0.
        assertEquals(Set.of(), checked(openPicker(3)));
        assertEquals("确定(0)", ((TextView) screen.findViewById(R.id.btn_confirm)).getText().toString());
    }

    @Test
    public void leavingTheScreenStopsTheServerAndOpeningItAgainServesAnew() throws Exception {
        setWifi(false);
        openScreen();
        int first = port;
        TextView wifiTip = screen.findViewById(R.id.tv_wifi_tip);
        runFor(100);
        assertEquals("请先连接 WiFi 网络", wifiTip.getText().toString());
        screen.findViewById(R.id.btn_back).performClick();
        screenController.pause().stop().destroy();
        // Connecting successfully throws the AssertionError. A ConnectException is the passing
        // path.
        try (Socket refused = new Socket("127.0.0.1", first)) {
            throw new AssertionError("port " + first + " still answers");
        } catch (ConnectException expected) {
        }
        // If the left screen still refreshed, switching to Wi-Fi and waiting 1100 ms would change
        // its tip text.
        setWifi(true); // the left screen's once-a-second refresh has stopped too
        runFor(1100);
        assertEquals("请先连接 WiFi 网络", wifiTip.getText().toString());

        openScreen();
        // Opening the screen again starts a server that answers. Its port is read afresh by
        // openScreen.
        assertTrue(text(get("/")).startsWith("HTTP/1.1 200"));
    }

    @Test
    public void transferLogPutsTimestampedLinesNewestFirst() throws Exception {
        openScreen();
        upload("log.txt", new byte[] {1, 2, 3});
        runFor(200);
        int afterUpload = logLines().size();

        get("/pending-files");
        runFor(200);

        List<String> lines = logLines();
        assertEquals(afterUpload + 1, lines.size());
        // Lines start with a [HH:mm:ss] time and the newest is at index 0.
        assertTrue(lines.get(0), lines.get(0).matches("\\[\\d\\d:\\d\\d:\\d\\d] .*文件列表请求.*"));
        assertTrue(lines.get(1), lines.get(1).matches("\\[\\d\\d:\\d\\d:\\d\\d] .*log\\.txt.*"));
    }

    @Test
    public void uploadSavesARequestReadInPiecesWholeAndOnlyTheNamesLastPart() throws Exception {
        openScreen();
        byte[] part = new byte[40_000];
        // Casting i × 31 to a byte gives a repeating pattern, so misplaced or dropped bytes would
        // change the saved content.
        for (int i = 0; i < part.length; i++) part[i] = (byte) (i * 31);

        String answer = text(upload("pieces.bin", part, part, part)); // headers, then 3 pieces
        assertTrue(answer, answer.endsWith("Upload Success"));
        byte[] saved = read(new File(documentsRoot(), "pieces.bin"));
        // Three pieces of 40,000 bytes make 120,000 bytes. The last third must match the piece
        // exactly.
        assertEquals(3 * part.length, saved.length);
        assertArrayEquals(part, Arrays.copyOfRange(saved, 2 * part.length, saved.length));

        // Headers that arrive in two reads, the body with the second one.
        byte[] request = "POST / HTTP/1.1\r\nX-Filename: split.txt\r\nContent-Length: 3\r\n\r\nabc"
                .getBytes(StandardCharsets.UTF_8);
        // The first 20 bytes end inside the second header's name ("POST / HTTP/1.1", CRLF, "X-F").
        // The server has to join reads before it can parse the headers.
        answer = text(exchange(Arrays.copyOfRange(request, 0, 20), Arrays.copyOfRange(request, 20, request.length)));
        assertTrue(answer, answer.endsWith("Upload Success"));
        assertEquals("abc", text(read(new File(documentsRoot(), "split.txt"))));

        // Only the last path segment of the name is kept, so the file lands directly in documents
        // and neither the secret nor the dir folder is created.
        upload("../secret/dir/evil.txt", new byte[] {7});
        assertArrayEquals(new byte[] {7}, read(new File(documentsRoot(), "evil.txt")));
        assertFalse(new File(AppTestSupport.app().getFilesDir(), "secret").exists());
        assertFalse(new File(documentsRoot(), "dir").exists());
    }

    @Test
    public void unknownDownloadIdIs404AndTheCurrentVersionGetsNoFiles() throws Exception {
        File doc = writeFile(new File(documentsRoot(), "a.txt"), "a", 1_000_000_000L);
        openScreen();
        // One entry with id a-id is installed directly, without going through the picker, so the
        // listing's contents are known.
        TcpFileServer.getInstance(null, screen).setPendingFilesWithPath(Collections.singletonList(
                new TcpFileServer.PendingFileInfo("a-id", "a.txt", 1, true, doc.getPath())));

        // An id the server does not hold answers 404.
        assertTrue(text(get("/download-pending?id=nope")).startsWith("HTTP/1.1 404"));

        JSONObject full = new JSONObject(text(body(get("/pending-files"))));
        assertEquals(1, full.getJSONArray("files").length());
        int version = full.getInt("version");
        JSONObject same = new JSONObject(text(body(get("/pending-files?version=" + version))));
        // Asking at the version just returned yields an empty files array, so the page downloads
        // the list again only after a change.
        assertEquals(0, same.getJSONArray("files").length());
    }

    // ---- helpers ----

    /** Opens the picker (发送到电脑), waits for its rows and taps the rows named. */
    private RecyclerView openPicker(int rowCount, String... tap) throws Exception {
        // The picker fills its rows asynchronously. This polls up to 100 × 50 ms, about 5 seconds,
        // for them to be visible and to reach rowCount.
        screen.findViewById(R.id.btn_select_file).performClick();
        RecyclerView rows = screen.findViewById(R.id.rv_file_list);
        for (int i = 0; i < 100 && (rows.getVisibility() != View.VISIBLE || rows.getChildCount() != rowCount); i++) {
            runFor(50);
        }
        assertEquals(rowCount, rows.getChildCount());
        // Each name is tapped on the row that shows it. A name with no row is skipped without
        // failing, and the rowCount assertion is what guards against that.
        for (String name : tap) {
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(R.id.tv_file_name)).getText().toString())) {
                    row.performClick();
                    runFor(50);
                }
            }
        }
        return rows;
    }

    /** The names of the picker's rows that show the check mark. */
    private static Set<String> checked(RecyclerView rows) {
        // Only rows currently attached to the RecyclerView are seen, so this relies on all rows
        // fitting on screen.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.findViewById(R.id.iv_check).getVisibility() == View.VISIBLE) {
                names.add(((TextView) row.findViewById(R.id.tv_file_name)).getText().toString());
            }
        }
        return names;
    }

    /** GET /pending-files as the page asks it, query included. */
    private JSONObject pcList(String query) throws Exception {
        return new JSONObject(text(body(get("/pending-files" + query))));
    }

    private static Set<String> names(JSONObject list) throws Exception {
        Set<String> names = new HashSet<>();
        JSONArray files = list.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) names.add(files.getJSONObject(i).getString("name"));
        return names;
    }

    /** The URL-encoded download id of the file named name in a listing. */
    private static String id(JSONObject list, String name) throws Exception {
        // An id for a name missing from the listing fails the test at once rather than returning
        // null.
        JSONArray files = list.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            if (files.getJSONObject(i).getString("name").equals(name)) {
                return URLEncoder.encode(files.getJSONObject(i).getString("id"), "UTF-8");
            }
        }
        throw new AssertionError("no " + name + " in " + list);
    }

    /** Documents → 导入 → WiFi传输, then waits until the server accepts. */
    private void openScreen() throws Exception {
        // A new main activity is started for each opening, so the documents screen's import dialog
        // is always reached afresh.
        main = AppTestSupport.startMain();
        main.get().findViewById(R.id.importFile).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_wifi_transfer).performClick();
        idle();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WifiTransferActivity.class.getName(), started.getComponent().getClassName());
        // The screen is expected to receive the documents root as its current folder, and uploads
        // land there.
        assertEquals(documentsRoot().getAbsolutePath(),
                started.getStringExtra("EXTRA_CURRENT_DIR_PATH"));
        screenController = Robolectric.buildActivity(WifiTransferActivity.class, started).setup();
        screen = screenController.get();

        TcpFileServer server = TcpFileServer.getInstance(null, screen);
        // tcpServer is private, so it is read by reflection. The field stays null until the
        // server's socket is bound.
        Field socketField = TcpFileServer.class.getDeclaredField("tcpServer");
        socketField.setAccessible(true);
        // Polls up to 200 × 20 ms, about 4 seconds, for the socket to appear.
        for (int i = 0; i < 200 && socketField.get(server) == null; i++) runFor(20);
        ServerSocket socket = (ServerSocket) socketField.get(server);
        assertNotNull("server did not start", socket);
        port = socket.getLocalPort();
    }

    private static void setWifi(boolean on) {
        ConnectivityManager cm = AppTestSupport.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // The active network's capabilities are replaced by ones holding a single transport, Wi-Fi
        // or cellular.
        shadowOf(caps).addTransportType(on
                ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The first non-loopback IPv4 address of an up interface, as the app looks for it. */
    private static String firstIpv4() throws Exception {
        // Interfaces that are loopback or down are skipped, and the first IPv4 address that is not
        // loopback wins.
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (nif.isLoopback() || !nif.isUp()) continue;
            for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                    return addr.getHostAddress();
                }
            }
        }
        return null;
    }

    /** The transfer log's rows as the adapter binds them, top first. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<String> logLines() {
        RecyclerView logs = screen.findViewById(R.id.rv_transfer_logs);
        RecyclerView.Adapter adapter = logs.getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each item, so log entries not yet laid out
            // on screen are read too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(logs, 0);
            adapter.bindViewHolder(row, i);
            lines.add(((TextView) row.itemView.findViewById(R.id.tv_log_content)).getText().toString());
        }
        return lines;
    }

    /** POSTs / as the page does: X-Filename URL-encoded, the body sent piece by piece. */
    private byte[] upload(String name, byte[]... body) throws Exception {
        long length = 0;
        // Content-Length is the sum of all pieces, so the server has to keep reading across the
        // separate writes.
        for (byte[] piece : body) length += piece.length;
        byte[][] pieces = new byte[body.length + 1][];
        pieces[0] = ("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nX-Filename: " + URLEncoder.encode(name, "UTF-8")
                + "\r\nContent-Length: " + length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        // The body pieces follow the header piece unchanged, each becoming one write in
        // exchange().
        System.arraycopy(body, 0, pieces, 1, body.length);
        return exchange(pieces);
    }

    private byte[] get(String target) throws Exception {
        return exchange(("GET " + target + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Sends each piece with a flush and a pause after it, then reads the answer to its end. */
    private byte[] exchange(byte[]... pieces) throws Exception {
        // The 15-second read timeout keeps a server that never closes the connection from hanging
        // the test.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(15000);
            OutputStream out = socket.getOutputStream();
            for (byte[] piece : pieces) {
                out.write(piece);
                out.flush();
                // The 150 ms pause after each write makes the server see each piece as a separate
                // read.
                Thread.sleep(150);
            }
            // readAllBytes returns only when the server closes the connection, so the whole answer
            // is read.
            return socket.getInputStream().readAllBytes();
        }
    }

    /** The body of an answer whose headers are ASCII. */
    private static byte[] body(byte[] answer) {
        // The index comes from the decoded text, so it matches the byte offset only while the
        // headers are ASCII. With no blank line, -1 + 4 gives 3.
        return Arrays.copyOfRange(answer, text(answer).indexOf("\r\n\r\n") + 4, answer.length);
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}

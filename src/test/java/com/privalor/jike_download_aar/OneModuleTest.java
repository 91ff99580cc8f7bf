/*
 * Drives OneModule's download, progress, file and HTTP-server methods end to end under
 * Robolectric. Before each test a page and module are built, a RecordingCall is registered as the
 * "download_callback" listener, and 5000 seeded random bytes are written to source.ts in a
 * temporary folder. addTask calls add_task and then hands each started-service intent to a single
 * DownloaderService controller, since the start is only recorded. Downloads report to the listener
 * asynchronously, and await polls it. Group state lives in static maps on OneModule and
 * DownloaderService that outlive a test, so every test uses its own group ids.
 */
package com.privalor.jike_download_aar;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Environment;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.RecordingCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OneModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private OneModule module;
    /**
     * Created on the first start intent and reused after that. A test sets it to null to get a
     * fresh service after destroying the old one.
     */
    private ServiceController<DownloaderService> service;
    /**
     * Increases with each delivered start command, as the system would number them.
     */
    private int startId;
    /**
     * Receives every download event as an answer. None of the asserted events is flagged last, and
     * await reads the answers under this object's lock.
     */
    private RecordingCall listener;
    private byte[] content;
    private File source;

    @Before
    public void openPage() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UZWebView page = new UZWebView(activity);
        activity.setContentView(page);
        module = new OneModule(page);
        listener = call("{\"name\":\"download_callback\"}");
        module.jsmethod_addEventListener(listener);
        content = new byte[5000];
        // Seed 7 makes the 5000 bytes the same on every run. Messages such as "5000/5000" and the
        // chunk counts rest on that length.
        new Random(7).nextBytes(content);
        source = folder.newFile("source.ts");
        Files.write(source.toPath(), content);
    }

    private RecordingCall call(String params) throws Exception {
        return new RecordingCall(activity, params);
    }

    /**
     * Sync methods return a ModuleResult whose string form is the JSON answer.
     */
    private static JSONObject answer(ModuleResult result) throws Exception {
        return new JSONObject(result.toString());
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    /** Starts the module's own server on a free loopback port and gives the source file's URL. */
    private String serveSource() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a free port number, which the module's
        // server then binds.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // State 1 means the server started.
        assertEquals(1, answer(module.jsmethod_start_http_server_sync(call("{\"port\":" + port + "}"))).getInt("state"));
        // The URL path is the source file's absolute path, because that server maps paths straight
        // onto files.
        return "http://localhost:" + port + source.getPath();
    }

    /**
     * Answers the size probe, the range probe and the download on a free loopback port with a
     * content-length of the whole content named in lower case, as HTTP/2 names it, and sends body.
     */
    private String serveLowerCase(byte[] body) throws Exception {
        ServerSocket server = new ServerSocket(0);
        Thread serving = new Thread(() -> {
            try (ServerSocket listening = server) {
                // Exactly three connections are accepted. A fourth request would find the socket
                // closed.
                for (int i = 0; i < 3; i++) {
                    try (Socket socket = listening.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        // The request line tells HEAD apart; the header lines are then skipped up
                        // to the blank line.
                        boolean head = in.readLine().startsWith("HEAD");
                        while (!in.readLine().isEmpty()) {
                        }
                        OutputStream out = socket.getOutputStream();
                        // The full length is always announced, so a shorter body yields a download
                        // that stops short of the announced size.
                        out.write(("HTTP/1.1 200 OK\r\ncontent-length: " + content.length + "\r\nconnection: close\r\n\r\n").getBytes());
                        out.write(head ? new byte[0] : body);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        serving.setDaemon(true);
        serving.start();
        return "http://localhost:" + server.getLocalPort() + "/f";
    }

    private JSONObject task(String group, String id, String url, String saveFile) throws Exception {
        // All tasks of a group share the end file "<group>.done". http_header is an empty object
        // unless a test removes it.
        return new JSONObject().put("task_group_id", group).put("task_id", id).put("file_url", url)
                .put("save_file", saveFile).put("end_save_file", path(group + ".done")).put("http_header", new JSONObject());
    }

    /** Calls add_task, then starts the service it asked for, as Android does. */
    private void addTask(JSONObject params) throws Exception {
        RecordingCall call = call(params.toString());
        module.jsmethod_add_task(call);
        // add_task answers state 1 at once; the download itself runs in the service.
        assertEquals(1, call.answers.get(0).getInt("state"));
        Intent intent;
        // Every intent started since the last call goes to the same controller.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(DownloaderService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Waits for the task's event whose msg starts with prefix, and gives every event of that task so far. */
    private List<JSONObject> await(String taskId, String prefix) throws Exception {
        // Up to 200 polls of 50 ms each, about ten seconds, before the test fails.
        for (int i = 0; i < 200; i++) {
            List<JSONObject> events = new ArrayList<>();
            // The task's events are copied under the lock, so the prefix search runs on a snapshot
            // while downloads keep adding answers.
            synchronized (listener) {
                for (JSONObject event : listener.answers) {
                    if (event.getString("task_id").equals(taskId)) {
                        events.add(event);
                    }
                }
            }
            for (JSONObject event : events) {
                if (event.getString("msg").startsWith(prefix)) {
                    return events;
                }
            }
            Thread.sleep(50);
        }
        // fail throws, so the return below is never reached.
        fail("no event " + prefix + " for " + taskId + " in " + listener.answers);
        return null;
    }

    private static int count(List<JSONObject> events, String prefix) throws Exception {
        int n = 0;
        for (JSONObject event : events) {
            n += event.getString("msg").startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    private JSONObject process(String group) throws Exception {
        // Asks for the group's progress; the answer is the call's first callback.
        RecordingCall call = call(new JSONObject().put("task_group_id", group).put("end_save_file", path(group + ".done")).toString());
        module.jsmethod_get_task_process(call);
        return call.answers.get(0);
    }

    @Test
    public void addEventListenerSendsLaterEventsToTheDownloadCallbackOnly() throws Exception {
        RecordingCall other = call("{\"name\":\"other\"}");
        module.jsmethod_addEventListener(other);
        addTask(task("empty", "t1", "", path("empty")));
        JSONObject event = await("t1", "").get(0);
        assertEquals("error", event.getString("state"));
        assertEquals("empty", event.getString("task_group_id"));
        assertFalse(event.getString("msg").isEmpty());
        assertEquals(path("empty.done"), event.getJSONObject("other_arg").getString("end_save_file"));
        assertFalse(listener.lasts.contains(true));
        assertTrue(other.answers.isEmpty());
        assertEquals("stop", OneModule.thread_state_map.get("empty"));
    }

    @Test
    public void addTaskDownloadsWholeOrInChunksAndFlagsTheFile() throws Exception {
        // The static notification manager is cleared, since statics outlive a single test.
        DownloaderService.notification_manager = null;
        String url = serveSource();
        addTask(task("g", "whole", url, path("whole")).put("tips_msg", "Downloading").put("cycle_time_s", 1));
        // The service runs in the foreground with notification id 3434 and an icon that loads.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.drawable.lingdang_de_jike_my_ak, notification.getSmallIcon().getResId());
        assertNotNull(notification.getSmallIcon().loadDrawable(activity));
        assertEquals(3434, shadowOf(service.get()).getLastForegroundNotificationId());
        // Waits up to ten seconds for the tip text to change. With cycle_time_s 1 the text becomes
        // "Downloading" followed by one or two dots.
        for (int i = 0; i < 100 && "Downloading".equals(notification.extras.getString(Notification.EXTRA_TEXT)); i++) {
            Thread.sleep(100);
        }
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).matches("Downloading\\.{1,2}"));
        // unitSize 2048 splits the 5000 bytes into pieces of 2048, 2048 and 904, so three piece
        // events are expected against one for the whole download. This task also has no
        // http_header.
        JSONObject chunked = task("g", "chunked", url, path("chunked")).put("unitSize", 2048);
        chunked.remove("http_header");
        addTask(chunked);

        assertEquals(1, count(await("whole", "下载完毕:5000/5000"), "下载片段进程完成"));
        assertEquals(3, count(await("chunked", "下载完毕:5000/5000"), "下载片段进程完成"));
        for (String name : new String[]{"whole", "chunked"}) {
            assertArrayEquals(content, Files.readAllBytes(new File(path(name)).toPath()));
            // A finished file gets a "_jd.txt" marker beside it.
            assertTrue(new File(path(name) + "_jd.txt").exists());
        }

        // Re-adding a task whose save file is already complete gives a single event reporting the
        // earlier finish, with no second download.
        addTask(task("g", "again", url, path("whole")));
        assertEquals(1, await("again", "之前已经下载完毕:5000").size());
    }

    @Test
    public void addTaskAnsweredWith404StopsTheGroup() throws Exception {
        String url = serveSource() + ".missing";
        addTask(task("lost", "first", url, path("first")).put("max_download_thread_run_num", 1));
        addTask(task("lost", "waiting", url, path("waiting")).put("max_download_thread_run_num", 1));
        JSONObject event = await("first", "getRemoteFileSize").get(0);
        assertTrue(event.getString("msg").endsWith("404"));
        assertEquals("stop", OneModule.thread_state_map.get("lost"));
        assertFalse(DownloaderService.is_in_run_thread("lost"));
    }

    @Test
    public void addTaskReadsTheLengthHeaderInAnyCase() throws Exception {
        // The content-length header arrives in lower case and must still be read for the download
        // to finish at 5000.
        addTask(task("lower", "lower", serveLowerCase(content), path("lower")));
        await("lower", "下载完毕:5000/5000");
        assertArrayEquals(content, Files.readAllBytes(new File(path("lower")).toPath()));
    }

    @Test
    public void aShortDownloadIsNeitherCountedNorShownComplete() throws Exception {
        // The header says 5000 but only 4995 bytes come. The last event is an error, no success
        // child is counted, no marker is written, and the end file is never created.
        addTask(task("short", "short", serveLowerCase(Arrays.copyOf(content, 4995)), path("short")));
        List<JSONObject> events = await("short", "下载未完成:4995/5000");
        assertEquals("error", events.get(events.size() - 1).getString("state"));
        assertEquals(0, OneModule.get_task_success_child_num("short"));
        assertFalse(new File(path("short") + "_jd.txt").exists());
        Locale locale = Locale.getDefault();
        // The rate is checked under a German locale. 4995/5000 is 99.9% and is reported as "99%",
        // cut down rather than rounded and with no locale-formatted digits.
        Locale.setDefault(Locale.GERMANY);
        try {
            JSONObject process = process("short");
            assertEquals("stop", process.getString("state"));
            assertEquals("99%", process.getString("download_rate"));
        } finally {
            Locale.setDefault(locale);
        }
        assertFalse(new File(path("short.done")).exists());
        // A byte count past float precision must not round up to the whole size.
        TaskDataBean large = new TaskDataBean();
        // As floats, 100000005 and 100000006 both become 100000008, which would make the ratio
        // exactly 1 and show "100%". Expecting "99%" requires the rate to use the exact counts.
        large.set_file_size(100000006L);
        large.set_has_download_size(100000005L);
        // The child count and per-task progress are placed straight into the static maps, so no
        // download runs for this group.
        OneModule.task_child_num_map.put("large", 1);
        OneModule.task_process_map.put("large", new HashMap<>(Collections.singletonMap("large", large)));
        assertEquals("99%", process("large").getString("download_rate"));
    }

    @Test
    public void aDestroyedServiceStopsItsTimerAndStartsInTheForegroundAgain() throws Exception {
        DownloaderService.notification_manager = null;
        // Timer threads are counted before and after, so threads from other tests cancel out.
        int timers = timerThreads();
        addTask(task("d", "first", serveSource(), path("first")).put("cycle_time_s", 1));
        // cycle_time_s 1 starts exactly one timer thread for the notification cycle.
        assertEquals(timers + 1, timerThreads());
        // Destroying the service must end that timer within about two seconds.
        service.destroy();
        for (int i = 0; i < 100 && timerThreads() > timers; i++) {
            Thread.sleep(20);
        }
        assertEquals(timers, timerThreads());
        // A fresh controller is built for the next start. It must again go to the foreground, even
        // though file_url here is a plain path.
        service = null;
        addTask(task("d", "second", path("none"), path("second")));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    /**
     * Counts threads named "Timer-...", the default name a java.util.Timer gives its thread.
     */
    private static int timerThreads() {
        int n = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            n += thread.getName().startsWith("Timer-") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void setTaskStatePausesAGroupUntilStarted() throws Exception {
        String url = serveSource();
        // Pausing a group before any task exists is answered at once with state "pause" and isLast
        // true.
        RecordingCall pause = call("{\"task_group_id\":\"p\",\"download_state\":\"pause\"}");
        module.jsmethod_set_task_state(pause);
        assertEquals("pause", pause.answers.get(0).getString("state"));
        assertEquals(Collections.singletonList(true), pause.lasts);
        addTask(task("p", "paused", url, path("paused")).put("task_all_file_size", 5000));
        // A task added to the paused group stops at 0/5000 with nothing counted or marked, and its
        // progress reads stop and 0%.
        await("paused", "下载未完成:0/5000");
        assertEquals(0, OneModule.get_task_success_child_num("p"));
        assertFalse(new File(path("paused") + "_jd.txt").exists());
        JSONObject process = process("p");
        assertEquals("stop", process.getString("state"));
        assertEquals("0%", process.getString("download_rate"));

        // After "start", a new task on the same save file downloads all 5000 bytes.
        module.jsmethod_set_task_state(call("{\"task_group_id\":\"p\",\"download_state\":\"start\"}"));
        addTask(task("p", "started", url, path("paused")).put("task_all_file_size", 5000));
        await("started", "下载完毕:5000/5000");
        assertArrayEquals(content, Files.readAllBytes(new File(path("paused")).toPath()));
    }

    @Test
    public void isInRunThreadTellsWaitingTasksUntilTheGroupStops() throws Exception {
        // max_download_thread_run_num 0 keeps the task waiting. The group counts as in a run
        // thread until it is stopped; an unknown group never does.
        addTask(task("q", "queued", serveSource(), path("queued")).put("max_download_thread_run_num", 0));
        assertTrue(answer(module.jsmethod_is_in_run_thread_sync(call("{\"task_group_id\":\"q\"}"))).getBoolean("state"));
        assertFalse(answer(module.jsmethod_is_in_run_thread_sync(call("{\"task_group_id\":\"none\"}"))).getBoolean("state"));
        module.jsmethod_set_task_state(call("{\"task_group_id\":\"q\",\"download_state\":\"stop\"}"));
        assertFalse(answer(module.jsmethod_is_in_run_thread_sync(call("{\"task_group_id\":\"q\"}"))).getBoolean("state"));
    }

    @Test
    public void getTaskProcessReportsSuccessWhenEveryChildIsComplete() throws Exception {
        // A group that was never added reports 0%.
        assertEquals("0%", process("never-added").getString("download_rate"));
        String url = serveSource();
        // group_child_nums 2 with task_all_file_size 10000 means one finished 5000-byte child
        // reads as "50%" with state "start" and no end file. After the second child, the state is
        // "success" with 10000 bytes, and the "s.done" end file exists.
        addTask(task("s", "one", url, path("one")).put("group_child_nums", 2).put("task_all_file_size", 10000));
        await("one", "下载完毕");
        JSONObject half = process("s");
        assertEquals("start", half.getString("state"));
        assertEquals("50%", half.getString("download_rate"));
        assertFalse(new File(path("s.done")).exists());
        addTask(task("s", "two", url, path("two")).put("group_child_nums", 2).put("task_all_file_size", 10000));
        await("two", "下载完毕");
        JSONObject done = process("s");
        assertEquals("success", done.getString("state"));
        assertEquals(10000, done.getLong("child_has_download_size"));
        assertTrue(new File(path("s.done")).exists());

        // Without those fields, a single finished task already gives 100% and success.
        addTask(task("avg", "only", url, path("only")));
        await("only", "下载完毕");
        assertEquals("100%", process("avg").getString("download_rate"));
        assertEquals("success", process("avg").getString("state"));
    }

    @Test
    public void chkTaskSuccessTellsWhetherTheEndFileExists() throws Exception {
        String params = new JSONObject().put("end_save_file", path("end")).toString();
        RecordingCall before = call(params);
        module.jsmethod_chk_task_success(before);
        assertFalse(before.answers.get(0).getBoolean("state"));
        assertFalse(answer(module.jsmethod_chk_task_successSync_sync(call(params))).getBoolean("state"));
        folder.newFile("end");
        RecordingCall after = call(params);
        module.jsmethod_chk_task_success(after);
        assertTrue(after.answers.get(0).getBoolean("state"));
        assertTrue(answer(module.jsmethod_chk_task_successSync_sync(call(params))).getBoolean("state"));
    }

    @Test
    public void resetTaskClearsTheGroupAndDropsItsWaitingTasks() throws Exception {
        // Resetting a paused group with a waiting task answers state 1. The task leaves the run
        // queue, and progress goes back to "start" with 0 bytes.
        module.jsmethod_set_task_state(call("{\"task_group_id\":\"r\",\"download_state\":\"pause\"}"));
        addTask(task("r", "queued", serveSource(), path("queued")).put("max_download_thread_run_num", 0));
        assertEquals(1, answer(module.jsmethod_reset_task_sync(call("{\"task_group_id\":\"r\"}"))).getInt("state"));
        assertFalse(DownloaderService.is_in_run_thread("r"));
        JSONObject process = process("r");
        assertEquals("start", process.getString("state"));
        assertEquals(0, process.getLong("child_has_download_size"));
    }

    @Test
    public void rmdirDeletesAFolderWithAllItHolds() throws Exception {
        // rmdir removes a folder that holds a nested folder and a file, answering state 1.
        File nested = new File(folder.newFolder("tree", "inner"), "piece.ts");
        Files.write(nested.toPath(), content);
        JSONObject result = answer(module.jsmethod_rmdir_sync(call(new JSONObject().put("path", path("tree")).toString())));
        assertEquals(1, result.getInt("state"));
        assertFalse(new File(path("tree")).exists());
    }

    @Test
    public void getRootPathGivesTheExternalStorage() throws Exception {
        // The root path is the external storage directory as a string.
        assertEquals(Environment.getExternalStorageDirectory().toString(),
                answer(module.jsmethod_get_root_path_sync(call("{}"))).getString("path"));
    }

    @Test
    public void startHttpServerServesFilesByPathAndRefusesABusyPort() throws Exception {
        // The module's server returns the file's bytes at its path. A second start on the same
        // port answers state 0 with a non-empty reason.
        String url = serveSource();
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(content, in.readAllBytes());
        }
        int port = new URL(url).getPort();
        JSONObject busy = answer(module.jsmethod_start_http_server_sync(call("{\"port\":" + port + "}")));
        assertEquals(0, busy.getInt("state"));
        assertFalse(busy.getString("info").isEmpty());
    }

    @Test
    public void concatFilesJoinsPiecesInOrderAndNamesAMissingOne() throws Exception {
        File second = folder.newFile("second.ts");
        Files.write(second.toPath(), new byte[]{1, 2});
        JSONArray files = new JSONArray().put(source.getPath()).put(second.getPath());
        // Pieces are joined in list order, 5000 + 2 = 5002 bytes with 2 as the final byte. When
        // one piece is missing, the answer is state 0 with info naming that path.
        JSONObject joined = answer(module.jsmethod_concat_files_sync(call(
                new JSONObject().put("files", files).put("save_file", path("joined")).toString())));
        assertEquals(1, joined.getInt("state"));
        byte[] bytes = Files.readAllBytes(new File(path("joined")).toPath());
        assertEquals(5002, bytes.length);
        assertEquals(2, bytes[5001]);

        JSONObject missing = answer(module.jsmethod_concat_files_sync(call(new JSONObject()
                .put("files", files.put(path("gone.ts"))).put("save_file", path("joined")).toString())));
        assertEquals(0, missing.getInt("state"));
        assertEquals("片段文件不存在:" + path("gone.ts"), missing.getString("info"));
    }

    @Test
    public void mkdirPathMakesEveryFolderAndChkFileExistSeesIt() throws Exception {
        // mkdir_path creates all of a/b/c at once. chk_file_exist is false before and true after.
        String params = new JSONObject().put("path", path("a/b/c")).toString();
        assertFalse(answer(module.jsmethod_chk_file_exist_sync(call(params))).getBoolean("state"));
        assertTrue(answer(module.jsmethod_mkdir_path_sync(call(params))).getBoolean("state"));
        assertTrue(new File(path("a/b/c")).isDirectory());
        assertTrue(answer(module.jsmethod_chk_file_exist_sync(call(params))).getBoolean("state"));
    }
}

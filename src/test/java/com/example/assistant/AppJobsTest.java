/*
 * Drives MainActivity and TaskDetailActivity under Robolectric against a local AssistantServer and
 * checks what the screens show and what the database holds. Each test gets a new server answering
 * version 1.0, started before it and stopped after it. Asynchronous work is awaited through
 * waitFor, which advances the main looper's clock in steps and gives background threads real time
 * to answer. The server moves a task one stage per GET, from queued to processing to done. Tasks
 * are read back newest first through DatabaseHelper, so stored(null) is the last task stored.
 */
package com.example.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import stubs.AssistantServer;

/** The app's jobs, run through its activities against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMemoryMappedFileDataSource.class)
public class AppJobsTest {

    /**
     * This is the update APK address that completeDownload expects the app to hand to
     * DownloadManager.
     */
    private static final String APK_URL = "http://assistant-server.example:8081/assistant.apk";
    /**
     * startServer replaces this field, so after a test restarts the server on another version,
     * stopServer shuts down the newer one.
     */
    private AssistantServer server;

    @Before
    public void startServer() throws Exception {
        // Version 1.0 is the version the app is expected to report as current, as
        // updateCheckComparesServerVersion asserts.
        startServer("1.0");
    }

    private void startServer(String version) throws Exception {
        // target/assistant.apk is served as the update, and start also needs target/server.p12, so
        // both files must exist before the tests run.
        server = new AssistantServer(version, new File("target/assistant.apk"));
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        // Shutting down frees the server's fixed ports so that the next test's server can bind
        // them.
        server.stop();
    }

    /** Runs the main looper, its clock moved on by stepMillis each time, until the condition holds. */
    private static void waitFor(long stepMillis, BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 200 rounds with a 50 ms real sleep in each, about 10 seconds in
        // all, so network threads can finish and post back to the main thread.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // With stepMillis 0 only work already due runs; with 1000 the clock moves a second per
            // round, so delayed posts such as polling run, up to 200 simulated seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            Thread.sleep(50);
        }
        // If the condition never held, this fails the test instead of letting it go on with stale
        // state.
        assertTrue(condition.getAsBoolean());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String status(MainActivity activity) {
        return text(activity.getWindow().getDecorView(), R.id.textViewStatus);
    }

    private static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerViewTasks);
        // Measuring and laying out forces the RecyclerView to create and bind its rows, so
        // findViewByPosition can return them; 1000 by 2000 pixels leaves room for the rows that
        // the tests check.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The result is null when no row is laid out at that position.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static MainActivity startMain() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ⏳ prefix marks work in progress. Once it is gone, the status holds the startup
        // update check's outcome, which updateCheckComparesServerVersion asserts.
        waitFor(0, () -> !status(activity).startsWith("⏳"));
        return activity;
    }

    private static Task send(MainActivity activity, String goal) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.editTextTask)).setText(goal);
        activity.findViewById(R.id.buttonSend).performClick();
        waitFor(0, () -> !status(activity).startsWith("⏳"));
        // This returns the newest stored task, not necessarily the one just sent. A null result
        // therefore means nothing was sent only when the database was empty before.
        return stored(null);
    }

    /** The stored task with that uuid, or the newest one for null. */
    private static Task stored(String uuid) {
        // Each call opens the same assistant.db through the application context, so it sees what
        // the activity stored.
        for (Task task : new DatabaseHelper(RuntimeEnvironment.getApplication()).getAllTasks()) {
            // A null uuid matches the first row, which is the one with the highest id.
            if (uuid == null || task.task_uuid.equals(uuid)) return task;
        }
        return null;
    }

    @Test
    public void startListsStoredTasksNewestFirst() throws Exception {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The id 0 is ignored on insert; u2 is inserted second, gets the higher id and is expected
        // at row 0.
        db.insertTask(new Task(0, "u1", "android", "Старая", "", "Ответ", "done", "", "", "итог", ""));
        db.insertTask(new Task(0, "u2", "android", "Новая", "", "Ответ", "error", "", "", "", "сбой"));
        MainActivity activity = startMain();
        assertTrue(activity.findViewById(R.id.editTextTask).isShown());
        assertTrue(activity.findViewById(R.id.buttonSend).isShown());
        assertEquals("Новая", text(row(activity, 0), R.id.textViewGoal));
        assertEquals("error", text(row(activity, 0), R.id.textViewStatus));
        assertEquals("Старая", text(row(activity, 1), R.id.textViewGoal));
        assertEquals("done", text(row(activity, 1), R.id.textViewStatus));
    }

    @Test
    public void sendPostsGoalAndListsTaskQueuedAtTop() throws Exception {
        MainActivity activity = startMain();
        // A goal of only spaces must store nothing and show a warning.
        assertNull(send(activity, "  "));
        assertEquals("⚠️ Введите задачу", status(activity));

        // Sending a first task means the second must appear above it, at row 0.
        send(activity, "Составить план");
        Task task = send(activity, "Найти рецепт");
        assertEquals("✅ Задача отправлена", status(activity));
        assertEquals("Найти рецепт", text(row(activity, 0), R.id.textViewGoal));
        assertEquals("queued", text(row(activity, 0), R.id.textViewStatus));
        assertEquals("Найти рецепт", server.task(task.task_uuid).getString("goal"));
    }

    @Test
    public void pollingFollowsTasksToErrorAndDone() throws Exception {
        MainActivity activity = startMain();
        String failed = send(activity, "Невыполнимое").task_uuid;
        // After fail, the task's status is error, which the server's switch does not advance, so
        // the next poll reports error.
        server.fail(failed, "Нет доступа");
        waitFor(1000, () -> status(activity).equals("❌ Ошибка выполнения"));
        assertEquals("error", text(row(activity, 0), R.id.textViewStatus));

        String done = send(activity, "Посчитать").task_uuid;
        // Two polls move the new task from queued to processing to done.
        waitFor(1000, () -> status(activity).equals("✅ Задача выполнена"));
        assertEquals("done", text(row(activity, 0), R.id.textViewStatus));
        assertEquals("done", stored(done).status);
        // This expected result is the text that the server builds from the goal when the task
        // reaches done.
        assertEquals("Ответ на «Посчитать»", stored(done).result);
        assertEquals("error", stored(failed).status);
        assertEquals("Нет доступа", stored(failed).error);
    }

    @Test
    public void tappedRowOpensTaskDetailFromServer() throws Exception {
        MainActivity activity = startMain();
        String uuid = send(activity, "Перевести текст").task_uuid;
        waitFor(1000, () -> status(activity).equals("✅ Задача выполнена"));
        row(activity, 0).performClick();
        // getNextStartedActivity returns the intent recorded from the row's click listener.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(uuid, intent.getStringExtra("task_uuid"));

        // The detail screen makes a single request, so waitFor steps with 0.
        View view = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get().getWindow().getDecorView();
        waitFor(0, () -> text(view, R.id.textViewGoal).equals("📌 Перевести текст"));
        assertEquals("Статус: done", text(view, R.id.textViewStatus));
        assertEquals("Контекст: ", text(view, R.id.textViewContext));
        assertEquals("📥 Результат:\nОтвет на «Перевести текст»", text(view, R.id.textViewResult));
        // The server sets created_at when the task is posted, so the expected text is read from
        // the server.
        assertEquals("Создана: " + server.task(uuid).getString("created_at"), text(view, R.id.textViewTime));

        // The server answers 404 for a uuid it never stored.
        intent.putExtra("task_uuid", "unknown");
        View unknown = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get().getWindow().getDecorView();
        waitFor(0, () -> text(unknown, R.id.textViewStatus).equals("Ошибка данных"));
    }

    @Test
    public void unreachableServerShowsErrors() throws Exception {
        // The server is stopped before the activity starts, so every request fails.
        server.stop();
        MainActivity activity = startMain();
        assertEquals("⚠️ Не удалось проверить обновления", status(activity));
        assertNull(send(activity, "Задача"));
        assertEquals("❌ Ошибка сети", status(activity));

        Intent intent = new Intent(activity, TaskDetailActivity.class).putExtra("task_uuid", "and-1");
        View view = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get().getWindow().getDecorView();
        waitFor(0, () -> text(view, R.id.textViewStatus).equals("Ошибка загрузки"));
    }

    @Test
    public void updateCheckComparesServerVersion() throws Exception {
        MainActivity activity = startMain();
        assertEquals("✅ Актуальная версия (v1.0)", status(activity));
        // The update button stays hidden while the server version equals the app's.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonCheckUpdate).getVisibility());

        server.stop();
        // The new server binds the same ports, and the field now points at it, so the @After
        // method stops it.
        startServer("1.1");
        MainActivity outdated = startMain();
        assertEquals("🆕 Доступна версия 1.1 (текущая 1.0)", status(outdated));
        TextView button = outdated.findViewById(R.id.buttonCheckUpdate);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("⬇️ Обновить до 1.1", button.getText().toString());
    }

    /** The download service's part: the queued file at its destination, renamed if that is taken, then the completion broadcast. */
    private static void completeDownload(MainActivity activity, byte[] apk) throws Exception {
        // Robolectric's DownloadManager shadow records enqueued requests instead of downloading
        // them, so this method writes the file and reports completion itself.
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        // Index 0 is the first enqueued request; the test expects exactly one.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(APK_URL, request.getUri().toString());
        File file = new File(request.getDestination().getPath());
        // If the destination is already taken, the bytes go to assistant_new-1.apk in the same
        // folder instead.
        Files.write((file.exists() ? new File(file.getParent(), "assistant_new-1.apk") : file).toPath(), apk);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The app is given the certificate from target/server.p12, so an APK signed with that key
        // counts as signed like the app and other bytes do not.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature(AssistantServer.keyStore().getCertificate("server").getEncoded())};
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // idle runs the completion receiver on the main thread before the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateReplacesOldDownloadAndInstallsSignedApk() throws Exception {
        MainActivity activity = startMain();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // An old assistant_new.apk already in Downloads makes completeDownload write the new bytes
        // under the renamed file.
        Files.write(new File(downloads, "assistant_new.apk").toPath(), "старая".getBytes());
        activity.findViewById(R.id.buttonCheckUpdate).performClick();
        // Starting the update on this path must not ask for a runtime permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The real APK bytes are fetched from the update server, so the file written is the signed
        // one.
        try (Response apk = new OkHttpClient().newCall(new Request.Builder().url(APK_URL).build()).execute()) {
            completeDownload(activity, apk.body().bytes());
        }
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is expected as a content URI, and the read-grant flag lets the installer open
        // it.
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void updateRejectsApkNotSignedLikeApp() throws Exception {
        MainActivity activity = startMain();
        activity.findViewById(R.id.buttonCheckUpdate).performClick();
        // These bytes are not an APK at all, so the signature check must fail.
        completeDownload(activity, "обрыв".getBytes());
        assertEquals("❌ Ошибка проверки обновления", status(activity));
        // No install screen may be started after a rejected download.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

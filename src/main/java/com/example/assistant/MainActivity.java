/*
 * Lets the user send a text goal to a remote server as a JSON task, stores sent tasks in a local
 * database and in the list shown by the RecyclerView, and polls the server for status changes.
 * onCreate loads the stored tasks, wires the two buttons, starts a version check and starts
 * polling on the main-thread Handler. OkHttp callbacks hand every list, adapter and database
 * change back through runOnUiThread, so those are only touched on the main thread. The update path
 * fetches a version string, downloads a package with DownloadManager and opens the installer only
 * if the file's signatures match the installed app's.
 */
package com.example.assistant;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private EditText editTextTask;
    private TextView textViewStatus;
    private Button buttonSend;
    private Button buttonCheckUpdate;
    private RecyclerView recyclerView;
    private TaskAdapter taskAdapter;
    /**
     * onCreate replaces this list with the one loaded from the database, and the adapter is built
     * on that same list, so each add here needs a notify call with the matching index.
     */
    private List<Task> taskList = new ArrayList<>();
    private DatabaseHelper dbHelper;

    /**
     * Bound to the main looper, so the polling runnable and the database reads in pollTasks run on
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The polling runnable checks this before each run and stops rescheduling itself once
     * onDestroy clears it.
     */
    private boolean isPolling = false;

    /**
     * onCreate replaces this with the installed versionName. It is compared as an exact string
     * with the server text, so "1.0" and "1.0.0" count as different.
     */
    private String currentVersion = "1.0";

    private static final String VPS_URL = "https://assistant-server.example/task";
    private static final String VERSION_URL = "http://assistant-server.example:8081/version.txt";
    private static final String APK_URL = "http://assistant-server.example:8081/assistant.apk";

    /**
     * One client is shared by the version check, task submission and polling.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        editTextTask = findViewById(R.id.editTextTask);
        textViewStatus = findViewById(R.id.textViewStatus);
        recyclerView = findViewById(R.id.recyclerViewTasks);
        buttonSend = findViewById(R.id.buttonSend);
        buttonCheckUpdate = findViewById(R.id.buttonCheckUpdate);

        try {
            // If the package lookup fails, the "1.0" fallback is kept.
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            currentVersion = "1.0";
        }

        dbHelper = new DatabaseHelper(this);
        // Loaded before the adapter is created, so stored tasks appear at once.
        taskList = dbHelper.getAllTasks();

        taskAdapter = new TaskAdapter(taskList, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(taskAdapter);

        buttonSend.setOnClickListener(v -> sendTask());
        buttonCheckUpdate.setOnClickListener(v -> downloadAndInstall());

        // Both start at once and both write textViewStatus, so a later poll result can replace the
        // update message.
        checkForUpdate();
        startPolling();
    }

    private void checkForUpdate() {
        textViewStatus.setText("⏳ Проверка обновлений...");

        Request request = new Request.Builder().url(VERSION_URL).get().build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    textViewStatus.setText("⚠️ Не удалось проверить обновления");
                    buttonCheckUpdate.setVisibility(View.GONE);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String newVersion = response.body().string().trim();
                if (!response.isSuccessful()) {
                    // A non-successful HTTP code goes through the same onFailure path as a network
                    // error, so the update button is hidden.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }

                runOnUiThread(() -> {
                    // Only exact equality counts as current. Any other text, e.g. "1.1" against
                    // "1.0", shows the update button labelled with the server's version.
                    if (newVersion.equals(currentVersion)) {
                        textViewStatus.setText("✅ Актуальная версия (v" + currentVersion + ")");
                        buttonCheckUpdate.setVisibility(View.GONE);
                    } else {
                        textViewStatus.setText("🆕 Доступна версия " + newVersion + " (текущая " + currentVersion + ")");
                        buttonCheckUpdate.setVisibility(View.VISIBLE);
                        buttonCheckUpdate.setText("⬇️ Обновить до " + newVersion);
                    }
                });
            }
        });
    }

    private void downloadAndInstall() {
        // Storage permission is asked for only on API 23 to 28. Outside that range the download
        // starts without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                android.Manifest.permission.REQUEST_INSTALL_PACKAGES},
                        100);
                // The download is dropped here. onRequestPermissionsResult calls this method again
                // once request code 100 is granted.
                return;
            }
        }

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "assistant_new.apk");
        // Removes any earlier file with this name before the new download targets the same path.
        file.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(APK_URL));
        request.setTitle("Обновление Ассистента");
        request.setDescription("Скачивание новой версии...");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "assistant_new.apk");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // The receiver captures downloadId so that completions of other downloads are ignored.
        final long downloadId = dm.enqueue(request);

        // Launches the installer for the downloaded APK once the download finishes
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // -1 is the default when the extra is absent, so such broadcasts are skipped along
                // with foreign ids.
                if (id != -1 && id == downloadId) {
                    // On a failed signature check the receiver unregisters itself and sends no
                    // install intent.
                    if (!isSignedLikeThisApp(file)) {
                        textViewStatus.setText("❌ Ошибка проверки обновления");
                        unregisterReceiver(this);
                        return;
                    }
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    // The content URI from DownloadManager, together with
                    // FLAG_GRANT_READ_URI_PERMISSION, lets the installer activity read the file.
                    Uri fileUri = dm.getUriForDownloadedFile(downloadId);
                    installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(installIntent);
                    unregisterReceiver(this);
                }
            }
        };

        // A receiver is registered on each download start and removed only when its own completion
        // arrives, so each button press adds one more receiver.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        textViewStatus.setText("⬇️ Скачивание начато...");
    }

    /**
     * Returns true only when the archive parses, has at least one signature, declares this app's
     * package name and has a signature array equal, element by element and in order, to the
     * installed one.
     */
    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void sendTask() {
        // Input is trimmed, so whitespace-only text is rejected the same as empty text.
        String goal = editTextTask.getText().toString().trim();
        if (goal.isEmpty()) {
            textViewStatus.setText("⚠️ Введите задачу");
            return;
        }

        textViewStatus.setText("⏳ Отправка...");
        // The field is cleared before the request, so if the request fails the typed text is not
        // restored.
        editTextTask.setText("");

        JSONObject json = new JSONObject();
        try {
            // The id is based on the current time. Two sends in the same millisecond get the same
            // value.
            String uuid = "and-" + System.currentTimeMillis();
            json.put("user_id", "android");
            json.put("task_uuid", uuid);
            json.put("goal", goal);
            json.put("context", "");
            json.put("expected_result", "Ответ");
        } catch (Exception e) {
            textViewStatus.setText("❌ Ошибка: " + e.getMessage());
            return;
        }

        // This is OkHttp 3's create(MediaType, String) argument order.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        Request request = new Request.Builder().url(VPS_URL).post(body).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> textViewStatus.setText("❌ Ошибка сети"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                runOnUiThread(() -> {
                    try {
                        // The body is parsed whatever the HTTP code. Any body without a task_uuid
                        // string ends in the catch and shows the response-error message.
                        JSONObject respJson = new JSONObject(responseBody);
                        String taskUuid = respJson.getString("task_uuid");
                        // The local task uses the task_uuid returned by the server, not the one
                        // sent. It gets id 0 and empty timestamps and goes to index 0, so the
                        // newest task is shown first, matching notifyItemInserted(0).
                        Task newTask = new Task(0, taskUuid, "android", goal, "", "Ответ", "queued", "", "", "", "");
                        dbHelper.insertTask(newTask);
                        taskList.add(0, newTask);
                        taskAdapter.notifyItemInserted(0);
                        textViewStatus.setText("✅ Задача отправлена");
                    } catch (Exception e) {
                        textViewStatus.setText("❌ Ошибка ответа");
                    }
                });
            }
        });
    }

    private void startPolling() {
        isPolling = true;
        // The first poll runs after 1 s. Each run then reposts itself 3 s later, without waiting
        // for the previous poll's responses.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isPolling) return;
                pollTasks();
                handler.postDelayed(this, 3000);
            }
        }, 1000);
    }

    private void pollTasks() {
        // Queued and processing tasks are read from the database again on each tick. A task leaves
        // polling once updateTask has saved it as done or error.
        List<Task> pendingTasks = dbHelper.getTasksByStatus("queued");
        pendingTasks.addAll(dbHelper.getTasksByStatus("processing"));

        // One request is sent per pending task on each tick. Responses may arrive after the next
        // tick, so the same task can be updated more than once.
        for (Task task : pendingTasks) {
            String url = VPS_URL + "/" + task.task_uuid;
            Request request = new Request.Builder().url(url).get().build();

            client.newCall(request).enqueue(new Callback() {
                // Network failures are ignored. The task stays pending and is requested again on
                // the next tick.
                @Override
                public void onFailure(Call call, IOException e) {}

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String respBody = response.body().string();
                    runOnUiThread(() -> {
                        try {
                            JSONObject respJson = new JSONObject(respBody);
                            String status = respJson.getString("status");

                            // pendingTasks comes from the database, so the shown object is found
                            // by task_uuid in taskList and updated in place.
                            Task localTask = null;
                            int index = -1;
                            for (int i = 0; i < taskList.size(); i++) {
                                if (taskList.get(i).task_uuid.equals(task.task_uuid)) {
                                    localTask = taskList.get(i);
                                    index = i;
                                    break;
                                }
                            }

                            if (localTask != null) {
                                // The status is written and updateTask runs on every response,
                                // even when the status has not changed.
                                localTask.status = status;
                                if (status.equals("done")) {
                                    localTask.result = respJson.optString("result", "Нет результата");
                                    textViewStatus.setText("✅ Задача выполнена");
                                }
                                if (status.equals("error")) {
                                    localTask.error = respJson.optString("error", "Неизвестная ошибка");
                                    textViewStatus.setText("❌ Ошибка выполнения");
                                }
                                dbHelper.updateTask(localTask);
                                if (index != -1) taskAdapter.notifyItemChanged(index);
                            } else {
                                // A task found in the database but not in taskList is rebuilt with
                                // the server's status, result and error, inserted through dbHelper
                                // and added at the end of the list.
                                Task newTask = new Task(0, task.task_uuid, task.user_id, task.goal, task.context,
                                        task.expected_result, status, task.created_at, "",
                                        respJson.optString("result", ""), respJson.optString("error", ""));
                                dbHelper.insertTask(newTask);
                                taskList.add(newTask);
                                taskAdapter.notifyItemInserted(taskList.size() - 1);
                            }
                        } catch (Exception e) {}
                    });
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A runnable that is already posted still fires once, then returns at the isPolling check.
        isPolling = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0], the storage permission, is checked. A denial or any other request
        // code shows the toast.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadAndInstall();
        } else {
            Toast.makeText(this, "Разрешение не получено", Toast.LENGTH_SHORT).show();
        }
    }
}

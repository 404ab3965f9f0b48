/*
 * Shows one task, fetched from the server by the task_uuid passed in the launching intent, and
 * fills five text views from a single background request. Without that extra nothing is fetched.
 * The response is parsed on the UI thread: goal and status are required, and the other fields fall
 * back to default text.
 */
package com.example.assistant;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class TaskDetailActivity extends AppCompatActivity {

    private TextView textViewGoal, textViewStatus, textViewContext, textViewResult, textViewTime;
    private final OkHttpClient client = new OkHttpClient();
    private String taskUuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);

        textViewGoal = findViewById(R.id.textViewGoal);
        textViewStatus = findViewById(R.id.textViewStatus);
        textViewContext = findViewById(R.id.textViewContext);
        textViewResult = findViewById(R.id.textViewResult);
        textViewTime = findViewById(R.id.textViewTime);

        // This is null when the launching intent has no task_uuid extra, and then the views keep
        // their layout contents.
        taskUuid = getIntent().getStringExtra("task_uuid");

        if (taskUuid != null) {
            fetchTaskDetail();
        }
    }

    private void fetchTaskDetail() {
        // This endpoint is built the same way as the main screen's poll URL, but the base is
        // written out here.
        String url = "https://assistant-server.example/task/" + taskUuid;
        Request request = new Request.Builder().url(url).get().build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> textViewStatus.setText("Ошибка загрузки"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String respBody = response.body().string();
                runOnUiThread(() -> {
                    try {
                        JSONObject json = new JSONObject(respBody);
                        String status = json.getString("status");
                        // isNull is true for both a missing key and a JSON null, and both show the
                        // no-result text.
                        String result = json.isNull("result") ? "Нет результата" : json.getString("result");
                        
                        // A missing goal or status throws into the catch, while context and
                        // created_at fall back to defaults when their keys are absent.
                        textViewGoal.setText("📌 " + json.getString("goal"));
                        textViewStatus.setText("Статус: " + status);
                        textViewContext.setText("Контекст: " + json.optString("context", "Нет"));
                        textViewResult.setText("📥 Результат:\n" + result);
                        textViewTime.setText("Создана: " + json.optString("created_at", "Неизвестно"));
                        
                    } catch (Exception e) {
                        // A failure here replaces only the status text. Views already set earlier
                        // in this block keep their new values.
                        textViewStatus.setText("Ошибка данных");
                    }
                });
            }
        });
    }
}

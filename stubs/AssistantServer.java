// Stand-in for the assistant server, which can't be had here, built on okhttp's mockwebserver.
// https://assistant-server.example (port 443): POST /task stores a task, GET /task/{uuid} answers it and moves it
// on from queued through processing to done; http://assistant-server.example:8081 serves /version.txt and
// /assistant.apk. Its TLS key is target/server.p12, made by build-res.sh.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public class AssistantServer extends Dispatcher {

    private static final char[] PASSWORD = "assistant".toCharArray();

    private final Map<String, JSONObject> tasks = new HashMap<>();
    private final MockWebServer api = new MockWebServer();
    private final MockWebServer updates = new MockWebServer();
    private final String version;
    private final File apk;

    public AssistantServer(String version, File apk) {
        this.version = version;
        this.apk = apk;
    }

    public static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    public void start() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        api.useHttps(tls.getSocketFactory(), false);
        api.setDispatcher(this);
        updates.setDispatcher(this);
        api.start(443);
        updates.start(8081);
    }

    public void stop() throws IOException {
        api.shutdown();
        updates.shutdown();
    }

    public synchronized JSONObject task(String uuid) {
        return tasks.get(uuid);
    }

    /** Ends the task in error with the given message. */
    public synchronized void fail(String uuid, String message) throws JSONException {
        tasks.get(uuid).put("status", "error").put("error", message);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        try {
            if (path.equals("/version.txt")) {
                return new MockResponse().setBody(version);
            }
            if (path.equals("/assistant.apk")) {
                return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(apk.toPath())));
            }
            if (path.equals("/task") && request.getMethod().equals("POST")) {
                JSONObject task = new JSONObject(request.getBody().readUtf8());
                String uuid = task.getString("task_uuid");
                tasks.put(uuid, task.put("status", "queued").put("created_at", Instant.now().toString()));
                return new MockResponse().setBody(new JSONObject().put("task_uuid", uuid).toString());
            }
            JSONObject task = path.startsWith("/task/") ? tasks.get(path.substring(6)) : null;
            if (task == null) {
                return new MockResponse().setResponseCode(404);
            }
            switch (task.getString("status")) {
                case "queued":
                    task.put("status", "processing");
                    break;
                case "processing":
                    task.put("status", "done").put("result", "Ответ на «" + task.getString("goal") + "»");
                    break;
            }
            return new MockResponse().setBody(task.toString());
        } catch (JSONException | IOException e) {
            return new MockResponse().setResponseCode(400).setBody(e.getMessage());
        }
    }

    /** Starts the stand-in on its own: version.txt answers args[0], assistant.apk is the file args[1]. */
    public static void main(String[] args) throws Exception {
        new AssistantServer(args[0], new File(args[1])).start();
    }
}

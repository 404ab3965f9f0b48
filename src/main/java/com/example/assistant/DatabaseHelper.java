/*
 * Stores assistant tasks in one SQLite table and reads them back as Task objects. insertTask
 * writes a whole row keyed by the unique task_uuid, and updateTask later changes only the status,
 * result and error of the row with that uuid. Both reads go through query, which returns rows
 * newest first by descending auto-increment id, so the latest insert is at index 0.
 */
package com.example.assistant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * query reads columns by index 0 to 10, so this order must match the Task constructor's
     * argument order; id at index 0 is read as an int.
     */
    private static final String[] COLUMNS = {"id", "task_uuid", "user_id", "goal", "context", "expected_result",
            "status", "created_at", "updated_at", "result", "error"};

    public DatabaseHelper(Context context) {
        // SQLiteOpenHelper calls onUpgrade only when this version number is higher than that of an
        // existing database file.
        super(context, "assistant.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because task_uuid is UNIQUE, inserting a second task with the same uuid is refused;
        // SQLiteDatabase.insert then returns -1 instead of throwing, and insertTask ignores that
        // result.
        db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY AUTOINCREMENT, task_uuid TEXT UNIQUE, user_id TEXT, "
                + "goal TEXT, context TEXT, expected_result TEXT, status TEXT, created_at TEXT, updated_at TEXT, "
                + "result TEXT, error TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Task> getAllTasks() {
        // A null selection and null arguments select every row.
        return query(null, null);
    }

    public List<Task> getTasksByStatus(String status) {
        // The status is bound as a parameter; when no row matches, the result is an empty list.
        return query("status = ?", new String[]{status});
    }

    private List<Task> query(String selection, String[] args) {
        List<Task> tasks = new ArrayList<>();
        // The try block closes the cursor even if building a Task throws. AUTOINCREMENT ids grow
        // with each insert, so inserting u1 and then u2 reads back as [u2, u1].
        try (Cursor c = getReadableDatabase().query("tasks", COLUMNS, selection, args, null, null, "id DESC")) {
            while (c.moveToNext()) {
                // Cursor.getString gives null for a NULL column, so unset fields come back as
                // null.
                tasks.add(new Task(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10)));
            }
        }
        // An empty table gives an empty list, not null.
        return tasks;
    }

    public void insertTask(Task task) {
        ContentValues values = new ContentValues();
        values.put("task_uuid", task.task_uuid);
        values.put("user_id", task.user_id);
        values.put("goal", task.goal);
        values.put("context", task.context);
        values.put("expected_result", task.expected_result);
        values.put("status", task.status);
        values.put("created_at", task.created_at);
        values.put("updated_at", task.updated_at);
        values.put("result", task.result);
        values.put("error", task.error);
        // id is not put, so SQLite assigns the next one and task.id is ignored.
        getWritableDatabase().insert("tasks", null, values);
    }

    public void updateTask(Task task) {
        ContentValues values = new ContentValues();
        values.put("status", task.status);
        values.put("result", task.result);
        values.put("error", task.error);
        // The row is matched by task_uuid, and its other columns keep their stored values; when no
        // row has that uuid, nothing changes.
        getWritableDatabase().update("tasks", values, "task_uuid = ?", new String[]{task.task_uuid});
    }
}

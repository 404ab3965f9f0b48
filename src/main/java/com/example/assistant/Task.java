/*
 * Holds one task record in public, mutable fields, all set in order by an eleven-argument
 * constructor. MainActivity changes status, result and error in place and then saves the object
 * through the database helper.
 */
package com.example.assistant;

public class Task {
    public int id;
    public String task_uuid; public String user_id; public String goal;
    public String context; public String expected_result; public String status;
    public String created_at; public String updated_at; public String result; public String error;

    public Task(int id, String task_uuid, String user_id, String goal, String context, String expected_result, String status, String created_at, String updated_at, String result, String error) {
        this.id=id; this.task_uuid=task_uuid; this.user_id=user_id; this.goal=goal; this.context=context; this.expected_result=expected_result;
        this.status=status; this.created_at=created_at; this.updated_at=updated_at; this.result=result; this.error=error;
    }
}

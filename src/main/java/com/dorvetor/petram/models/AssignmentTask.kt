/*
 * Holds one task of an assignment; status is var so updateTask's changes can mark it done.
 */
package com.dorvetor.petram.models

class AssignmentTask (
    val taskId: String,
    val assignmentId: String,
    val taskType: AssignmentTaskType,
    var status: AssignmentStatus,
    val title: String,
    val description: String?,
    val taskData: AssignmentTaskData
)

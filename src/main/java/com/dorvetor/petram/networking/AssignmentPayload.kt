package com.dorvetor.petram.networking

import com.dorvetor.petram.models.Assignment

class AssignmentPayload(val assignmentId: String, val assignment: Assignment) {
    /**
     * Keys are written in snake case by hand, e.g. {"id": …, "status": …, "tasks": [{"task_id": …,
     * "status": …}]}; assignmentId is not included in the map.
     */
    fun data(): HashMap<String, Any?> {
        val payload: HashMap<String, Any?> = HashMap()
        payload["id"] = assignment.id
        payload["status"] = assignment.status
        val updatedTasks: MutableList<Any> = mutableListOf()
        // Tasks keep their list order; an assignment with no tasks yields an empty "tasks" list.
        assignment.tasks.forEach {
            val task = HashMap<String, Any?>()
            task["task_id"] = it.taskId
            task["status"] = it.status
            updatedTasks.add(task)
        }
        payload["tasks"] = updatedTasks
        return payload
    }
}

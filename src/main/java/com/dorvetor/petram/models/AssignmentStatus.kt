/*
 * An assignment's progress: not yet started, in progress, or finished.
 */
package com.dorvetor.petram.models

enum class AssignmentStatus {
    NotStarted,
    InProgress,
    Finished
}

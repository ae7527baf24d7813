/*
 * Kinds of assignment task: component actioned, page viewed, or survey.
 */
package com.dorvetor.petram.models

enum class AssignmentTaskType {
    ComponentActioned,
    PageViewed,
    Survey
}

/*
 * Which assignments AssignmentsAdapter lists: active, or completed and expired.
 */
package com.dorvetor.petram.adapters

enum class AssignmentType {
    Active, Completed
}

/*
 * Declares the assignment list and update endpoints; their leading slashes make Retrofit resolve
 * them from the host root, ignoring any path in the base URL.
 */
package com.dorvetor.petram.networking

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

interface AssignmentService {
    @GET("/v2/user/assignments")
    fun assignments(): Call<AssignmentsAPIResponse>

    @PUT("/v2/user/assignments/{assignmentID}")
    fun updateAssignment(@Path("assignmentID") assignmentID: String, @Body payload: HashMap<String, Any?>): Call<AssignmentAPIResponse>
}

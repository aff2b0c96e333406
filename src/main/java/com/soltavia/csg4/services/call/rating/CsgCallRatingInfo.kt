/*
 * A user's call rating, with an optional issue and comment.
 */
package com.soltavia.csg4.services.call.rating

data class CsgCallRatingInfo(
    val rating: CsgCallRating,
    val issue: CsgCallIssue?,
    val comment: String?,
)

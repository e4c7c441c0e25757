/*
 * Holds one user, their growth profile and their page of posts.
 */
package com.example.hutaoappv1.ui.screens

internal data class BbsUserProfilePage(
    val user: BbsUserProfileUser,
    val profile: BbsUserGrowthProfile,
    val posts: BbsUserPostsPage
)

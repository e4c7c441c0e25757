/*
 * Lists the three page animation kinds: cover, none and simulation.
 */
package com.example.hutaoappv1.data.model

enum class PageAnimType { COVER, NONE, SIMULATION }

/*
 * Preference file and key under which AutoReadController persists its auto-read speed.
 */
@file:JvmName("AutoReadControllerKt")

package com.example.hutaoappv1.ui.reader_v2

internal const val AUTO_READ_PREF = "next_reader.auto_read"

internal const val AUTO_READ_SPEED_KEY = "next_reader.auto_read.speed"

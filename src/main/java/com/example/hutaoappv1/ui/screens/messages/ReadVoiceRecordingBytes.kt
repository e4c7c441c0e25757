/*
 * Reads the whole temporary recording file into memory as one byte array.
 */
package com.example.hutaoappv1.ui.screens.messages

import java.io.File

private fun readVoiceRecordingBytes(tempFile: File): ByteArray {
    return tempFile.readBytes()
}

/*
 * Reads the whole given file into a single byte array in memory.
 */
package com.example.hutaoappv1.ui.screens

import java.io.File

private fun readVoiceBytes(tempFile: File): ByteArray {
    return tempFile.readBytes()
}

/*
 * Function object that ignores its item, even null, and always returns a null key.
 */
package com.example.hutaoappv1.ui.reader_v3.tts

private object VoiceLibraryDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

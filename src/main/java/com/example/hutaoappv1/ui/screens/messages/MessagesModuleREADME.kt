package com.example.hutaoappv1.ui.screens.messages

// messages 模块的说明占位对象。
internal object MessagesModuleREADME

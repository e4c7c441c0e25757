package com.example.hutaoappv1.ui.reader

/** 刷新当前书籍的章节目录。 */
internal suspend fun refreshChaptersResult(vm: ReaderViewModel) = vm.fetchRefreshChapters(vm.currentBookId)

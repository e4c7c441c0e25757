package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.data.local.ImSessionEntity

/** 无「类型键」时每条共用一种 content type。 */
internal val ForwardTargetLazyContentTypeFactory: (ImSessionEntity) -> Any? = { null }

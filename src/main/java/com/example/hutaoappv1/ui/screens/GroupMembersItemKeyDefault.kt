package com.example.hutaoappv1.ui.screens

// Default content type for list items: every item has no content type.
internal val groupMembersItemContentTypeDefault: (Any?) -> Any? = { null }

/*
 * Holds three reusable Compose lambdas, each with a LazyItemScope receiver, for use as lazy-list
 * items: an inline empty-state message padded 16 dp sideways and 40 dp vertically, a footer
 * loading indicator, and a 20 dp spacer.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsBookCircleBookPostsScreenKt {
  internal var lambda_n323562684: @Composable() (LazyItemScope.() -> Unit) = {
    BookPostsInlineEmptyState(
      "\u8fd9\u672c\u4e66\u6682\u65f6\u8fd8\u6ca1\u6709\u4e66\u5708\u8ba8\u8bba",
      Modifier.padding(horizontal = 16.dp, vertical = 40.dp)
    )
  }

  internal var lambda_798016059: @Composable() (LazyItemScope.() -> Unit) = {
    BookPostsFooterLoading()
  }

  internal var lambda_176202528: @Composable() (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(20.dp))
  }
}

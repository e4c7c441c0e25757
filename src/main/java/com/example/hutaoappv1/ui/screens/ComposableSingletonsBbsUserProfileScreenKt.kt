/*
 * Keeps fixed Compose content in one singleton object as lambda fields that are created once and
 * reused, rather than building a new lambda at each call. Four take a LazyItemScope receiver so
 * they can serve as lazy-list item content. The others take a RowScope receiver or no receiver at
 * all.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsBbsUserProfileScreenKt {
  internal var lambda_534566458: @Composable() (LazyItemScope.() -> Unit) = {
    BbsUserListLoading()
  }

  internal var lambda_n2088457821: @Composable() (LazyItemScope.() -> Unit) = {
    BbsUserFooterLoading()
  }

  internal var lambda_1547443394: @Composable() (LazyItemScope.() -> Unit) = {
    BbsUserEndText()
  }

  internal var lambda_n1023540483: @Composable() (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(18.dp))
  }

  /**
   * The RowScope receiver lets this content sit in a row-style slot, drawn as bold text in
   * BbsUserBlue.
   */
  internal var lambda_n1469746911: @Composable() (RowScope.() -> Unit) = {
    Text("\u53d1\u9001", color = BbsUserBlue, fontWeight = FontWeight.Bold)
  }

  internal var lambda_2083979194: @Composable() (() -> Unit) = {
    Text("\u6dfb\u52a0\u597d\u53cb", fontSize = 18.sp, fontWeight = FontWeight.Bold)
  }
}

/*
 * Shared Compose building blocks for profile subpages: a full-screen container, cards and sections
 * for grouping, dividers, and icon, toggle and placeholder rows. The container draws a gradient
 * background and optional corner art behind a column. That column holds a status-bar spacer, a
 * back header, a content area that takes the remaining height and may scroll, and a navigation-bar
 * spacer. Every piece reads its colors from rememberProfileV2Colors, so they share one palette.
 * The divider's default 64 dp inset sits close to where row titles begin (14 dp padding + 38 dp
 * icon + 13 dp gap = 65 dp).
 */
package com.example.hutaoappv1.ui.v2.profile

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.R

/**
 * The modifier applies to the outer Box. The content lambda gets a ColumnScope receiver, so
 * callers can use weight and horizontal alignment inside the content column.
 */
@Composable
fun ProfileV2SubpageContainer(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    showDecorations: Boolean = false,
    scrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // Colors and the dark-mode flag are read once here and handed to both decorations, so they
    // pick matching drawables and alpha.
    val colors = rememberProfileV2Colors()
    val isDarkMode = isProfileV2DarkMode()

    // A Box is used so the decorations, emitted first, are drawn underneath the column that
    // follows.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        colors.backgroundTop,
                        colors.backgroundUpperMiddle,
                        colors.backgroundLowerMiddle,
                        colors.backgroundBottom
                    )
                )
            )
    ) {
        if (showDecorations) {
            ProfileV2SubpageDecoration(
                lightRes = R.drawable.profile_v2_top_left_decoration,
                darkRes = R.drawable.profile_v2_top_left_decoration_dark,
                isDarkMode = isDarkMode,
                alignment = Alignment.TopStart
            )
            ProfileV2SubpageDecoration(
                lightRes = R.drawable.profile_v2_top_right_decoration,
                darkRes = R.drawable.profile_v2_top_right_decoration_dark,
                isDarkMode = isDarkMode,
                alignment = Alignment.TopEnd
            )
        }

        Column(modifier = Modifier.fillMaxSize()) {
            // The gradient fills the whole Box, while this spacer keeps the header below the
            // status bar inset.
            Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
            ProfileV2SubpageHeader(title = title, onBack = onBack)
            // With weight(1f), the content area takes whatever height is left between the header
            // and the bottom spacer. The padding comes after verticalScroll, so the 18 dp top and
            // 28 dp bottom gaps scroll along with the content.
            val contentModifier = if (scrollable) {
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(top = 18.dp, bottom = 28.dp)
            } else {
                // Without scrolling, the content is laid out in that fixed remaining height and
                // offers no way to move it.
                Modifier
                    .weight(1f)
                    .padding(top = 18.dp, bottom = 28.dp)
            }
            Column(
                modifier = contentModifier
            ) {
                content()
            }
            // This keeps the last content above the navigation bar inset.
            Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
        }
    }
}

/**
 * The BoxScope receiver is needed for align, which pins the image to a corner of the container.
 */
@Composable
private fun BoxScope.ProfileV2SubpageDecoration(
    lightRes: Int,
    darkRes: Int,
    isDarkMode: Boolean,
    alignment: Alignment
) {
    // The width is a fraction of the container: on a 360 dp screen, 0.34f gives about 122 dp
    // before padding. The 52 dp vertical padding pushes the art below the header area. Dark mode
    // uses a fainter alpha (0.38) than light mode (0.72).
    Image(
        painter = painterResource(if (isDarkMode) darkRes else lightRes),
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth(0.34f)
            .align(alignment)
            .padding(horizontal = 12.dp, vertical = 52.dp),
        contentScale = ContentScale.Fit,
        alpha = if (isDarkMode) 0.38f else 0.72f
    )
}

/**
 * The back control and the title are aligned separately inside a Box, so the title stays centered
 * on the full width whatever the back label's size.
 */
@Composable
private fun ProfileV2SubpageHeader(
    title: String,
    onBack: () -> Unit
) {
    val colors = rememberProfileV2Colors()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .padding(horizontal = 4.dp)
    ) {
        // clickable comes before padding, so the 12 dp and 8 dp padding is part of the touch area.
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .clickable(onClick = onBack)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBackIos,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.primaryText
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = "返回",
                color = colors.primaryText,
                fontSize = 15.sp
            )
        }
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = colors.primaryText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The caller's modifier comes first, then the 16 dp horizontal padding. The padding therefore lies
 * outside the card's clip and background, which insets the whole card from the screen edges.
 */
@Composable
fun ProfileV2SubpageSection(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    ProfileV2SubpageCard(modifier = modifier.padding(horizontal = 16.dp)) {
        Column(content = content)
    }
}

/**
 * cornerRadius is a plain Int that becomes dp here, so 18 gives 18 dp corners for both the clip
 * and the border.
 */
@Composable
fun ProfileV2SubpageCard(
    modifier: Modifier = Modifier,
    cornerRadius: Int = 18,
    content: @Composable BoxScope.() -> Unit
) {
    val colors = rememberProfileV2Colors()
    val shape = RoundedCornerShape(cornerRadius.dp)

    // The layers paint in order: clip, solid fill, linear gradient over it, then the border on
    // top. Any transparency in the gradient colors lets the fill show through.
    Box(
        modifier = modifier
            .clip(shape)
            .background(colors.cardFill)
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        colors.cardGradientStart,
                        colors.cardGradientEnd
                    )
                )
            )
            .border(1.dp, colors.cardStroke, shape)
    ) {
        // matchParentSize sizes this overlay to the card without affecting how the card is
        // measured. Since it is emitted before content, the content draws above the highlight. The
        // radial gradient has no center given, so it uses the box center and a 380 px radius.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(colors.cardHighlight, Color.Transparent),
                        radius = 380f
                    )
                )
        )
        content()
    }
}

/**
 * startPadding is an Int in dp; the default of 64 leaves the icon column without a line.
 */
@Composable
fun ProfileV2SubpageDivider(startPadding: Int = 64) {
    val colors = rememberProfileV2Colors()
    HorizontalDivider(
        modifier = Modifier.padding(start = startPadding.dp),
        thickness = 0.6.dp,
        color = colors.divider
    )
}

/**
 * The tint default is resolved from the palette at the call site, and the body reads the palette
 * again for the text and arrow colors.
 */
@Composable
fun ProfileV2IconRow(
    title: String,
    subtitle: String = "",
    iconRes: Int? = null,
    systemIcon: ImageVector? = null,
    tint: Color = rememberProfileV2Colors().accent,
    showArrow: Boolean = true,
    onClick: (() -> Unit)? = null
) {
    val colors = rememberProfileV2Colors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(62.dp)
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(start = 14.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ProfileV2RowIcon(
            iconRes = iconRes,
            systemIcon = systemIcon,
            tint = tint
        )
        Spacer(Modifier.width(13.dp))
        Text(
            text = title,
            color = colors.primaryText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        // This weighted spacer pushes the subtitle and arrow to the end of the row.
        Spacer(Modifier.weight(1f))
        // An empty subtitle, the default, leaves nothing between the spacer and the arrow.
        if (subtitle.isNotEmpty()) {
            Text(
                text = subtitle,
                color = colors.tertiaryText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (showArrow) {
            Spacer(Modifier.width(8.dp))
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = colors.subtleText
            )
        }
    }
}

/**
 * The row itself is not clickable; only the Switch reacts to taps. The Switch shows the checked
 * value it is given and reports taps through onCheckedChange, so the caller must update checked
 * for the switch to move.
 */
@Composable
fun ProfileV2ToggleRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    systemIcon: ImageVector,
    tint: Color
) {
    val colors = rememberProfileV2Colors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(62.dp)
            .padding(start = 14.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Passing a null iconRes sends ProfileV2RowIcon to its vector-icon branch.
        ProfileV2RowIcon(iconRes = null, systemIcon = systemIcon, tint = tint)
        Spacer(Modifier.width(13.dp))
        Text(
            text = title,
            color = colors.primaryText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = colors.accent,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = colors.tertiaryText.copy(alpha = 0.42f)
            )
        )
    }
}

/**
 * iconRes takes precedence when both icons are given. When both are null nothing is drawn, and the
 * title then starts right after the 13 dp spacer.
 */
@Composable
private fun ProfileV2RowIcon(
    iconRes: Int?,
    systemIcon: ImageVector?,
    tint: Color
) {
    when {
        iconRes != null -> {
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(38.dp)
            )
        }
        systemIcon != null -> {
            // A vector icon sits at 18 dp on a 38 dp rounded tile filled with the tint at 13%
            // alpha. This matches the 38 dp size of resource icons, so titles line up across rows.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(tint.copy(alpha = 0.13f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = systemIcon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = tint
                )
            }
        }
    }
}

/**
 * The context is read during composition so the click lambda can show a short toast; the row has
 * no subtitle and keeps the default arrow.
 */
@Composable
fun ProfileV2DevelopmentToastRow(
    title: String,
    iconRes: Int
) {
    val context = LocalContext.current
    ProfileV2IconRow(
        title = title,
        iconRes = iconRes,
        onClick = {
            Toast.makeText(context, "开发中...", Toast.LENGTH_SHORT).show()
        }
    )
}

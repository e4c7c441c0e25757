/*
 * Renders one page of reader text in Compose. The page string and reader config are turned into an
 * annotated string and a style, which SelectableTextWithToolbar displays, optionally beneath a
 * header holding the title and rating. On each layout, the text layout result is saved in local
 * state and reused by a Canvas overlay that draws per-line underlines, so underlines appear only
 * after the first layout pass. A lookup maps character offsets to global line numbers by adding
 * the page's start line. Separately, checkDpHit resolves a touch position to the integer carried
 * by a "dp_click" annotation.
 */
package com.example.hutaoappv1.ui.reader

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.ArticleRating
import com.example.hutaoappv1.data.model.ReaderConfig

/**
 * Returns null when no layout exists yet, when no "dp_click" annotation covers the character under
 * the touch, or when the annotation's item does not parse as an integer; otherwise returns the
 * parsed item. The position is first converted to the nearest character offset, and that single
 * offset is used as both start and end of the annotation query.
 */
internal fun checkDpHit(offset: Offset, layoutResult: TextLayoutResult?, annotatedText: AnnotatedString): Int? {
    if (layoutResult == null) return null
    val textOffset = layoutResult.getOffsetForPosition(offset)
    val annotation = annotatedText.getStringAnnotations("dp_click", textOffset, textOffset).firstOrNull()
    return annotation?.item?.toIntOrNull()
}

@Composable
fun ReaderTextContent(
    text: String,
    config: ReaderConfig,
    isFirstPage: Boolean = false,
    showHeader: Boolean = false,
    articleTitle: String = "",
    rating: ArticleRating? = null,
    pdMap: Map<Int, Int> = emptyMap(),
    pageStartLine: Int = 0,
    highlightRange: IntRange? = null,
    searchHighlightColor: Color = Color.Transparent,
    selectable: Boolean = false,
    selectionRange: SelectionRange? = null,
    onSelectionChange: (SelectionRange) -> Unit = {},
    onDpClick: (Int) -> Unit = {},
    onTap: () -> Unit = {},
    onCopy: (String) -> Unit = {},
    onPageClick: (Int) -> Unit = {},
    onLongPress: () -> Unit = {},
    onTextLayout: ((TextLayoutResult, AnnotatedString) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val annotatedString = buildReaderAnnotatedString(
        text, config, isFirstPage, pdMap, pageStartLine, highlightRange, searchHighlightColor
    )
    // The config's text color replaces whatever color the built style carries.
    val textStyle = buildReaderTextStyle(config).copy(color = config.textColor)
    
    // 记录排版结果用于绘制下划线
    var layoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    
    // 计算每行在文本中的范围，用于把字符偏移映射为全局行号
    val allLines = remember(text) { text.split("\n") }
    val getGlobalLineIndex = remember(annotatedString, pageStartLine) {
        val str = annotatedString.text
        val lineRanges = mutableListOf<IntRange>()
        var curr = 0
        for (i in allLines.indices) {
            // indexOf gives -1 on the last line, which is then closed at the string length.
            val end = str.indexOf('\n', curr).let { if (it < 0) str.length else it }
            lineRanges.add(curr..end)
            var next = end
            while (next < str.length && str[next] == '\n') next++
            curr = next
        }
        // Picks the first range whose end is at or past the offset; an offset past every range
        // falls back to the last line index.
        val lookup: (Int) -> Int = { offset ->
            val idx = lineRanges.indexOfFirst { offset <= it.last }
            val finalIdx = if (idx >= 0) idx else allLines.lastIndex.coerceAtLeast(0)
            pageStartLine + finalIdx
        }
        lookup
    }
    
    // The config's horizontal padding applies to the header and the text body alike.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = config.horizontalPaddingDp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 第一页头部区域（标题 + 热度评分）
        if (showHeader && articleTitle.isNotBlank()) {
            // Shown only when the caller asks for a header and the title has visible characters;
            // isFirstPage by itself does not trigger it.
            FirstPageHeader(
                title = articleTitle,
                rating = rating,
                textColor = config.textColor,
                fontSize = config.fontSize,
                fontFamily = config.fontFamily
            )
        }
        
        // 正文区域：使用 Box 包裹 SelectableTextWithToolbar
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Assigning layoutResult here triggers recomposition, so the Canvas below redraws
            // against the new layout. The caller's callback also receives the exact annotated
            // string that was laid out, so any offsets it computes line up with that layout.
            SelectableTextWithToolbar(
                text = annotatedString,
                style = textStyle,
                modifier = Modifier.fillMaxSize(),
                isSelectionActive = selectable,
                selection = selectionRange,
                onSelectionChange = onSelectionChange,
                onLongPress = onDpClick,
                onTapActive = onTap,
                onCopy = onCopy,
                onParagraphComment = onPageClick,
                onShare = onLongPress,
                paragraphStartIndex = getGlobalLineIndex,
                maxLines = 10,
                onTextLayout = { result ->
                    layoutResult = result
                    onTextLayout?.invoke(result, annotatedString)
                }
            )
            
            // 绘制自定义下划线（如果不是 NONE）
            if (config.underlineStyle != com.example.hutaoappv1.data.model.UnderlineStyle.NONE) {
                // Nothing is drawn until the first layout result has arrived.
                layoutResult?.let { res ->
                    val underlineColor = config.textColor.copy(alpha = 0.5f)
                    // The Canvas fills the same Box as the text, so layout coordinates are used
                    // directly as drawing coordinates.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // DASHED draws 8px on and 6px off, DOTTED draws 2px on and 4px off, and
                        // any other style draws a solid line.
                        val pathEffect = when (config.underlineStyle) {
                            com.example.hutaoappv1.data.model.UnderlineStyle.DASHED -> PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
                            com.example.hutaoappv1.data.model.UnderlineStyle.DOTTED -> PathEffect.dashPathEffect(floatArrayOf(2f, 4f), 0f)
                            else -> null
                        }
                        
                        val fullText = annotatedString.text
                        val len = fullText.length
                        
                        for (i in 0 until res.lineCount) {
                            val lineStart = res.getLineStart(i)
                            // Clamped so the character indexing below never runs past the
                            // annotated text.
                            val lineEnd = res.getLineEnd(i).coerceAtMost(len)
                            val range = lineStart until lineEnd
                            
                            // 空范围的行不画
                            if (range.isEmpty()) continue
                            
                            // 找出第一个非全角空格的索引 (首行缩进)
                            var safeStart = lineStart
                            // Both bounds checks keep fullText indexing inside the current line
                            // and inside the string.
                            while (safeStart < lineEnd && safeStart < len && fullText[safeStart] == '　') {
                                safeStart++
                            }
                            
                            // 如果是空行或者全是空格，就不画
                            if (safeStart >= lineEnd) continue
                            
                            val y = res.getLineBaseline(i) + (res.getLineBottom(i) - res.getLineBaseline(i)).coerceAtLeast(1f) * 0.65f
                            
                            // The start is the x of the first character after the indent; the end
                            // is the layout's right edge for this line.
                            val startX = res.getHorizontalPosition(safeStart, true)
                            val endX = res.getLineRight(i)
                            
                            // Zero-width or reversed spans draw nothing.
                            if (endX > startX) {
                                drawLine(
                                    color = underlineColor,
                                    start = Offset(startX, y),
                                    end = Offset(endX, y),
                                    strokeWidth = 1.5f,
                                    pathEffect = pathEffect
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out an optional rating row (score, five stars, rater count and intro) above a bold article
 * title. Every size is scaled from fontSize, which is used as sp for text and as dp for gaps and
 * icons. When rating is null, only the title and its trailing gap are shown.
 */
@Composable
fun FirstPageHeader(
    title: String,
    rating: ArticleRating?,
    textColor: Color,
    fontSize: Float,
    fontFamily: FontFamily? = null,
) {
    // 热度评分区域
    if (rating != null) {
        // This one value sets both the horizontal gap between the score column and the text column
        // and the vertical gap below the rating row; with fontSize 20 it is 12dp.
        val spacerHeight = (fontSize * 0.6f).dp
        // Shared by the score text and the lit stars.
        val ratingColor = Color(0xFFFFB300)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左侧：评分数字 + 星星
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 评分数字
                Text(
                    text = "%.1f".format(rating.score),
                    color = ratingColor,
                    fontSize = (fontSize * 1.5f).sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = fontFamily
                )

                // 星星评分
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    for (i in 1..5) {
                        // Each star's share of the score, clamped to 0..1; a star is lit when its
                        // share exceeds 0.3. For a score of 3.4, star 4 gets 0.4 and lights, while
                        // star 5 gets 0 and stays dim. For 3.2, star 4 gets only 0.2, so just
                        // three stars light.
                        val starValue = (rating.score - i + 1).coerceIn(0f, 1f)
                        Icon(
                            imageVector = Icons.Filled.Star,
                            contentDescription = null,
                            modifier = Modifier.size((fontSize * 0.55f).dp),
                            tint = if (starValue > 0.3f) ratingColor else textColor.copy(alpha = 0.15f)
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.width(spacerHeight))

            // 右侧：人数 + 简介
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The rater count is shown whenever a rating exists, with no check on its value.
                Text(
                    text = "${rating.scoreNum} 人评分",
                    color = textColor.copy(alpha = 0.6f),
                    fontSize = (fontSize * 0.75f).sp,
                    fontFamily = fontFamily
                )
                // A blank intro is left out together with its 2dp gap.
                if (rating.intro.isNotBlank()) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = rating.intro,
                        color = textColor.copy(alpha = 0.45f),
                        fontSize = (fontSize * 0.7f).sp,
                        fontFamily = fontFamily,
                        lineHeight = (fontSize * 0.95f).sp
                    )
                }
            }
        }
        
        Spacer(modifier = Modifier.height(spacerHeight))
    }
    
    // 文章标题
    Text(
        text = title,
        modifier = Modifier.fillMaxWidth(),
        color = textColor,
        fontSize = (fontSize * 1.4f).sp,
        fontWeight = FontWeight.Bold,
        fontFamily = fontFamily,
        lineHeight = (fontSize * 1.4f * 1.3f).sp
    )
    
    // The gap below the title equals fontSize in dp, for example 18dp when fontSize is 18.
    Spacer(modifier = Modifier.height((fontSize * 1.0f).dp))
}

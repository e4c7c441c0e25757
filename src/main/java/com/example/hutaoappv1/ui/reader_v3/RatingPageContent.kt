/*
 * Draws the page shown at the end of a chapter. RatingPageContent only unpacks a ReaderViewModel's
 * rating, score, chapter flags and submitRating into ChapterEndPage, which takes plain values so
 * any reader's view model can feed it. A star tap updates the caller-owned sharedUserScore at
 * once, then submits the score and rolls it back on failure, so the stars react before the submit
 * callback answers. The preview lists at most the first three comments already loaded in the
 * CommentViewModel.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.ArticleRating
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.ui.reader_v3.comment.CommentViewModel

/**
 * The chapter-end page: the chapter's rating and the reader's own score (1-5 stars), the chapter
 * actions and a preview of the comments; each part follows its switch in [config].
 */
@Composable
fun RatingPageContent(
    viewModel: ReaderViewModel,
    config: ReaderConfig,
    commentVm: CommentViewModel,
    bitmap: ImageBitmap?,
    onPrevChapter: () -> Unit,
    onOpenChapterList: () -> Unit,
    onNextChapter: () -> Unit,
    onWriteComment: () -> Unit,
    onViewAllComments: () -> Unit,
    sharedUserScore: MutableState<Float>,
    modifier: Modifier = Modifier.fillMaxSize()
) = ChapterEndPage(
    viewModel.articleData?.articleRating, viewModel.userScore, viewModel.hasPrevChapter, viewModel.hasNextChapter, viewModel::submitRating,
    config, commentVm, bitmap, onPrevChapter, onOpenChapterList, onNextChapter, onWriteComment, onViewAllComments, sharedUserScore, modifier
)

/** The chapter-end page of [RatingPageContent] from the chapter's values, for every reader version's view model. */
@Composable
internal fun ChapterEndPage(
    rating: ArticleRating?,
    userScore: Float?,
    hasPrevChapter: Boolean,
    hasNextChapter: Boolean,
    submitRating: (Float, (Boolean, String) -> Unit) -> Unit,
    config: ReaderConfig,
    commentVm: CommentViewModel,
    bitmap: ImageBitmap?,
    onPrevChapter: () -> Unit,
    onOpenChapterList: () -> Unit,
    onNextChapter: () -> Unit,
    onWriteComment: () -> Unit,
    onViewAllComments: () -> Unit,
    sharedUserScore: MutableState<Float>,
    modifier: Modifier = Modifier.fillMaxSize()
) {
    val context = LocalContext.current
    val textColor = config.textColor
    // The text colour at 55% alpha, used for secondary lines and for disabled chapter buttons.
    val dim = textColor.copy(alpha = 0.55f)
    // A fixed accent, independent of the reader theme, used for the stars and the write-comment
    // link.
    val accent = Color(0xFFE74C3C)
    Box(modifier.background(config.opaqueBackgroundColor)) {
        // The custom background is drawn only when it is enabled and a bitmap is present, cropped
        // to fill the box behind the column. Otherwise the opaque background colour shows.
        if (config.useCustomBg && bitmap != null) {
            Image(bitmap, contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("本章完", color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (config.showArticleRating) {
                Spacer(Modifier.height(16.dp))
                // The average shows only when at least one person has rated. Example: score 4.26
                // with scoreNum 12 reads "4.3（12人）". The "%.1f" format follows the default
                // locale's decimal separator.
                Text(
                    if (rating != null && rating.scoreNum > 0) "本章评分 ${"%.1f".format(rating.score)}（${rating.scoreNum}人）" else "本章暂无评分",
                    color = dim, fontSize = 14.sp
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Stars are filled up to sharedUserScore. With 3.5, stars 1 to 3 are filled
                    // because 4 > 3.5, and a score of 0 leaves all five empty.
                    for (star in 1..5) {
                        Text(
                            if (star <= sharedUserScore.value) "★" else "☆",
                            modifier = Modifier.clickable {
                                // The old score is kept so that a failed submit can restore it,
                                // while the tapped star fills at once. The toast shows the
                                // returned message on success and on failure.
                                val previous = sharedUserScore.value
                                sharedUserScore.value = star.toFloat()
                                submitRating(star.toFloat()) { ok, msg ->
                                    if (!ok) sharedUserScore.value = previous
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                                }
                            },
                            color = accent, fontSize = 30.sp
                        )
                    }
                }
                // This line reads userScore, not sharedUserScore, so it changes only when the view
                // model's score does. toInt truncates, so 3.5 reads as 3.
                Text(if (userScore != null) "我的评分 ${userScore.toInt()} 星" else "点击星星为本章评分", color = dim, fontSize = 12.sp)
            }
            if (config.showChapterEndActions) {
                Spacer(Modifier.height(20.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // Disabled previous and next buttons are also drawn dim, while the catalogue
                    // button is always enabled.
                    TextButton(onClick = onPrevChapter, enabled = hasPrevChapter) { Text("上一章", color = if (hasPrevChapter) textColor else dim) }
                    TextButton(onClick = onOpenChapterList) { Text("目录", color = textColor) }
                    TextButton(onClick = onNextChapter, enabled = hasNextChapter) { Text("下一章", color = if (hasNextChapter) textColor else dim) }
                }
            }
            if (config.showEndCommentPreview) {
                Spacer(Modifier.height(12.dp))
                HorizontalDivider(color = textColor.copy(alpha = 0.08f))
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The header shows totalComments, while the list below shows at most three
                    // loaded comments, each cut to three lines.
                    Text("评论 ${commentVm.totalComments}", color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    TextButton(onClick = onWriteComment) { Text("写评论", color = accent) }
                }
                commentVm.comments.take(3).forEach { c ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        Text(c.nickname, color = dim, fontSize = 12.sp)
                        Text(c.content, color = textColor, fontSize = 14.sp, maxLines = 3)
                    }
                }
                // This button and the write-comment button only call back, and the caller decides
                // what opens.
                TextButton(onClick = onViewAllComments) { Text("查看全部评论", color = dim) }
            }
        }
    }
}

/*
 * Covers the book circle beyond the feed by driving MainActivity against TestServer's server and
 * checking the server's bbs state. The tests cover publishing and editing, the 我的书圈 pages, the
 * growth page, profiles, reports and hiding, posts linked to a book, like sync, notices and board
 * moderation. Each test seeds users and posts directly on the server and logs in through
 * UserSession. It then navigates by waiting for and clicking texts. Finally it asserts on the
 * screen or on the server's post, report and board objects, which the server updates in place so
 * the tests can poll them. cleanUp clears BookCircleUiStateCache and logs out, so no test sees
 * another test's cached feed.
 */
package com.example.hutaoappv1.bbs

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.ui.screens.BookCircleUiStateCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.BbsNotice
import standin.server.BbsReport
import standin.server.BbsState
import standin.server.User
import standin.server.bbs

/** The book circle beyond the feed: publishing, my pages, growth, profiles, reports and moderation. */
@RunWith(RobolectricTestRunner::class)
class BookCircleMoreTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun cleanUp() {
        BookCircleUiStateCache.home = null
        BookCircleUiStateCache.categories.clear()
        UserSession.logout()
    }

    /**
     * Clears the cached home and categories before logging in so the tab loads this user's view.
     */
    private fun login(nickname: String): User {
        BookCircleUiStateCache.home = null
        BookCircleUiStateCache.categories.clear()
        val user = server.users.create("$nickname@example.com", "secret", nickname)
        UserSession.onLoginSuccess(server.users.issueToken(user), mapOf("uid" to user.uid, "nickname" to nickname))
        return user
    }

    /**
     * Waits up to 30 s for the text. On timeout the error lists every text on screen, joined by "
     * | ".
     */
    private fun waitForText(text: String) = try {
        rule.waitUntil(timeoutMillis = 30_000) { rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        val shown = rule.onAllNodes(androidx.compose.ui.test.hasTextExactly(*emptyArray<String>()).not(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() } }.joinToString(" | ")
        throw AssertionError("'$text' not shown; screen: $shown", e)
    }

    /**
     * Waits until no node carries the text, for things expected to disappear.
     */
    private fun waitGone(text: String) = rule.waitUntil(timeoutMillis = 30_000) {
        rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Picks the first clickable node with the text.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

    private fun openTab() {
        rule.onNode(isSelectable() and hasAnyDescendant(hasText("书圈")), useUnmergedTree = true).performClick()
        waitForText("综合讨论")
    }

    private fun field(placeholder: String) = rule.onNode(hasSetTextAction() and hasText(placeholder))

    /**
     * Opens the post first. The 更多 button exists only once the post page has loaded, so the test
     * waits for it before clicking.
     */
    private fun openPostMenu(title: String) {
        waitForText(title)
        click(title)
        rule.waitUntil(timeoutMillis = 30_000) {
            rule.onAllNodes(hasContentDescription("更多"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNode(hasContentDescription("更多")).performClick()
    }

    @Test
    fun aPostIsPublishedInAChannelAndEdited() {
        val me = login("发帖人")
        openTab()
        click("发帖")
        waitForText("书评推荐")
        click("书评推荐")
        waitForText("推荐")
        click("推荐")
        field("输入帖子标题，最多 200 字").performTextInput("三体读后感")
        // The blank line splits the body into two paragraphs, which must stay two text blocks
        // after the edit.
        field("输入文字内容...").performTextInput("黑暗森林很精彩\n\n水滴也很精彩")
        field("标签，用空格分隔").performTextInput("科幻 书评")
        click("发布")
        rule.waitUntil(timeoutMillis = 30_000) { server.bbs.posts.any { it.authorUid == me.uid } }
        val post = server.bbs.posts.first { it.authorUid == me.uid }
        // Choosing 书评推荐 and then 推荐 files the post under category 22, and the tag field is split
        // on spaces.
        assertEquals(22, post.cateId)
        assertEquals(listOf("科幻", "书评"), post.tags)
        rule.waitUntil(timeoutMillis = 30_000) {
            rule.onAllNodes(hasContentDescription("更多"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        waitForText("黑暗森林很精彩")
        // the reward is written to the ledger
        assertEquals(10, server.bbs.exp[me.uid])
        rule.onNode(hasContentDescription("更多")).performClick()
        click("编辑帖子")
        waitForText("编辑帖子")
        rule.waitUntil(timeoutMillis = 30_000) {
            rule.onAllNodes(hasSetTextAction() and hasText("三体读后感")).fetchSemanticsNodes().isNotEmpty()
        }
        // performTextReplacement replaces the whole title instead of appending to it.
        rule.onNode(hasSetTextAction() and hasText("三体读后感")).performTextReplacement("三体读后感（修订）")
        click("保存")
        // Polls the server's post object itself, which the save updates in place.
        rule.waitUntil(timeoutMillis = 30_000) { post.title == "三体读后感（修订）" }
        waitForText("三体读后感（修订）")
        // its two text blocks stay two
        assertEquals(listOf("黑暗森林很精彩", "水滴也很精彩"), post.content.filter { it["type"] == "text" }.map { it["text"] })
    }

    @Test
    fun myPostsCollectsAndHistory() {
        val me = login("收藏家")
        val author = server.users.create("mineauthor@example.com", "secret", "别人")
        val mine = server.bbs.addPost(me.uid, 11, "我自己的帖子", "随便聊聊")
        val other = server.bbs.addPost(author.uid, 12, "被收藏的帖子", "好内容")
        // Marks the other post as collected by this user now, so it shows under 我的收藏.
        other.collects[me.uid] = BbsState.now()
        openTab()
        click("我的书圈")
        waitForText("我自己的帖子")
        click("删除")
        // Deletion asks for confirmation, and the second 删除 is the one inside the dialog.
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        waitForText("已删除")
        // Deleting sets status 2 on the post instead of removing it.
        assertEquals(2, mine.status)

        click("我的收藏")
        waitForText("被收藏的帖子")
        click("取消收藏")
        // Cancelling removes this user's entry from the post's collects map.
        rule.waitUntil(timeoutMillis = 30_000) { other.collects.isEmpty() }

        click("浏览历史")
        waitForText("还没有浏览记录")
        rule.onNode(hasContentDescription("返回")).performClick()
        waitForText("被收藏的帖子")
        // Opening the post from the collect list puts it into the browsing history checked below.
        click("被收藏的帖子")
        waitForText("好内容")
        rule.onNode(hasContentDescription("返回")).performClick()
        click("我的书圈")
        click("浏览历史")
        waitForText("被收藏的帖子")
    }

    @Test
    fun theGrowthPageShowsTheLevelTheExperienceReachedAndTheLedger() {
        val me = login("成长者")
        // The page is expected to show this entry as +105 experience and +5 points.
        server.bbs.reward(me.uid, 5, 105, "post", 1, "发布帖子")
        openTab()
        click("我的书圈")
        click("成长记录")
        // 105 experience passes Lv.2's 100 of the level rules
        waitForText("Lv.2 学徒")
        // Progress is shown against the next threshold of 300: 300 − 105 leaves 195.
        waitForText("经验 105 / 300，还需 195")
        waitForText("+105 经验")
        waitForText("+5 积分")
        click("经验")
        // The 经验 filter keeps experience entries only, so the points line disappears.
        waitGone("+5 积分")
        waitForText("+105 经验")
    }

    @Test
    fun aUsersProfileShowsTheirGrowthAndPosts() {
        val author = server.users.create("profile@example.com", "secret", "主页作者")
        server.bbs.addPost(author.uid, 21, "主页里的书评", "内容")
        // 30 experience is below Lv.2's 100, so the profile shows Lv.1 and 30 / 100.
        server.bbs.reward(author.uid, 0, 30, "post", 1, "发布帖子")
        login("访客")
        openTab()
        waitForText("主页作者")
        // The author's nickname appears on the feed, and clicking its first node opens the
        // profile.
        rule.onAllNodes(hasText("主页作者"), useUnmergedTree = true).onFirst().performClick()
        waitForText("书圈 Lv.1  经验 30 / 100")
        waitForText("主页里的书评")
        waitForText("发消息")
    }

    @Test
    fun aPostIsReportedAndHiddenByAModerator() {
        val author = server.users.create("reported@example.com", "secret", "被举报者")
        val post = server.bbs.addPost(author.uid, 11, "违规广告帖", "加群领书")
        val me = login("版主甲")
        // Appointed before the tab opens, so the post menu offers moderator actions such as 隐藏帖子.
        server.bbs.appointModerator(1, me.uid)
        openTab()
        openPostMenu("违规广告帖")
        click("举报帖子")
        waitForText("垃圾广告")
        click("垃圾广告")
        click("提交")
        // 垃圾广告 is stored as report type 1 against the post's id with this user as reporter.
        rule.waitUntil(timeoutMillis = 30_000) { server.bbs.reports.any { it.targetId == post.postId && it.reporterUid == me.uid && it.reportType == 1 } }

        rule.onNode(hasContentDescription("更多")).performClick()
        waitForText("隐藏帖子")
        click("隐藏帖子")
        // Hiding sets status 3, and the post then leaves the feed.
        rule.waitUntil(timeoutMillis = 30_000) { post.status == 3 }
        waitGone("违规广告帖")
    }

    @Test
    fun thePostsAboutABookOpenFromItsDetail() {
        val author = server.users.create("bookposts@example.com", "secret", "书评人")
        server.bbs.addPost(author.uid, 21, "无关的帖子", "不提书")
        val post = server.bbs.addPost(author.uid, 21, "聊聊青云志", "开篇最好看")
        // Only this post links book 1001, so the book's discussion list must show it and leave out
        // the unrelated post.
        post.books = listOf(mapOf("book_id" to 1001L, "article_id" to 0L, "title" to "青云志", "cover_url" to ""))
        login("找书人")
        // The first text field on the home screen takes the book id, and 解析 opens that book's
        // detail.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("1001")
        click("解析")
        waitForText("书圈讨论")
        click("书圈讨论")
        waitForText("聊聊青云志")
        assertEquals(0, rule.onAllNodes(hasText("无关的帖子"), useUnmergedTree = true).fetchSemanticsNodes().size)
    }

    @Test
    fun aLikeOnThePostPageReachesTheFeed() {
        val author = server.users.create("syncauthor@example.com", "secret", "同步作者")
        val post = server.bbs.addPost(author.uid, 12, "同步测试帖", "内容")
        login("同步读者")
        openTab()
        waitForText("同步测试帖")
        click("同步测试帖")
        waitForText("点赞 0")
        click("点赞 0")
        // The button label turns from 点赞 0 into 已赞 1.
        waitForText("已赞 1")
        rule.onNode(hasContentDescription("返回")).performClick()
        waitForText("同步测试帖")
        rule.waitUntil(timeoutMillis = 30_000) {
            // Back in the feed, the same post carries the 取消点赞 description, so the like from the
            // post page reached it.
            rule.onAllNodes(hasContentDescription("取消点赞"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(1, post.likes.size)
    }

    @Test
    fun aNoticeRowOfTheMessagesHomeListsItsNoticesMarksThemReadAndOpensThePost() {
        val me = login("通知收件人")
        val reader = server.users.create("noticefrom@example.com", "secret", "热心读者")
        val post = server.bbs.addPost(me.uid, 11, "求书单", "有什么好看的")
        // An unread reply notice to this user about their own post, sent by reader.
        val notice = BbsNotice(server.bbs.nextId(), me.uid, "reply", "收到回复", "热心读者: 推荐三体", post.postId, 0, reader.uid)
        server.bbs.notices += notice
        rule.onNode(isSelectable() and hasAnyDescendant(hasText("消息")), useUnmergedTree = true).performClick()
        // the row of replies shows the newest one
        waitForText("热心读者: 推荐三体")
        click("回复我的")
        waitForText("收到回复")
        // Opening the list marks the notice read on the server. waitForIdle inside the condition
        // lets that request run.
        rule.waitUntil(timeoutMillis = 30_000) { rule.waitForIdle(); notice.isRead }
        click("点赞")
        // The reply notice does not appear under the likes list, which shows as empty.
        waitForText("暂无通知")
        click("回复")
        waitForText("收到回复")
        // Clicking the notice opens the post it names.
        click("收到回复")
        waitForText("有什么好看的")
    }

    @Test
    fun aModeratorActsOnAReportedPostHandlesTheReportAndEditsTheRules() {
        val author = server.users.create("modtarget@example.com", "secret", "发广告的")
        val reporter = server.users.create("modreporter@example.com", "secret", "举报人乙")
        val post = server.bbs.addPost(author.uid, 11, "被举报的广告", "加群")
        // A report against the post by reporter, handled below until its status is 1.
        val report = BbsReport(server.bbs.nextId(), 1, post.postId, 1, "广告", reporter.uid, 1)
        server.bbs.reports += report
        val board = server.bbs.board(1)!!
        val oldRules = board.rules
        val me = login("版主乙")
        server.bbs.appointModerator(1, me.uid)
        // The finally block restores the board's rules, because the board object lives on the
        // server other tests use.
        try {
            openTab()
            click("综合讨论")
            waitForText("版务")
            click("版务")
            waitForText("被举报的广告")
            click("帖子运营")
            waitForText("加精")
            click("加精")
            // Marking a post as essence needs a confirmation.
            click("确定")
            rule.waitUntil(timeoutMillis = 30_000) { post.isEssence }
            click("举报处理")
            waitForText("处理")
            click("处理")
            click("举报成立")
            rule.onNode(hasSetTextAction() and hasText("处理结果")).performTextInput("已加精并警告")
            click("确定")
            // Handling records status 1, the result text and this moderator's uid on the report.
            rule.waitUntil(timeoutMillis = 30_000) { report.status == 1 && report.handleResult == "已加精并警告" && report.handlerUid == me.uid }
            click("版规编辑")
            // The rules editor opens filled with the current rules, so it is found by that text.
            rule.waitUntil(timeoutMillis = 30_000) { rule.onAllNodes(hasSetTextAction() and hasText(oldRules)).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasSetTextAction() and hasText(oldRules)).performTextReplacement("禁止广告")
            click("保存版规")
            rule.waitUntil(timeoutMillis = 30_000) { board.rules == "禁止广告" && board.rulesUpdateUid == me.uid }
        } finally {
            board.rules = oldRules
        }
    }
}

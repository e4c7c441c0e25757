/*
 * Stand-in server: the home and discovery endpoints (hot search, rankings, suggestions, parse, multi-source search, book detail, chapters).
 * Everything is computed from the seed catalogue (Catalogue.kt) and the request; the home feed is
 * state of this file (HomeState). refresh_chapters.php is the reader's (ReaderApi.kt).
 */
package standin.server

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.WeakHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** A notice or hot post of the home book-circle feed; postId names a book-circle post. */
class HomeFeedItem(val id: Long, val title: String, val postId: Long, val intro: String = "")

class HomeState {
    val notices = mutableListOf<HomeFeedItem>()
    val hotPosts = mutableListOf<HomeFeedItem>()

    /** What the backup-domain API hands out: backup base URLs, and the lost page (title, button, html) or null. */
    val backupDomains = mutableListOf<String>()
    var lostPage: Triple<String, String, String>? = null
}

private val homeStates = WeakHashMap<StandInServer, HomeState>()

/** The home feed on this server. */
val StandInServer.home: HomeState
    get() = synchronized(homeStates) { homeStates.getOrPut(this) { HomeState() } }

/** The book id a source link or a plain id names (…book_id=N, …novelid=N, …/N/, N). */
private fun idIn(content: String): Int? =
    Regex("""(?:book_?id|bookId|novelid)=(\d+)""").find(content)?.groupValues?.get(1)?.toIntOrNull()
        ?: Regex("""/(\d+)/?$""").find(content.substringBefore('?'))?.groupValues?.get(1)?.toIntOrNull()
        ?: content.trim().toIntOrNull()

private fun Book.statusText() = if (status == 1) "完结" else "连载"

private fun Catalogue.matching(keyword: String): List<Book> {
    val k = keyword.trim()
    if (k.isEmpty()) return emptyList()
    return books.filter { it.title.contains(k, ignoreCase = true) || it.author.contains(k, ignoreCase = true) }
        .sortedByDescending { it.hot }
}

/** One page of [all]: the rows and the paging fields of the ranking answers. */
private fun <T> page(params: Map<String, Any?>, all: List<T>, row: (T, Int) -> Map<String, Any?>): Map<String, Any?> {
    val pageSize = (params.int("page_size") ?: 20).coerceIn(1, 100)
    val page = (params.int("page") ?: 1).coerceAtLeast(1)
    val totalPages = maxOf(1, (all.size + pageSize - 1) / pageSize)
    val from = (page - 1) * pageSize
    return mapOf(
        "rank_type" to (params.str("rank_type") ?: "all"),
        "total" to all.size, "page" to page, "page_size" to pageSize, "total_pages" to totalPages,
        "list" to all.drop(from).take(pageSize).mapIndexed { i, item -> row(item, from + i + 1) }
    )
}

private val RANK_TYPES = mapOf("all" to "总榜", "day" to "日榜", "hour" to "小时榜", "week" to "周榜", "month" to "月榜", "trash" to "反榜")

/** The backup API's sealing: AES-256-GCM under SHA-256 of the app's fixed secret, Base64 of iv|ciphertext|tag. */
private object BackupSeal {
    private val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("YOUR_BACKUP_FIXED_SECRET".toByteArray()), "AES")

    fun open(b64: String): String {
        val sealed = Base64.getDecoder().decode(b64)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, 12))
        return cipher.doFinal(sealed, 12, sealed.size - 12).toString(Charsets.UTF_8)
    }

    fun seal(text: String): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
    }
}

internal fun StandInServer.installHomeApi() {
    // {"data": sealed {action:"domains", ...}} in, {"data": sealed {data:{backup_domains, lost_page}}} out
    backupApi = { body ->
        val request = JsonParser.parseString(BackupSeal.open(JsonParser.parseString(body).asJsonObject.get("data").asString)).asJsonObject
        val state = home
        val answer = synchronized(state) {
            mapOf("data" to mapOf(
                "backup_domains" to if (request.get("action")?.asString == "domains") state.backupDomains.mapIndexed { i, url ->
                    mapOf("name" to "backup-${i + 1}", "base_url" to url, "priority" to i + 1, "enabled" to true, "remark" to "")
                } else emptyList(),
                "lost_page" to state.lostPage?.let { (title, button, html) ->
                    mapOf("enabled" to true, "floating_button_text" to button, "page_title" to title, "html" to html)
                }
            ))
        }
        Gson().toJson(mapOf("data" to BackupSeal.seal(Gson().toJson(answer))))
    }

    handle("get_hot_search.php") { _, _ ->
        StandInServer.ok(mapOf("hot_searches" to catalogue.books.sortedByDescending { it.hot }.map { it.title }))
    }

    handle("get_home_bbs_feed.php") { _, _ ->
        val state = home
        synchronized(state) {
            StandInServer.ok(mapOf(
                "notice_section" to mapOf("enabled" to state.notices.isNotEmpty(), "title" to "公告"),
                "hot_post_section" to mapOf("enabled" to state.hotPosts.isNotEmpty(), "title" to "热帖"),
                "notices" to state.notices.map { mapOf("notice_id" to it.id, "title" to it.title, "post_id" to it.postId, "jump_type" to "bbs_post") },
                "hot_posts" to state.hotPosts.map {
                    mapOf("hot_id" to it.id, "title" to it.title, "intro" to it.intro, "cover_url" to "", "post_id" to it.postId, "jump_type" to "bbs_post")
                }
            ))
        }
    }

    // Chapters rank by their book's heat, earlier chapters first; the trash list is the reverse.
    handle("get_rank_list.php") { params, _ ->
        val type = params.str("rank_type") ?: "all"
        if (type !in RANK_TYPES) return@handle StandInServer.fail(2, "榜单类型错误")
        val ranked = catalogue.books.flatMap { b -> b.chapters.mapIndexed { i, c -> Triple(b, c, b.hot / (i + 1)) } }
            .sortedByDescending { it.third }
            .let { if (type == "trash") it.reversed() else it }
        StandInServer.ok(page(params, ranked) { (book, chapter, score), position ->
            mapOf(
                "article_id" to chapter.id, "book_id" to book.id, "rank_position" to position, "rank_score" to score,
                "article_title" to chapter.title, "article_cover" to book.cover, "article_intro" to book.intro,
                "update_time" to ""
            )
        } + ("rank_type_name" to RANK_TYPES[type]))
    }

    handle("get_book_rank_list.php") { params, _ ->
        val type = params.str("rank_type") ?: "all"
        if (type !in RANK_TYPES || type == "trash") return@handle StandInServer.fail(2, "榜单类型错误")
        StandInServer.ok(page(params, catalogue.books.sortedByDescending { it.hot }) { book, position ->
            mapOf(
                "book_id" to book.id, "rank_position" to position, "book_title" to book.title, "book_cover" to book.cover,
                "book_intro" to book.intro, "author_name" to book.author, "update_time" to ""
            )
        } + ("rank_type_name" to RANK_TYPES[type]))
    }

    handle("get_search_suggest.php") { params, _ ->
        val size = (params.int("page_size") ?: 10).coerceIn(1, 50)
        val keyword = params.str("keyword").orEmpty()
        val words = catalogue.matching(keyword).flatMap { listOf(it.title, it.author) }.filter { it.contains(keyword.trim(), ignoreCase = true) }
        StandInServer.ok(mapOf("suggestions" to words.distinct().take(size)))
    }

    // A chapter id reads it, a book id or a source link names the book, a title or author lists
    // candidates (marks book:ID) for parse_article.php.
    handle("parse.php") { params, _ ->
        userOf(params) ?: return@handle loginExpired()
        val content = params.str("content").orEmpty().trim()
        if (content.isEmpty()) return@handle StandInServer.fail(2, "请输入内容")
        val isLink = content.contains("://")
        val id = idIn(content)
        catalogue.chapter(id)?.takeIf { !isLink }?.let { chapter ->
            val book = catalogue.bookOfChapter(chapter.id)!!
            return@handle StandInServer.ok(mapOf("book_id" to book.id, "article_id" to chapter.id, "book_title" to book.title, "platform" to 0))
        }
        catalogue.book(id)?.let { book ->
            return@handle StandInServer.ok(mapOf("book_id" to book.id, "book_title" to book.title, "platform" to 0))
        }
        if (isLink) return@handle StandInServer.fail(2, "无法解析该链接")
        val found = catalogue.matching(content)
        if (found.isEmpty()) return@handle StandInServer.fail(2, "未找到相关作品")
        StandInServer.ok(mapOf("results" to found.map {
            mapOf("title" to it.title, "mark" to "book:${it.id}", "cover" to it.cover, "author" to it.author,
                "content" to it.intro, "article_num" to it.chapters.size)
        }))
    }

    handle("parse_article.php") { params, _ ->
        userOf(params) ?: return@handle loginExpired()
        val book = params.str("mark")?.removePrefix("book:")?.toIntOrNull()?.let { catalogue.book(it) }
            ?: return@handle StandInServer.fail(2, "无效的标记")
        StandInServer.ok(mapOf("book_id" to book.id))
    }

    handle("local_search.php") { params, _ ->
        userOf(params) ?: return@handle loginExpired()
        val keyword = params.str("keyword").orEmpty().trim()
        val size = (params.int("page_size") ?: 20).coerceIn(1, 100)
        val page = (params.int("page") ?: 1).coerceAtLeast(1)
        val list = catalogue.matching(keyword).drop((page - 1) * size).take(size).map { book ->
            mapOf(
                "display_title" to book.title.replace(keyword, "<em>$keyword</em>"), "author" to book.author,
                "display_info" to "${book.category} · ${book.statusText()} · ${book.chapters.size}章", "book_id" to book.id
            )
        }
        StandInServer.ok(mapOf("list" to list, "page_size" to size))
    }

    // The outside sources' searches, answered from the catalogue in each source's own fields.
    for (source in listOf("jj", "qidian", "fanqie", "qimao", "shuqi_short", "shuqi_long")) {
        handle("ksearch/$source.php") { params, _ ->
            userOf(params) ?: return@handle loginExpired()
            val found = catalogue.matching(params.str("keyword").orEmpty())
            val results = found.map { b ->
                when (source) {
                    "jj" -> mapOf("title" to b.title, "author" to b.author, "abstract" to b.intro, "cover" to b.cover,
                        "category" to b.category, "chapter_count" to b.chapters.size, "book_id" to b.id.toString())
                    "qidian" -> mapOf("book_name" to b.title, "author_name" to b.author, "description" to b.intro,
                        "category_name" to b.category, "status" to (if (b.status == 1) 0 else 1), "words_count" to b.chapters.sumOf { it.content.length }, "book_id" to b.id)
                    "fanqie" -> mapOf("title" to b.title, "author" to b.author, "abstract" to b.intro, "category" to b.category,
                        "creation_status" to (if (b.status == 1) "0" else "1"), "book_id" to b.id.toString())
                    "qimao" -> mapOf("title" to b.title, "author" to b.author, "intro" to b.intro, "image_link" to b.cover, "ptags" to b.category,
                        "is_over" to (if (b.status == 1) "1" else "0"), "score" to "", "book_id" to b.id.toString(), "book_type" to 1, "sub_title" to "")
                    else -> mapOf("book_name" to b.title, "author" to b.author, "img_url" to b.cover, "first_category_name" to b.category,
                        "state" to b.statusText(), "word_count" to b.chapters.sumOf { it.content.length }, "book_id" to b.id)
                }
            }
            StandInServer.ok(mapOf("results" to results, "total_count" to results.size, "current_count" to results.size, "page_size" to 50, "next_page" to ""))
        }
    }

    handle("get_book.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val book = catalogue.book(params.int("book_id")) ?: return@handle StandInServer.fail(2, "书籍不存在")
        StandInServer.ok(mapOf(
            "bookinfo" to mapOf(
                "book_id" to book.id, "book_title" to book.title, "book_abstract" to book.intro, "book_cover" to book.cover,
                "author_name" to book.author, "author_avatar" to "", "article_num" to book.chapters.size,
                "sucstatus" to book.statusText(), "categories" to listOf(book.category),
                "is_in_bookshelf" to if (bookshelf.isInBookshelf(user, book.id)) 1 else 0
            ),
            "chapters" to book.chapters.mapIndexed { i, c -> mapOf("article_id" to c.id, "article_sort" to i + 1, "article_title" to c.title) }
        ))
    }
}

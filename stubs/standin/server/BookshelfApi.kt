/*
 * Stand-in server: the bookshelf endpoints (bookshelf, groups, search, reading history, progress).
 * Each user's bookshelf, groups, reading progress and history live here; books and chapters come
 * from the shared Catalogue. Other areas read the shelf through `server.bookshelf` (e.g. is_in_bookshelf).
 *
 * Named by the app: bookshelf_operate.php, bookshelf_search_data.php, bookshelf_group_list.php,
 * bookshelf_group_book_add.php, report_progress.php. The app names no endpoint for the paged lists,
 * the group changes and the history, so these are inferred from their models: bookshelf_list.php,
 * bookshelf_group_create.php, bookshelf_group_update.php, bookshelf_group_delete.php,
 * bookshelf_group_cover.php, bookshelf_group_book_list.php, bookshelf_group_book_remove.php, read_history_list.php,
 * read_history_delete.php.
 */
package standin.server

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap

class ShelfEntry(val bookId: Int, var articleId: Int, val addTime: String)

class HistoryEntry(val bookId: Int, val articleId: Int, var progress: Int, var readTime: String)

class ShelfGroup(
    val id: Int,
    var name: String,
    var desc: String,
    var coverUrl: String = "",
    val articleIds: LinkedHashSet<Int> = LinkedHashSet()
)

/** One user's shelf: books (newest first), last read chapter and progress per book, history (newest first), groups. */
class UserShelf {
    val books = mutableListOf<ShelfEntry>()
    val progress = HashMap<Int, Pair<Int, Int>>()
    val history = mutableListOf<HistoryEntry>()
    val groups = mutableListOf<ShelfGroup>()
    /** Bumped on every change of the shelf; bookshelf_search_data.php answers it as its version. */
    var version = 1
}

class BookshelfState {
    private val shelves = HashMap<String, UserShelf>()
    private var nextGroupId = 1

    @Synchronized
    fun <T> of(user: User, block: (UserShelf) -> T): T = block(shelves.getOrPut(user.uid) { UserShelf() })

    @Synchronized
    fun newGroupId(): Int = nextGroupId++

    fun isInBookshelf(user: User, bookId: Int): Boolean = of(user) { s -> s.books.any { it.bookId == bookId } }

    /** Adds a book (at the given chapter, or its first) to the shelf; false when the book is unknown. */
    fun add(user: User, book: Book, articleId: Int?) = of(user) { s ->
        if (s.books.none { it.bookId == book.id }) {
            val chapter = book.chapters.firstOrNull { it.id == articleId } ?: book.chapters.firstOrNull()
            s.books.add(0, ShelfEntry(book.id, chapter?.id ?: 0, now()))
            s.version++
        }
    }

    fun remove(user: User, bookId: Int) = of(user) { s ->
        if (s.books.removeAll { it.bookId == bookId }) s.version++
    }

    /** What the readers report: the book's last chapter and progress, and a history entry. */
    fun recordRead(user: User, bookId: Int, articleId: Int, progress: Int) = of(user) { s ->
        s.progress[bookId] = articleId to progress
        s.books.firstOrNull { it.bookId == bookId }?.let { if (it.articleId != articleId) { it.articleId = articleId; s.version++ } }
        val entry = s.history.firstOrNull { it.bookId == bookId && it.articleId == articleId }
            ?: HistoryEntry(bookId, articleId, progress, now()).also { s.history.add(it) }
        entry.progress = progress
        entry.readTime = now()
        s.history.remove(entry)
        s.history.add(0, entry)
    }

    companion object {
        fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    }
}

private val bookshelfStates = WeakHashMap<StandInServer, BookshelfState>()

/** Each user's bookshelf, groups, progress and history on this server. */
val StandInServer.bookshelf: BookshelfState
    get() = synchronized(bookshelfStates) { bookshelfStates.getOrPut(this) { BookshelfState() } }

/** The ids of a list parameter (JSON numbers arrive as Double). */
private fun Map<String, Any?>.ints(name: String): List<Int> = when (val v = this[name]) {
    is List<*> -> v.mapNotNull { (it as? Number)?.toInt() ?: it?.toString()?.toDoubleOrNull()?.toInt() }
    is Number -> listOf(v.toInt())
    is String -> v.split(',').mapNotNull { it.trim().toDoubleOrNull()?.toInt() }
    else -> emptyList()
}

/** One page of a list, with the page numbers the app reads. */
private fun <T> page(all: List<T>, params: Map<String, Any?>, row: (T) -> Map<String, Any?>): Map<String, Any?> {
    val pageSize = (params.int("page_size") ?: 20).coerceIn(1, 100)
    val totalPages = maxOf(1, (all.size + pageSize - 1) / pageSize)
    val page = (params.int("page") ?: 1).coerceAtLeast(1)
    val rows = all.drop((page - 1) * pageSize).take(pageSize).map(row)
    return mapOf("list" to rows, "current_page" to page, "total_pages" to totalPages, "page_size" to pageSize, "total" to all.size)
}

internal fun StandInServer.installBookshelfApi() {
    val shelf = bookshelf

    fun shelfRow(s: UserShelf, e: ShelfEntry): Map<String, Any?> {
        val book = catalogue.book(e.bookId)
        val chapter = catalogue.chapter(e.articleId)
        return mapOf(
            "book_id" to e.bookId, "article_id" to e.articleId,
            "book_title" to (book?.title ?: ""), "book_abstract" to (book?.intro ?: ""),
            "book_cover" to (book?.cover ?: ""), "author_name" to (book?.author ?: ""),
            "article_title" to (chapter?.title ?: ""),
            "read_progress" to (s.progress[e.bookId]?.takeIf { it.first == e.articleId }?.second ?: 0),
            "add_time" to e.addTime
        )
    }

    fun groupRow(g: ShelfGroup, sort: Int): Map<String, Any?> = mapOf(
        "group_id" to g.id, "group_name" to g.name, "group_desc" to g.desc,
        "group_cover" to g.coverUrl, "cover_url" to g.coverUrl, "group_color" to "",
        "sort" to sort, "is_public" to 0, "book_count" to g.articleIds.size
    )

    handle("bookshelf_operate.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val bookId = params.int("book_id") ?: 0
        when (params.int("operate_type")) {
            1 -> {
                val book = catalogue.book(bookId) ?: return@handle StandInServer.fail(2, "书籍不存在")
                shelf.add(user, book, params.int("article_id"))
                StandInServer.ok(mapOf("is_in_bookshelf" to 1), "已加入书架")
            }
            2 -> {
                shelf.remove(user, bookId)
                StandInServer.ok(mapOf("is_in_bookshelf" to 0), "已移出书架")
            }
            else -> StandInServer.fail(2, "操作类型错误")
        }
    }

    handle("bookshelf_list.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        shelf.of(user) { s -> StandInServer.ok(page(s.books.toList(), params) { shelfRow(s, it) }) }
    }

    handle("bookshelf_search_data.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        shelf.of(user) { s ->
            val version = s.version.toString()
            if (params["has_cache"] == true && params.str("version") == version) {
                StandInServer.ok(mapOf("is_changed" to false, "version" to version))
            } else {
                val rows = s.books.map { e ->
                    shelfRow(s, e).filterKeys { it in setOf("book_id", "article_id", "book_title", "book_cover", "author_name", "article_title", "add_time") }
                }
                StandInServer.ok(mapOf("is_changed" to true, "version" to version, "list" to rows))
            }
        }
    }

    handle("report_progress.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val book = catalogue.book(params.int("book_id")) ?: return@handle StandInServer.fail(2, "书籍不存在")
        val articleId = params.int("article_id")?.takeIf { id -> book.chapters.any { it.id == id } }
            ?: return@handle StandInServer.fail(2, "章节不存在")
        shelf.recordRead(user, book.id, articleId, (params.int("progress") ?: 0).coerceIn(0, 100))
        StandInServer.ok()
    }

    handle("bookshelf_group_list.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        shelf.of(user) { s ->
            StandInServer.ok(mapOf("list" to s.groups.mapIndexed { i, g -> groupRow(g, i) }, "version" to s.version.toString()))
        }
    }

    handle("bookshelf_group_create.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val name = params.str("group_name")?.trim().orEmpty()
        if (name.isEmpty()) return@handle StandInServer.fail(2, "分组名称不能为空")
        shelf.of(user) { s ->
            if (s.groups.any { it.name == name }) return@of StandInServer.fail(2, "分组名称已存在")
            val group = ShelfGroup(shelf.newGroupId(), name, params.str("group_desc")?.trim().orEmpty())
            s.groups.add(group)
            s.version++
            StandInServer.ok(groupRow(group, s.groups.size - 1), "创建成功")
        }
    }

    handle("bookshelf_group_update.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val name = params.str("group_name")?.trim().orEmpty()
        if (name.isEmpty()) return@handle StandInServer.fail(2, "分组名称不能为空")
        shelf.of(user) { s ->
            val group = s.groups.firstOrNull { it.id == params.int("group_id") } ?: return@of StandInServer.fail(2, "分组不存在")
            group.name = name
            group.desc = params.str("group_desc")?.trim().orEmpty()
            s.version++
            StandInServer.ok(groupRow(group, s.groups.indexOf(group)), "保存成功")
        }
    }

    handle("bookshelf_group_delete.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        shelf.of(user) { s ->
            if (!s.groups.removeAll { it.id == params.int("group_id") }) return@of StandInServer.fail(2, "分组不存在")
            s.version++
            StandInServer.ok(message = "删除成功")
        }
    }

    handle("bookshelf_group_cover.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val bytes = try {
            java.util.Base64.getMimeDecoder().decode(params.str("cover").orEmpty())
        } catch (_: IllegalArgumentException) {
            ByteArray(0)
        }
        if (bytes.isEmpty()) return@handle StandInServer.fail(2, "图片为空")
        shelf.of(user) { s ->
            val group = s.groups.firstOrNull { it.id == params.int("group_id") } ?: return@of StandInServer.fail(2, "分组不存在")
            group.coverUrl = baseUrl + "covers/group_${group.id}_${StandInServer.sha256Hex(bytes.size.toString() + bytes.contentHashCode()).take(8)}.jpg"
            s.version++
            StandInServer.ok(mapOf("cover_url" to group.coverUrl), "封面更新成功")
        }
    }

    handle("bookshelf_group_book_add.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val ids = params.ints("article_ids").filter { catalogue.chapter(it) != null }
        if (ids.isEmpty()) return@handle StandInServer.fail(2, "请选择书籍")
        shelf.of(user) { s ->
            val group = s.groups.firstOrNull { it.id == params.int("group_id") } ?: return@of StandInServer.fail(2, "分组不存在")
            val added = ids.count { group.articleIds.add(it) }
            s.version++
            StandInServer.ok(mapOf("added_count" to added, "book_count" to group.articleIds.size), "已加入分组")
        }
    }

    handle("bookshelf_group_book_remove.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val ids = params.ints("article_ids")
        shelf.of(user) { s ->
            val group = s.groups.firstOrNull { it.id == params.int("group_id") } ?: return@of StandInServer.fail(2, "分组不存在")
            val removed = ids.count { group.articleIds.remove(it) }
            s.version++
            StandInServer.ok(mapOf("removed_count" to removed, "book_count" to group.articleIds.size), "已移出分组")
        }
    }

    handle("bookshelf_group_book_list.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        shelf.of(user) { s ->
            val group = s.groups.firstOrNull { it.id == params.int("group_id") } ?: return@of StandInServer.fail(2, "分组不存在")
            val rows = group.articleIds.toList().reversed().mapIndexed { i, articleId -> i to articleId }
            StandInServer.ok(page(rows, params) { (i, articleId) ->
                val book = catalogue.bookOfChapter(articleId)
                val last = book?.let { s.progress[it.id]?.first } ?: articleId
                mapOf(
                    "article_id" to articleId, "book_id" to (book?.id ?: 0),
                    "book_title" to (book?.title ?: ""), "book_abstract" to (book?.intro ?: ""),
                    "book_cover" to (book?.cover ?: ""), "author_name" to (book?.author ?: ""),
                    "article_title" to (catalogue.chapter(articleId)?.title ?: ""),
                    "last_article_id" to last, "last_article_title" to (catalogue.chapter(last)?.title ?: ""),
                    "sort" to i, "add_time" to ""
                )
            } + mapOf("group_name" to group.name))
        }
    }

    handle("read_history_list.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        shelf.of(user) { s ->
            val version = (s.history.firstOrNull()?.readTime ?: "") + "#" + s.history.size
            StandInServer.ok(page(s.history.toList(), params) { h ->
                val book = catalogue.book(h.bookId)
                mapOf(
                    "book_id" to h.bookId, "article_id" to h.articleId, "read_progress" to h.progress,
                    "read_time" to h.readTime, "book_title" to (book?.title ?: ""),
                    "book_abstract" to (book?.intro ?: ""), "book_cover" to (book?.cover ?: ""),
                    "author_name" to (book?.author ?: ""),
                    "article_title" to (catalogue.chapter(h.articleId)?.title ?: "")
                )
            } + mapOf("version" to version))
        }
    }

    handle("read_history_delete.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val ids = params.ints("article_ids")
        if (ids.isEmpty()) return@handle StandInServer.fail(2, "请选择要删除的记录")
        shelf.of(user) { s ->
            val removed = s.history.count { it.articleId in ids }
            s.history.removeAll { it.articleId in ids }
            StandInServer.ok(mapOf("deleted_count" to removed), "删除成功")
        }
    }
}

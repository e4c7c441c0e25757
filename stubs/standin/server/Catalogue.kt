/*
 * Stand-in server state: the book catalogue (books and their chapters), read from the seed data
 * file seed-catalogue.json beside this file. Home, book detail, the readers and the bookshelf read it.
 */
package standin.server

import com.google.gson.Gson

class Chapter(val id: Int, val title: String, val content: String)

class Book(
    val id: Int,
    val title: String,
    val author: String,
    val category: String,
    val intro: String,
    val cover: String,
    /** 0 serialising, 1 finished. */
    val status: Int,
    val hot: Int,
    val chapters: MutableList<Chapter>
)

class Catalogue(val books: List<Book>) {
    fun book(id: Int?): Book? = books.firstOrNull { it.id == id }

    fun bookOfChapter(articleId: Int?): Book? = books.firstOrNull { b -> b.chapters.any { it.id == articleId } }

    fun chapter(articleId: Int?): Chapter? = books.firstNotNullOfOrNull { b -> b.chapters.firstOrNull { it.id == articleId } }

    companion object {
        fun load(): Catalogue {
            val text = Catalogue::class.java.getResourceAsStream("seed-catalogue.json")?.bufferedReader()?.readText()
                ?: java.io.File(SEED_FILE).readText()
            return Catalogue(Gson().fromJson(text, Seed::class.java).books)
        }

        /** The seed file in the source tree, for runs whose class path doesn't carry it. */
        private const val SEED_FILE = "stubs/standin/server/seed-catalogue.json"
    }

    private class Seed(val books: List<Book>)
}

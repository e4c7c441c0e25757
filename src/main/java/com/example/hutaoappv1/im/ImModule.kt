/*
 * Keeps one IM stack per account: a Room database with its own executors, an ImRepository over it
 * that uses a secure ImApiService, and an IO coroutine scope. Binding runs under a lock and
 * rebuilds the stack only when the storage key changes, tearing the old one down first. The sync
 * loop and draft saves run in that scope, so a rebind stops them.
 */
package com.example.hutaoappv1.im

import android.content.Context
import androidx.room.Room
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.data.network.RetrofitClient
import com.example.hutaoappv1.im.data.local.ImDatabase
import com.example.hutaoappv1.im.data.remote.ImApiService
import com.example.hutaoappv1.im.repository.ImRepository
import com.example.hutaoappv1.security.SecurityManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ImModule {
    private var syncScope: CoroutineScope? = null
    private var syncJob: Job? = null

    @Volatile private var databaseInternal: ImDatabase? = null
    @Volatile private var repositoryInternal: ImRepository? = null
    @Volatile private var currentStorageScopeKey: String = ""
    private var queryExecutorInternal: ExecutorService? = null
    private var transactionExecutorInternal: ExecutorService? = null

    /**
     * Throws IllegalStateException until init or ensureBoundToAccount has run.
     */
    val repository: ImRepository
        get() = repositoryInternal ?: error("ImModule not initialized")

    fun init(context: Context) {
        synchronized(this) {
            ensureBoundToAccountLocked(context.applicationContext, UserSession.imStorageScopeKey)
        }
    }

    fun ensureBoundToAccount(context: Context, storageScopeKey: String) {
        synchronized(this) {
            ensureBoundToAccountLocked(context.applicationContext, storageScopeKey)
        }
    }

    /**
     * Does nothing when unbound or when a loop is already active. Otherwise it runs a full session
     * initialization, waits 5 seconds, then calls syncOnce every 5 seconds until cancelled.
     */
    fun startSyncLoop() {
        val scope = syncScope ?: return
        if (syncJob?.isActive == true) return
        syncJob = scope.launch {
            // Initial sync, then poll every 5 seconds.
            repository.initializeSessionsAndSync()
            delay(5000)
            while (true) {
                repository.syncOnce()
                delay(5000)
            }
        }
    }

    fun stopSyncLoop() {
        syncJob?.cancel()
        syncJob = null
    }

    /**
     * Fire-and-forget: the draft is dropped silently when unbound, and runCatching discards any
     * failure from updateDraftText.
     */
    fun persistDraftAsync(sessionId: String, text: String) {
        val repo = repositoryInternal ?: return
        val scope = syncScope ?: return
        scope.launch {
            runCatching {
                repo.updateDraftText(sessionId, text)
            }
        }
    }

    private fun ensureBoundToAccountLocked(
        context: Context,
        storageScopeKey: String
    ) {
        // A live repository with the same key means nothing to do; on the first call the null
        // repository forces a build.
        if (repositoryInternal != null && currentStorageScopeKey == storageScopeKey) {
            return
        }

        // The old stack goes first: the loop and scope are cancelled, then the database is closed
        // and its executors shut down.
        syncJob?.cancel()
        syncJob = null
        syncScope?.cancel()
        syncScope = null

        databaseInternal?.close()
        databaseInternal = null
        queryExecutorInternal?.shutdown()
        queryExecutorInternal = null
        transactionExecutorInternal?.shutdown()
        transactionExecutorInternal = null

        // Three threads serve queries while a single thread serializes transactions.
        val newQueryExecutor = Executors.newFixedThreadPool(3)
        val newTransactionExecutor = Executors.newSingleThreadExecutor()
        val newDatabase = Room.databaseBuilder(
            context,
            ImDatabase::class.java,
            buildDatabaseName(storageScopeKey)
        )
            .setQueryExecutor(newQueryExecutor)
            .setTransactionExecutor(newTransactionExecutor)
            .fallbackToDestructiveMigration(false)
            .build()
        queryExecutorInternal = newQueryExecutor
        transactionExecutorInternal = newTransactionExecutor
        val imApi = RetrofitClient.createSecureService(ImApiService::class.java, SecurityManager.getInstance())
        databaseInternal = newDatabase
        repositoryInternal = ImRepository(
            context = context,
            db = newDatabase,
            api = imApi,
        )
        // The key and a fresh scope are set last; the sync loop is not restarted here, so callers
        // must start it again.
        currentStorageScopeKey = storageScopeKey
        syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    /**
     * Trims the key, maps a blank key to guest and replaces every character outside letters,
     * digits, dot, underscore and hyphen. So " ann@x " becomes im_room_ann_x.db, and a blank key
     * becomes im_room_guest.db.
     */
    private fun buildDatabaseName(storageScopeKey: String): String {
        val safe = storageScopeKey
            .trim()
            .ifBlank { "guest" }
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
        return "im_room_$safe.db"
    }
}

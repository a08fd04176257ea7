/*
 * Persists purchase-tracker state under cacheDir. It keeps a set of validated receipt ids in
 * memory and mirrors it to a newline-separated text file. It also stores one file per unsent
 * receipt in an unsent subdirectory, named by receipt id and holding its JSON passed through
 * MRGS.encode with encryptionKey. prepare() must run first: it creates the directories, loads the
 * id file and completes prepareJob, which every other operation joins before touching state. All
 * file and set access runs on Dispatchers.IO under one Mutex, so operations are serialized.
 */
package games.my.mrgs.internal.payautotracker.google

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.payautotracker.Receipt
import games.my.mrgs.internal.payautotracker.Storage
import games.my.mrgs.utils.MRGSFileManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal class GoogleStorage(
    private val cacheDir: File,
    private val encryptionKey: ByteArray,
) : Storage {

    private val mutex = Mutex()

    // Completed once prepare() has run; the other operations wait for it.
    private val prepareJob = Job()
    /**
     * Mutated only under mutex; it holds trimmed, non-empty ids only.
     */
    private val validatedReceiptsIds = mutableSetOf<String>()

    /**
     * Both getters build a new File on each access from cacheDir.
     */
    private val validatedFile: File get() = File(cacheDir, "validated.dat")
    private val unsentDir: File get() = File(cacheDir, "unsent")

    override suspend fun prepare() = withContext(Dispatchers.IO) {
        // The finally block completes prepareJob even if loading throws, so callers waiting on it
        // are released rather than suspended forever.
        try {
            mutex.withLock {
                cacheDir.mkdirs()
                unsentDir.mkdirs()

                val data = MRGSFileManager.readFile(validatedFile)
                // A missing or empty file leaves the set empty; returning from withLock still
                // reaches the finally.
                if (data == null || data.isEmpty()) return@withLock

                val content = String(data, Charsets.UTF_8)
                // Example: content "a\n b \n\n" yields the ids a and b, and the blank line is
                // ignored.
                for (line in content.lineSequence()) {
                    val id = line.trim()
                    if (id.isNotEmpty()) {
                        validatedReceiptsIds.add(id)
                    }
                }
            }
        } finally {
            prepareJob.complete()
        }
    }

    override suspend fun readValidatedReceiptIds(): Set<String> = withContext(Dispatchers.IO) {
        prepareJob.join()
        // Returns a copy, so later additions don't show up in the caller's set.
        mutex.withLock { validatedReceiptsIds.toSet() }
    }

    override suspend fun addValidatedReceiptIds(ids: Set<String>) = withContext(Dispatchers.IO) {
        if (ids.isEmpty()) return@withContext

        prepareJob.join()
        mutex.withLock {
            // addAll returns false when every id was already present, so the file is written only
            // when something new arrived, and the whole set is serialized each time.
            if (validatedReceiptsIds.addAll(ids)) {
                val content = validatedReceiptsIds.joinToString("\n")
                MRGSFileManager.writeFile(content.toByteArray(Charsets.UTF_8), validatedFile)
            }
        }
    }

    override suspend fun readUnsentReceipts(): List<Receipt> = withContext(Dispatchers.IO) {
        prepareJob.join()
        mutex.withLock {
            val out = mutableListOf<Receipt>()

            // listFiles returns null if the directory is missing or unreadable, which gives an
            // empty result.
            val files = unsentDir.listFiles() ?: emptyArray()
            for (file in files) {
                if (!file.isFile) continue
                try {
                    val encoded = MRGSFileManager.readFile(file)
                    // Empty entries are skipped but left on disk; only entries that throw are
                    // deleted.
                    if (encoded == null || encoded.isEmpty()) continue

                    val decoded = MRGS.decode(encoded, encryptionKey)
                    if (decoded == null || decoded.isEmpty()) continue

                    val json = JSONObject(String(decoded, Charsets.UTF_8))
                    out += GoogleReceipt(json)
                } catch (e: Exception) {
                    MRGSLog.error(
                        "MRGSPurchaseTracker[GoogleStorage] couldn't restore unsent receipt from ${file.name}, cause: ",
                        e,
                    )
                    // Deleting the failing file stops it from being retried on every later read.
                    MRGSFileManager.deleteFileSilently(file)
                }
            }

            out
        }
    }

    override suspend fun writeUnsentReceipts(receipts: List<Receipt>) = withContext(Dispatchers.IO) {
        if (receipts.isEmpty()) return@withContext

        prepareJob.join()
        mutex.withLock {
            for (receipt in receipts) {
                try {
                    // The receipt id is the file name, so writing the same id again targets the
                    // same file, and removeUnsentReceipts finds it by that id.
                    val file = File(unsentDir, receipt.id)
                    val data = receipt.toJson().toString().toByteArray(Charsets.UTF_8)
                    val encoded = MRGS.encode(data, encryptionKey)
                    MRGSFileManager.writeFile(encoded, file)
                } catch (e: Exception) {
                    MRGSLog.error(
                        "MRGSPurchaseTracker[GoogleStorage] couldn't save unsent receipt ${receipt.id}, cause: ",
                        e,
                    )
                }
            }
        }
    }

    override suspend fun removeUnsentReceipts(receipts: List<Receipt>) = withContext(Dispatchers.IO) {
        if (receipts.isEmpty()) return@withContext

        prepareJob.join()
        mutex.withLock {
            for (receipt in receipts) {
                MRGSFileManager.deleteFileSilently(File(unsentDir, receipt.id))
            }
        }
    }
}

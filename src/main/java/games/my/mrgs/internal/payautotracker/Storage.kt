package games.my.mrgs.internal.payautotracker

/**
 * Keeps the ids of validated receipts and the receipts not yet validated.
 */
interface Storage {
    suspend fun prepare()

    suspend fun readValidatedReceiptIds(): Set<String>

    suspend fun addValidatedReceiptIds(ids: Set<String>)

    suspend fun readUnsentReceipts(): List<Receipt>

    suspend fun writeUnsentReceipts(receipts: List<Receipt>)

    suspend fun removeUnsentReceipts(receipts: List<Receipt>)
}

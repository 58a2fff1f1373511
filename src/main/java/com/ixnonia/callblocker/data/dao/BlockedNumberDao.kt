/*
 * Room access to the blacklist table: a live list of every row, lookups by id and by phone, and
 * insert, update and delete. Lookups by phone compare the exact stored string, so a number saved
 * in another format is not matched.
 */
package com.ixnonia.callblocker.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.ixnonia.callblocker.data.entity.BlockedNumber
import kotlinx.coroutines.flow.Flow

@Dao
interface BlockedNumberDao {
    /**
     * Emits again whenever the table changes, so collectors refresh without reloading.
     */
    @Query("SELECT * FROM blocked_numbers ORDER BY id")
    fun getAll(): Flow<List<BlockedNumber>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM blocked_numbers WHERE id = :id")
    suspend fun getById(id: Long): BlockedNumber?

    /**
     * Only an active row blocks, so a switched-off number is not found.
     */
    @Query("SELECT * FROM blocked_numbers WHERE phone = :phone AND is_active = 1 LIMIT 1")
    suspend fun getByPhone(phone: String): BlockedNumber?

    @Insert
    suspend fun insert(number: BlockedNumber): Long

    @Update
    suspend fun update(number: BlockedNumber)

    @Delete
    suspend fun delete(number: BlockedNumber)
}

/*
 * Logs one row per blocked call and counts the rows whose time is at or after a given epoch
 * millisecond.
 */
package com.ixnonia.callblocker.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ixnonia.callblocker.data.entity.CallBlockEvent

@Dao
interface CallBlockEventDao {
    @Insert
    suspend fun insert(event: CallBlockEvent)

    @Query("SELECT COUNT(*) FROM call_block_events WHERE timestampMillis >= :since")
    suspend fun countSince(since: Long): Int
}

/*
 * One blocked call as logged: the number, an optional reason text and its time in milliseconds.
 */
package com.ixnonia.callblocker.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "call_block_events")
data class CallBlockEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val phoneNumber: String,
    val reason: String?,
    val timestampMillis: Long
)

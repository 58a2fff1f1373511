package com.ixnonia.callblocker.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The column names and defaults match the seed INSERT, which names only phone and label.
 */
@Entity(tableName = "blocked_numbers")
data class BlockedNumber(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "phone") val phoneNumber: String,
    @ColumnInfo(name = "label", defaultValue = "") val label: String = "",
    @ColumnInfo(name = "is_active", defaultValue = "1") val isActive: Boolean = true
)

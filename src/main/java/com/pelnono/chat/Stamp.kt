package com.pelnono.chat

import android.content.Context
import android.text.format.DateUtils
import java.util.Calendar

/** A short time for a chat row: the clock time today, else the date. */
fun stamp(ctx: Context, time: Long): String =
    DateUtils.formatDateTime(ctx, time,
        if (isToday(time)) DateUtils.FORMAT_SHOW_TIME
        else DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH)

/** Whether both times fall on the same calendar day here. */
fun sameDay(a: Long, b: Long): Boolean {
    val x = Calendar.getInstance().apply { timeInMillis = a }
    val y = Calendar.getInstance().apply { timeInMillis = b }
    return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR)
}

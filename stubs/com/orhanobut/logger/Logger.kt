// Stand-in for a logger whose served build lacks b and g: both write to android.util.Log.
package com.orhanobut.logger

import android.util.Log

object Logger {
    fun b(vararg args: Any?) = Log.d("Logger", args.joinToString(" "))

    fun g(vararg args: Any?) = Log.d("Logger", args.joinToString(" "))
}

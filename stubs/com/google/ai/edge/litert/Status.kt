// Stand-in for the LiteRT runtime (an Android-only native library, not served here): the status a
// runtime error carries.
package com.google.ai.edge.litert

enum class Status(val code: Int) {
    OK(0),
    ERROR(1);

    companion object {
        fun fromCode(code: Int): Status = entries.firstOrNull { it.code == code } ?: ERROR
    }
}

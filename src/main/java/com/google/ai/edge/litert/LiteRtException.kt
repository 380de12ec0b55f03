package com.google.ai.edge.litert

/** Exception thrown by the LiteRt library. */
class LiteRtException internal constructor(private val status: Status, message: String) :
  java.lang.Exception(message) {

  /** Constructs a [LiteRtException] with status from [code] and [message]. */
  constructor(code: Int, message: String) : this(Status.fromCode(code), message)
}

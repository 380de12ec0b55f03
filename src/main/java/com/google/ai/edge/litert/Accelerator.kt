package com.google.ai.edge.litert

/** Supported hardware accelerators. */
enum class Accelerator(val value: Int) {
  /** No hardware acceleration is used. */
  NONE(0),

  /** Use CPU acceleration. */
  CPU(1),

  /** Use GPU acceleration. */
  GPU(2),

  /** Use NPU (Neural Processing Unit) acceleration. */
  NPU(3);

  companion object {
    /** Convert int value to Accelerator enum. */
    internal fun of(value: Int): Accelerator =
      when (value) {
        // Matches the stored value, not the ordinal. Any other value, such as 4 or -1, throws.
        NONE.value -> NONE
        CPU.value -> CPU
        GPU.value -> GPU
        NPU.value -> NPU
        else -> throw IllegalArgumentException("Invalid accelerator value: $value")
      }
  }
}

package app.frame

/**
 * Level of a decode-ahead cache log event.
 */
enum class LogLevel { DEBUG, INFO, WARN }

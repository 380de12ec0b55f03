package app.frame

/**
 * Window state of one decode-ahead cache consumer: whether it is active, the mapped frame it is
 * anchored at, and how many frames ahead of the anchor it wants decoded.
 */
class Lane(var active: Boolean = false, var anchor: Int = 0, var lookahead: Int = 0)

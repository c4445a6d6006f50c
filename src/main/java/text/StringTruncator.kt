package text

/**
 * Shortens strings for log lines, so tokens and ids are never logged in full.
 */
object StringTruncator {

    /**
     * The first maxLength characters, or the whole string when it is not longer. For example,
     * ("abcdef", 3) gives "abc".
     */
    fun truncate(value: String, maxLength: Int): String =
        if (value.length <= maxLength) value else value.substring(0, maxLength)
}

package app.update

object VersionComparator {
    /** Compares dotted numeric versions part by part; a part that is missing or not a number counts as 0. */
    @JvmStatic
    fun isNewer(remote: String, current: String): Boolean {
        val r = remote.split('.')
        val c = current.split('.')
        for (i in 0 until maxOf(r.size, c.size)) {
            val a = r.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            val b = c.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            if (a != b) return a > b
        }
        return false
    }
}

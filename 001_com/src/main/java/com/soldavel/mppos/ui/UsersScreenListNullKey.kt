package com.soldavel.mppos.ui

// Default key provider: items get no explicit key
object UsersScreenListNullKey : (Any?) -> Nothing? {
    /**
     * A null key makes the list fall back to position-based identity.
     */
    override fun invoke(item: Any?): Nothing? = null
}

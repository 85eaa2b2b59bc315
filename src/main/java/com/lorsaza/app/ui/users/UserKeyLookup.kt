package com.lorsaza.app.ui.users

/**
 * Turns a list index into that item's key.
 */
class UserKeyLookup(val key: (Any?) -> Any, val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}

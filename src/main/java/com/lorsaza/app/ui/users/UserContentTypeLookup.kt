package com.lorsaza.app.ui.users

/**
 * Turns a list index into that item's content type.
 */
class UserContentTypeLookup(val contentType: (Any?) -> Any?, val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

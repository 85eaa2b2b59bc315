/*
 * Shared function that gives every item a null content type.
 */
package com.lorsaza.app.ui.users

object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}

// Stand-in for anko (org.jetbrains.anko), which isn't served: a context and its owner, only the members the project calls.
package org.jetbrains.anko

import android.content.Context

class AnkoContext<out T>(val ctx: Context, val owner: T) {
    companion object {
        /** Creates the context of owner (the project calls it by its one-letter name). */
        fun <T> a(ctx: Context, owner: T) = AnkoContext(ctx, owner)
    }
}

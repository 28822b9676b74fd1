// Stand-in for anko (org.jetbrains.anko), which isn't served: a context and its owner, only the members the project calls.
package org.jetbrains.anko

import android.content.Context

class AnkoContext<out T>(val ctx: Context, val owner: T) {
    companion object {
        /** Creates the context of owner. */
        fun <T> create(ctx: Context, owner: T) = AnkoContext(ctx, owner)
    }
}

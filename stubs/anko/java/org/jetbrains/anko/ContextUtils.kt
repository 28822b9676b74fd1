// Stand-in for anko (org.jetbrains.anko), which isn't served: anko's ctx, a context as itself.
package org.jetbrains.anko

import android.content.Context

val Context.ctx: Context
    get() = this

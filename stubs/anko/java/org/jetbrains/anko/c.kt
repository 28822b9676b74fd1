// Stand-in for anko (org.jetbrains.anko): the project calls this by its one-letter name for an activity's context.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context

object c {
    fun a(activity: Activity): Context = activity
}

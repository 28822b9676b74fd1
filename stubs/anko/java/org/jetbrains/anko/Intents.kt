// Stand-in for anko (org.jetbrains.anko): starting an activity with extras, and a view's click listener.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
        startActivity(createIntent(this, T::class.java, params))

inline fun <reified T : Activity> AnkoContext<*>.startActivity(vararg params: Pair<String, Any?>) =
        ctx.startActivity(createIntent(ctx, T::class.java, params))

@PublishedApi internal fun createIntent(ctx: Context, clazz: Class<out Activity>, params: Array<out Pair<String, Any?>>): Intent {
    val intent = Intent(ctx, clazz)
    for ((key, value) in params) {
        // Only Int and String values pass here, and anything else, null included, throws; anko
        // also puts Long, Boolean, Bundle, Parcelable and Serializable extras.
        when (value) {
            is Int -> intent.putExtra(key, value)
            is String -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Intent extra $key has a type this stand-in doesn't pass: $value")
        }
    }
    return intent
}

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener(l)

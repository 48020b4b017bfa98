// Stand-in for Anko (org.jetbrains.anko) helpers, written for this project's callers.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat

/** Starts activity [T]; adds FLAG_ACTIVITY_NEW_TASK only when not called from an Activity. */
inline fun <reified T : Activity> Context.startActivity() {
    val intent = Intent(this, T::class.java)
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

/** Write-only: the getter throws UnsupportedOperationException (a View keeps no resource id). */
var View.backgroundResource: Int
    get() = throw UnsupportedOperationException("backgroundResource is write-only")
    set(value) = setBackgroundResource(value)

/** Write-only: the getter throws UnsupportedOperationException; the setter resolves a colour resource. */
var TextView.textColorResource: Int
    get() = throw UnsupportedOperationException("textColorResource is write-only")
    set(value) = setTextColor(ContextCompat.getColor(context, value))

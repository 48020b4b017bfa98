// Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), written for this project's callers.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable

/** Outcome of a request; for a combined request [name] is the names joined with ", ". */
class Permission(val name: String, val granted: Boolean, val shouldShowRequestPermissionRationale: Boolean)

class RxPermissions private constructor(private val host: () -> FragmentActivity) {
    constructor(activity: FragmentActivity) : this({ activity })

    /** The activity is looked up at subscribe time, so this may be built before the fragment attaches. */
    constructor(fragment: Fragment) : this({ fragment.requireActivity() })

    /** One combined [Permission], then complete; synchronous if all are granted. Subscribe on the main thread. */
    fun requestEachCombined(vararg permissions: String): Observable<Permission> {
        val names = arrayOf(*permissions)
        return Observable.create<Permission> { emitter ->
            val activity = host()
            val granted = { n: String -> ContextCompat.checkSelfPermission(activity, n) == PackageManager.PERMISSION_GRANTED }
            val emit = {
                val denied = names.filterNot(granted)
                emitter.onNext(Permission(names.joinToString(", "), denied.isEmpty(),
                    denied.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }))
                emitter.onComplete()
            }
            if (names.all(granted)) emit() else {
                val fragment = RxPermissionsFragment.attach(activity)
                val code = fragment.request(names, emit)
                emitter.setCancellable { fragment.pending.remove(code) }
            }
        }
    }
}

/** Headless fragment that asks the system and runs the pending callback on the result. */
class RxPermissionsFragment : Fragment() {
    internal val pending = HashMap<Int, () -> Unit>()
    private var nextCode = 1

    @Suppress("DEPRECATION")
    internal fun request(names: Array<String>, onResult: () -> Unit): Int {
        val code = nextCode++
        pending[code] = onResult
        requestPermissions(names, code)
        return code
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        pending.remove(requestCode)?.invoke()
    }

    internal companion object {
        private const val TAG = "RxPermissionsFragment"

        fun attach(activity: FragmentActivity): RxPermissionsFragment {
            val fm = activity.supportFragmentManager
            return fm.findFragmentByTag(TAG) as? RxPermissionsFragment
                ?: RxPermissionsFragment().also { fm.beginTransaction().add(it, TAG).commitNow() }
        }
    }
}

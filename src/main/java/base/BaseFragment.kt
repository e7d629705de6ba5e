/*
 * A base for the app's screens: it runs inject before the superclass's attach work, offers a long
 * snackbar on the fragment's view, and exposes the payment screen's fragment result as LiveData a
 * subclass can observe.
 */
package base

import android.content.Context
import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.material.snackbar.Snackbar

open class BaseFragment(@LayoutRes layout: Int) : Fragment(layout) {
    /**
     * Holds the last payment result Bundle; only the fragment result listener below sets it.
     */
    private val navigationEvents = MutableLiveData<Bundle>()

    /** Sets the injected fields; runs in onAttach, before onCreate needs them. */
    open fun inject() {}

    override fun onAttach(context: Context) {
        inject()
        super.onAttach(context)
    }

    /**
     * requireView throws if the fragment has no view, for example after onDestroyView.
     */
    fun snackbar(message: String) = Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show()

    /**
     * The payment screen's result. The listener is set on first use, so that only a fragment that
     * listens takes the key (a fragment manager keeps one listener a key).
     */
    fun navigationEvents(): LiveData<Bundle> {
        setFragmentResultListener("payment_fragment_request_key") { _, result -> navigationEvents.value = result }
        return navigationEvents
    }
}

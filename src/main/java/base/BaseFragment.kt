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
    private val navigationEvents = MutableLiveData<Bundle>()

    /** Sets the injected fields; runs in onAttach, before onCreate needs them. */
    open fun inject() {}

    override fun onAttach(context: Context) {
        inject()
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The payment screen reports its result here when it closes.
        setFragmentResultListener("payment_fragment_request_key") { _, result -> navigationEvents.value = result }
    }

    fun snackbar(message: String) = Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show()

    fun navigationEvents(): LiveData<Bundle> = navigationEvents
}

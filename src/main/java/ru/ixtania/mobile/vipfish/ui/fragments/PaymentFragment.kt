/*
 * Hosts a payment page in a WebView and reports the outcome to the previous screen. Each start
 * sends Init and then Load to PaymentViewModel. The view model's state drives the screen: an Error
 * shows a snackbar, and a Success closes the screen with the returned status. Links from the view
 * model load into the same WebView, and openExternalUri hands a URI to another app. Every close
 * goes through setResultAndClose, which clears the payment start time recorded in onCreate and
 * posts a fragment result.
 */
package ru.ixtania.mobile.vipfish.ui.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import by.kirich1409.viewbindingdelegate.viewBinding

import viewmodel.PaymentViewModel

import prefs.AppPrefs

import javax.inject.Inject

import kotlinx.coroutines.launch

import ru.ixtania.mobile.vipfish.R

import base.BaseFragment
import extensions.observeFlow

import timber.log.Timber

import ru.ixtania.mobile.vipfish.databinding.FragmentPaymentBinding

import di.AppComponent

class PaymentFragment : BaseFragment(R.layout.fragment_payment) {

    /**
     * Created lazily through vmFactory on first access, so injection must already have happened
     * when onStart or onViewCreated first touch it.
     */
    private val viewModel: PaymentViewModel by viewModels { vmFactory }

    @Inject
    internal lateinit var vmFactory: ViewModelProvider.Factory

    @Inject
    internal lateinit var appPrefs: AppPrefs

    /**
     * Binds to the already inflated view through requireView, so it works only while the fragment
     * has a view.
     */
    private val binding by viewBinding { fragment: Fragment ->
        FragmentPaymentBinding.bind(fragment.requireView())
    }
    private val paymentArgs by navArgs<PaymentFragmentArgs>()

    private var dialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appPrefs.setPaymentStartTime(System.currentTimeMillis())
    }

    override fun onStop() {
        super.onStop()
        dialog?.dismiss()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from another app. Init comes before Load so the
        // view model has the payment id before loading.
        viewModel.actions.send(PaymentViewModel.Action.Init(paymentArgs.paymentId))
        viewModel.actions.send(PaymentViewModel.Action.Load)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_item_close -> setResultAndClose(null, false)
            }
            true
        }

        binding.webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setSupportMultipleWindows(true)
            webViewClient = PaymentWebViewClient(this@PaymentFragment)
            webChromeClient = WebChromeClient()
            loadUrl(paymentArgs.url)
        }

        viewModel.state
            .observeFlow(viewLifecycleOwner) {
                when (it) {
                    is PaymentViewModel.State.Loading -> {
                    }

                    is PaymentViewModel.State.ExternalApp -> {
                    }

                    is PaymentViewModel.State.Error -> {
                        snackbar(it.message)
                    }

                    is PaymentViewModel.State.Success -> {
                        setResultAndClose(it.status, true)
                    }
                }
            }

        // Collects until the view lifecycle scope is cancelled, so new links never reach a
        // destroyed WebView.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.newLinks.collect { newLink ->
                binding.webView.loadUrl(newLink)
            }
        }
    }

    fun setResultAndClose(tinkoffPaymentStatus: String?, isSuccess: Boolean) {
        appPrefs.setPaymentStartTime(0)
        val result = bundleOf(
            "result_key" to tinkoffPaymentStatus,
            "payment_fragment_success_key" to isSuccess,
        )
        // A listener on payment_fragment_request_key reads result_key, which is null after a
        // manual close, and payment_fragment_success_key.
        setFragmentResult("payment_fragment_request_key", result)
        findNavController().navigateUp()
    }

    fun openExternalUri(uri: Uri) {
        // Puts the original payment URL back in the WebView before handing the URI off.
        binding.webView.loadUrl(paymentArgs.url)
        try {
            viewModel.actions.send(PaymentViewModel.Action.ExternalAppLaunch(true))
            // Also parses intent-scheme URIs. Adding CATEGORY_BROWSABLE and clearing the component
            // and selector limits the launch to browsable activities found by implicit resolution.
            val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                .addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null)
            intent.selector = null
            requireActivity().startActivity(intent)
        } catch (th: Throwable) {
            Timber.e(th)
            viewModel.actions.send(PaymentViewModel.Action.ExternalAppLaunch(false))
            val message = getString(R.string.no_app)
            val dialog = MessageDialog()
            dialog.arguments = bundleOf("message" to message)
            dialog.show(childFragmentManager, MessageDialog::class.java.simpleName)
        }
    }

    override fun inject() {
        AppComponent.get().inject(this)
    }
}

/*
 * Turns an owner producer into a ViewModelStore producer, calling the producer again on each
 * invoke rather than caching the store.
 */
package ru.ixtania.mobile.vipfish.ui.fragments

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProvider(
  private val ownerProducer: () -> ViewModelStoreOwner,
) : () -> ViewModelStore {
  override fun invoke(): ViewModelStore {
    return ownerProducer().viewModelStore
  }
}

/*
 * Holds one ObjectBox store for the app; reading store before init throws.
 */
package com.telmelio.ai.data

import android.content.Context
import io.objectbox.BoxStore

object ObjectBoxStore {
  lateinit var store: BoxStore
    private set

  fun init(context: Context) {
    store = MyObjectBox.builder().androidContext(context).build()
  }
}

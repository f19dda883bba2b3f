// Stand-in for React Native's ReactContext: the application context the host hands to modules,
// with the host's lifecycle state (the host program provides the real type).
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.common.LifecycleState

open class ReactContext(base: Context) : ContextWrapper(base) {
  @Volatile var lifecycleState: LifecycleState = LifecycleState.BEFORE_CREATE
}

// Stand-in for React Native's host lifecycle states (the host program provides the real type).
package com.facebook.react.common

enum class LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }

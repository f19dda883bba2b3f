// Stand-in for Expo's AppContext: what the host hands each module (React context, current Activity).
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, @Volatile var currentActivity: Activity?)

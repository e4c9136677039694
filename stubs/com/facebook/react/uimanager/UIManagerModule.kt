// Stand-in for React Native's UIManagerModule: only the lookup of custom direct event names.
package com.facebook.react.uimanager

import com.facebook.react.bridge.ReactApplicationContext

class UIManagerModule(val context: ReactApplicationContext, private val customDirectEvents: Map<String, String>) {

    // The name registered for the event, or the name unchanged when none is registered.
    fun resolveCustomDirectEventName(name: String): String? = customDirectEvents[name] ?: name
}

// Stand-in for React Native's ReactApplicationContext: a ContextWrapper over the app's context.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(base: Context) : ContextWrapper(base)

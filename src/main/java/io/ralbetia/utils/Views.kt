package io.ralbetia.utils

import android.view.View

/** Call form of [View.show] kept apart from ViewExtensions.kt, where it would clash on the JVM. */
fun show(view: View) = view.show()

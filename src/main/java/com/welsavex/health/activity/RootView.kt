/*
 * Gives fragments a rootView alias for their current view, which is null when no view exists.
 */
package com.welsavex.health.activity

val androidx.fragment.app.Fragment.rootView get() = view

package com.welsavex.health.activity

typealias Mk = com.welsavex.base.MainLayout

val androidx.fragment.app.Fragment.rootView get() = view

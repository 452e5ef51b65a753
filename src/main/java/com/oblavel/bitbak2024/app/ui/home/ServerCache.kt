package com.oblavel.bitbak2024.app.ui.home

/** One stored server as the home screen's view model holds it. */
data class ServerCache(val guid: String, val config: String)

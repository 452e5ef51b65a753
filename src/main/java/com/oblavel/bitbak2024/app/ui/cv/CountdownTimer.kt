package com.oblavel.bitbak2024.app.ui.cv

import android.app.Dialog
import android.content.Context

/**
 * The home screen's waiting dialog (the auto-connect search and the reward wait). Its callers set
 * its content from a binding and show, hide, cancel or dismiss it.
 */
class CountdownTimer(context: Context) : Dialog(context)

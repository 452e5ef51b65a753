package com.oblavel.bitbak2024.app.ui.servers

import androidx.appcompat.app.AppCompatActivity

/** The screen that lists the servers to pick from. */
class ServerActivity : AppCompatActivity()

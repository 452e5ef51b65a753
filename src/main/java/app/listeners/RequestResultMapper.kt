package app.listeners

import f1.g_2

import g1.i_2
import g1.j
import g1.u_2

import i1.m_2

import o1.l_2

class RequestResultMapper(
    val kind: Int,
) : i_2 {
    override fun a(
        result: m_2,
        options: l_2,
        loader: g_2,
    ): j = when (kind) {
        2 -> u_2(result.a, options)
        1 -> u_2(result.a, options)
        0 -> u_2(result.a, options)
        6 -> u_2(result.a, options)
        7 -> u_2(result.a, options)
        else -> u_2(result.a, options)
    }
}

/*
 * Holds one compile-time constant, fixed at false.
 */
package com.melteno.pvops.agent

object PhoneChat {
    /** 默认关闭。 */
    const val SHOW_PERMIT = false
}

/*
 * Asks for logout confirmation twice before running onConfirmed. Cancelling at either step drops
 * the action.
 */
package com.melteno.pvops.agent

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** 退出登录：两次确认后才执行。 */
object AccountExit {
    fun confirm(context: Context, onConfirmed: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle("退出登录")
            .setMessage("确定要退出当前账号？")
            .setNegativeButton("取消", null)
            .setPositiveButton("继续") { _, _ ->
                AlertDialog.Builder(context)
                    .setTitle("再次确认")
                    .setMessage("退出后需要重新输入账号和密码才能登录。确定退出？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("退出登录") { _, _ -> onConfirmed() }
                    .show()
            }
            .show()
    }
}

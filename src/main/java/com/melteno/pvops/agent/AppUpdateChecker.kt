/*
 * Turns one finished update check into feedback: a toast when the check failed or the installed
 * build is already current, otherwise a dialog with the new version's card whose 去更新 button opens
 * CheckUpdateActivity with the install extra set. Toasts go through app, while the dialog and the
 * activity start use ctx, which therefore has to be able to show a dialog.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/** 把一次检查更新的结果告诉用户：失败或已是最新给一句提示，有新版弹框去更新。 */
object AppUpdateChecker {

    fun showResult(ctx: Context, app: Context, result: ApiClient.AppUpdateInfo) {
        if (!result.ok) {
            Toast.makeText(app, NetErrorCopy.updateMessage(result.message, "检查失败"), Toast.LENGTH_LONG).show()
            return
        }
        if (!result.updateAvailable) {
            Toast.makeText(app, "已是最新 v${result.localVersionCode}", Toast.LENGTH_SHORT).show()
            return
        }
        // The card gets the local version code, then the remote code, name, notes and size; the
        // blank string and false are fixed here.
        val card = CheckUpdateCopy.versionCard(
            result.localVersionCode, "", result.versionCode, result.versionName,
            false, result.notes, result.sizeBytes,
        )
        // 强制更新时不能关掉，也没有「以后再说」。
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("有新版本 ${UpdateDownloadNotice.versionLabel(result.versionName, result.versionCode)}")
            .setMessage(card)
            .setCancelable(!result.force)
            .setPositiveButton("去更新") { _, _ ->
                ctx.startActivity(
                    Intent(ctx, CheckUpdateActivity::class.java)
                        .putExtra(CheckUpdateActivity.EXTRA_INSTALL, true),
                )
            }
        if (!result.force) dialog.setNegativeButton("以后再说", null)
        dialog.show()
    }
}

/*
 * Maps an in-app feature path to the Intent for the native screen that handles it, and starts that
 * screen once the feature catalog allows the path. intentFor normalizes the path, lowercases a
 * copy and tests it against an ordered chain of substring and suffix rules and helper predicates,
 * where the first match wins. Many patterns overlap, so moving a branch changes where paths land.
 * Each branch sets its screen's extras, and any path left unmatched goes to the generic
 * NativeFeatureActivity.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.Intent
import android.widget.Toast

object NativeFeatureRouter {

    fun intentFor(
        context: Context,
        path: String,
        title: String? = null,
        hint: String? = null,
    ): Intent {
        // p keeps the caller's casing and is what gets forwarded in the feature_path and pdf_path
        // extras; pl is the lowercased copy used only for matching, so every rule is
        // case-insensitive.
        val p = AgentPathCompat.normalize(path)
        val pl = p.lowercase()
        // Only the home rule ignores the query, so "/agent/home?x=1" still opens the home tab;
        // every other rule tests pl with its query, which is how the later "sub=..." checks can
        // match.
        val noQuery = pl.substringBefore('?')
        return when {
            noQuery == "/agent/home" ->
                Intent(context, MainActivity::class.java).putExtra("pv_tab", "home")
            // Work-order paths open the same curve board as plain curve paths, without the human
            // flag.
            pl.contains("/automation/work-order") ->
                Intent(context, AutomationBoardActivity::class.java).putExtra(
                    "board_kind",
                    "curve",
                )
            // Must stay above the plain curve rule, since "/automation/curve/human" also contains
            // "/automation/curve".
            pl.contains("/automation/curve/human") ->
                Intent(context, AutomationBoardActivity::class.java).putExtra(
                    "board_kind",
                    "curve",
                ).putExtra("curve_human", true)
            pl.contains("/automation/curve") ->
                Intent(context, AutomationBoardActivity::class.java).putExtra(
                    "board_kind",
                    "curve",
                )
            // Dispatch paths containing "template" skip this rule and fall through to the later
            // checks.
            pl.contains("/automation/dispatch") && !pl.contains("template") -> {
                // The platform must be a whole segment: "/automation/dispatch/hyyw" gives "hyyw",
                // "/automation/dispatch/opsx" gives no match, and no match is sent as an empty
                // string.
                val plat = Regex("""/(ops|hyyw|skyworth)(?:/|$)""").find(pl)?.groupValues?.get(1)
                Intent(context, AutomationBoardActivity::class.java).putExtra(
                    "board_kind",
                    "dispatch",
                ).putExtra("board_platform", plat ?: "")
            }
            // app 自更新优先于环境检测
            pl.contains("check-update") || pl.contains("/app-update") ->
                Intent(context, CheckUpdateActivity::class.java)
            pl.contains("env-check") || pl.contains("host-software") ->
                Intent(context, EnvCheckActivity::class.java)
            // endsWith runs on pl with any query still attached, so "/x/env" matches but
            // "/x/env?a=1" does not.
            pl.contains("status-monitor") || pl.contains("/env-monitor") || pl.endsWith("/env") ->
                Intent(context, StatusMonitorActivity::class.java)
            pl.contains("todo-recommend") -> {
                val slot = Regex("""/followup/([a-z0-9_]+)""").find(pl)?.groupValues?.getOrNull(1).orEmpty()
                when {
                    slot.isNotBlank() -> TodoRecommendActivity.intentFollowup(context, slot)
                    pl.contains("sla/upcoming") || pl.endsWith("/upcoming") ->
                        TodoRecommendActivity.intentSla(context, "upcoming")
                    pl.contains("sla/overdue") || pl.endsWith("/overdue") ->
                        TodoRecommendActivity.intentSla(context, "overdue")
                    else -> Intent(context, TodoRecommendActivity::class.java)
                }
            }
            pl.contains("platform-monitor") || pl.contains("platform-progress") -> {
                // With a platform segment, PlatformWorkOrdersActivity gets it as the platform
                // extra; without one, PlatformProgressActivity opens with no extras.
                val plat = Regex("""/(ops|hyyw|skyworth)(?:/|$)""").find(pl)?.groupValues?.get(1)
                if (plat != null) {
                    Intent(context, PlatformWorkOrdersActivity::class.java).putExtra("platform", plat)
                } else {
                    Intent(context, PlatformProgressActivity::class.java)
                }
            }
            pl.contains("/tools/bank") || pl.endsWith("/bank") ->
                Intent(context, NativeFeatureActivity::class.java)
                    .putExtra("feature_path", p)
                    .putExtra("feature_title", title ?: "查开户信息")
                    .putExtra("feature_hint", hint)
            // The Copy helpers receive the lowercased pl while the screen gets p, and a
            // caller-supplied title overrides each default title.
            TableWriteCopy.isTableWritePath(pl) ->
                Intent(context, TableWriteActivity::class.java)
                    .putExtra("feature_path", p)
                    .putExtra("feature_title", title ?: "表格填写")
            AnweiFillCopy.isPath(pl) ->
                Intent(context, AnweiFillActivity::class.java)
                    .putExtra("feature_path", p)
                    .putExtra("feature_title", title ?: "调安规")
            BillUploadCopy.isPath(pl) ->
                Intent(context, BillUploadActivity::class.java)
                    .putExtra("feature_path", p)
                    .putExtra("bill_platform", "auto")
                    .putExtra("feature_title", title ?: BillUploadCopy.spec("auto").title)
            BillMakeCopy.isPath(pl) ->
                Intent(context, BillMakeActivity::class.java)
                    .putExtra("feature_path", p)
                    .putExtra("feature_title", title ?: "对账单结算单")
            InvoiceAnnexCopy.isPath(pl) ->
                Intent(context, InvoiceAnnexActivity::class.java)
                    .putExtra("feature_path", p)
                    .putExtra("feature_title", title ?: "下载发票附件")
            // 格式整理：回到主界面的 pvagent 页
            FormatAiCopy.isFormatAiPath(pl) ->
                Intent(context, MainActivity::class.java).putExtra("pv_tab", "pvagent")
            AutoPdfCopy.isPdfPath(pl) || pl.contains("batch-pdf") || pl.endsWith("/pdf") -> {
                // A "smart" tab opens the smart screen; "hub" is rewritten to "one" before it
                // reaches the make screen, and any other value is passed on unchanged.
                var tab = AutoPdfCopy.tabFromPath(pl)
                if (tab == "smart") {
                    Intent(context, AutoPdfSmartActivity::class.java).putExtra("pdf_path", p)
                } else {
                    if (tab == "hub") tab = "one"
                    Intent(context, AutoPdfMakeActivity::class.java)
                        .putExtra("pdf_tab", tab)
                        .putExtra("pdf_path", p)
                }
            }
            pl.contains("/me/org") -> Intent(context, MeWorkspaceActivity::class.java)
                .putExtra("me_kind", "org")
                .putExtra("me_title", title ?: "本单位资料")
            pl.contains("/me/sources") -> Intent(context, MeWorkspaceActivity::class.java)
                .putExtra("me_kind", "sources")
                .putExtra("me_title", title ?: "数据源管理")
            // These query checks run before "/me/account", so "/me/account?sub=storage" opens the
            // storage workspace rather than settings.
            pl.contains("sub=defaults") -> Intent(context, MeWorkspaceActivity::class.java)
                .putExtra("me_kind", "defaults")
                .putExtra("me_title", title ?: "扣款函默认值")
            pl.contains("sub=storage") -> Intent(context, MeWorkspaceActivity::class.java)
                .putExtra("me_kind", "storage")
                .putExtra("me_title", title ?: "存储空间")
            pl.contains("/me/account") -> Intent(context, SettingsHostActivity::class.java)
            // Reached only when no earlier rule matched, so "/me/account?sub=notify" goes to
            // settings, not the reminder screen.
            pl.contains("sub=notify") -> Intent(context, LoginRemindActivity::class.java)
            else ->
                Intent(context, NativeFeatureActivity::class.java)
                    .putExtra("feature_path", p)
                    .putExtra("feature_title", title)
                    .putExtra("feature_hint", hint)
        }
    }

    /**
     * Toast text that open shows when the catalog denies a path.
     */
    const val DENY_HINT = "这个功能没给你开通"

    fun open(context: Context, path: String, title: String? = null, hint: String? = null) {
        // The catalog check gets the path exactly as passed in, because normalization happens only
        // inside intentFor; on denial no activity is started.
        if (!FeatureCatalog.allow(path)) {
            Toast.makeText(context, DENY_HINT, Toast.LENGTH_SHORT).show()
            return
        }
        context.startActivity(intentFor(context, path, title, hint))
    }
}

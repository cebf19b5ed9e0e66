/*
 * The phone's own tool screen for the paths NativeFeatureRouter sends here (feature_path,
 * feature_title, feature_hint). NativeFeatureCatalog resolves the path to a Spec, and the Spec's
 * kind picks the form built once in onCreate: bank lookup, company ownership, payroll ledger,
 * template centre and office-template fill, table fill, the PC-folder PDF form, format requests
 * and the generic entry. Deduct letters and expenses are PcToolActivity's modes, so those kinds
 * hand over to it, and workflow paths to WorkflowMonitorActivity. The extension files beside this
 * one (CompanySearchTask, *Payroll*, RenderPdf*, TableFill*Routine, …) do the work; this class
 * holds the state they reach and repaints the parts that change into their own hosts, so typed
 * text survives a refresh.
 */
package com.melteno.pvops.agent

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.melteno.pvops.agent.databinding.ActivityNativeFeatureBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class NativeFeatureActivity : ScaledActivity() {

    /** 可勾选的一项：数据源或办公模板。 */
    data class FillOpt(val id: String, val label: String, val detail: String)

    private lateinit var binding: ActivityNativeFeatureBinding
    /**
     * Resolved once from the path and title; its kind picks both the form onCreate builds and what
     * refreshData loads.
     */
    private lateinit var spec: NativeFeatureCatalog.Spec
    /**
     * Raw path including any query string; officeForm reads kind and ids from it, and the
     * templates kind checks it for office-fill.
     */
    private var featurePath = ""
    /**
     * binding.contentRoot; every form builder appends to it before resultBox and fileHost are
     * added.
     */
    private lateinit var form: LinearLayout

    /** Every kind writes its outcome here; it sits under the form. */
    internal lateinit var resultBox: TextView
    /** The form's main text field (card number, company names, sheet link, PC folder …). */
    internal var primaryInput: EditText? = null
    /** Download, share and preview buttons for the last fill result. */
    private lateinit var fileHost: LinearLayout

    /** Set by the kind chips; the lookup and the next upload use it as it stands then. */
    internal var pendingBankKind = "card"

    /**
     * Reset to empty at the start of each query that needs the network; painted after
     * companyLocal.
     */
    internal var companyGroups: List<CompanyOwnershipLogic.LookupGroup> = emptyList()
    /**
     * Read from the PC again by refreshData; queryCompany answers any name found here without a
     * request.
     */
    internal var companySaved: List<CompanyOwnershipLogic.SavedRow> = emptyList()
    /** Names answered from the saved records, so they are not asked again. */
    private var companyLocal: List<CompanyOwnershipLogic.LookupGroup> = emptyList()
    /**
     * Set by queryCompany together with disabling the button; while it is true, further queries
     * are ignored.
     */
    internal var companyBusy = false
    internal var companyQueryBtn: TextView? = null
    private var companyResultHost: LinearLayout? = null
    private var companySavedHost: LinearLayout? = null

    private var payrollHost: LinearLayout? = null
    /**
     * Slots 0, 1 and 2 hold name, gross and deduct; savePayroll's destructuring and the 修改 button
     * rely on that order.
     */
    private val payrollFields = arrayOfNulls<EditText>(3)
    /** Id of the person being edited; blank adds a new one. */
    private var payrollEditId = ""

    private var templateHost: LinearLayout? = null
    private var previewHost: LinearLayout? = null
    /**
     * Raw automationTemplates answer; templateAreas reads it on every paint.
     */
    private var templateData: JSONObject? = null
    /**
     * Id of the chosen area; paintTemplates falls back to the first area when this one is gone.
     */
    private var templateCategory = ""
    /**
     * Non-empty only once officeForm has run, which makes refreshData skip the template-centre
     * load.
     */
    private var officeKind = ""
    /**
     * Ticked sub-template ids, all of them at first; runSuite sends them in officeOpts order.
     */
    private val officeChosen = LinkedHashSet<String>()
    private var officeOpts: List<FillOpt> = emptyList()

    /**
     * Current data sources; loadFillOpts replaces the list on each refresh.
     */
    private var fillOpts: List<FillOpt> = emptyList()
    /**
     * Ids of ticked sources. loadFillOpts drops ids that no longer exist, and smart fill,
     * upload-and-run and 再填一次 send the set as a list.
     */
    internal val fillSources = LinkedHashSet<String>()
    private var sourceHost: LinearLayout? = null
    /**
     * inspect_id from the last successful inspect, kept so a later fill can refer to it.
     */
    internal var tableFillInspectId = ""
    /**
     * Headers ticked for filling; cleared on each inspect and refilled with the columns that have
     * empty cells.
     */
    internal val tableFillSelected = LinkedHashSet<String>()
    /**
     * Captions painted as chips; paintColumns takes the header as the text before the first " · ".
     */
    private var tableColumns: List<String> = emptyList()
    private var columnHost: LinearLayout? = null
    private var historyHost: LinearLayout? = null
    private var queryInput: EditText? = null

    internal var lastPdfJobId = ""

    /** What to do with the next picked file; set just before the picker opens. */
    private var pendingPick: (suspend (Uri) -> Unit)? = null
    /**
     * Takes pendingPick exactly once: it is cleared whether or not a file came back, so a
     * cancelled pick leaves no stale action behind.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val then = pendingPick
        pendingPick = null
        // The action is a suspend function, so it runs in lifecycleScope.
        if (uri != null && then != null) lifecycleScope.launch { then(uri) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        featurePath = intent.getStringExtra(EXTRA_PATH).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE)
        spec = NativeFeatureCatalog.resolve(featurePath, title)
        // 扣款函、发票整理是 PcToolActivity 的模式，它按同一路径选模式。
        if (spec.kind == NativeFeatureCatalog.Kind.DEDUCT || spec.kind == NativeFeatureCatalog.Kind.EXPENSES) {
            startActivity(Intent(this, PcToolActivity::class.java)
                .putExtra(PcToolActivity.EXTRA_PATH, featurePath)
                .putExtra(PcToolActivity.EXTRA_TITLE, title))
            finish()
            return
        }
        // 工作流路径打开工作台卡片的同一个工作流监控页。
        if (WorkflowCopy.isWorkflowPath(featurePath)) {
            startActivity(Intent(this, WorkflowMonitorActivity::class.java))
            finish()
            return
        }
        binding = ActivityNativeFeatureBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A non-blank title extra wins over the catalogue title; the hint extra is treated the
        // same way below.
        val shown = title?.takeIf { it.isNotBlank() } ?: spec.title
        this.title = shown
        binding.pageTitle.text = shown
        binding.pageHint.text = intent.getStringExtra(EXTRA_HINT)?.takeIf { it.isNotBlank() } ?: spec.hint
        binding.btnBack.setOnClickListener { finish() }
        binding.pageOverflow.visibility = View.GONE
        binding.loadOverlay.visibility = View.GONE
        binding.contentScroll.visibility = View.VISIBLE
        form = binding.contentRoot
        // Both are created before the kind's form because builders such as genericForm already
        // write to resultBox; they are appended afterwards so they sit below the form.
        resultBox = SoftUi.resultBox(this)
        fileHost = column()
        when (spec.kind) {
            NativeFeatureCatalog.Kind.BANK -> bankForm()
            NativeFeatureCatalog.Kind.COMPANY -> companyForm()
            NativeFeatureCatalog.Kind.PAYROLL -> payrollForm()
            // The template kind has two forms; a path containing office-fill, in any letter case,
            // gets the office-template fill.
            NativeFeatureCatalog.Kind.TEMPLATES -> if (featurePath.lowercase().contains("office-fill")) officeForm() else templateForm()
            NativeFeatureCatalog.Kind.TABLE_FILL -> tableFillForm()
            NativeFeatureCatalog.Kind.BATCH_PDF -> pdfForm()
            NativeFeatureCatalog.Kind.FORMAT_AI -> formatForm()
            else -> genericForm()
        }
        form.addView(resultBox)
        form.addView(fileHost)
        setDataBanner("已就绪")
        // Pull-to-refresh and the first load both go through reload.
        PullRefresh.attach(binding.contentRefresh) { reload() }
        reload()
    }

    internal fun setDataBanner(msg: String) = ReadyCorner.applyTo(binding.pageReady, msg)

    /**
     * The spinner is stopped in finally even when refreshData throws.
     */
    private fun reload() {
        lifecycleScope.launch {
            try { refreshData() } finally { PullRefresh.stop(binding.contentRefresh) }
        }
    }

    /** Loads what the current kind lists from the PC and repaints it. */
    internal suspend fun refreshData() {
        when (spec.kind) {
            NativeFeatureCatalog.Kind.COMPANY -> {
                // Saved owner records are parsed and repainted; they are also the local answers
                // queryCompany uses.
                companySaved = CompanyOwnershipLogic.parseSaved(ApiClient.companyOwners(this))
                paintCompanySaved()
            }
            // Payroll is fetched on Dispatchers.IO through io; the other kinds call ApiClient
            // directly.
            NativeFeatureCatalog.Kind.PAYROLL -> paintPayroll(io { ApiClient.getWorkspaceJson(this, PAYROLL_PATH) })
            // Skipped for the office form, which has no template list to show.
            NativeFeatureCatalog.Kind.TEMPLATES -> if (officeKind.isEmpty()) {
                templateData = ApiClient.automationTemplates(this)
                paintTemplates()
                loadFillOpts()
            }
            NativeFeatureCatalog.Kind.TABLE_FILL -> {
                loadFillOpts()
                paintHistory(ApiClient.tableFillHistory(this, 20))
            }
            // The PDF form refreshes by browsing the PC folder again.
            NativeFeatureCatalog.Kind.BATCH_PDF -> renderPdfFormResult()
            else -> Unit
        }
    }

    /** ok → okText (with the PC's hint under it); otherwise the hint, or that the PC is away. */
    internal fun showToolResult(o: JSONObject?, okText: String) {
        // A null answer means the PC was not reached. An ok answer whose hint is blank or equals
        // okText shows okText alone, e.g. 已删除.
        val ok = o?.optBoolean("ok", false) == true
        val hint = o?.optString("hint").orEmpty()
        resultBox.text = when {
            o == null -> "电脑没连上"
            ok -> if (hint.isBlank() || hint == okText) okText else "$okText\n$hint"
            else -> hint.ifBlank { "没有完成" }
        }
        setDataBanner(if (ok) "已完成" else "没有完成")
    }

    // ---------------------------------------------------------------- bank

    private fun bankForm() {
        // Any file type; the picked URI goes to uploadPickedBankFile.
        form.addView(SoftUi.uploadPlus(this, "上传卡号或银联号文件") { pick(arrayOf("*/*")) { uploadPickedBankFile(it) } })
        // Digits-only keyboard for card and UnionPay numbers.
        val input = SoftUi.insetField(this, "卡号或银联号").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        primaryInput = input
        form.addView(input)
        val kinds = SoftUi.oneLineChips(this)
        // Repaints only the kind chips, so the typed number stays.
        fun paintKinds() {
            kinds.removeAllViews()
            listOf("card" to "卡号查开户行", "unionpay" to "银联号查开户行").forEach { (k, label) ->
                SoftUi.addOneLineChip(kinds, SoftUi.chip(this, label, pendingBankKind == k) { pendingBankKind = k; paintKinds() })
            }
        }
        paintKinds()
        form.addView(kinds)
        form.addView(SoftUi.actionBtn(this, "查询", true, true) {
            val no = input.text.toString().trim()
            // 没填号码不发请求。
            if (no.isEmpty()) {
                Toast.makeText(this, "请输入卡号或银联号", Toast.LENGTH_SHORT).show()
                return@actionBtn
            }
            setDataBanner("正在查询")
            // The kind is read at the moment the button is pressed.
            lifecycleScope.launch { showBankResult(bankLookup(this@NativeFeatureActivity, no, pendingBankKind)) }
        })
    }

    internal fun showBankResult(r: JSONObject?) {
        if (r == null) {
            setDataBanner("电脑没连上")
            resultBox.text = "电脑没连上，没有查到。"
            return
        }
        // A reached PC's hint shows first. Then comes either the whole object as one line, when
        // there is no items array, or one line per item; trim drops the last newline.
        setDataBanner(if (r.optBoolean("ok", false)) "已查到" else "没有查到")
        val rows = r.optJSONArray("items")
        resultBox.text = buildString {
            r.optString("hint").takeIf { it.isNotBlank() }?.let { appendLine(it) }
            if (rows == null) appendLine(bankLine(r))
            else for (i in 0 until rows.length()) rows.optJSONObject(i)?.let { appendLine(bankLine(it)) }
        }.trim()
    }

    /**
     * Joins the non-blank parts with " · "; card N, bank B, no type and UnionPay number U give N ·
     * B · 银联号 U.
     */
    private fun bankLine(o: JSONObject): String = listOf(
        o.optString("card_no"), o.optString("bank"), o.optString("card_type"),
        o.optString("unionpay_no").let { if (it.isBlank()) "" else "银联号 $it" },
    ).filter { it.isNotBlank() }.joinToString(" · ")

    // ---------------------------------------------------------------- company

    private fun companyForm() {
        val input = SoftUi.insetField(this, CompanyOwnershipLogic.KEYWORD_HINT).apply {
            minLines = 3
            gravity = Gravity.TOP or Gravity.START
        }
        primaryInput = input
        form.addView(input)
        val query = SoftUi.actionBtn(this, "查询", true, true) { queryCompany(input.text.toString()) }
        companyQueryBtn = query
        form.addView(query)
        companyResultHost = column().also(form::addView)
        form.addView(SoftUi.sectionLabel(this, "已登记的资方"))
        companySavedHost = column().also(form::addView)
    }

    /** 先查本机已经查过的记录，没有再问工商股东。 */
    private fun queryCompany(raw: String) {
        if (companyBusy) return
        // parseQueries splits and checks the typed names; a failed plan only shows its message.
        val plan = CompanyOwnershipLogic.parseQueries(raw)
        if (!plan.ok) {
            Toast.makeText(this, plan.message, Toast.LENGTH_SHORT).show()
            return
        }
        // Keyed by company; a repeated company keeps its last saved row.
        val known = companySaved.associateBy { it.company }
        // Each name already saved becomes a hint-only group with one row from the saved owner,
        // with no request needed.
        companyLocal = plan.names.mapNotNull { name ->
            known[name]?.let {
                CompanyOwnershipLogic.LookupGroup(name, it.company, true, "本机已有记录",
                    listOf(CompanyOwnershipLogic.MatchRow(it.company, it.owner, false, "")))
            }
        }
        val rest = plan.names.filter { it !in known }
        // Old network results are cleared so they do not show beside the new local ones.
        companyGroups = emptyList()
        // Every name was answered locally, so the results are painted without a request.
        if (rest.isEmpty()) {
            paintCompanyResults()
            setDataBanner("已查到")
            return
        }
        companyBusy = true
        companyQueryBtn?.text = "查询中"
        companyQueryBtn?.isEnabled = false
        // Only the names not yet saved are searched.
        lifecycleScope.launch { runCompanySearchTask(plan.copy(names = rest)) }
    }

    internal fun paintCompanyResults() {
        val host = companyResultHost ?: return
        host.removeAllViews()
        // Local answers come first, then those from the search.
        for (g in companyLocal + companyGroups) {
            // The label shows queried → company only when the search resolved the name to another
            // company.
            host.addView(SoftUi.sectionLabel(this, if (g.company == g.queried) g.company else "${g.queried} → ${g.company}"))
            val box = SoftUi.insetPanel(this)
            if (g.hintOnly || g.hint.isNotBlank()) box.addView(line(g.hint))
            for (row in g.matches) {
                // Rows with a known owner are one line. Rows missing one get a capital field and a
                // button that reads that field when tapped.
                if (!row.missingOwner) {
                    box.addView(line("${row.shareholderCompany} → ${row.owner}"))
                    continue
                }
                box.addView(line(listOf(row.shareholderCompany, row.hint).filter { it.isNotBlank() }.joinToString(" · ")))
                val capital = SoftUi.insetField(this, CompanyOwnershipLogic.CAPITAL_HINT)
                box.addView(capital)
                box.addView(SoftUi.compactBtn(this, "登记资方") { saveCompanyOwner(row, capital.text.toString()) })
            }
            host.addView(box)
        }
    }

    private fun saveCompanyOwner(row: CompanyOwnershipLogic.MatchRow, capital: String) {
        // saveRequest checks the row and the typed capital; an invalid request only shows a toast.
        val req = CompanyOwnershipLogic.saveRequest(row, capital)
        if (!req.ok) {
            Toast.makeText(this, req.message, Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            val r = companySaveOwnerBody(this@NativeFeatureActivity, req.shareholderCompany, req.capital)
            showToolResult(r, "已登记 ${req.shareholderCompany} → ${req.capital}")
            // Reloads the saved list so the new owner shows and later queries answer it locally.
            refreshData()
        }
    }

    internal fun paintCompanySaved() {
        val host = companySavedHost ?: return
        host.removeAllViews()
        // An empty list shows 还没有登记.
        if (companySaved.isEmpty()) host.addView(line("还没有登记"))
        companySaved.forEach { host.addView(line(CompanyOwnershipLogic.savedLine(it))) }
    }

    // ---------------------------------------------------------------- payroll

    private fun payrollForm() {
        form.addView(SoftUi.uploadPlus(this, "导入名单表格") { pick(TableFillCopy.OPEN_MIME) { importPayrollFile(it) } })
        val name = SoftUi.insetField(this, "姓名")
        val gross = SoftUi.insetField(this, "应发")
        val deduct = SoftUi.insetField(this, "扣款")
        // Decimal keyboard for the two amounts.
        listOf(gross, deduct).forEach { it.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
        payrollFields[0] = name; payrollFields[1] = gross; payrollFields[2] = deduct
        primaryInput = name
        form.addView(name)
        form.addView(SoftUi.twoCol(this, gross, deduct))
        form.addView(SoftUi.actionBtn(this, "保存（实发自动算）", true, true) { savePayroll() })
        form.addView(SoftUi.actionBtn(this, "导出到电脑桌面", false, true) {
            lifecycleScope.launch {
                // Export posts an empty JSON body to PAYROLL_PATH/export on IO.
                val r = io { ApiClient.postWorkspaceJson(this@NativeFeatureActivity, "$PAYROLL_PATH/export", JSONObject()) }
                showToolResult(r, "已导出到电脑桌面")
            }
        })
        payrollHost = column().also(form::addView)
    }

    private fun savePayroll() {
        // Reads the three fields in slot order; a null field reads as empty.
        val (name, gross, deduct) = payrollFields.map { it?.text?.toString()?.trim().orEmpty() }
        if (name.isEmpty()) {
            Toast.makeText(this, "请填写姓名", Toast.LENGTH_SHORT).show()
            return
        }
        val body = JSONObject().put("name", name).put("gross", gross).put("deduct", deduct)
        // An id is sent only when 修改 chose a row, so the PC updates that person instead of adding
        // one.
        if (payrollEditId.isNotBlank()) body.put("id", payrollEditId)
        // Cleared before sending, so the next save adds a new person unless 修改 is tapped again.
        payrollEditId = ""
        lifecycleScope.launch { savePayrollAndRefresh(body) }
    }

    private fun paintPayroll(data: JSONObject?) {
        val host = payrollHost ?: return
        host.removeAllViews()
        val items = data?.optJSONArray("items")
        // An answer that is null or not ok sets the banner but still paints a count, 0 when there
        // are no items.
        if (data == null || !data.optBoolean("ok", false)) setDataBanner("电脑没连上")
        host.addView(SoftUi.sectionLabel(this, "台账 ${items?.length() ?: 0} 人"))
        for (o in objects(items)) {
            val id = o.optString("id")
            host.addView(line("${o.optString("name")} · 应发 ${o.optString("gross")} · 扣款 ${o.optString("deduct")} · 实发 ${o.optString("net_pay")}"))
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(SoftUi.compactBtn(this, "修改") {
                // Fills the three fields from this row and remembers its id for the next save.
                payrollEditId = id
                listOf("name", "gross", "deduct").forEachIndexed { i, k -> payrollFields[i]?.setText(o.optString(k)) }
            })
            row.addView(SoftUi.compactBtn(this, "删除") {
                // Deletion waits for a confirmation.
                ask("删除 ${o.optString("name")}？") { lifecycleScope.launch { deletePayrollAndRefresh(id) } }
            })
            host.addView(row)
        }
    }

    // ---------------------------------------------------------------- template centre

    private fun templateForm() {
        // "new" as the id asks for a new template; 替换 below passes the template's own id.
        form.addView(SoftUi.uploadPlus(this, "上传新模板") { pick(arrayOf("*/*")) { pickSpreadsheetResult("new", it) } })
        templateHost = column().also(form::addView)
        previewHost = column().also(form::addView)
        form.addView(SoftUi.sectionLabel(this, "智能填写"))
        val query = SoftUi.insetField(this, "说要填什么，按本分类的模板从数据源填")
        primaryInput = query
        form.addView(query)
        sourceHost = column().also(form::addView)
        // First pass without confirmation; smartFill asks and repeats itself when the PC wants
        // one.
        form.addView(SoftUi.actionBtn(this, "智能填写", true, true) { smartFill(query.text.toString().trim(), false) })
    }

    private data class TplArea(val id: String, val label: String, val items: List<JSONObject>)

    /** areas → platforms → items, as TemplateSheetActivity reads them. */
    private fun templateAreas(data: JSONObject?): List<TplArea> = objects(data?.optJSONArray("areas")).map { ar ->
        val items = objects(ar.optJSONArray("platforms")).flatMap { objects(it.optJSONArray("items")) }
            .filter { it.optString("id").isNotBlank() }
        TplArea(ar.optString("id"), ar.optString("label").ifBlank { ar.optString("name") }.ifBlank { ar.optString("id") }, items)
    }

    private fun paintTemplates() {
        val host = templateHost ?: return
        host.removeAllViews()
        val areas = templateAreas(templateData)
        if (areas.isEmpty()) {
            host.addView(line(templateData?.optString("hint").orEmpty().ifBlank { "还没有模板" }))
            return
        }
        // Keeps the selection valid after a reload; this is also what lets first below always find
        // an area.
        if (areas.none { it.id == templateCategory }) templateCategory = areas.first().id
        host.addView(SoftUi.sectionLabel(this, "分类"))
        val chips = SoftUi.wrapChips(this)
        host.addView(chips)
        areas.forEach { a ->
            SoftUi.addWrapChip(chips, SoftUi.chip(this, "${a.label} ${a.items.size}", a.id == templateCategory) {
                templateCategory = a.id
                paintTemplates()
            })
        }
        val area = areas.first { it.id == templateCategory }
        host.addView(SoftUi.actionBtn(this, "整类查看", false, true) { TemplateSheetActivity.openArea(this, area.id, area.label) })
        for (item in area.items) {
            val id = item.optString("id")
            val name = item.optString("name").ifBlank { item.optString("label").ifBlank { id } }
            // Tapping a name opens that one template.
            host.addView(line(name).apply { setOnClickListener { TemplateSheetActivity.openOne(this@NativeFeatureActivity, id, name) } })
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(SoftUi.compactBtn(this, "预览") {
                val target = previewHost ?: return@compactBtn
                lifecycleScope.launch {
                    // The preview paints into previewHost, below the list.
                    TemplateSheetUi.paint(this@NativeFeatureActivity, target, ApiClient.templateShelfPreview(this@NativeFeatureActivity, id), name, OpenTemplateUrlHandler(this@NativeFeatureActivity))
                }
            })
            row.addView(SoftUi.compactBtn(this, "表头") { editHeaders(id, name) })
            row.addView(SoftUi.compactBtn(this, "替换") { pick(arrayOf("*/*")) { pickSpreadsheetResult(id, it) } })
            row.addView(SoftUi.compactBtn(this, "删除") {
                ask("删除模板「$name」？") {
                    lifecycleScope.launch {
                        showToolResult(templateShelfDeleteRequest(this@NativeFeatureActivity, id), "已删除")
                        refreshData()
                    }
                }
            })
            host.addView(row)
        }
    }

    private fun editHeaders(id: String, name: String) {
        lifecycleScope.launch {
            // Headers are read from the preview answer and listed one per line; no headers gives
            // an empty field.
            val headers = ApiClient.templateShelfPreview(this@NativeFeatureActivity, id).optJSONArray("headers")
            val field = SoftUi.insetField(this@NativeFeatureActivity, "一行一个表头").apply {
                minLines = 4
                setText((0 until (headers?.length() ?: 0)).joinToString("\n") { headers!!.optString(it) })
            }
            val dlg = AlertDialog.Builder(this@NativeFeatureActivity)
                .setTitle("改表头 · $name")
                .setView(field)
                .setPositiveButton("覆盖") { _, _ ->
                    val next = field.text.toString().split('\n').map { it.trim() }
                    lifecycleScope.launch { saveTemplateHeadersAndToast(id, next) }
                }
                .setNegativeButton("返回", null)
                .create()
            SoftUi.showChoices(dlg)
        }
    }

    /**
     * Sends the chosen category, the ticked sources and the query. When the first pass answers
     * needs_confirm, the hint is asked and a yes repeats the call with confirm true, which cannot
     * ask again.
     */
    private fun smartFill(query: String, confirm: Boolean) {
        setDataBanner("正在填写")
        lifecycleScope.launch {
            val r = ApiClient.templateSmartFill(this@NativeFeatureActivity, templateCategory, fillSources.toList(), query, confirm)
            showFillResult(r)
            if (!confirm && r.optBoolean("needs_confirm")) ask(r.optString("hint").ifBlank { "按上面的结果填写？" }) { smartFill(query, true) }
        }
    }

    // ---------------------------------------------------------------- office-template fill

    private fun officeForm() {
        // featurePath is read as a URI for its query: ?kind=K&ids=a, b gives officeKind K and ids
        // a and b, and without ids a lone id parameter is used.
        val q = Uri.parse(featurePath)
        // A blank kind falls back to the catalogue title.
        officeKind = q.getQueryParameter("kind").orEmpty().ifBlank { spec.title }
        val ids = q.getQueryParameter("ids").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { listOfNotNull(q.getQueryParameter("id")) }
        // 卡片记下的子模板带名称和格式；没有时只有 id。
        officeOpts = FeatureCatalog.customOffice.firstOrNull { it.id == "office:$officeKind" }?.subs
            ?.map { FillOpt(it.id, it.name, it.format) } ?: ids.map { FillOpt(it, it, "") }
        // Every template starts ticked.
        officeChosen.addAll(officeOpts.map { it.id })
        form.addView(SoftUi.uploadPlus(this, "上传名单表格，按模板填写") { pick(TableFillCopy.OPEN_MIME) { pickSpreadsheetResult("office:$officeKind", it) } })
        form.addView(SoftUi.sectionLabel(this, "要填的模板"))
        val chips = SoftUi.wrapChips(this)
        fun paintChips() {
            chips.removeAllViews()
            officeOpts.forEach { o ->
                val label = if (o.detail.isBlank()) o.label else "${o.label} · ${o.detail}"
                SoftUi.addWrapChip(chips, SoftUi.chip(this, label, o.id in officeChosen) {
                    // remove returns false for an unticked id, which is then added, so each tap
                    // toggles.
                    if (!officeChosen.remove(o.id)) officeChosen.add(o.id)
                    paintChips()
                })
            }
        }
        paintChips()
        form.addView(chips)
        val text = SoftUi.insetField(this, "或粘贴订单号、户名，一行一户").apply { minLines = 3 }
        primaryInput = text
        form.addView(text)
        form.addView(SoftUi.actionBtn(this, "开始填写", true, true) { runSuite(text.text.toString(), false) })
    }

    private fun runSuite(text: String, confirmBlank: Boolean) {
        // Ticked ids in officeOpts order; the first is sent as the main id, or an empty string
        // when nothing is ticked.
        val ids = officeOpts.map { it.id }.filter { it in officeChosen }
        setDataBanner("正在填写")
        lifecycleScope.launch {
            val r = runTemplateSuiteRequest(ids.firstOrNull().orEmpty(), ids, this@NativeFeatureActivity, null, text, emptyMap(), confirmBlank)
            showFillResult(r)
            // The same two-pass confirmation as smartFill, here for blank items.
            if (!confirmBlank && r?.optBoolean("needs_confirm") == true) {
                ask(r.optString("hint").ifBlank { "有空着的项，留空仍生成？" }) { runSuite(text, true) }
            }
        }
    }

    // ---------------------------------------------------------------- table fill

    private fun tableFillForm() {
        val url = SoftUi.insetField(this, TableFillCopy.URL_HINT)
        primaryInput = url
        val query = SoftUi.insetField(this, TableFillCopy.QUERY_HINT)
        queryInput = query
        form.addView(SoftUi.sectionLabel(this, TableFillCopy.ONLINE))
        form.addView(url)
        form.addView(SoftUi.actionBtn(this, TableFillCopy.INSPECT, false, true) {
            // withUrl checks the link first; the routine then does the inspect.
            withUrl(url) { TableFillInspectRoutine(this, it).execute() }
        })
        columnHost = column().also(form::addView)
        sourceHost = column().also(form::addView)
        form.addView(query)
        form.addView(SoftUi.actionBtn(this, TableFillCopy.FILL, true, true) {
            withUrl(url) { TableFillOnlineRoutine(this, it).execute() }
        })
        form.addView(SoftUi.actionBtn(this, "按描述填表", false, true) {
            val q = query.text.toString().trim()
            // The described fill needs text; without it only a toast shows.
            if (q.isEmpty()) {
                Toast.makeText(this, "先写要填什么", Toast.LENGTH_SHORT).show()
                return@actionBtn
            }
            setDataBanner("正在填写")
            lifecycleScope.launch { showFillResult(ApiClient.tableFillFromQuery(this@NativeFeatureActivity, q)) }
        })
        form.addView(SoftUi.sectionLabel(this, TableFillCopy.FILE))
        form.addView(SoftUi.uploadPlus(this, "上传要填的表格") {
            pick(TableFillCopy.OPEN_MIME) {
                setDataBanner("正在填写")
                // Uploads the table and runs the fill with the ticked sources and the current
                // query, then refreshes so the history lists the new job.
                showFillResult(ApiClient.tableFillUploadAndRun(this, it, true, fillSources.toList(), query.text.toString().trim()))
                refreshData()
            }
        })
        historyHost = column().also(form::addView)
    }

    private fun withUrl(field: EditText, then: suspend (String) -> Unit) {
        val url = field.text.toString().trim()
        // An empty link shows the hint as a toast and leaves the banner unchanged.
        if (url.isEmpty()) {
            Toast.makeText(this, TableFillCopy.URL_HINT, Toast.LENGTH_SHORT).show()
            return
        }
        setDataBanner("正在填充")
        lifecycleScope.launch { then(url) }
    }

    internal fun showInspectResult(resp: JSONObject?) {
        if (resp == null || !resp.optBoolean("ok", false)) {
            setDataBanner("抓取失败")
            resultBox.text = resp?.optString("hint").orEmpty().ifBlank { "电脑没连上" }
            return
        }
        tableFillInspectId = resp.optString("inspect_id")
        val cols = resp.optJSONArray("columns")
        val captions = mutableListOf<String>()
        // Each inspect starts a fresh selection.
        tableFillSelected.clear()
        for (i in 0 until (cols?.length() ?: 0)) {
            val o = cols!!.optJSONObject(i)
            // A column may be an object with a header or a plain string; blank headers are
            // skipped.
            val header = o?.optString("header") ?: cols.optString(i)
            if (header.isBlank()) continue
            val empty = o?.optInt("empty_count") ?: 0
            // has_empty falls back to empty_count > 0, so {header: A, empty_count: 2} counts as
            // having empty cells and is ticked.
            val hasEmpty = o?.optBoolean("has_empty", empty > 0) ?: false
            captions += TableFillCopy.columnCaption(header, empty, hasEmpty)
            // 有空格的列默认勾上。
            if (hasEmpty) tableFillSelected += header
        }
        tableColumns = captions
        paintColumns()
        setDataBanner("已就绪")
        // Without a hint the caption count is shown, e.g. 抓到 5 列.
        resultBox.text = resp.optString("hint").ifBlank { "抓到 ${captions.size} 列" }
    }

    private fun paintColumns() {
        val host = columnHost ?: return
        host.removeAllViews()
        // No columns means no section at all.
        if (tableColumns.isEmpty()) return
        host.addView(SoftUi.sectionLabel(this, "待填列"))
        val chips = SoftUi.wrapChips(this)
        host.addView(chips)
        tableColumns.forEach { caption ->
            val header = caption.substringBefore(" · ")
            SoftUi.addWrapChip(chips, SoftUi.chip(this, caption, header in tableFillSelected) {
                // The same remove-or-add toggle as the other chip rows, keyed by header.
                if (!tableFillSelected.remove(header)) tableFillSelected += header
                paintColumns()
            })
        }
    }

    private fun paintHistory(data: JSONObject?) {
        val host = historyHost ?: return
        host.removeAllViews()
        val items = objects(data?.optJSONArray("items"))
        // An empty history paints nothing, not even the label.
        if (items.isEmpty()) return
        host.addView(SoftUi.sectionLabel(this, "历史记录"))
        for (o in items) {
            val jobId = o.optString("job_id")
            host.addView(line(listOf(o.optString("name").ifBlank { jobId }, o.optString("hint")).filter { it.isNotBlank() }.joinToString(" · ")))
            // Only rows with a job_id can be run again; the query field is read at tap time and
            // sent with the ticked sources.
            if (jobId.isNotBlank()) host.addView(SoftUi.compactBtn(this, "再填一次") {
                setDataBanner("正在填充")
                lifecycleScope.launch {
                    val q = queryInput?.text?.toString()?.trim().orEmpty()
                    showFillResult(ApiClient.tableFillRun(fillSources.toList(), this@NativeFeatureActivity, jobId, q))
                }
            })
        }
    }

    /** Fill results of table fill, smart fill and the office suite: hint, filled and missed lines, the file. */
    internal fun showFillResult(resp: JSONObject?) {
        // Old file buttons go first, so a failed or file-less result leaves none behind.
        fileHost.removeAllViews()
        if (resp == null) {
            setDataBanner("电脑没连上")
            resultBox.text = "电脑没连上"
            return
        }
        val ok = resp.optBoolean("ok", false)
        val filled = texts(resp.optJSONArray("filled"))
        val missed = texts(resp.optJSONArray("unfilled"))
        setDataBanner(if (ok) "已完成" else "没有完成")
        // Hint, filled lines and missed lines, with blanks dropped; if all are blank, an ok answer
        // shows 已交给电脑.
        resultBox.text = listOf(resp.optString("hint"), filled, missed).filter { it.isNotBlank() }
            .joinToString("\n").ifBlank { if (ok) "已交给电脑" else "没有完成" }
        if (filled.isNotBlank() || missed.isNotBlank()) {
            // The preview button appears only when there is a filled or missed line to show.
            fileHost.addView(SoftUi.actionBtn(this, "填写结果", false, true) { FillPreviewActivity.open(this, filled, missed) })
        }
        val url = resp.optString("download_url")
        // Without download_url there are no share or save buttons.
        if (url.isBlank()) return
        val name = TableFillCopy.downloadName(resp.optString("file_name").ifBlank { resp.optString("filename") })
        // Downloads again on each tap; a null download shows 下载失败, otherwise the message the
        // action returns.
        fun withBytes(then: (ByteArray) -> String) = lifecycleScope.launch {
            val bytes = ApiClient.downloadPvAgentFile(this@NativeFeatureActivity, url)
            Toast.makeText(this@NativeFeatureActivity, if (bytes == null) "下载失败" else then(bytes), Toast.LENGTH_LONG).show()
        }
        fileHost.addView(SoftUi.actionBtn(this, TableFillCopy.SHARE, true, true) {
            withBytes { WeChatShare.sendBytes(this, name, it, TableFillCopy.mimeFor(name)) }
        })
        fileHost.addView(SoftUi.actionBtn(this, TableFillCopy.DOWNLOAD, false, true) {
            withBytes { WeChatShare.saveToDownloads(this, name, it) }
        })
    }

    // ---------------------------------------------------------------- data sources (table fill, smart fill)

    private suspend fun loadFillOpts() {
        // Sources with enabled false are left out; a missing enabled counts as on.
        val items = objects(ApiClient.uploadSources(this).optJSONArray("items")).filter { it.optBoolean("enabled", true) }
        // Ids fall back to file_id and labels to filename, then to the id; entries still without
        // an id are dropped.
        val next = items.map { o ->
            val id = o.optString("id").ifBlank { o.optString("file_id") }
            FillOpt(id, o.optString("name").ifBlank { o.optString("filename").ifBlank { id } }, o.optString("platform"))
        }.filter { it.id.isNotBlank() }
        // 选项没变时保留勾选和界面。
        val before = fillOpts.joinToString("|", transform = FillOptPrevFormatter)
        val now = next.joinToString("|", transform = FillOptSignatureFormatter)
        fillOpts = next
        if (before == now && sourceHost?.childCount != 0) return
        // Ticks for sources that vanished are dropped before repainting.
        fillSources.retainAll(next.map { it.id }.toSet())
        paintSources()
    }

    private fun paintSources() {
        val host = sourceHost ?: return
        host.removeAllViews()
        host.addView(SoftUi.sectionLabel(this, TableFillCopy.SOURCES))
        if (fillOpts.isEmpty()) {
            // With no sources, a line from SourcePhone.DETAIL shows instead of chips.
            host.addView(line(SourcePhone.DETAIL))
            return
        }
        val chips = SoftUi.wrapChips(this)
        host.addView(chips)
        fillOpts.forEach { o ->
            val on = o.id in fillSources
            SoftUi.addWrapChip(chips, SoftUi.chip(this, "${o.label} · ${TableFillCopy.sourceState(on)}", on) {
                if (!fillSources.remove(o.id)) fillSources += o.id
                paintSources()
            })
        }
    }

    // ---------------------------------------------------------------- PDF on the PC, format, generic

    private fun pdfForm() {
        // The PC folder and naming rule are read when a button is pressed, not kept in fields.
        val dir = SoftUi.insetField(this, "电脑导出目录")
        val rule = SoftUi.insetField(this, "命名规则")
        primaryInput = dir
        form.addView(dir)
        form.addView(rule)
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Browsing, refreshing jobs and the desktop import each run their own request in
        // lifecycleScope.
        row.addView(SoftUi.compactBtn(this, "浏览电脑目录") { lifecycleScope.launch { renderPdfFormResult() } })
        row.addView(SoftUi.compactBtn(this, "导入桌面") { lifecycleScope.launch { RenderPdfFormImportDesktop(this@NativeFeatureActivity).execute() } })
        row.addView(SoftUi.compactBtn(this, "刷新任务") { lifecycleScope.launch { renderPdfJobsResult() } })
        form.addView(row)
        form.addView(SoftUi.actionBtn(this, "电脑生成 PDF", true, true) {
            lifecycleScope.launch { RenderPdfFormRender(this@NativeFeatureActivity, dir.text.toString().trim()).execute() }
        })
        form.addView(SoftUi.actionBtn(this, "回传到手机", false, true) { lifecycleScope.launch { RenderPdfFormDownload(this@NativeFeatureActivity).execute() } })
        form.addView(SoftUi.actionBtn(this, "保存电脑路径", false, true) {
            lifecycleScope.launch { renderPdfPrefsResult(dir.text.toString().trim(), rule.text.toString().trim()) }
        })
    }

    private fun formatForm() {
        form.addView(SoftUi.uploadPlus(this, "选择文件") { pick(arrayOf("*/*")) { onFilePicked() } })
        val ins = SoftUi.insetField(this, "要怎么改，写给电脑").apply { minLines = 3 }
        primaryInput = ins
        form.addView(ins)
        form.addView(SoftUi.actionBtn(this, "提交电脑", true, true) {
            // The instruction is required here; the picked file goes through onFilePicked
            // separately.
            val text = ins.text.toString().trim()
            if (text.isEmpty()) {
                Toast.makeText(this, "先写要怎么改", Toast.LENGTH_SHORT).show()
                return@actionBtn
            }
            lifecycleScope.launch { renderFormatFormResult(text) }
        })
    }

    private fun genericForm() {
        form.addView(SoftUi.uploadPlus(this, "选择文件") { pick(arrayOf("*/*")) { onFilePicked() } })
        // The generic form has only the picker, and the catalogue hint fills the result box.
        resultBox.text = spec.hint
    }

    // ---------------------------------------------------------------- small pieces

    private fun pick(mime: Array<String>, then: suspend (Uri) -> Unit) {
        // Only one pending action is kept; a second pick before the first returns replaces it.
        pendingPick = then
        pickFile.launch(mime)
    }

    private fun ask(message: String, onYes: () -> Unit) {
        val dlg = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("确定") { _, _ -> onYes() }
            .setNegativeButton("返回", null)
            .create()
        // Yes runs onYes, while 返回 only closes the dialog.
        SoftUi.showChoices(dlg)
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun line(text: String) = TextView(this).apply {
        this.text = text
        textSize = 15f
        setTextColor(SoftUi.color(this@NativeFeatureActivity, R.color.pv_text))
        setPadding(0, SoftUi.dp(this@NativeFeatureActivity, 4), 0, SoftUi.dp(this@NativeFeatureActivity, 4))
    }

    /**
     * Skips entries that are not objects; a null array gives an empty list.
     */
    private fun objects(arr: JSONArray?): List<JSONObject> =
        (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }

    /**
     * Entries joined by newlines and trimmed; a null array gives an empty string.
     */
    private fun texts(arr: JSONArray?): String =
        (0 until (arr?.length() ?: 0)).joinToString("\n") { arr!!.optString(it) }.trim()

    /**
     * Runs a blocking call on Dispatchers.IO and returns its value.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    companion object {
        /**
         * The same key strings that InvoiceAnnexActivity uses.
         */
        const val EXTRA_PATH = "feature_path"
        const val EXTRA_TITLE = "feature_title"
        const val EXTRA_HINT = "feature_hint"
        /**
         * Payroll base path; export appends /export.
         */
        private const val PAYROLL_PATH = "/api/agent/workspace/tools/payroll"
    }
}

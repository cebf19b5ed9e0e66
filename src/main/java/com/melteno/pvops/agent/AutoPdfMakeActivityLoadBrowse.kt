/*
 * Click actions that call back into AutoPdfMakeActivity: open the parent (an empty path when
 * browseParent is null), copy a path into dirInput if it is present, or open an entry only when it
 * is a directory.
 */
package com.melteno.pvops.agent

/** 返回上级目录。 */
internal class BrowseParentAction(private val activity: AutoPdfMakeActivity) : () -> Unit {
    override fun invoke() {
        activity.loadBrowse(activity.browseParent ?: "")
    }
}

/** 把当前目录填入目录输入框。 */
internal class SetDirInputAction(private val activity: AutoPdfMakeActivity, private val current: String) : () -> Unit {
    override fun invoke() {
        activity.dirInput?.setText(current)
    }
}

/** 点中的是目录时进入该目录。 */
internal class LoadDirAction(private val isDir: Boolean, private val activity: AutoPdfMakeActivity, private val p: String) : () -> Unit {
    override fun invoke() {
        if (isDir) {
            activity.loadBrowse(p)
        }
    }
}

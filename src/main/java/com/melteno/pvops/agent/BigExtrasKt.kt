@file:JvmName("BigExtrasKt")

package com.melteno.pvops.agent

import android.content.Intent

/**
 * 发端：能内联就放 plain，太大再存入 store 只挂引用（key + REF）。
 */
fun Intent.putBig(key: String, value: String): Intent {
    val (plain, ref) = BigExtras.pack(value)
    // Only one key is ever set, so getBig sees plain as null exactly when a token was stored.
    return if (plain != null) putExtra(key, plain) else putExtra(key + BigExtras.REF, ref)
}

/**
 * 收端：有 plain 用 plain，没有且有 ref 才回读还原。都无 = 发端没挂这个字段，返空串。
 */
fun Intent.getBig(key: String): String =
    BigExtras.unpack(getStringExtra(key), getStringExtra(key + BigExtras.REF))

/** 发端挂了引用但收端找不回 = 数据已被淘汰，调用方要按空处理。 */
fun Intent.lostBig(key: String): Boolean = BigExtras.lost(getStringExtra(key), getStringExtra(key + BigExtras.REF))

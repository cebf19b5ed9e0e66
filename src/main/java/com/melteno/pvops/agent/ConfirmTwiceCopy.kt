/*
 * Builds the two delete-confirmation texts: the first names the item, the second warns it is
 * irreversible.
 */
package com.melteno.pvops.agent

/**
 * 两次确认文案：删除前问两遍
 */
object ConfirmTwiceCopy {
    fun first(what: String, name: String): String {
        return "确定删除$what：$name？"
    }

    fun second(what: String): String {
        return "再确认一次：删除后不可恢复，真的要删除这份${what}吗？"
    }
}

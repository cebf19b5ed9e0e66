package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * Lookup priority is order_no, then house, then person. Returns "" when all three are blank.
 */
fun alarmDetailQuery(obj: JSONObject): String {
    val orderNo = obj.optString("order_no").trim()
    if (orderNo.isNotBlank()) return orderNo
    val house = obj.optString("house").trim()
    if (house.isNotBlank()) return house
    return obj.optString("person").trim()
}

fun alarmWhoLine(obj: JSONObject): String {
    val house = obj.optString("house").trim()
    val person = obj.optString("person").trim()
    val orderNo = obj.optString("order_no").trim()
    val houseDisplay = when {
        // Both are shown only when they differ. For example, house "A", person "B", order "X"
        // gives "A · B · X".
        house.isNotBlank() && person.isNotBlank() && house != person -> "$house · $person"
        house.isNotBlank() -> house
        person.isNotBlank() -> person
        else -> ""
    }
    return listOf(houseDisplay, orderNo).filter { it.isNotBlank() }.joinToString(" · ")
}

/** 详情行：平台 / 户 / 人 / 订单号 / 电话 / 时间 / 说明 */
fun alarmDetailLines(obj: JSONObject, platform: String, at: String, detail: String): List<String> {
    // The platform line always comes first, even when platform is blank.
    val lines = mutableListOf("平台：$platform")
    val house = obj.optString("house").trim()
    val person = obj.optString("person").trim()
    val orderNo = obj.optString("order_no").trim()
    val phone = obj.optString("phone").trim()
    if (house.isNotBlank()) lines.add("户：$house")
    // Skips the person line when it equals house, the same rule alarmWhoLine uses.
    if (person.isNotBlank() && person != house) lines.add("人：$person")
    if (orderNo.isNotBlank()) lines.add("订单号：$orderNo")
    if (phone.isNotBlank()) lines.add("电话：$phone")
    if (at.isNotBlank()) lines.add("时间：$at")
    if (detail.isNotBlank()) lines.add(detail)
    return lines
}

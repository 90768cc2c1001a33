package com.peldevo.launcher

import org.json.JSONObject

/**
 * 一张卡片及其动作（actionType + actionParams）。
 */
data class Card(
    val id: String,
    val title: String,
    val icon: String,
    val color: String,
    val actionType: String,
    val actionParams: JSONObject,
    val confirm: Boolean,
    val voiceText: String,
)

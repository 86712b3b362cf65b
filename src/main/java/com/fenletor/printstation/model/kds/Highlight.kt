/*
 * Lists highlight modes with their JSON strings; lookup by string falls back to None.
 */
package com.fenletor.printstation.model.kds

enum class Highlight(val value: String) {
    Item("item"),
    Remark("remark"),
    Both("both"),
    None("none");

    companion object {
        private val map = values().associateBy(Highlight::value)
        fun init(value: String) = map[value] ?: None
    }
}

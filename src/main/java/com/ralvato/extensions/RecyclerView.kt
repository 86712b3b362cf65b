/*
 * Reassigns a RecyclerView's current adapter to itself so the list is laid out again.
 */
package com.ralvato.extensions

import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.redraw() {
    with(this.adapter) {
        this@redraw.adapter = this
    }
}

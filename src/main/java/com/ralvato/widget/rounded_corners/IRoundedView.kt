/*
 * Lets a view receive its corner radius through a single setter.
 */
package com.ralvato.widget.rounded_corners

interface IRoundedView {
    fun setCornerRadius(cornerRadius: Float)
}

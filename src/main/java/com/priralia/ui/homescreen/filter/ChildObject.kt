/*
 * One filter option: its display label and its current checked state.
 */
package com.priralia.ui.homescreen.filter

class ChildObject {
    var name:String=""
    var isSelected:Boolean=false
}

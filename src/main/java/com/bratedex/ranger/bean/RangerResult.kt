/*
 * Pairs an Int with a String; both are var, so the hash changes after reassignment.
 */
package com.bratedex.ranger.bean

data class RangerResult(var err:Int, var res: String)

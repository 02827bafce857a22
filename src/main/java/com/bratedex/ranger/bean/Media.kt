/*
 * Holds six mutable, non-null String fields; data-class equality and copy cover all six.
 */
package com.bratedex.ranger.bean

data class Media (var name :String,var license:String,var lang:String,var quality:String,var vcodec:String,var format:String)

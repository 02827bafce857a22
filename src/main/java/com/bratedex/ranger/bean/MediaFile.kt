/*
 * Holds six mutable, non-null String fields; equality and hashCode compare all six values.
 */
package com.bratedex.ranger.bean

data class MediaFile(var program:String,var media:String, var title:String, var buss:String, var from:String, var uri:String)

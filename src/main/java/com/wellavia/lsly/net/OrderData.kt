/*
 * Payment parameters returned by createOrder; package is backquoted because it is a Kotlin
 * keyword.
 */
package com.wellavia.lsly.net

data class OrderData(
    val wxappid: String,
    val noncestr: String,
    val timestamp: String,
    val sign: String,
    val partnerid: String,
    val prepayid: String,
    val `package`: String,
)

package com.github.tvbox.osc.util.js

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/** True when the array is null or holds no bytes. */
@OptIn(ExperimentalContracts::class)
fun ByteArray?.isNullOrEmpty(): Boolean {
    contract { returns(false) implies (this@isNullOrEmpty != null) }
    return this == null || isEmpty()
}

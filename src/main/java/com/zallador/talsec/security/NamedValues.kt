package com.zallador.talsec.security

data class NamedValues(val name: String, val value: Array<String>?)

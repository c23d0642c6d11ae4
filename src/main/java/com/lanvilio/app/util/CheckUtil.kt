/*
 * Validation checks for numbers, email addresses, phone numbers and passwords. Each number check
 * attempts the standard parse and returns false on any exception. For example, "12.5" passes
 * isDouble but fails isInt.
 */
package com.lanvilio.app.util

fun String.isDouble(): Boolean {
    try {
        this.toDouble()
    } catch (_: Exception) {
        return false
    }
    return true
}

fun String.isInt(): Boolean {
    try {
        this.toInt()
    } catch (_: Exception) {
        return false
    }
    return true
}

fun String.isLong(): Boolean {
    try {
        this.toLong()
    } catch (_: Exception) {
        return false
    }
    return true
}

@JvmName("isDoubleOf")
fun isDouble(string: String) = string.isDouble()

@JvmName("isLongOf")
fun isLong(string: String) = string.isLong()

fun checkEmail(email: String): Boolean {
    val legitimateEmailCharacters = "0123456789qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM-_.@".toSet()
    val validMailboxes = setOf("com","cn","net","cc","org","vip","xin","top","club","xyz","wang", "win")

    // A quick rejection of anything longer than 32 characters or lacking "@" or ".", before the
    // character-by-character scan.
    if (email.length > 32 || !email.contains("@") || !email.contains(".")) {
        return false
    }

    //非法字符
    for (i in email) {
        if (!legitimateEmailCharacters.contains(i)) {
            return false
        }
    }

    val emailHead = email.substring(0,email.indexOf("@"))

    //账号合法性判断
    if (emailHead.contains("@")) {
        return false
    }

    val emailTail = email.substring(email.indexOf("@")+1)

    //域名合法性判断
    if (emailTail.contains("@")) {
        return false
    }

    //邮箱后缀合法性判断
    if (!validMailboxes.contains(email.substring(email.lastIndexOf(".")+1))) {
        return false
    }

    return true
}

fun checkPhoneNumber(phoneNumber: String): Boolean {
    return phoneNumber.isLong() && phoneNumber.length == 11
}

fun checkPassword(password: String): Boolean {
    return password.length > 5
}

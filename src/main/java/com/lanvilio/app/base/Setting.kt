/*
 * Holds app-wide constants, here just the database version number.
 */
package com.lanvilio.app.base

object Setting {
    //数据库版本
    const val dataBaseVersion = 1;
}

/*
 * Lists three ordering modes, ASCE, DECS and DISORDER, without data.
 */
package com.lanvilio.app.view

enum class Order(){
    ASCE(),
    DECS(),
    DISORDER(),
}

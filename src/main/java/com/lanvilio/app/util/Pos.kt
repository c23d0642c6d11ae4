/*
 * Immutable pair of float x and y coordinates, compared by value.
 */
package com.lanvilio.app.util

data class Pos(val x: Float, val y: Float)

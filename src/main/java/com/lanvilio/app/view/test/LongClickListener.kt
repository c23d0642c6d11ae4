/*
 * Declares an empty interface with no members to implement.
 */
package com.lanvilio.app.view.test

interface LongClickListener

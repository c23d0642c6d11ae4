package com.lanvilio.app.data.support

import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.interface_.Food

/**
 * Fallback left food; each PkActivity replaces it, and !! throws on null.
 */
internal var def: Food = CookbookData.getInstanceFromId(null, 1)!!

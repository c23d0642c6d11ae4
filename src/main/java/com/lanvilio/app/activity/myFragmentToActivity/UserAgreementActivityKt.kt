package com.lanvilio.app.activity.myFragmentToActivity

var def = ""

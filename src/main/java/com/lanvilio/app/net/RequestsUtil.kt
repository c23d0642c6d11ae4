/*
 * Sends every client call to the server and applies the answer locally. Each function builds a
 * Request from an operation name and, where a user is logged in, the user_id and user_login_code
 * of a UserBasisData. It can also carry a string map, raw bytes or a JSON body. It then passes a
 * Request.Callback whose response branch checks respond.stateCode against 200, and whose failure
 * branch handles thrown exceptions. On success the parsed reply goes into the local store through
 * insert or update, or its bytes go into files under ImageData. Other answers usually show the
 * server's "toast" text and log the Respond. The login flows share state with their screens
 * through TimerCaptcha.ClickGetCaptchaTime.time and a LoadPopupWindow, and they store the user
 * before pulling all data and returning to the main screen.
 */
package com.lanvilio.app.net

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.lanvilio.app.activity.loginActivity.TimerCaptcha
import com.lanvilio.app.base.ActivityCollector
import com.lanvilio.app.base.ApplicationController
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.AllUserData
import com.lanvilio.app.data.dataClass.CheckInRecord
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.enumClass.CheckClass
import com.lanvilio.app.util.getDateString
import com.lanvilio.app.util.gson
import com.lanvilio.app.util.printlnDebug
import com.lanvilio.app.util.toJson
import com.lanvilio.app.util.toast
import com.lanvilio.app.view.test.LoadPopupWindow
import java.io.File

/**
 * Has no fields or instance members; callers reach every function through the companion as
 * RequestsUtil.name(...).
 */
class RequestsUtil {
    companion object {

        /*
        * 从服务器拉取目前所有数据
        * */
        fun getDataOnAllData(userBasisData: UserBasisData, endCallbacks: (() -> Unit)? = null) {
            // Sends only the user's identity, with no map, bytes or body. On a 200 answer the
            // reply JSON is parsed as AllUserData and inserted into the local store, so the local
            // data takes the server's version.
            Request(
                "getDataOnAllData",
                0,
                userBasisData.user_id,
                userBasisData.user_login_code
            ).execute(object :
                Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode == 200) {
                        val newAllUserData =
                            gson.fromJson(respond.json, AllUserData::class.java)
                        newAllUserData.insert()
                    } else {
                        printlnDebug("getDataOnAllData: ", respond)
                    }
                    // The continuation runs after both the 200 and the non-200 branches, and also
                    // from failure below. Callers can therefore chain their next step on it
                    // whatever the outcome. The login and reset flows close their popup and leave
                    // the screen this way even when the pull fails.
                    endCallbacks?.invoke()
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                    endCallbacks?.invoke()
                }
            })
        }

        /*
        * 把所有改动的数据上传到服务器
        * */
        fun setDataOnAllData(userBasisData: UserBasisData) {
            // The payload is the AllUserData returned by getInstanceFromNoSync. When isEmpty
            // reports nothing, the function returns before building a Request, so no traffic
            // occurs and no callback runs.
            val localAllUserData = AllUserData.getInstanceFromNoSync()
            if (localAllUserData.isEmpty()) return
            // The two nulls leave the map and byte slots empty, and the seventh argument carries
            // the local data as a JSON string.
            Request(
                "setDataOnAllData",
                0,
                userBasisData.user_id,
                userBasisData.user_login_code,
                null,
                null,
                localAllUserData.toJson()
            ).execute(object :
                Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode == 200) {
                        // After an upload the server's reply is parsed and inserted as well. The
                        // local copy is replaced by what the server sends back, not by what was
                        // sent.
                        val newAllUserData =
                            gson.fromJson(respond.json, AllUserData::class.java)
                        newAllUserData.insert()
                    } else {
                        // respond.info is a string map, and its "toast" entry holds the message
                        // the server wants shown. The same lookup appears in every non-200 branch
                        // below that shows a toast.
                        toast(respond.info["toast"])
                        printlnDebug("setDataOnAllData: ", respond)
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                }
            })
        }

        /**
         * Downloads the avatar as raw bytes. On 200, writeBytes replaces the whole content of
         * ImageData.userAvatarFile, creating the file if needed. Other answers leave the old file
         * untouched.
         */
        fun getUserAvatar(userBasisData: UserBasisData) {
            Request(
                "getUserAvatar",
                0,
                userBasisData.user_id,
                userBasisData.user_login_code
            ).execute(object :
                Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode == 200) {
                        ImageData.userAvatarFile.writeBytes(respond.byteArray)
                    } else {
                        toast(respond.info["toast"])
                        printlnDebug("getUserAvatar: ", respond)
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                }
            })
        }

        fun setUserAvatar(userBasisData: UserBasisData) {
            // ImageData.userAvatarFile.readBytes() is evaluated while the Request arguments are
            // built, before execute. The file must already exist when this is called: a missing
            // file makes readBytes throw in the caller, and the failure callback never sees it.
            Request(
                "setUserAvatar",
                0,
                userBasisData.user_id,
                userBasisData.user_login_code,
                null,
                ImageData.userAvatarFile.readBytes()
            ).execute(object :
                Request.Callback() {
                // Only non-200 answers are handled. A successful upload changes nothing locally.
                override fun response(respond: Respond) {
                    if (respond.stateCode != 200) {
                        toast(respond.info["toast"])
                        printlnDebug("setUserAvatar: ", respond)
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                }
            })
        }

        fun setOtherImage(userBasisData: UserBasisData, file: File) {
            // A file that does not exist ends the call before any request. Names that
            // checkServerImage maps to absent files are therefore skipped without a message.
            if (!file.exists()) return
            Request(
                "setOtherImage",
                0,
                userBasisData.user_id,
                userBasisData.user_login_code,
                null,
                file.readBytes()
            ).execute(object :
                Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode != 200) {
                        toast(respond.info["toast"])
                        printlnDebug("setOtherImage: ", respond)
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                }
            })
        }

        /*
        * 拿服务器中不存在的array
        * */
        fun checkServerImage(userBasisData: UserBasisData, allImageFileList: List<File>) {
            // Each file contributes its name up to the first dot. For example, "a1b2.jpg" becomes
            // "a1b2", "x.tar.gz" becomes "x", and a name without a dot is kept whole. An empty
            // file list returns before any request is made.
            val md5List = allImageFileList.map { it.name.split(".").first() }
            if (md5List.isEmpty()) return
            // The list is serialized to a JSON string and sent as the single map entry
            // "imageMd5List".
            Request(
                "checkServerImage",
                0,
                userBasisData.user_id,
                userBasisData.user_login_code,
                mapOf(Pair("imageMd5List", md5List.toJson()))
            ).execute(object :
                Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode == 200) {
                        // The server answers with a JSON array string under the same key. The
                        // TypeToken supplies the generic List<String> type that Gson needs at
                        // runtime. A missing key yields an empty list, and then nothing is
                        // uploaded.
                        val imageMd5List: List<String> =
                            respond.info["imageMd5List"]?.let {
                                gson.fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type)
                            } ?: emptyList()
                        // Each returned name is used as is, as a file name inside
                        // ImageData.userImageDir. setOtherImage is started once per name as a
                        // separate request, so the uploads are not ordered and a failure in one
                        // does not stop the others.
                        imageMd5List.forEach {
                            val imageFile = File(ImageData.userImageDir, it)
                            setOtherImage(userBasisData, imageFile)
                        }
                    } else {
                        toast(respond.info["toast"])

                        printlnDebug("checkServerImage: ", respond)
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                }
            })
        }

        fun getOtherImage(userBasisData: UserBasisData, imageMd5: String) {
            // The requested name goes in the map under "imageMd5". On 200 the bytes are written to
            // userImageDir under exactly that name, the same place checkServerImage later looks.
            Request(
                "getOtherImage",
                0,
                userBasisData.user_id,
                userBasisData.user_login_code,
                mapOf(Pair("imageMd5", imageMd5))
            ).execute(object : Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode == 200) {
                        val imageFile = File(ImageData.userImageDir, imageMd5)
                        imageFile.writeBytes(respond.byteArray)
                    } else {
                        toast(respond.info["toast"])

                        printlnDebug("getOtherImage: ", respond)
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                }
            })
        }

        fun feedback(userBasisData: UserBasisData, feedbackText: String) {
            // The feedback text travels as the single map entry "feedback".
            Request(
                "feedback",
                0,
                userBasisData.user_id,
                userBasisData.user_login_code,
                mapOf(Pair("feedback", feedbackText))
            ).execute(object : Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode == 200) {
                        // The stored draft in the "UserFeedbackActivity" preferences is cleared
                        // only after the server accepts the text, so a rejected or failed send
                        // keeps the draft. apply() commits to memory at once and writes to disk in
                        // the background.
                        ApplicationController.context.getSharedPreferences("UserFeedbackActivity", Context.MODE_PRIVATE)
                            .edit().clear().apply()
                        toast("提交反馈成功!")
                    } else {
                        toast(respond.info["toast"])

                        printlnDebug("feedback: ", respond)
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                }
            })
        }

        fun signIn(userBasisData: UserBasisData, checkClass: CheckClass, signedIn: () -> Unit = {}) {
            // Sends the hintName of the chosen CheckClass. On 200 the check-in is first recorded
            // locally through CheckInRecord.addTodayLocalSignInData, and signedIn runs only after
            // that record exists. signedIn defaults to doing nothing.
            Request(
                "signIn",
                0,
                userBasisData.user_id,
                userBasisData.user_login_code,
                mapOf(Pair("checkClass", checkClass.hintName))
            ).execute(object : Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode == 200) {
                        CheckInRecord.addTodayLocalSignInData(null, checkClass)
                        signedIn()
                    } else {
                        // A rejected DAY check-in fails silently, while every other CheckClass
                        // shows a message. A thrown exception shows nothing for any class and
                        // never calls signedIn.
                        if (checkClass != CheckClass.DAY) {
                            toast("签到失败!")
                        }
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                }
            })
        }

        fun getCaptchaFromPhoneLogin(phoneNumber: String, clickGetCaptchaTime: TimerCaptcha.ClickGetCaptchaTime) {
            // No user exists yet, so the identity slots hold 0 and null and the phone number goes
            // in the map. clickGetCaptchaTime.time is set to -1 only in failure. A non-200 answer
            // just logs and leaves the timer as it is.
            Request(
                "getCaptchaFromPhoneLogin",
                0,
                0,
                null,
                mapOf(Pair("phoneNumber", phoneNumber))
            ).execute(object :
                Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode == 200) {
                        toast("验证码码已发送, 请注意接收!")
                    } else {
                        printlnDebug("getCaptchaFromPhoneLogin: ", respond)
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                    clickGetCaptchaTime.time = -1
                }
            })
        }

        fun getCaptchaFromResetPassword(
            phoneNumber: String,
            clickGetCaptchaTime: TimerCaptcha.ClickGetCaptchaTime
        ) {
            // Same shape as the phone-login captcha, with a different operation name. Only a
            // thrown exception resets clickGetCaptchaTime.time to -1.
            Request(
                "getCaptchaFromResetPassword",
                0,
                0,
                null,
                mapOf(Pair("phoneNumber", phoneNumber))
            ).execute(object :
                Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode == 200) {
                        toast("验证码码已发送, 请注意接收!")
                    } else {
                        printlnDebug("getCaptchaFromResetPassword: ", respond)
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                    clickGetCaptchaTime.time = -1
                }
            })
        }

        fun getCaptchaFromSetPassword(userBasisData: UserBasisData, clickGetCaptchaTime: TimerCaptcha.ClickGetCaptchaTime) {
            // Sends no phone number: only the logged-in user's id and login code go with the
            // request. Timer handling matches the other captcha calls, which reset it to -1 only
            // on failure.
            Request(
                "getCaptchaFromSetPassword",
                0,
                userBasisData.user_id,
                userBasisData.user_login_code
            ).execute(object : Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode == 200) {
                        toast("验证码码已发送, 请注意接收!")
                    } else {
                        printlnDebug("getCaptchaFromResetPassword: ", respond)
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                    clickGetCaptchaTime.time = -1
                }
            })
        }

        fun getCaptchaFromBingPhoneNumber(
            userBasisData: UserBasisData,
            phoneNumber: String,
            clickGetCaptchaTime: TimerCaptcha.ClickGetCaptchaTime
        ) {
            // Sends both the logged-in identity and the new phone number in the map. As in the
            // other captcha calls, only failure resets the timer.
            Request(
                "getCaptchaFromBingPhoneNumber",
                0,
                userBasisData.user_id,
                userBasisData.user_login_code,
                mapOf(Pair("phoneNumber", phoneNumber))
            ).execute(object : Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode == 200) {
                        toast("验证码码已发送, 请注意接收!")
                    } else {
                        printlnDebug("getCaptchaFromBingPhoneNumber: ", respond)
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                    clickGetCaptchaTime.time = -1
                }
            })
        }

        /*
        * 验证码注册登录, 自动完成注册和登录. 故只需
        * 上传验证码, 不需上传密码.
        * */
        fun loginFromPhoneCaptcha(
            activity: BaseActivity,
            phoneNumber: String,
            phoneCaptcha: String,
            clickGetCaptchaTime: TimerCaptcha.ClickGetCaptchaTime,
            loadPopupWindow: LoadPopupWindow
        ) {
            // Sends the number and the captcha with no identity. The 200 answer carries a
            // UserBasisData in its JSON, and the branch taken depends on the exact toast text.
            Request(
                "loginFromPhoneCaptcha",
                0,
                0,
                null,
                mapOf(Pair("phoneNumber", phoneNumber), Pair("phoneCaptcha", phoneCaptcha))
            ).execute(object :
                Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode == 200) {
                        val toast = respond.info["toast"]
                        // Each branch first inserts the user. The first-login branch then leaves
                        // at once, without pulling data. The login branch calls getDataOnAllData
                        // and does the timer reset, popup dismissal and finishAllToMain inside its
                        // continuation, after the pull ends in either way. A 200 with any other
                        // toast text matches neither branch, so nothing is stored and the popup
                        // stays open.
                        when (toast) {
                            "第一次登录, 已自动注册!" -> {
                                val userBasisData =
                                    gson.fromJson(respond.json, UserBasisData::class.java)
                                userBasisData.insert()
                                clickGetCaptchaTime.time = -1
                                loadPopupWindow.dismiss()
                                ActivityCollector.finishAllToMain()
                            }
                            "登录成功!" -> {
                                val userBasisData =
                                    gson.fromJson(respond.json, UserBasisData::class.java)
                                userBasisData.insert()
                                getDataOnAllData(userBasisData) {
                                    clickGetCaptchaTime.time = -1
                                    loadPopupWindow.dismiss()
                                    ActivityCollector.finishAllToMain()
                                }
                            }
                        }
                    } else {
                        // On a rejected login the timer keeps running and the screen stays, so the
                        // user can correct the captcha. The failure branch below instead resets
                        // the timer and finishes the calling activity.
                        toast(respond.info["toast"])

                        loadPopupWindow.dismiss()

                        printlnDebug("loginFromPhoneCaptcha: ", respond)
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                    clickGetCaptchaTime.time = -1
                    loadPopupWindow.dismiss()
                    activity.finish()
                }
            })
        }

        /*
        * 如果数据库中有openid相同的UserBasisData, 则登录.
        * 否则自动注册为一个新的.
        * */
        fun loginFromQQ(activity: BaseActivity, openid: String, clickGetCaptchaTime: TimerCaptcha.ClickGetCaptchaTime, loadPopupWindow: LoadPopupWindow) {
            // Same flow as the captcha login, but the openid in the map is the only credential
            // sent. The two 200 branches again depend on the exact toast text: the first-login
            // branch skips the data pull, while the login branch waits for getDataOnAllData before
            // leaving.
            Request(
                "loginFromQQ",
                0,
                0,
                null,
                mapOf(Pair("openid", openid))
            ).execute(object :
                Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode == 200) {
                        val toast = respond.info["toast"]
                        when (toast) {
                            "第一次登录, 已自动注册!" -> {
                                val userBasisData =
                                    gson.fromJson(respond.json, UserBasisData::class.java)
                                userBasisData.insert()
                                clickGetCaptchaTime.time = -1
                                loadPopupWindow.dismiss()
                                ActivityCollector.finishAllToMain()
                            }
                            "登录成功!" -> {
                                val userBasisData =
                                    gson.fromJson(respond.json, UserBasisData::class.java)
                                userBasisData.insert()
                                getDataOnAllData(userBasisData) {
                                    clickGetCaptchaTime.time = -1
                                    loadPopupWindow.dismiss()
                                    ActivityCollector.finishAllToMain()
                                }
                            }
                        }
                    } else {
                        toast(respond.info["toast"])
                        loadPopupWindow.dismiss()
                        printlnDebug("loginFromQQ: ", respond)
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                    clickGetCaptchaTime.time = -1
                    loadPopupWindow.dismiss()
                    activity.finish()
                }
            })
        }

        /*
        * @param passwordMd5: 密码的md5
        * */
        fun loginFromPhonePassword(
            phoneNumber: String,
            passwordMd5: String,
            loadPopupWindow: LoadPopupWindow
        ) {
            // Sends the number and the already hashed password with no identity. There is no
            // first-login branch: any 200 answer is stored as the user, and the screen is left
            // only after getDataOnAllData finishes.
            Request(
                "loginFromPhonePassword",
                0,
                0,
                null,
                mapOf(Pair("phoneNumber", phoneNumber), Pair("passwordMd5", passwordMd5))
            ).execute(object :
                Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode == 200) {
                        val userBasisData =
                            gson.fromJson(respond.json, UserBasisData::class.java)
                        userBasisData.insert()
                        getDataOnAllData(userBasisData) {
                            loadPopupWindow.dismiss()
                            ActivityCollector.finishAllToMain()
                        }
                    } else {
                        printlnDebug("loginFromPhonePassword: ", respond)
                        toast(respond.info["toast"])
                        loadPopupWindow.dismiss()
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                    loadPopupWindow.dismiss()
                    ActivityCollector.finishAllToMain()
                }
            })
        }

        /*
        * 一般都是在登录之后设置登录密码的.
        * */
        fun setPassword(
            activity: BaseActivity,
            userBasisData: UserBasisData,
            phoneNumber: String,
            phoneCaptcha: String,
            newPasswordMd5: String,
            clickGetCaptchaTime: TimerCaptcha.ClickGetCaptchaTime,
            loadPopupWindow: LoadPopupWindow
        ) {
            // Runs with a logged-in identity plus the captcha, the new password hash and the phone
            // number. The reply replaces the stored user through update rather than insert,
            // because that user record already exists locally.
            Request(
                "setPassword",
                0,
                userBasisData.user_id,
                userBasisData.user_login_code,
                mapOf(
                    Pair("phoneCaptcha", phoneCaptcha),
                    Pair("newPasswordMd5", newPasswordMd5),
                    Pair(
                        "phoneNumber", phoneNumber
                    )
                )
            ).execute(object :
                Request.Callback() {
                override fun response(respond: Respond) {
                    // The timer and the screen are reset only on success. A non-200 answer shows
                    // the toast, closes the popup and logs.
                    if (respond.stateCode == 200) {
                        val newUserBasisData =
                            gson.fromJson(respond.json, UserBasisData::class.java)
                        newUserBasisData.update()
                        toast(respond.info["toast"])
                        clickGetCaptchaTime.time = -1
                        loadPopupWindow.dismiss()
                        activity.finish()
                    } else {
                        toast(respond.info["toast"])
                        loadPopupWindow.dismiss()
                        printlnDebug("setPassword: ", respond)
                    }
                }

                // A thrown exception resets the timer, closes the popup and finishes the activity,
                // the same steps as success but without storing a user.
                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                    clickGetCaptchaTime.time = -1
                    loadPopupWindow.dismiss()
                    activity.finish()
                }
            })
        }

        fun resetPassword(
            phoneNumber: String,
            phoneCaptcha: String,
            newPasswordMd5: String,
            clickGetCaptchaTime: TimerCaptcha.ClickGetCaptchaTime,
            loadPopupWindow: LoadPopupWindow
        ) {
            // Needs no logged-in identity. A 200 answer stores the returned user and pulls all
            // data, so a successful reset also logs the user in. The timer reset and
            // finishAllToMain wait for that pull to end.
            Request(
                "resetPassword",
                0,
                0,
                null,
                mapOf(
                    Pair("phoneNumber", phoneNumber),
                    Pair("phoneCaptcha", phoneCaptcha),
                    Pair("newPasswordMd5", newPasswordMd5)
                )
            ).execute(object :
                Request.Callback() {
                override fun response(respond: Respond) {
                    when (respond.stateCode) {
                        200 -> {
                            val userBasisData =
                                gson.fromJson(respond.json, UserBasisData::class.java)
                            userBasisData.insert()
                            getDataOnAllData(userBasisData) {
                                clickGetCaptchaTime.time = -1
                                loadPopupWindow.dismiss()
                                ActivityCollector.finishAllToMain()
                            }
                        }
                        // A 404 answer differs from other rejections only in not logging the
                        // Respond. Both show the server's message, close the popup and leave the
                        // timer running.
                        404 -> {
                            toast(respond.info["toast"])
                            loadPopupWindow.dismiss()
                        }
                        else -> {
                            toast(respond.info["toast"])
                            printlnDebug("resetPassword: ", respond)
                            loadPopupWindow.dismiss()
                        }
                    }
                }

                // On an exception the timer is reset and the app returns to the main screen
                // through ActivityCollector, not just to the previous activity.
                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                    clickGetCaptchaTime.time = -1
                    loadPopupWindow.dismiss()
                    ActivityCollector.finishAllToMain()
                }
            })
        }

        fun getDataOnUserBasisData(userBasisData: UserBasisData) {
            // Sends only the identity. On 200 the server's copy of the user replaces the local one
            // through update.
            Request(
                "getDataOnUserBasisData",
                0,
                userBasisData.user_id,
                userBasisData.user_login_code
            ).execute(object : Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode == 200) {
                        val newUserBasisData =
                            gson.fromJson(respond.json, UserBasisData::class.java)
                        newUserBasisData.update()
                    } else {
                        toast(respond.info["toast"])
                        printlnDebug("getDataOnUserBasisData: ", respond)
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                }
            })
        }

        fun setDataOnUserBasisData(userBasisData: UserBasisData) {
            // Uploads the given user as a JSON body. The copy the server returns is stored with
            // update, so any fields the server changes become the local values.
            Request(
                "setDataOnUserBasisData",
                0,
                userBasisData.user_id,
                userBasisData.user_login_code,
                null,
                null,
                userBasisData.toJson()
            ).execute(object :
                Request.Callback() {
                override fun response(respond: Respond) {
                    if (respond.stateCode == 200) {
                        val newUserBasisData =
                            gson.fromJson(respond.json, UserBasisData::class.java)
                        newUserBasisData.update()
                    } else {
                        toast(respond.info["toast"])
                        printlnDebug("setDataOnUserBasisData: ", respond)
                    }
                }

                override fun failure(exception: Exception) {
                    exception.printStackTrace()
                }
            })
        }

        /**
         * Needs no identity: the Request is built from the operation name alone. The response
         * branch ignores stateCode, so any answer counts as completed, and the timestamps printed
         * before and after show how long the round trip took.
         */
        fun ping() {
            printlnDebug("开始运行ping请求: ".plus(getDateString()))
            Request("ping").execute(object :
                Request.Callback() {
                override fun response(respond: Respond) {
                    printlnDebug("ping请求运行完成: ".plus(getDateString()))
                }

                override fun failure(exception: Exception) {
                    printlnDebug("ping请求出错", exception.message)
                }
            })
        }

        fun echo() {
            printlnDebug("开始运行echo请求: ".plus(getDateString()))
            // Sends a zeroed buffer of 1024 * 100 = 102400 bytes. The size logged afterwards is
            // the character length of the whole Respond serialized to JSON, not a raw byte count.
            Request("echo", 0, 0, null, null, ByteArray(1024 * 100)).execute(object :
                Request.Callback() {
                override fun response(respond: Respond) {
                    printlnDebug("echo size", respond.toJson().length)
                    printlnDebug("echo请求运行完成: ".plus(getDateString()))
                }

                override fun failure(exception: Exception) {
                    printlnDebug("ping请求出错", exception.message)
                }
            })
        }
    }
}

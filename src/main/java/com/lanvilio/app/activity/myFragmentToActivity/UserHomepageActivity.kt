/*
 * Shows the current user's avatar and name, and writes local edits to them back into the shared
 * UserBasisData record. onStart reloads both from ImageData and UserBasisData every time the
 * screen starts. submit compares the edited name and the avatar file against the stored values.
 * Only fields that changed are saved and sent. Both the avatar tap and the submit button call
 * submit before leaving.
 */
package com.lanvilio.app.activity.myFragmentToActivity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.enumClass.DataState
import com.lanvilio.app.dialogFragment.GetImageFragment
import com.lanvilio.app.net.RequestsUtil
import com.lanvilio.app.util.createImageMd5
import kotlinx.android.synthetic.main.activity_user_homepage.*
import java.util.Date

class UserHomepageActivity : BaseActivity() {

    companion object {
        fun startActivity(activity: BaseActivity) {
            activity.startActivity(Intent(activity, UserHomepageActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_homepage)
        titleView.setFinishClickListener(this)
    }

    override fun onStart() {
        super.onStart()

        // A missing avatar bitmap leaves whatever image the layout already shows.
        val userAvatarFileBitmap = ImageData.getUserAvatarFileBitmap()
        if (userAvatarFileBitmap != null) {
            userAvatarImage.setImageBitmap(userAvatarFileBitmap)
        }

        val userBasisData = UserBasisData.getInstance()
        if (userBasisData != null) {
            // The name is set both as hint and as text, so the hint still shows the stored name if
            // the field is cleared.
            userNameVIew.hint = userBasisData.user_name
            userNameVIew.setText(userBasisData.user_name)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            userAvatarImage.id -> {
                // Focus is cleared and any pending name edit is saved before the image picker
                // opens, so a typed name is not lost.
                userNameVIew.clearFocus()
                submit()
                // The picker gets the avatar file from ImageData. submit later hashes that same
                // file to detect a new avatar.
                GetImageFragment.show(this, ImageData.getUserAvatarFile(), "修改头像")
            }

            submit.id -> {
                // 提交修改
                submit()
                finish()
            }
        }
    }

    /**
     * Does nothing when no UserBasisData instance exists. Name and avatar are checked
     * independently. Changing only the name gives one update() and one setDataOnUserBasisData
     * call. Changing both gives two update() calls and two requests, each stamping a fresh
     * change_date.
     */
    private fun submit() {
        val userBasisData = UserBasisData.getInstance()

        if (userBasisData != null) {
            val inputUserName = userNameVIew.text.toString().trim()
            val inputImageMd5: String?
            val avatarFile = ImageData.getUserAvatarFile()
            // If the avatar file is missing, the stored md5 is reused, so the comparison below
            // finds no avatar change.
            if (avatarFile.exists()) {
                inputImageMd5 = createImageMd5(avatarFile.readBytes())
            } else {
                inputImageMd5 = userBasisData.user_avatar_md5
            }

            if (inputUserName != userBasisData.user_name) {
                userBasisData.user_name = inputUserName
                userBasisData.change_date = Date()
                // Each change marks the record CHANGE_NO_SYNC and saves it locally with update()
                // before the network request is made.
                userBasisData.data_state = DataState.CHANGE_NO_SYNC
                userBasisData.update()
                RequestsUtil.setDataOnUserBasisData(userBasisData)
            }

            if (inputImageMd5 != userBasisData.user_avatar_md5) {
                userBasisData.user_avatar_md5 = inputImageMd5
                userBasisData.change_date = Date()
                userBasisData.data_state = DataState.CHANGE_NO_SYNC
                userBasisData.update()
                RequestsUtil.setUserAvatar(userBasisData)
            }
        }
    }
}

/*
 * Profile tab that routes taps on its rows to other screens, sending users who are not signed in
 * to phone-number login first. onStart wires one click listener, the fragment itself, to eight
 * views, then fills in the user name and avatar from stored user data. onClick matches the tapped
 * view's id and treats a null UserBasisData.getInstance() as not signed in before choosing a
 * target activity. The settings and about rows open their screens without that check.
 */
package com.lanvilio.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.activity.loginActivity.PhoneNumberLoginActivity
import com.lanvilio.app.activity.myFragmentToActivity.AboutUsActivity
import com.lanvilio.app.activity.myFragmentToActivity.AimsActivity
import com.lanvilio.app.activity.myFragmentToActivity.BodyDataActivity
import com.lanvilio.app.activity.myFragmentToActivity.SetUpActivity
import com.lanvilio.app.activity.myFragmentToActivity.UserHomepageActivity
import com.lanvilio.app.activity.recordFragmentToActivity.AddFoodActivity
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.ImageData
import com.lanvilio.app.data.dataClass.UserBasisData

class MyFragment : Fragment() , View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_my, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Listeners are set again on each start, and setting the same listener again replaces the
        // earlier one.
        mutableListOf<View>(
            requireView().findViewById(R.id.userNameView),
            requireView().findViewById(R.id.userHomepage),
            requireView().findViewById(R.id.myCollection),
            requireView().findViewById(R.id.browsingHistory),
            requireView().findViewById(R.id.bodyData),
            requireView().findViewById(R.id.aims),
            requireView().findViewById(R.id.setUp),
            requireView().findViewById(R.id.aboutUs)
        ).forEach { it.setOnClickListener(this) }



        // With no stored user, the name view shows a fixed label instead, and tapping it opens
        // login.
        requireView().findViewById<MaterialTextView>(R.id.userNameView).text = UserBasisData.getInstance()?.user_name?:"登录"
        // When no avatar bitmap is returned, the image keeps whatever the layout or an earlier
        // start put there.
        ImageData.getUserAvatarFileBitmap()?.let{ requireView().findViewById<AppCompatImageView>(R.id.userAvatarImage).setImageBitmap(it) }


    }

    override fun onClick(v: View?) {
        // Each branch looks its view up again to get its id, so requireView must still return the
        // inflated layout. A null view or an unlisted id matches no branch and nothing happens.
        // Every launch casts the host activity to BaseActivity.
        when(v?.id){
            requireView().findViewById<MaterialTextView>(R.id.userNameView).id-> {

                // For a signed-in user, tapping the name does nothing.
                if (UserBasisData.getInstance()==null) PhoneNumberLoginActivity.startActivity(activity as BaseActivity)
            }

            requireView().findViewById<LinearLayoutCompat>(R.id.userHomepage).id-> {

                if (UserBasisData.getInstance()==null) PhoneNumberLoginActivity.startActivity(activity as BaseActivity)
                else UserHomepageActivity.startActivity(activity as BaseActivity)
            }

            // Collection and browsing history both open AddFoodActivity and are told apart only by
            // the string argument.
            requireView().findViewById<FrameLayout>(R.id.myCollection).id-> {

                if (UserBasisData.getInstance()==null) PhoneNumberLoginActivity.startActivity(activity as BaseActivity)
                else AddFoodActivity.startActivity(activity as BaseActivity,"我的食物")
            }

            requireView().findViewById<FrameLayout>(R.id.browsingHistory).id-> {

                if (UserBasisData.getInstance()==null) PhoneNumberLoginActivity.startActivity(activity as BaseActivity)
                else AddFoodActivity.startActivity(activity as BaseActivity,"浏览历史")
            }

            requireView().findViewById<LinearLayoutCompat>(R.id.bodyData).id-> {

                if (UserBasisData.getInstance()==null) PhoneNumberLoginActivity.startActivity(activity as BaseActivity)
                else BodyDataActivity.startActivity(activity as BaseActivity)
            }

            requireView().findViewById<LinearLayoutCompat>(R.id.aims).id-> {

                if (UserBasisData.getInstance()==null) PhoneNumberLoginActivity.startActivity(activity as BaseActivity)
                else AimsActivity.startActivity(activity as BaseActivity)
            }

            requireView().findViewById<LinearLayoutCompat>(R.id.setUp).id-> {

                // No sign-in check is made here or for the about row.
                SetUpActivity.startActivity(activity as BaseActivity)
            }

            requireView().findViewById<LinearLayoutCompat>(R.id.aboutUs).id-> {

                AboutUsActivity.startActivity(activity as BaseActivity)
            }
        }
    }
}

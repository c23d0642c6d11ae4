/*
 * Shows one exercise action on its own screen. A MotionAction stored in the companion object is
 * handed from startActivity to the activity, which fills a title, two images and fourteen text
 * views, and plays a looping video copied from the app's assets into a file. startActivity must
 * run first because every later method reads that stored action. It also saves a browse record for
 * the current user.
 */
package com.lanvilio.app.fragments.motionFragmentPart

import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.VideoView

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.material.textview.MaterialTextView
import com.lanvilio.app.R
import com.lanvilio.app.base.BaseActivity
import com.lanvilio.app.data.dataClass.UserBasisData
import com.lanvilio.app.data.dataClass.motionAction.MotionAction
import com.lanvilio.app.data.dataClass.motionAction.MotionActionRecording
import com.lanvilio.app.util.bulletFrame.AddMotionToCollectionDialog
import com.lanvilio.app.view.TitleView

import java.io.File
import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MotionShowActivity : BaseActivity() {
    companion object {
        /**
         * Shared by every instance of this activity. startActivity sets it before launching, and
         * onCreate and all later methods read it, so this activity has to be opened through
         * startActivity (else it closes).
         */
        private lateinit var motionAction: MotionAction
        /** False when the system restores this screen in a new process, where startActivity never ran. */
        private fun isSet() = ::motionAction.isInitialized
        /**
         * A null action returns at once, with no launch and no record. Otherwise the action is
         * stored before the launch, so it is in place when onCreate reads it. The record is saved
         * right after startActivity returns, before the new screen is created.
         */
        fun startActivity(activity: BaseActivity, motionAction: MotionAction?){
            motionAction ?: return
            Companion.motionAction = motionAction
            val intent = Intent(activity, MotionShowActivity::class.java)
            activity.startActivity(intent)
            addMotionActionRecording()
        }

        /**
         * Nothing is saved when UserBasisData.getInstance() yields null. The record stores the
         * user's id, the current time, a fixed category string and the action's serverId.
         */
        private fun addMotionActionRecording(){
            //添加到浏览记录
            UserBasisData.getInstance()?.let{
                MotionActionRecording(
                    -1,
                    it.user_id,
                    Date(),
                    false,
                    "运动",
                    motionAction.serverId
                ).save()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_motion_show)
        // Restored after the process was killed: the action is gone, so the screen closes.
        if (!isSet()) { finish(); return }

        // 设置标题
        findViewById<TitleView>(R.id.titleView).findViewById<MaterialTextView>(R.id.title).text = motionAction.actionName
        // Passes this activity to the title bar's finish control.
        findViewById<TitleView>(R.id.titleView).setFinishClickListener(this)

        // These calls run after setContentView and the isSet check, because each one looks up
        // views and reads motionAction.
        initVideoView()
        initImageView()
        initTextView()
    }

    /**
     * On the first start the video URI may not be set yet, because the copy runs in the
     * background. For that reason playback is also started once the copy finishes.
     */
    override fun onStart() {
        super.onStart()

        findViewById<VideoView>(R.id.videoView).start()
    }

    private fun initVideoView(){
        findViewById<VideoView>(R.id.videoView).setBackgroundColor(Color.WHITE)
        // GlobalScope.launch runs the asset read and the file write off the main thread, so all
        // view changes are posted back through runOnUiThread. The view stays white until the URI
        // is set, then turns transparent.
        GlobalScope.launch{
            // 创建缓存文件夹
            val cacheFilesDir = File("$filesDir/cache")
            cacheFilesDir.mkdirs()
            val file = File(cacheFilesDir, "cacheVideoFile.mp4")
            // Every action writes the same file name, so deleting and recreating it replaces the
            // previous action's copy. The asset path comes from actionName: an action named X
            // reads motionAction/动作视频文件/X.mp4.
            file.delete()
            file.createNewFile()
            // 拷贝视频文件
            file.writeBytes(assets.open("motionAction/动作视频文件/${motionAction.actionName}.mp4").readBytes())
            // 显示视频
            runOnUiThread{
                // 设置视频数据
                findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.parse(file.path))
                // 启动视频
                findViewById<VideoView>(R.id.videoView).start()
                findViewById<VideoView>(R.id.videoView).setBackgroundColor(Color.TRANSPARENT)
            }
        }
        // 循环播放视频
        findViewById<VideoView>(R.id.videoView).setOnCompletionListener { mediaPlayer: MediaPlayer ->
            mediaPlayer.start()
            mediaPlayer.isLooping = true
        }
    }

    /**
     * Only the actionType values 次数 and 时间 map to an image. Any other value throws here, inside
     * onCreate.
     */
    private fun initImageView(){
        // 训练图像设置
        val id = when (motionAction.actionType){
            "次数"-> R.drawable.image_motion_number
            "时间"-> R.drawable.image_motion_time
            else -> throw Exception("没有对应的类别!")
        }
        findViewById<AppCompatImageView>(R.id.imageView_1).setImageResource(id)

        // 组间休息图像设置
        findViewById<AppCompatImageView>(R.id.imageView_2).setImageResource(R.drawable.image_motion_rest)
    }

    /**
     * textView_4 shows typeTime plus 秒 when actionType is 时间, and typeNumber plus 次 otherwise; for
     * example, typeNumber 12 gives 12次. In textView_10 every space becomes a bullet and one bullet
     * is added in front, so 胸部 肩部 gives •胸部•肩部.
     */
    private fun initTextView() {
        // 组数
        findViewById<MaterialTextView>(R.id.textView_1).text = "1组${motionAction.actionType}"

        // 训练标题
        findViewById<MaterialTextView>(R.id.textView_2).text = "组间休息"

        // 训练类型: 次数/时间
        findViewById<MaterialTextView>(R.id.textView_3).text = "推荐"

        // 训练数值
        findViewById<MaterialTextView>(R.id.textView_4).text = if (motionAction.actionType == "时间") motionAction.typeTime.toString() + "秒" else
            motionAction.typeNumber.toString() + "次"

        // 组间休息标题
        findViewById<MaterialTextView>(R.id.textView_5).text = "推荐"

        // 组间休息数值
        findViewById<MaterialTextView>(R.id.textView_6).text = "${motionAction.endRest}秒"

        // 器械标题
        findViewById<MaterialTextView>(R.id.textView_7).text = "器械"

        // 器械内容
        findViewById<MaterialTextView>(R.id.textView_8).text = motionAction.instrument.ifEmpty { "无" }

        // 目标肌群
        findViewById<MaterialTextView>(R.id.textView_9).text = "目标肌群"

        // 目标肌群内容
        findViewById<MaterialTextView>(R.id.textView_10).text = "•${
            motionAction.exerciseMuscleGroup.replace(' ', '•')
        }"

        // 动作指导
        findViewById<MaterialTextView>(R.id.textView_11).text = "动作指导"

        // 动作指导内容
        findViewById<MaterialTextView>(R.id.textView_12).text = motionAction.guide.replace("\\n", "\n") // 需要将字符串中的\n转换为换行

        // 注意事项
        findViewById<MaterialTextView>(R.id.textView_13).text = "注意事项"

        // 注意事项内容
        findViewById<MaterialTextView>(R.id.textView_14).text = motionAction.note.replace("\\n", "\n") // 需要将字符串中的\n转换为换行

    }

    /**
     * The clicked view's id is compared with the collection button's id, and any other click does
     * nothing.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            findViewById<AppCompatImageView>(R.id.addMotionToCollection).id -> AddMotionToCollectionDialog.show(
                this,
                motionAction
            )
        }
    }

    /**
     * suspend releases the VideoView's player when the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()

        // 停止帧切换
        findViewById<VideoView>(R.id.videoView).suspend()
    }
}

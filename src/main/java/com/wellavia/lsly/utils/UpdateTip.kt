package com.wellavia.lsly.utils

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.wellavia.lsly.GApplication
import com.wellavia.lsly.R

/**
 * The constructor carries the download URL, the expected md5, the size shown in megabytes, the
 * target version and an optional message.
 */
class UpdateTip(var downurl: String = "", var md5: String = "", var size: Int = 0, var version: Int = 0, val msg: String? = null) : DialogFragment() {
    var tipView: RelativeLayout? = null
    var pb: ProgressBar? = null
    var pbnumber: TextView? = null
    var sureBtn: TextView? = null
    var pbll: LinearLayout? = null // 进度容器


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A tip restored after recreation has lost its download; the new activity checks the
        // version again.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        // Get the layout inflater
        val inflater = requireActivity().layoutInflater;
        val tipDetailView = inflater.inflate(R.layout.update_tip, null)
        tipView = tipDetailView.findViewById(R.id.tipView)
        pb = tipDetailView.findViewById(R.id.pb)
        pbnumber = tipDetailView.findViewById(R.id.pbnumber)
        pbll = tipDetailView.findViewById(R.id.pbll)
        // The progress container starts hidden, so only the tip shows until the user confirms.
        pbll!!.visibility = View.GONE

        val msgTxt = tipDetailView.findViewById<TextView>(R.id.msg)
        // With no message, the default text embeds size followed by M.
        msgTxt.text = msg ?: "发现新版本，纠正了一些错误，软件包大小$size M，强烈建议进行升级！"

        val cancel = tipDetailView.findViewById<TextView>(R.id.cancel)
        cancel.setOnClickListener {
            dismiss()
        }
        sureBtn = tipDetailView.findViewById<TextView>(R.id.sure)
        sureBtn!!.setOnClickListener {
            toDown()
            // Once the download starts, the dialog can't be cancelled, and the tip view is swapped
            // for the progress container.
            isCancelable = false
            tipView!!.visibility = View.GONE
            pbll!!.visibility = View.VISIBLE
        }

        builder.setView(tipDetailView)
        // Create the AlertDialog object and return it
        return builder.create()
    }


    private fun toDown(){
        // The APK goes to the activity's cache directory as V<version>.apk; for example, version
        // 12 gives <cacheDir>/V12.apk.
        val filePath =  StringBuilder().append(activity?.cacheDir?.absolutePath).append("/V").append(version).append(".apk").toString()

        Thread {
            // The callback runs off the UI thread. 200 means downloaded and checked, so the file
            // is installed through the application context; 1..99 are progress percentages; -100
            // restores the tip with retry text while isCancelable stays false. View updates go
            // through runOnUiThread and are skipped when the fragment has no activity.
            DownloadFile.getInstance(GApplication.getApp()).downloadFile(downurl, filePath, md5, { i ->
                if (i == 200) {
                    // 下载检验成功
                    Utils.installApk(filePath, GApplication.getApp())
                    activity?.runOnUiThread { dismiss() }
                } else {
                    if(i in 1..99) {
                        activity?.runOnUiThread {
                            pb!!.progress = i
                            pbnumber!!.text = "$i%"
                        }
                    }
                    if(i == -100){
                        activity?.runOnUiThread {
                            sureBtn!!.text = "重试更新"
                            tipView!!.visibility = View.VISIBLE
                            pbll!!.visibility = View.GONE
                            Toast.makeText(activity, "下载失败，请重试！", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }, 3)
        }.start()
    }
}

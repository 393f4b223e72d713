/*
 * Face enrollment screen. It takes a front-camera photo, caches it as pic.png, uploads it, and
 * then submits the uploaded image address with a Base64 copy of the cached photo. The apply button
 * either reuses a cached photo or takes a new one; the camera listener writes the bytes on an IO
 * thread, then shows the photo and starts the upload on the main thread. Two view model observers
 * chain the steps, and a successful upload triggers faceEntry. The camera opens in onResume only
 * when permission is granted, closes in onPause and is destroyed in onDestroy.
 */
package com.valrizo.userlib.ui.face

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valrizo.common.app.Constant
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.ImageUtils
import com.valrizo.common.util.ThreadUtils
import com.valrizo.common.util.ToolbarHelper
import com.valrizo.userlib.R
import com.valrizo.userlib.factory.ViewModelFactory
import com.valrizo.userlib.ui.info.UserInfoViewModel
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.orhanobut.logger.Logger
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Facing
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class FaceActivity : BaseActivity() {

    private val REQUEST_CAMERA_PERMISSION = 1

    private var loadingView: LoadingPopupView? = null

    private lateinit var viewModel: UserInfoViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_face)
        // One loading popup covers capture, upload and face entry; it is shown on apply and hidden
        // on a failed write, any failure, or the final entry result.
        loadingView = XPopup.Builder(this).asLoading("正在录入...")
        viewModel = ViewModelProviders.of(
            this,
            ViewModelFactory()
        )[UserInfoViewModel::class.java]

        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        ToolbarHelper.addMiddleTitle(this, "人脸录入", toolbar)

        findViewById<CameraView>(R.id.camera).setLifecycleOwner(this)
        findViewById<CameraView>(R.id.camera).facing = Facing.FRONT
        findViewById<CameraView>(R.id.camera).addCameraListener(object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                super.onPictureTaken(result)
                ThreadUtils.executeByIo(object : ThreadUtils.SimpleTask<File>() {
                    override fun doInBackground(): File? {
                        // This is the same path as the startup check and faceEntry, so each
                        // capture overwrites the previous photo.
                        val file = File(cacheDir, "pic.png")
                        var os: OutputStream? = null
                        try {
                            os = FileOutputStream(file)
                            os.write(result.data)
                            os.close()
                        } catch (e: IOException) {
                            // A partial photo must not be shown, uploaded or reused later.
                            file.delete()
                            return null
                        } finally {
                            try {
                                // The stream is closed again here in case write threw; a second
                                // close after success does nothing, and its exception is ignored.
                                os?.close()
                            } catch (e: IOException) {
                            }
                        }
                        return file
                    }

                    override fun onSuccess(result: File?) {
                        // A null file means the write failed; only the loading popup is hidden,
                        // and the camera stays visible for another attempt.
                        if (result == null) {
                            loadingView?.dismiss()
                            return
                        }
                        // Hiding the camera also switches the apply button to its upload-only
                        // branch on the next press.
                        findViewById<CameraView>(R.id.camera).visibility = View.GONE

                        findViewById<ImageView>(R.id.image).setImageBitmap(
                            ImageUtils.getBitmap(
                                result
                            )
                        )
                        viewModel.uploadPic(result.path)
                    }
                })
            }
        })

        val file = File(cacheDir, "pic.png")
        // A non-empty cached photo from an earlier capture skips the camera; a zero-length file
        // counts as absent.
        if (file.exists() && file.length() > 0) {
            findViewById<CameraView>(R.id.camera).visibility = View.GONE
            findViewById<Button>(R.id.btn_apply).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.image).setImageBitmap(ImageUtils.getBitmap(file))
        } else {
            findViewById<CameraView>(R.id.camera).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_apply).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.image).setImageResource(android.R.color.transparent)
        }
        findViewById<Button>(R.id.btn_apply).setOnClickListener{
            loadingView?.show()
            // Camera visibility decides the action: GONE means a cached photo is uploaded
            // directly, otherwise a picture is taken and the listener uploads it.
            if( findViewById<CameraView>(R.id.camera).visibility == View.GONE){
                viewModel.uploadPic(file.path)
            }else{
                findViewById<CameraView>(R.id.camera).takePicture()
            }
        }
        // This runs after viewModel is assigned; both observers use this activity as lifecycle
        // owner, so results are delivered only while it is started.
        initEvent()
    }


    private fun initEvent() {
        viewModel.uploadResult.observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    var headImage = it.data.toString()
                    // The check matches "http" anywhere in the text; for example, returned data
                    // "img/a.png" becomes Constant.HOST + "img/a.png".
                    if(!headImage.contains("http")){
                        headImage = Constant.HOST + headImage
                    }
                    // The loading popup stays up here; the faceEntry observer hides it when the
                    // second request finishes.
                    faceEntry(headImage)
                }
                is Result.Failure -> {
                    loadingView?.dismiss()
                }
                else -> {
                    loadingView?.dismiss()
                }
            }
        })

        viewModel.faceEntry.observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    loadingView?.dismiss()
                    Logger.d(it.data)
                }
                is Result.Failure -> {
                    loadingView?.dismiss()

                }
                else -> {
                    loadingView?.dismiss()
                }
            }
        })

    }

    private fun faceEntry(headImage: String) {
        // Re-reads the cached photo from the same pic.png path that was uploaded.
        val imageBase64 = ImageUtils.bitmapToBase64(
            ImageUtils.getBitmap(
                File(
                    cacheDir,
                    "pic.png"
                )
            )
        )
        viewModel.faceEntry(headImage, imageBase64)
    }


    override fun onResume() {
        super.onResume()
        // Opening here and closing in onPause keeps the camera released whenever the screen is not
        // in front.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            findViewById<CameraView>(R.id.camera).open()
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
                )
            ) {
                // When a rationale is due, only a toast appears and no permission request is made.
                Toast.makeText(this, "您还没有拍照权限", Toast.LENGTH_SHORT).show()
            } else {
                // The permission dialog pauses the activity, so the onResume that follows a grant
                // opens the camera.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    REQUEST_CAMERA_PERMISSION
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // An empty result, as Android returns when the request is interrupted, is a cancellation.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.isNotEmpty()) {
            // Exactly one permission is requested, so any other result shape throws and crashes
            // the activity.
            if (!(permissions.size == 1 && grantResults.size == 1)) {
                throw RuntimeException("Error on requesting camera permission.")
            }
            // A denial only shows a toast; the camera stays closed.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "您还没有拍照权限", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onPause() {
        // The camera is closed before the superclass pause runs.
        findViewById<CameraView>(R.id.camera).close()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the camera after the activity's own teardown.
        findViewById<CameraView>(R.id.camera).destroy()
    }
}

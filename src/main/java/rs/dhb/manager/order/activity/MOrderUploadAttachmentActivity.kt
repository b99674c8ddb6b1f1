/*
 * Lets the user attach up to a capped number of files to an order, from a document picker, a
 * camera shot or an image result, and uploads each one to OSS as soon as it is added. Every
 * attachment lives as an OrderUploadBean in the adapter's list, with status 1 while uploading, 2
 * on success and 3 on failure. UploadCallback writes those statuses back on the UI thread, and
 * refreshSaveBtn enables Save only when every item is at 2. Save posts the collected paths and
 * names to the Order/saveAttach action, broadcasts "com.upload.ok" and closes. onCreate must run
 * initData before initView.
 */
package rs.dhb.manager.order.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rs.dhb.R
import com.rs.dhb.base.activity.DHBActivity
import com.rs.dhb.base.app.AppSession
import com.rs.dhb.base.app.DhbApplication
import com.rs.dhb.config.C
import com.rs.dhb.config.FileDirs
import com.rs.dhb.oss.FileFormatChecker
import com.rs.dhb.oss.OSSUploadHelper
import com.rs.dhb.oss.OssUploadFile
import com.rs.dhb.order.bean.OrderUploadBean
import com.rs.dhb.provider.UriUtils
import com.rs.dhb.tools.net.RSungNet
import com.rs.dhb.utils.BitmapUtils
import com.rs.dhb.utils.ImageCompressor
import com.rs.dhb.view.DHBAlertDialog
import com.rs.dhb.view.PictureChoiseDialog
import com.rsung.dhbplugin.file.FileHelper
import com.rsung.dhbplugin.image.crop.ImageCropper
import com.rsung.dhbplugin.net.NetworkCallback
import com.rsung.dhbplugin.util.ToastUtil
import common.ui.dialog.util.DialogHelper
import java.io.File
import rs.dhb.manager.adapter.MOrderAddAttachmentAdapter
import rs.dhb.manager.home.activity.MHomeActivity
import rs.dhb.manager.view.DHBDialog

class MOrderUploadAttachmentActivity : DHBActivity() {
    private var choiseDialog: PictureChoiseDialog? = null
    /**
     * Points at the fixed camera output path set in initView; getImageFromCamera hands it to the
     * camera and onActivityResult reads the photo back from it, so both must see the same file.
     */
    private var tempFile: File? = null
    private var lastRequestCode = 0
    private var orderId: String? = null
    private var exitDialog: DHBAlertDialog? = null
    private var isUnion = false
    private val btnAddFile: Button by lazy { findViewById(R.id.btnAddFile) }
    private val rv: RecyclerView by lazy { findViewById(R.id.rv) }
    private val btnSave: TextView by lazy { findViewById<Button>(R.id.btnSave) }
    private val orderDetailBack: ImageButton by lazy { findViewById(R.id.order_detail_back) }
    private val photoFileName = "dhb_photo.jpg"
    private val tPhotoFileName = "t_dhb_photo.jpg"
    private val photoFilePath = FileDirs.getTakePhotoCacheDir()
    private val requestCodeCapture = 1458
    private val requestCodeChooseFile = 100
    private val adapter = MOrderAddAttachmentAdapter()
    /**
     * Default cap, replaced in initData by the "allowUploadCount" extra, and compared with the
     * list size each time Add is tapped.
     */
    private var allowUploadCount = 5

    companion object {

        @JvmStatic
        val TAG: String = "MUploadAttachmentAct"
    }


    /**
     * Closes the picker, then compresses asynchronously; a compressed file joins the list through
     * uploadLocalFile, while a failure only shows a toast and adds nothing.
     */
    private fun handleImage(bitmap: Bitmap) {
        dismissDialog()
        ImageCompressor.compress(bitmap, object : ImageCompressor.CompressCallback {
            override fun onSuccess(file: File) {
                uploadLocalFile(file)
            }

            override fun onError(e: Throwable) {
                ToastUtil.show("图片压缩失败，请通过“选择文件”上传")
            }
        })
    }


    private fun initView() {

        orderDetailBack.setOnClickListener { back() }

        btnSave.setOnClickListener { saveUrls() }

        btnAddFile.setOnClickListener {
            // The check runs before each single pick: with a cap of 5 and 4 items the dialog
            // opens, and at 5 items only the toast shows.
            if (allowUploadCount > adapter.data.size) showChoiseDialog()
            else ToastUtil.show("最多上传5个附件，你已经上传5个")
        }
        tempFile = FileHelper.getFile("$photoFilePath/$photoFileName")
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        adapter.setEmptyView(R.layout.layout_empty_attachment, rv)
        rv.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
        // position is the row tapped; delete removes that index after confirmation, and reupload
        // retries that item's upload.
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.imgViewDelete -> DialogHelper.showConfirmDialog(mContext, object : DHBDialog.OnDialogClickListener {
                    override fun onNegativeClick(dialog: DHBDialog, view: View?, o: Any?) {
                        dialog.dismiss()
                    }

                    override fun onPositiveClick(dialog: DHBDialog, view: View?, o: Any?) {
                        dialog.dismiss()
                        adapter.remove(position)
                        // Removing a pending or failed row can enable Save if every remaining row
                        // is already uploaded.
                        refreshSaveBtn()
                    }
                }, "删除后无法恢复，确定删除？", mContext.getString(R.string.confirm), mContext.getString(R.string.cancel)).show()

                R.id.tvReupload -> reupload(adapter.data[position])
            }
        }
    }

    /**
     * Starts the upload and returns at once; the result comes back only through UploadCallback,
     * which updates this same bean.
     */
    private fun realUpload(attachment: OrderUploadBean) {

        val ossFile = attachment.getOssFile()
        OSSUploadHelper.upload(ossFile, UploadCallback(attachment, this))

    }

    /**
     * Save is enabled only for a non-empty list whose items all have status 2, and the loop stops
     * at the first other status. For example, [2,1,2] gives false at index 1, [2,2] gives true,
     * and [] gives false.
     */
    private fun refreshSaveBtn() {
        var canSave = false
        if (adapter.data.size > 0) {
            for (item in adapter.data) {
                if (item.getStatus() != 2) {
                    canSave = false
                    break
                } else {
                    canSave = true
                }
            }
            btnSave.isEnabled = canSave
        } else {
            btnSave.isEnabled = false
        }
    }

    /**
     * Resetting to status 1 and redrawing before the upload starts moves the row out of its failed
     * state at once and keeps Save disabled until the callback arrives.
     */
    private fun reupload(attachment: OrderUploadBean) {
        attachment.setStatus(1)
        adapter.notifyDataSetChanged()
        realUpload(attachment)
    }

    /**
     * Builds three parallel lists in adapter order, so index i of file_path, file_name and
     * old_name describes the same attachment.
     */
    private fun saveUrls() {
        val filePaths = ArrayList<String>()
        val fileNames = ArrayList<String>()
        val oldNames = ArrayList<String>()
        for (attachment in adapter.data) {
            filePaths.add(attachment.getFilePath())
            fileNames.add(attachment.getFileName())
            oldNames.add(attachment.getOldName())
        }
        val url = C.BaseUrl
        val params = HashMap<String, Any>()
        val values = HashMap<String, Any>()
        values["skey"] = AppSession.mSKey
        // Throws if the launching intent carried no "order_id" extra.
        values["content_id"] = orderId!!
        values["file_path"] = filePaths
        values["file_name"] = fileNames
        values["old_name"] = oldNames
        // A union order is sent as type "affiliate" with the company id taken from
        // MHomeActivity.systemInfo; any other order is sent as "main".
        if (isUnion) {
            values["type"] = "affiliate"
            values["company_id"] = MHomeActivity.systemInfo.company_union_id
        } else {
            values["type"] = "main"
        }
        params["c"] = "Order"
        params["a"] = "saveAttach"
        params["val"] = values
        RSungNet.doPostWithHandleError(this, object : NetworkCallback {
            override fun networkSuccess(what: Int, obj: Any) {
                ToastUtil.show("保存成功")
                sendBroadcast(Intent("com.upload.ok"))
                finish()
            }

            // Nothing happens here on failure; the list stays as it is, so Save can be tapped
            // again.
            override fun networkFailure(what: Int, obj: Any) {}
        }, url, 2070, params)
    }


    private fun showChoiseDialog() {
         // A new dialog is built on each tap, and its callback sends each button id to the file
         // chooser, ImageCropper.startCrop or the camera.
         choiseDialog = PictureChoiseDialog(mContext, R.style.Translucent_NoTitle,
                { operationId, viewIndex ->
                    when (operationId) {
                        R.id.btnChooseFile -> {
                            chooseFile()
                        }
                        R.id.pic_choise_btn_tk -> {
                            ImageCropper.startCrop(this)
                        }
                        R.id.pic_choise_btn_xj -> {
                            getImageFromCamera()
                        }
                        else -> {

                        }
                    }
                })
        choiseDialog?.setShowChooseFile(true)
        choiseDialog?.setAnimStyle(R.style.dialog_up_anim)
        choiseDialog?.show()
    }


    private fun uploadSingleFile(uri: Uri) {
        val documentFile = DocumentFile.fromSingleUri(mContext, uri)
        val fileLength = documentFile?.length() ?: 0L
        // The limit is 6 × 1024 × 1024 = 6,291,456 bytes, and a URI with no DocumentFile counts as
        // length 0 and passes this check.
        if (fileLength > 1024 * 1024 * 6) {
            ToastUtil.show("单个附件最大为6MB")
            return
        }
        // The same name is used for the format check and as the bean's display name.
        val fileRealName = FileHelper.getRealName(DhbApplication.getInstance(), uri)

        if (!FileFormatChecker.isSupported(fileRealName)) {
            ToastUtil.show("格式不支持，支持格式：PDF、DOC、DOCX、XLS、XLSX、TXT、JPG、JPEG、PNG、RAR、ZIP、PFX")
            return
        }

        val ossFile = OssUploadFile()
        ossFile.setUri(uri)
        // The new item has status 1 and is added, and Save is refreshed, before the upload starts,
        // so the callback always finds the bean in the list.
        val item = OrderUploadBean(ossFile, fileRealName, 1)
        adapter.addData(item)
        refreshSaveBtn()
        realUpload(item)
    }

    /**
     * Path for compressed images; the item takes the compressed file's own name.
     */
    private fun uploadLocalFile(outFile: File) {
        val ossFile = OssUploadFile()
        ossFile.setPath(outFile.absolutePath)
        val fileRealName = outFile.name
        val item = OrderUploadBean(ossFile, fileRealName, 1)
        adapter.addData(item)
        refreshSaveBtn()
        realUpload(item)
    }

    private fun initData() {
        orderId = intent.getStringExtra("order_id")
        isUnion = intent.getBooleanExtra("isUnion", false)
        allowUploadCount = intent.getIntExtra("allowUploadCount", 5)
    }

    /**
     * Any item in the list triggers the confirmation, even ones already uploaded, because nothing
     * reaches the order until Save succeeds.
     */
    private fun back() {
        if (adapter.data.size > 0) {
            DialogHelper.showConfirmDialog(mContext, object : DHBDialog.OnDialogClickListener {
                override fun onNegativeClick(dialog: DHBDialog, view: View?, o: Any?) {
                    dialog.dismiss()
                }

                override fun onPositiveClick(dialog: DHBDialog, view: View?, o: Any?) {
                    dialog.dismiss()
                    finish()
                }
            }, "有未保存的数据，确定返回？", mContext.getString(R.string.confirm), mContext.getString(R.string.cancel)).show()
        } else {
            finish()
        }
    }

    private fun chooseFile() {
        // CATEGORY_OPENABLE limits results to URIs that can be opened as streams, which
        // uploadSingleFile and the OSS upload need.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, requestCodeChooseFile)
    }

    private fun dismissDialog() {
        choiseDialog?.dismiss()
    }

    private fun getImageFromCamera() {
        // Without an available SD card the tap does nothing and shows no message.
        if (FileHelper.isSdcardAvailable()) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // With EXTRA_OUTPUT the camera writes the photo into tempFile, which is why the
            // capture branch below does not read the result Intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, UriUtils.getUri(this, tempFile))
            startActivityForResult(intent, requestCodeCapture)
        }
    }


    /**
     * Only RESULT_OK results are handled, and each branch is chosen by request code; cancelled or
     * failed results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (Activity.RESULT_OK == resultCode) {
            if (data != null && requestCode == 9162) {
                lastRequestCode = requestCode
                // Throws if the result Intent has no data URI.
                val uri = data.data!!
                val bitmap = BitmapUtils.fromUri(this, uri)
                if (bitmap == null) {
                    ToastUtil.show("图片压缩失败，请通过“选择文件”上传")
                    return
                }
                handleImage(bitmap)
            } else if (requestCode == requestCodeCapture) {
                lastRequestCode = requestCode

                // Reads the photo back from the same tempFile given to the camera in
                // getImageFromCamera.
                val bitmap = BitmapUtils.fromFile(tempFile)
                handleImage(bitmap)
            } else if (data != null && requestCode == requestCodeChooseFile) {
                // The file-chooser branch closes the dialog here, while the image branches close
                // it inside handleImage.
                dismissDialog()
                val uri = data.data!!
                uploadSingleFile(uri)
            }
        }
    }

    /**
     * Routes the system back key through the same unsaved-data confirmation as the toolbar button.
     */
    override fun onBackPressed() {
        back()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_upload_attachment)
        // initData runs first so orderId, isUnion and the upload cap are set before any listener
        // can use them.
        initData()
        initView()
    }

    /** Marks the item uploaded (2) or failed (3), then redraws the list and Save on the main thread. */
    private class UploadCallback(val attachment: OrderUploadBean, val activity: MOrderUploadAttachmentActivity) :
        OSSUploadHelper.Callback {
        override fun onSuccess(file: OssUploadFile) = done(2)

        override fun onFailure(file: OssUploadFile, e: Exception) = done(3)

        /**
         * Status, list and button are changed only on the UI thread, whichever thread
         * OSSUploadHelper calls back on.
         */
        private fun done(status: Int) = activity.runOnUiThread {
            attachment.setStatus(status)
            activity.adapter.notifyDataSetChanged()
            activity.refreshSaveBtn()
        }
    }
}

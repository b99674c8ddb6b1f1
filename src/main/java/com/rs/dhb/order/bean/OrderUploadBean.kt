/*
 * Pairs an upload file with its shown name and status; path and name are read live from the file,
 * so both stay empty until an upload succeeds.
 */
package com.rs.dhb.order.bean

import com.rs.dhb.oss.OssUploadFile

/** An attachment; status 1 uploading, 2 uploaded, 3 failed. */
class OrderUploadBean(private val ossFile: OssUploadFile, private val realName: String, private var status: Int) {
    fun getOssFile() = ossFile

    fun getStatus() = status

    fun setStatus(status: Int) {
        this.status = status
    }

    fun getFilePath() = ossFile.objectPath

    fun getFileName() = ossFile.objectName

    fun getOldName() = realName
}

package com.gardetia.shadowplayer.utils

import java.io.Serializable

/**
 * 发送文件前先发送的文件信息，接收端只允许本类、String和数字类型
 */
class FileTransfer(val fileName: String, val type: Int, val last: Int) : Serializable

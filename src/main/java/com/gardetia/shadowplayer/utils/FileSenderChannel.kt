/*
 * Sends one file over a new TCP connection to host on Constants.FILEPORT, in the background on the
 * IO dispatcher of the view model's scope. The stream carries a serialized FileTransfer header and
 * then the raw file bytes. Progress goes out through AppHelps: sendstate is 1 while a send runs,
 * and the item at index is marked 2 on success. When last is 1, the send screen is told the batch
 * is over.
 */
package com.gardetia.shadowplayer.utils

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FileSenderChannel(context: Application) : AndroidViewModel(context) {

    private var socket: Socket? = null
    private var outputStream: OutputStream? = null
    private var objectOutputStream: ObjectOutputStream? = null
    private var fileInputStream: FileInputStream? = null

    /**
     * 发送一个文件：先发送文件信息对象，再发送文件内容；发送期间AppHelps.sendstate为1
     */
    fun send(host: String, file: File, type: Int, last: Int, index: Int) {
        // The flag is set before the coroutine launches, so it already reads 1 when send returns.
        AppHelps.sendstate = 1
        viewModelScope.launch(Dispatchers.IO) {
            try {
                socket = Socket(host, Constants.FILEPORT)
                outputStream = socket!!.getOutputStream()
                objectOutputStream = ObjectOutputStream(outputStream)
                // The header holds the file name, type and last flag.
                objectOutputStream!!.writeObject(FileTransfer(file.name, type, last))
                objectOutputStream!!.flush()//文件信息先全部写出，再写文件内容
                fileInputStream = FileInputStream(file)
                // The raw bytes follow the header on the same stream, with no length field.
                fileInputStream!!.copyTo(outputStream!!)
                closeConnection()//关闭连接，接收端读到结尾即接收完成
                AppHelps.fruitList[index].transfer = 2//设置状态为发送完成
                AppHelps.sendactivity?.initRecy()
                if (last == 1) AppHelps.sendactivity?.sendOver()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // On success this closes the streams a second time, and runCatching swallows any
                // error from that. After a failure it closes whatever was opened before the error.
                runCatching { closeConnection() }
                // sendstate returns to 0 whether the send succeeded or failed.
                AppHelps.sendstate = 0
            }
        }
    }

    @Throws(IOException::class)
    fun closeConnection() {
        fileInputStream?.close()
        objectOutputStream?.close()
        outputStream?.close()
        socket?.close()
    }
}

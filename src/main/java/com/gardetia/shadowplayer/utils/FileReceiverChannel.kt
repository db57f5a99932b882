/*
 * Listens on a TCP port and saves each incoming file, one connection per file, inside the
 * ViewModel's IO coroutine. Each connection starts with a serialized FileTransfer header, read
 * through a class-restricted ObjectInputStream. The raw file bytes that follow are copied into a
 * per-type subfolder of UniversalReceive on external storage. Progress goes out through viewState
 * as Idle, Connecting, Receiving, then Success or Failed. The shared AppHelps list and receiver
 * screen are updated before and after each copy, and the streams live in fields so closeConnection
 * can close them from outside.
 */
package com.gardetia.shadowplayer.utils

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.gardetia.shadowplayer.fruit.FruitAllList
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class FileReceiverChannel(context: Application) : AndroidViewModel(context) {

    private val sdDir: File = Environment.getExternalStorageDirectory()//获取跟目录
    private val filepath: String = "$sdDir/UniversalReceive/"

    private val _viewState = MutableSharedFlow<ViewState>()
    val viewState: SharedFlow<ViewState> = _viewState
    /**
     * Non-null while a listener runs, so repeated startListener calls do nothing; it is cleared on
     * completion so the listener can be started again.
     */
    private var job: Job? = null

    private var serverSocket: ServerSocket? = null
    private var clientInputStream: InputStream? = null
    private var objectInputStream: ObjectInputStream? = null
    private var fileOutputStream: FileOutputStream? = null

    fun startListener() {
        if (job != null) return
        job = viewModelScope.launch(Dispatchers.IO) {
            _viewState.emit(ViewState.Idle)
            try {
                // Set to 1 only for pictures (type 0) and videos (type 2), the only files handed
                // to the media scanner after saving.
                var flag = 0
                _viewState.emit(ViewState.Connecting)
                serverSocket = ServerSocket()
                // Must be set before bind to take effect; it lets the port be bound again right
                // after an earlier listener closed it.
                serverSocket!!.reuseAddress = true
                serverSocket!!.bind(InetSocketAddress(Constants.FILEPORT))
                serverSocket!!.soTimeout = 30000 * 100  // 3,000,000 ms timeout if no client connects.
                // Nothing breaks this loop normally; it ends only on an exception, such as accept
                // timing out or the socket being closed by closeConnection, which the catch below
                // reports as Failed.
                while (true) {
                    // use closes each client socket once its single file has been handled, then
                    // the loop waits for the next sender.
                    serverSocket!!.accept().use { socket ->
                        _viewState.emit(ViewState.Receiving)
                        val folder: String
                        clientInputStream = socket.getInputStream()
                        objectInputStream = openTransferStream(clientInputStream!!)
                        val fileTransfer =
                            objectInputStream!!.readObject() as FileTransfer// 先接收一个类对象，读取出文件信息
                        flag = 0

                        when (fileTransfer.type) {
                            0 -> {
                                folder = "Pictures"
                                flag = 1
                            }
                            1 -> folder = "Audios"
                            2 -> {
                                folder = "Videos"
                                flag = 1
                            }
                            3 -> folder = "Documents"
                            4 -> folder = "Packages"
                            5 -> folder = "Apks"
                            else -> folder = "Document"
                        }

                        // Produces names like "Super482913_clip.mp4" from six random digits 1 to
                        // 9; File(...).name keeps only the last path segment of the sent name, so
                        // directory parts in it are dropped.
                        val name = "Super" + (1..9).random() + (1..9).random() + (1..9).random() +
                                (1..9).random() + (1..9).random() + (1..9).random() + "_" + File(fileTransfer.fileName).name

                        val sdcardFile = File(getSaveDir(folder), name)//接收到的文件存储位置
                        Log.e("xwhmodel", "文件将保存到: $sdcardFile")
                        // The entry is added before any bytes arrive, with transfer status 1, so
                        // the screen lists the file while it is still being received.
                        AppHelps.fruitAll.add(
                            FruitAllList(
                                name,
                                sdcardFile.toString(),
                                fileTransfer.type,1
                            )
                        )
                        AppHelps.receiveractivity!!.initRecy()
                        fileOutputStream = FileOutputStream(sdcardFile)
                        val bytes = ByteArray(1024)
                        var length: Int

                        // Everything after the header object is file content, copied in 1024-byte
                        // chunks until the sender closes its side and read returns -1.
                        while (clientInputStream!!.read(bytes).also { length = it } > 0) {
                            fileOutputStream!!.write(bytes, 0, length)
                            Log.e("xwhrecemodel", "length:$length")
                        }
                        _viewState.emit(ViewState.Success(sdcardFile))
                        fileOutputStream!!.flush()
                        fileOutputStream!!.close()
                        Log.e("xwhmodel", "文件接收成功")
                        // Updates the list's last element, which is the entry added before the
                        // copy.
                        AppHelps.fruitAll[AppHelps.fruitAll.size - 1].transfer = 2//设置状态为接收完成
                        AppHelps.receiveractivity!!.initRecy()

                        if (flag == 1) {
                            val intent = Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(sdcardFile)
                            )
                            AppHelps.receiveractivity!!.sendBroadcast(intent)
                        }

                        // last == 1 marks the final file of a batch; the listener keeps accepting
                        // afterwards.
                        if (fileTransfer.last == 1) AppHelps.receiveractivity!!.receiveOver()
                    }
                }
            } catch (t: Throwable) {
                // Closes a partly written file; the file on disk and its list entry are left in
                // place.
                fileOutputStream?.close()
                _viewState.emit(ViewState.Failed(t))
            }
        }.also {
            it.invokeOnCompletion {
                job = null
            }
        }
    }

    /**
     * 只允许读取文件信息对象及其基本类型字段
     */
    private fun openTransferStream(input: InputStream): ObjectInputStream {
        // Any class outside this set, including array or nested types, makes resolveClass throw
        // InvalidClassException, which ends the listener through the catch in startListener.
        val allowed = setOf(
            FileTransfer::class.java.name,
            String::class.java.name,
            java.lang.Number::class.java.name,
            java.lang.Integer::class.java.name,
            java.lang.Long::class.java.name,
            java.lang.Boolean::class.java.name
        )
        return object : ObjectInputStream(input) {
            override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                if (desc.name !in allowed) {
                    throw InvalidClassException(desc.name, "Unexpected class")
                }
                return super.resolveClass(desc)
            }
        }
    }

    /**
     * 通过类型创建不同文件的保存路径
     */
     private fun getSaveDir(type: String): File {
            val dir = File(filepath, type)
            // Creates missing parent folders too; its result is ignored because an existing folder
            // is fine.
            dir.mkdirs()
            return dir
        }


    @Throws(IOException::class)
    fun closeConnection() {
        // Closing the server socket makes a blocking accept throw, which ends the receive loop.
        serverSocket?.close()
        clientInputStream?.close()
        objectInputStream?.close()
        fileOutputStream?.close()
    }

}

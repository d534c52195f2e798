package com.lannonia.rtmp

import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import io.antmedia.rtmp_client.RtmpClient

/**
 * Media3 DataSource for rtmp:// and rtmps:// URLs over io.antmedia's RtmpClient. It hands on the
 * stream's FLV bytes; the extractors that the player is given parse them.
 *
 * Logcat tag: RtmpDataSource
 */
@UnstableApi
class RtmpDataSource : BaseDataSource(/* isNetwork = */ true) {

    private var client: RtmpClient? = null
    private var currentUri: Uri? = null

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        currentUri = dataSpec.uri
        Log.i("RtmpDataSource", "open uri=${dataSpec.uri}")
        val rtmp = RtmpClient()
        // false: play the stream, do not publish to it.
        rtmp.open(dataSpec.uri.toString(), false)
        client = rtmp
        transferStarted(dataSpec)
        // A live RTMP stream has no known length.
        return C.LENGTH_UNSET.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        val rtmp = client ?: return C.RESULT_END_OF_INPUT
        val read = rtmp.read(buffer, offset, length)
        if (read == RtmpClient.RTMP_READ_DONE) return C.RESULT_END_OF_INPUT
        if (read > 0) bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = currentUri

    override fun close() {
        // Only a successful open makes close() act, and a second call returns immediately.
        val rtmp = client ?: return
        client = null
        runCatching { rtmp.close() }
        transferEnded()
    }

    /** DataSource.Factory implementation for Media3 */
    class Factory : DataSource.Factory {
        override fun createDataSource(): DataSource = RtmpDataSource()
    }
}

/*
 * Wraps the EmcomManagerEx one-hop calls (connect, disconnect, module registration, data sending
 * and device discovery) behind a lazily created shared instance, and logs each result with the
 * device id masked. The companion object holds three-byte frame templates, most of them handed out
 * as copies. It also has helpers that copy a collection into an array, and a Brotli path that
 * reads manifest metadata and unpacks langs assets into the language directory. Further helpers
 * encode lengths, draw marks into a BitMatrix and pack bits into fixed-size words. initBrotliPress
 * sets brotliPressMode and compressByRegion, which keep their defaults until it runs, and calls
 * decompressBrotliAsset once for each matching asset whose output file is absent. packBits and
 * repackBits both read and write words of wordSize bits, most significant bit first.
 */
package handoff11

import android.content.Context
import android.content.pm.PackageInfo
import android.emcom.IOnehopCallback
import android.emcom.OnehopSendDataPara
import android.os.BaseBundle
import android.text.TextUtils
import android.util.Log
import app.bits.BitArray
import com.google.zxing.common.BitMatrix
import org.brotli.dec.BrotliInputStream
import com.huawei.android.dynamicfeature.plugin.language.LanguageFeature
import com.huawei.android.emcom.EmcomManagerEx
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import util.LogUtils
import handoff.multistream.MagicWinUtils
import app.handoff11.AppLogger
import reedsolomon.GaloisField
import handoff.share.HandoffMediaController
import android.content.pm.PackageManager
import util.CommUtils
import app.handoff2.TextHelper

/**
 * Instance methods pass their arguments unchanged to EmcomManagerEx.getInstance() and return its
 * integer result unchanged; the class keeps no per-instance state.
 */
class HicomApi {
    init {
        // Runs on every construction, so the log records each new instance, including the one made
        // by the first read of instance.
        LogUtils.logInfo(tag, "HicomApi-new")
    }
    fun connectDevice(deviceId: String, moduleName: String, connectPriority: Int, remark: String): Int {
        val result = EmcomManagerEx.getInstance()
                .onehopConnectDevice(deviceId, moduleName, connectPriority, remark)
        // Logged at warn level on every call, whatever the result; only the device id is masked,
        // while the remark is logged as given.
        Log.w(tag, "Connect device with moduleName " + moduleName + " devId " + AppLogger.maskDeviceId(deviceId) +
                " type " + connectPriority + " result " + result + " reservedInfo " + remark)
        return result
    }
    fun disconnectDevice(deviceId: String, moduleName: String, disconnectPriority: Int, remark: String): Int {
        val result = EmcomManagerEx.getInstance()
                .onehopDisconnectDevice(deviceId, moduleName, disconnectPriority, remark)
        Log.w(tag, "Disconnect device moduleName " + moduleName + " devId " + AppLogger.maskDeviceId(deviceId) +
                " type : " + disconnectPriority + " result : " + result + " reservedInfo " + remark)
        return result
    }
    fun registerModule(moduleName: String, callback: IOnehopCallback): Int {
        val result = EmcomManagerEx.getInstance().onehopRegisterModule(moduleName, callback)
        Log.w(tag, "Register module to hiCom result : " + result.toString() + " module " + moduleName)
        return result
    }
    fun sendData(sendData: OnehopSendDataPara): Int {
        val result = EmcomManagerEx.getInstance().onehopSendData(sendData)
        // Zero is treated as success and is not logged; any other code is logged with the packet
        // fields. Both branches return the same value, so callers always see the raw code.
        return if (result != 0) {
            Log.w(tag, "Send data result : " + result + " module " + sendData.moduleName +
                    " devId " + AppLogger.maskDeviceId(sendData.deviceId) +
                    " type " + sendData.type + " enc " + sendData.encrypt +
                    " len " + sendData.len + " cont " + sendData.hasContinue)
            result
        } else {
            result
        }
    }
    fun unregisterModule(moduleName: String): Int {
        val result = EmcomManagerEx.getInstance().onehopUnregisterModule(moduleName)
        Log.w(tag, "Unregister module from hiCom result : " + result.toString() + " module " + moduleName)
        return result
    }
    fun startDeviceFind(moduleName: String): Int {
        // The second argument is always true here, and the log below records the same true after
        // the trust label.
        val result = EmcomManagerEx.getInstance().onehopStartDeviceFind(moduleName, true)
        TextHelper.logDebugBuilderBoolean(StringBuilder().append("Start device find result : ").append(result)
                .append(" module ").append(moduleName).append(" trust "), true, tag)
        return result
    }
    companion object {
        private val tag: String = "handoff-HicomApi"
        var brotliPressMode: String = "nopress"
        var compressByRegion: String? = "false"
        private var sharedInstance: HicomApi? = null
        @JvmStatic
        val instance: HicomApi
            /**
             * The getter is synchronized on the companion, so threads that read instance
             * concurrently for the first time get one shared object instead of each constructing
             * their own.
             */
            @Synchronized get() = sharedInstance ?: HicomApi().also { sharedInstance = it }
        /**
         * The private templates leave this class only through the getters below, each of which
         * returns a fresh copy, so a caller that edits its array cannot change what later callers
         * receive.
         */
        private val ackFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x01.toByte(), 0x03.toByte())
        private val connectFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x01.toByte(), 0x02.toByte())
        private val statusFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x02.toByte(), 0x02.toByte())
        private val registerFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x04.toByte(), 0x01.toByte())
        @JvmField
        val sendAckFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x04.toByte(), 0x03.toByte())
        private val disconnectFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x04.toByte(), 0x05.toByte())
        private val dataFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x04.toByte(), 0x09.toByte())
        private val sessionFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x04.toByte(), 0x0c.toByte())
        @JvmField
        val pingFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x04.toByte(), 0x0d.toByte())
        @JvmField
        val closeFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x04.toByte(), 0x0f.toByte())
        @JvmField
        val resumeFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x04.toByte(), 0x10.toByte())
        @JvmField
        val pauseFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x04.toByte(), 0x12.toByte())
        private val sendFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x05.toByte(), 0x01.toByte())
        private val queryFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x03.toByte(), 0x09.toByte())
        private val resetFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x03.toByte(), 0x0a.toByte())
        private val sessionEndFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x03.toByte(), 0x0c.toByte())
        private val startFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x03.toByte(), 0x0d.toByte())
        @JvmField
        val stopFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x03.toByte(), 0x0f.toByte())
        private val findFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x03.toByte(), 0x0b.toByte())
        private val bindFrame: ByteArray = byteArrayOf(0xa1.toByte(), 0x03.toByte(), 0x0e.toByte())
        /**
         * Shared zero-length result of toArray for empty collections; every such call returns this
         * same instance.
         */
        val EMPTY_ARRAY: Array<Any?> = arrayOf()
        /**
         * Entries are non-decreasing, and each one is a word size that repackBits accepts.
         */
        val wordBitLengths = intArrayOf(
                4, 6, 6, 8, 8, 8, 8, 8, 8, 10, 10, 10,
                10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 12,
                12, 12, 12, 12, 12, 12, 12, 12, 12)
        val stateCompletingAlready: MagicWinUtils = MagicWinUtils("COMPLETING_ALREADY", 2)
        val stateCompletingWaitingChildren: MagicWinUtils = MagicWinUtils("COMPLETING_WAITING_CHILDREN", 2)
        val stateCompletingRetry: MagicWinUtils = MagicWinUtils("COMPLETING_RETRY", 2)
        val stateTooLateToCancel: MagicWinUtils = MagicWinUtils("TOO_LATE_TO_CANCEL", 2)
        val stateSealed: MagicWinUtils = MagicWinUtils("SEALED", 2)
        val lock: ReentrantLock = ReentrantLock()
        @JvmStatic
        fun getStatusFrame(): ByteArray {
            return statusFrame.copyOf()
        }
        @JvmStatic
        fun getSendFrame(): ByteArray {
            return sendFrame.copyOf()
        }
        @JvmStatic
        fun getStartFrame(): ByteArray {
            return startFrame.copyOf()
        }
        @JvmStatic
        fun getDataFrame(): ByteArray {
            return dataFrame.copyOf()
        }
        @JvmStatic
        fun getSessionEndFrame(): ByteArray {
            return sessionEndFrame.copyOf()
        }
        @JvmStatic
        fun getFindFrame(): ByteArray {
            return findFrame.copyOf()
        }
        @JvmStatic
        fun getQueryFrame(): ByteArray {
            return queryFrame.copyOf()
        }
        @JvmStatic
        fun getBindFrame(): ByteArray {
            return bindFrame.copyOf()
        }
        @JvmStatic
        fun getConnectFrame(): ByteArray {
            return connectFrame.copyOf()
        }
        @JvmStatic
        fun getDisconnectFrame(): ByteArray {
            return disconnectFrame.copyOf()
        }
        @JvmStatic
        fun getRegisterFrame(): ByteArray {
            return registerFrame.copyOf()
        }
        @JvmStatic
        fun getResetFrame(): ByteArray {
            return resetFrame.copyOf()
        }
        @JvmStatic
        fun getAckFrame(): ByteArray {
            return ackFrame.copyOf()
        }
        @JvmStatic
        fun getSessionFrame(): ByteArray {
            return sessionFrame.copyOf()
        }
        @JvmStatic
        fun copyToArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
            var potentialArray = array

            val size = collection.size
            // An empty collection leaves the array as passed, except for a null in slot 0 when the
            // array has one.
            if (size == 0) {
                if (potentialArray.isNotEmpty()) {
                    potentialArray[0] = null as Any?
                }
                return potentialArray
            }

            val iterator = collection.iterator()
            // Covers an iterator that yields nothing even though size reported elements.
            if (!iterator.hasNext()) {
                if (potentialArray.isNotEmpty()) {
                    potentialArray[0] = null as Any?
                }
                return potentialArray
            }

            var newArray = if (size <= potentialArray.size) {
                potentialArray
            } else {
                java.lang.reflect.Array.newInstance(potentialArray.javaClass.componentType, size) as Array<Any?>
            }

            var index = 0
            do {
                // The loop trusts the iterator rather than the size read earlier, so a collection
                // that yields more or fewer elements still produces an array holding exactly what
                // was iterated.
                newArray[index++] = iterator.next() as Any?
                if (index >= newArray.size) {
                    if (!iterator.hasNext()) {
                        return newArray
                    }

                    // Grow by half; fall back to the largest array size when that overflows
                    var newCapacity = (index * 3 + 1) ushr 1
                    // Example: at index 10 the new capacity is 31 ushr 1 = 15. Because ushr treats
                    // the product as unsigned, growth stays correct until index * 3 + 1 passes 32
                    // bits; beyond that the result drops to index or below, the cap of 2147483645
                    // is used, and reaching the cap itself throws.
                    if (newCapacity <= index) {
                        if (index >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newCapacity = 2147483645
                    }
                    newArray = newArray.copyOf(newCapacity)
                } else if (!iterator.hasNext()) {
                    // When the caller's array was used and still has room, the slot after the last
                    // element is set to null and that array is returned; a grown or newly made
                    // array is trimmed to the element count instead.
                    if (newArray === potentialArray) {
                        potentialArray[index] = null as Any?
                        return potentialArray
                    }
                    return newArray.copyOf<Any?>(index)
                }
            } while (true)
        }
        @JvmStatic
        fun decompressBrotliAsset(context: Context, decompressedFile: File, assetLangsFile: String) {
            var brotliInputStream: BrotliInputStream? = null
            try {
                brotliInputStream = BrotliInputStream(context.assets.open(assetLangsFile))
            } catch (exception: IOException) {
                LogUtils.logWarn("a", "exception : BrotliInputStream IO Exception !!!")
                Log.e("a", "decode failed", exception)
            }

            if (brotliInputStream != null) {
                var fileOutputStream: FileOutputStream? = null
                try {
                    fileOutputStream = FileOutputStream(decompressedFile)
                    // Copies in 4096-byte chunks until read returns -1 at the end of the decoded
                    // stream.
                    val buffer = ByteArray(4096)
                    while (true) {
                        val readBytes = brotliInputStream.read(buffer, 0, 4096)
                        if (readBytes == -1) {
                            break
                        }
                        fileOutputStream.write(buffer, 0, readBytes)
                    }
                } catch (exception: IOException) {
                    Log.e("a", "decode brotli file failed", exception)
                    // Removes the partial output so that the exists() check in initBrotliPress
                    // does not later take it for a finished file.
                    if (decompressedFile.exists() && !decompressedFile.delete()) {
                        LogUtils.logWarn("a", "partial decompressed file not deleted")
                    }
                } finally {
                    // Both streams are closed on every path, each in its own try, so a failure
                    // closing the decoder still lets the output file be closed.
                    try {
                        brotliInputStream.close()
                    } catch (exception: IOException) {
                        Log.e("a", "brotli closed InputStream failed", exception)
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close()
                        } catch (exception: IOException) {
                            Log.e("a", "decompressed closed FileStream ", exception)
                        }
                    }
                }
            }

            // The file may also predate this call, because an open failure above leaves it
            // untouched; this block only logs the path.
            if (decompressedFile.exists()) {
                try {
                    LogUtils.logInfo("a", "decompressed file is " + decompressedFile.canonicalPath)
                } catch (exception: IOException) {
                    LogUtils.logWarn("a", "decompressed file getCanonicalPath Exception: " + exception.message)
                }
            }
        }
        // Writes the value in 7-bit groups, most significant first; every byte but the last carries the continuation bit
        @JvmStatic
        fun encodeLength(value: Int): ByteArray {
            // Five 7-bit groups hold 35 bits, enough for any non-negative Int. Example: for 300,
            // the last slot gets 44 with no continuation bit, then 2 + 128 = 130 goes in front,
            // and the result is [0x82, 0x2C]; 0 returns the single byte 0.
            val buffer = ByteArray(5) { 0 }
            var position = buffer.size
            var remaining = value
            do {
                position--
                var currentByte = remaining % 128
                if (position != buffer.size - 1) {
                    currentByte += 128
                }
                buffer[position] = CommUtils.intToByte(currentByte)
                remaining /= 128
            } while (remaining > 0)
            // Drops the unused leading slots, so the result is 1 to 5 bytes long.
            return buffer.copyOfRange(position, buffer.size)
        }
        @JvmStatic
        fun initBrotliPress(context: Context) {
            val packageInfo: PackageInfo? = try {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            } catch (exception: PackageManager.NameNotFoundException) {
                null
            }
            val metaData: BaseBundle? = packageInfo?.applicationInfo?.metaData
            val pressMode = if (metaData != null) metaData.getString("brotlipress") else "nopress"
            brotliPressMode = if (pressMode != null) pressMode else "nopress"
            compressByRegion = if (metaData != null) metaData.getString("compress_by_region") else "false"

            // Any mode other than exactly single-lang skips decompression.
            if ("single-lang" != brotliPressMode) {
                LogUtils.logInfo("a", "means that not use brotli single-lang press")
            } else {
                val languageFeature = LanguageFeature.from(context)
                try {
                    val assetLangsFiles = context.assets.list("langs")
                    // A missing or empty langs asset folder ends the call without decompressing
                    // anything.
                    if (assetLangsFiles == null || assetLangsFiles.isEmpty()) {
                        return
                    }

                    for (assetLangsFile in assetLangsFiles) {
                        LogUtils.logInfo("a", "langsFile:$assetLangsFile")
                        // Example: an asset named abc-langs.br gives the prefix abc- and the
                        // output file abc-decompressed-langs.zip in languageFeature.langDir; names
                        // without the langs.br ending are skipped.
                        if (!TextUtils.isEmpty(assetLangsFile) && assetLangsFile.endsWith("langs.br")) {
                            val langsSuffix = "langs.br"
                            val langZip = assetLangsFile.substring(0, assetLangsFile.indexOf(langsSuffix))
                            val decompressedFile = File(languageFeature.langDir, "$langZip" + "decompressed-langs" + ".zip")
                            // An existing output file is treated as already done and is not
                            // rebuilt, which is why decompressBrotliAsset deletes partial output
                            // when it fails.
                            if (!decompressedFile.exists()) {
                                decompressBrotliAsset(context, decompressedFile, "langs" + File.separator + assetLangsFile)
                            }
                        }
                    }
                } catch (exception: IOException) {
                    LogUtils.logWarn("a", "decompress langs.br failed")
                    return
                }
            }
        }
        // Draws square rings around the center, then the corner orientation marks
        @JvmStatic
        fun markNeighbors(writer: BitMatrix, startIndex: Int, max: Int) {
            // Rings are drawn at distances 0, 2, 4 and so on below max, so odd distances stay
            // clear. Example: startIndex 5 and max 5 set (5,5), the square edges from 3 to 7 and
            // the edges from 1 to 9. The corner marks then go to (0,0), (1,0) and (0,1), with
            // clampedEnd 10 on the far side. Every coordinate from startIndex - max to startIndex
            // + max must fall inside the matrix.
            var current = 0
            while (current < max) {
                val outerStart = startIndex - current
                var idx = outerStart
                val endIndex = startIndex + current
                // Each step sets the four edge cells at this position; corner cells are set twice,
                // which has no further effect.
                while (idx <= endIndex) {
                    writer.set(idx, outerStart)
                    writer.set(idx, endIndex)
                    writer.set(outerStart, idx)
                    writer.set(endIndex, idx)
                    idx++
                }
                current += 2
            }
            // The marks sit at distance max, beyond the last ring drawn, which lies at max - 1 for
            // an odd max and at max - 2 for an even one.
            val clampedStart = startIndex - max
            // writer[x] = y calls BitMatrix.set(x, y), which sets column x of row y.
            writer[clampedStart] = clampedStart
            val clampedStartPlusOne = clampedStart + 1
            writer[clampedStartPlusOne] = clampedStart
            writer[clampedStart] = clampedStartPlusOne
            val clampedEnd = startIndex + max
            // Three cells on the far side: (clampedEnd, clampedStart), (clampedEnd,
            // clampedStart + 1) and (clampedEnd, clampedEnd - 1).
            writer[clampedEnd] = clampedStart
            writer[clampedEnd] = clampedStartPlusOne
            writer[clampedEnd] = clampedEnd - 1
        }
        // Splits the bits into words; a word whose upper bits are all ones or all zeros gets a stuffed low bit,
        // and the bit it replaced starts the next word
        @JvmStatic
        fun packBits(bits: BitArray, wordSize: Int): BitArray {
            // Example with wordSize 4, where mask is 14 (binary 1110): bits 1111 give value 15 and
            // masked 14, so 1110 is written and index advances by 3. Bits 0000 are written as 0001
            // and also advance by 3, while bits 1010 are written as they are and advance by 4.
            // Positions past the end read as ones, so a final partial word is padded with ones
            // before the check.
            val result = BitArray()
            val bitCount = bits.size
            // Ones in every bit of the word except the lowest.
            val mask = (1 shl wordSize) - 2
            var index = 0
            while (index < bitCount) {
                var value = 0
                for (offset in 0 until wordSize) {
                    if (index + offset >= bitCount || bits.get(index + offset)) {
                        value = value or (1 shl (wordSize - 1 - offset))
                    }
                }
                val masked = value and mask

                if (masked == mask) {
                    result.appendBits(masked, wordSize)
                    index -= 1
                } else if (masked != 0) {
                    result.appendBits(value, wordSize)
                } else {
                    result.appendBits(value or 1, wordSize)
                    index -= 1
                }
                index += wordSize
            }
            return result
        }
        // Packs the bits into words and fills the remaining words up to expectedBits with Reed-Solomon check words
        @JvmStatic
        fun repackBits(bits: BitArray, expectedBits: Int, wordSize: Int): BitArray {
            // Example with wordSize 6, 20 input bits and expectedBits 50: validWords is 3 and the
            // last 2 bits are not read, rsWords is 8, and the output is 2 zero bits followed by 8
            // six-bit words, 50 bits in all. expectedBits / wordSize must be at least validWords,
            // or the copy into rsBlock runs past its end.
            val bitCount = bits.size
            val validWords = bitCount / wordSize
            // Chooses a field for each word size; any size other than 4, 6, 8, 10 or 12 throws
            // IllegalArgumentException before any bits are read.
            val field: GaloisField = when (wordSize) {
                4 -> GaloisField.FIELD_16
                6 -> GaloisField.FIELD_64
                8 -> GaloisField.FIELD_256_BASE_1
                10 -> GaloisField.FIELD_1024
                12 -> GaloisField.FIELD_4096
                else -> throw IllegalArgumentException(("Unsupported word size " + wordSize))
            }
            val decoder = HandoffMediaController(field)
            val rsWords = (expectedBits / wordSize)
            val rsBlock = IntArray(rsWords)
            var i: Int
            var word: Int
            var bitIndex: Int
            // Reads each full word, most significant bit first, into the start of rsBlock; the
            // remaining rsWords - validWords slots start at zero.
            for (i in 0 until validWords) {
                word = 0
                bitIndex = 0
                while (bitIndex < wordSize) {
                    word = word or if (bits.get(i * wordSize + bitIndex)) 1 shl (wordSize - bitIndex - 1) else 0
                    bitIndex++
                }
                rsBlock[i] = word
            }

            // Passes the whole block and the count of slots that follow the data words; the block
            // is then written out in whatever state this call leaves it.
            decoder.encodeReedSolomon(rsBlock, rsWords - validWords)

            // The leading zero bits pad the output so that its length equals expectedBits exactly.
            val leadingZeros = expectedBits % wordSize
            val outputBits = BitArray()
            outputBits.appendBits(0, leadingZeros)

            i = 0
            while (i < rsWords) {
                outputBits.appendBits(rsBlock[i], wordSize)
                i++
            }
            return outputBits
        }
        @JvmStatic
        fun toArray(collection: Collection<*>): Array<Any?> {
            val size = collection.size
            if (size == 0) {
                return EMPTY_ARRAY
            }

            val iterator = collection.iterator()
            if (!iterator.hasNext()) {
                return EMPTY_ARRAY
            }

            // Starts at the reported size; if the iterator yields more elements, the array grows
            // by half each time it fills, and if it yields fewer, the array is trimmed to the
            // count.
            var array = arrayOfNulls<Any>(size)
            var index = 0
            do {
                array[index++] = iterator.next()
                if (index >= array.size) {
                    if (!iterator.hasNext()) {
                        return array
                    }

                    // Grow by half; fall back to the largest array size when that overflows
                    var newCapacity = (index * 3 + 1) ushr 1
                    if (newCapacity <= index) {
                        if (index >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newCapacity = 2147483645
                    }
                    array = array.copyOf(newCapacity)
                } else if (!iterator.hasNext()) {
                    array = array.copyOf(index)
                    return array as Array<Any?>
                }
            } while (true)
        }
    }
}

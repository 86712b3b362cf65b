/*
 * Holds one print job: an id, a payload in one of four forms, a retry limit and a listener that
 * hears of status changes. Jobs are built through the companion factories. The bitmap factory
 * saves the image as a JPEG file in the given folder and keeps only its path, while the other
 * factories wrap the string or bytes as given. Image payloads become a new Bitmap only when
 * newBitmap is called. Each status assignment notifies the listener and may count a retry, which
 * numberOfRetry exposes.
 */
package com.fenletor.printstation.printer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import com.orhanobut.logger.Logger

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

// Glossary
//	Spooling: the job is queued and has not been printed yet
//	Printing
//  Completed: normal print operation has completed
//  Cancelled: print operation doesn't completed
class PrintJob(
    val id: String,
    val data: Data,
    val maxOfRetry: Int,
    listener: Listener
) {
    interface Listener {
        /**
         * Called on every status assignment, with the retry count as it stands after that
         * assignment.
         */
        fun onPrintJobStatusChange(id: String, status: Status, numOfRetried: Int)
    }

    val numberOfRetry: Int
        get() = mNumberOfRetry.get()

    sealed class ExceptionCase(val code: Int, message: String) : Exception(message) {
        class UnknownError(code: Int) : ExceptionCase(1, "Unknown")
        object ReadImageFileError : ExceptionCase(2, "Unable to read file of image")
        object InvalidBase64ImageError : ExceptionCase(3, "Invalid base64 image")
    }

    /**
     * Spooling, Printing and Completed use 0 to 2.
     */
    sealed class Status(val code: Int) {
        object Spooling : Status(0)
        object Printing : Status(1)
        object Completed : Status(2)
        /**
         * The error code is negated, so a cancelled job reports -1, -2 or -3 and never clashes with
         * the other states.
         */
        class Cancelled(reason: ExceptionCase) : Status(-reason.code)
    }

    sealed class Data {
        class ImageFile(private val absolutePath: String) : Data() {
            /**
             * Decodes the file again on each call, so each call returns a new Bitmap.
             */
            fun newBitmap(): Bitmap? {
                try {
                    FileInputStream(File(absolutePath)).use { fis ->
                        return BitmapFactory.decodeStream(fis)
                    }
                } catch (e: Exception) {
                    // A file that can't be opened is logged here, and the method falls through to
                    // return null.
                    Logger.e(e, "Unable to get file")
                }
                return null
            }
        }

        class Base64Image(private val encodedData: String) : Data() {
            /**
             * Returns null when the data isn't valid base64 or isn't an image.
             */
            fun newBitmap(): Bitmap? = try {
                Base64.decode(encodedData, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            } catch (e: IllegalArgumentException) {
                null
            }

        }

        class Text(val value: String) : Data()
        class Commands(val value: ByteArray) : Data()
    }

    /**
     * Held weakly so that the job doesn't keep the listener alive; once the listener is collected,
     * status changes go unreported.
     */
    private val weakRefListener = WeakReference(listener)
    private var mStatus: Status = Status.Spooling
    var status: Status
        get() = mStatus
        set(value) {
            // Going back to Printing after the first attempt counts as a retry
            if (mStatus !is Status.Spooling && value is Status.Printing) {
                // For example, Spooling to Printing leaves the count at 0, while a later Printing,
                // Cancelled, Printing sequence raises it to 1.
                mNumberOfRetry.incrementAndGet()
            }
            mStatus = value
            weakRefListener.get()?.onPrintJobStatusChange(id, mStatus, numberOfRetry)
        }
    /**
     * Declared after the setter, yet it is initialized during construction, before any status
     * assignment can run.
     */
    private val mNumberOfRetry = AtomicInteger()

    companion object {
        fun create(
            id: String,
            bitmap: Bitmap,
            folder: File,
            maxOfRetry: Int,
            listener: Listener
        ): PrintJob? {
            var data: Data? = null
            // The file name comes from the id, so a file left over from the same id is replaced.
            val file = File(folder, "$id.jpg")
            if (file.exists()) file.delete()
            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
                data = Data.ImageFile(file.absolutePath)
            } catch (e: Exception) {
                Logger.e(e, "Unable to create print job")
            } finally {
                fos?.close()
            }
            // The caller's bitmap is recycled even when saving fails, so it must not be used after
            // this call; a failed save returns null.
            bitmap.recycle()
            return data?.let { PrintJob(id, it, maxOfRetry, listener) }
        }

        fun create(id: String, base64Image: String, maxOfRetry: Int, listener: Listener): PrintJob {
            return PrintJob(id, Data.Base64Image(base64Image), maxOfRetry, listener)
        }

        fun create(id: String, commands: ByteArray, maxOfRetry: Int, listener: Listener): PrintJob {
            return PrintJob(id, Data.Commands(commands), maxOfRetry, listener)
        }

        // Has its own name because a create taking a String would clash with the base64 overload's
        // signature.
        fun createText(id: String, text: String, maxOfRetry: Int, listener: Listener): PrintJob {
            return PrintJob(id, Data.Text(text), maxOfRetry, listener)
        }
    }
}

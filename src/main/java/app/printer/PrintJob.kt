/*
 * A print job holds its payload (raw commands, a base64 image, text or an image file), a retry
 * limit and a weakly held listener. Each assignment to status notifies the listener with the id,
 * the new status and the retry count. Cancelled statuses carry the negated exception code, so they
 * are negative, while Spooling, Printing and Completed use 0 to 2.
 */
package app.printer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.orhanobut.logger.Logger
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

class PrintJob(
    val id: String,
    val data: Data,
    val maxOfRetry: Int,
    listener: Listener
) {
    /**
     * The job does not keep the listener alive; once it has been collected, status updates are
     * dropped.
     */
    private val listenerRef = WeakReference(listener)

    /**
     * The initial Spooling value is stored without running the setter, so construction sends no
     * notification.
     */
    var status: Status = Status.Spooling
        set(value) {
            // Re-entering Printing from any state but Spooling counts as a retry
            if (field !is Status.Spooling && value is Status.Printing) {
                // For example, Spooling to Printing keeps the count at 0, while Printing to
                // Cancelled and back to Printing raises it to 1.
                _numberOfRetry.incrementAndGet()
            }
            field = value
            // This runs after the field is assigned, so the listener reads the new status and the
            // updated count.
            listenerRef.get()?.onStatusUpdate(id, status, _numberOfRetry.get())
        }

    private val _numberOfRetry = AtomicInteger()

    val numberOfRetry: Int
        get() = _numberOfRetry.get()

    sealed class Data {

        class Base64Image(val encodedData: String) : Data() {
            fun toBitmap(): Bitmap? {
                return try {
                    val bytes = Base64.decode(encodedData, Base64.DEFAULT)
                    // A malformed base64 string throws and is caught below; bytes that are not an
                    // image give null.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } catch (e: Exception) {
                    Logger.e(e, "Invalid base64 image")
                    null
                }
            }
        }

        class Text : Data() {
            /**
             * This must be assigned before it is read, or an UninitializedPropertyAccessException
             * is thrown.
             */
            lateinit var text: String
        }

        class Commands(val value: ByteArray) : Data()

        class ImageFile : Data() {
            lateinit var filePath: String

            fun toBitmap(): Bitmap? {
                return try {
                    FileInputStream(File(filePath)).use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    Logger.e(e, "Unable to get file")
                    null
                }
            }
        }
    }

    interface Listener {
        fun onStatusUpdate(id: String, status: Status, numberOfRetry: Int)
    }

    sealed class Status(val code: Int) {
        object Spooling : Status(0)
        object Printing : Status(1)
        object Completed : Status(2)
        /**
         * For example, Cancelled(InvalidBase64Image) has code -3.
         */
        class Cancelled(exceptionCase: ExceptionCase) : Status(-exceptionCase.code)
    }

    sealed class ExceptionCase(val code: Int, message: String) : Exception(message) {
        class PrinterProblem(errorCode: Int) : ExceptionCase(1, "Unknown")
        object ReadImageFile : ExceptionCase(2, "Unable to read file of image")
        object InvalidBase64Image : ExceptionCase(3, "Invalid base64 image")
    }

    companion object {
        fun createCommandJob(id: String, commands: ByteArray, maxOfRetry: Int, listener: Listener): PrintJob {
            return PrintJob(id, Data.Commands(commands), maxOfRetry, listener)
        }

        fun createBase64Job(id: String, base64Image: String, maxOfRetry: Int, listener: Listener): PrintJob {
            return PrintJob(id, Data.Base64Image(base64Image), maxOfRetry, listener)
        }
    }


}

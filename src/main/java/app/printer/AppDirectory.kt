/*
 * Resolves the folder named after the package and the printer's preference name under external
 * storage, creating it and any missing parents when absent.
 */
package app.printer

import android.os.Environment
import com.fenletor.printstation.printer.PrintStationPrinter
import java.io.File

internal class AppDirectory(private val printer: PrintStationPrinter) : () -> File {
    override fun invoke(): File {
        val appDir = File(
            Environment.getExternalStorageDirectory(),
            "${printer.context.packageName}/${printer.preference.name}"
        )
        if(!appDir.exists())
            appDir.mkdirs()
        return appDir
    }
}

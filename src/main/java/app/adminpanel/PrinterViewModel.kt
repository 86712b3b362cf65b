/*
 * Display values for one printer card; as a data class, equality compares all six fields.
 */
package app.adminpanel

import com.fenletor.printstation.model.PreferencePrinter

data class PrinterViewModel(
    val name: String,
    val brand: PreferencePrinter.Brand,
    val model: String,
    val target: String,
    val stateCode: Int,
    val numOfPrintJob: Int
)

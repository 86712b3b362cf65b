/*
 * Holds one printer's display data: name, brand, model, target, numeric state code and print-job
 * count, with value-based equality from the data class.
 */
package com.fenletor.printstation.scene.main

import com.fenletor.printstation.model.PreferencePrinter

data class PrinterViewModel(val name: String,
                            val brand: PreferencePrinter.Brand,
                            val model: String,
                            val target: String,
                            val stateCode: Int,
                            val numOfPrintJob: Int)

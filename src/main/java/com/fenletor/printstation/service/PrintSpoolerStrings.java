/*
 * Yields one string for a PrintSpooler through a no-argument function object whose id, fixed at
 * construction, picks what invoke returns. Id 0 joins the spooler's package name with a fixed
 * suffix, and each other id returns a string resource for app-to-app print job fields and
 * messages, such as ids, types, status, retry counts, printer names and errors. Nothing is cached,
 * so each invoke repeats the concatenation or resource lookup.
 */
package com.fenletor.printstation.service;

import com.fenletor.printstation.R;

/**
 * Ids 1–12 read a string resource through the application context on each call. Any id outside
 * 0–12 throws NullPointerException.
 */
public final class PrintSpoolerStrings extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    /**
     * Read on each invoke to select the branch; it is final, so one instance always yields the
     * same kind of string.
     */
    public final int id;
    /**
     * Typed as Object but cast to PrintSpooler in every branch for ids 0–12, so a target of
     * another type throws ClassCastException only when invoke runs, not at construction.
     */
    public final Object spooler;

    public PrintSpoolerStrings(int id, Object spooler) {
        // The arity passed to Lambda is 0, matching Function0, whose invoke takes no arguments.
        super(0);
        this.id = id;
        this.spooler = spooler;
    }

    @Override
    public final Object invoke() {
        switch (this.id) {
            case 0:
                // Built from the package name: package com.example gives "com.example.PRINT_JOB".
                return ((PrintSpooler) this.spooler).getPackageName() + ".PRINT_JOB";
            case 1:
                // The string is resolved against the application context's current configuration
                // at call time, not when this object was built.
                return ((PrintSpooler) this.spooler).getApplicationContext().getString(R.string.app2AppPrintJob_data);
            case 2:
                return ((PrintSpooler) this.spooler).getApplicationContext().getString(R.string.app2AppPrintJob_errorMessage);
            case 3:
                return ((PrintSpooler) this.spooler).getApplicationContext().getString(R.string.app2AppPrintJob_id);
            case 4:
                return ((PrintSpooler) this.spooler).getApplicationContext().getString(R.string.app2AppPrintJob_invalidData);
            case 5:
                return ((PrintSpooler) this.spooler).getApplicationContext().getString(R.string.app2AppPrintJob_invalidJSON);
            case 6:
                return ((PrintSpooler) this.spooler).getApplicationContext().getString(R.string.app2AppPrintJob_invalidType);
            case 7:
                return ((PrintSpooler) this.spooler).getApplicationContext().getString(R.string.app2AppPrintJob_maximumRetry);
            case 8:
                return ((PrintSpooler) this.spooler).getApplicationContext().getString(R.string.app2AppPrintJob_numOfRetry);
            case 9:
                return ((PrintSpooler) this.spooler).getApplicationContext().getString(R.string.app2AppPrintJob_printerName);
            case 10:
                return ((PrintSpooler) this.spooler).getApplicationContext().getString(R.string.app2AppPrintJob_printerNotFound);
            case 11:
                return ((PrintSpooler) this.spooler).getApplicationContext().getString(R.string.app2AppPrintJob_status);
            case 12:
                return ((PrintSpooler) this.spooler).getApplicationContext().getString(R.string.app2AppPrintJob_type);
            default:
                throw null;
        }
    }
}

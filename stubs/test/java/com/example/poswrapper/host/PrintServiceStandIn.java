/*
 * Stand-in for Android's print service, which the host (Robolectric) lacks: PrintManager.print
 * records each job, so that a run can see what was sent to the printer. Registered for every
 * Robolectric run in robolectric.properties.
 */
package com.example.poswrapper.host;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class PrintServiceStandIn {

    public static final class Job {
        public final String name;
        public final PrintDocumentAdapter document;
        public final PrintAttributes attributes;

        Job(String name, PrintDocumentAdapter document, PrintAttributes attributes) {
            this.name = name;
            this.document = document;
            this.attributes = attributes;
        }
    }

    private static final List<Job> JOBS = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
                             PrintAttributes attributes) {
        synchronized (JOBS) {
            JOBS.add(new Job(printJobName, documentAdapter, attributes));
        }
        return null;
    }

    public static List<Job> jobs() {
        synchronized (JOBS) {
            return new ArrayList<>(JOBS);
        }
    }

    public static void reset() {
        synchronized (JOBS) {
            JOBS.clear();
        }
    }
}

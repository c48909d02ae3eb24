/*
 * Base for reports that fill named columns and hand a copy to the shared reporter. doReport runs
 * the onPreReport hook, sends a new ReportRecord built from this one, then calls reset so the same
 * object can be filled again; a failing hook is logged and the report is still sent.
 */
package com.cmcm.locker.themereport;

import android.util.Log;

import com.cmcm.locker.kinfoc.KinfocInit;
import com.cmcm.locker.kinfoc.ReportRecord;

public class LockerReport extends ReportRecord {
    protected static boolean skipReport = false;

    public LockerReport(String name) {
        super(name, 8);
        // This overridable call runs before any subclass field initialiser or constructor body.
        reset();
    }

    // subclasses put their default column values here
    public void reset() {

    }

    public void putInt(String column, int value) {
        super.put(column, value);
    }

    public void putShort(String column, short value) {
        super.put(column, value);
    }

    public void putString(String column, String value) {
        // A null value is skipped, so nothing is stored for that column by this call.
        if (value == null) {
            return;
        }
        super.put(column, value);
    }

    protected void onPreReport() {

    }

    public final void report() {
        doReport(false);
    }

    public final void doReport(boolean sync) {
        try {
            onPreReport();
        } catch (Throwable t) {
            Log.e("Tracer", "onPreReport failed!", t);
        }
        KinfocInit.getReporter().report(new ReportRecord(this), sync);
        reset();
    }

    @Override
    public String toString() {
        return name;
    }
}

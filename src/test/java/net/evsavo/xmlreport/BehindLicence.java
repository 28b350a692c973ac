package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import net.evsavo.xmlreport.errorhandling.ErrorHandler;

/**
 * Tests begin behind the licence check: a report object is made without running its constructor
 * (whose first step loads the licence), then opened at the constructor's first step after the
 * check. No licence is made or faked; the steps that apply a licence's rights are not run.
 */
final class BehindLicence {

    private BehindLicence() {
    }

    static <T extends ProcessReport> T open(Class<T> type, InputStream template, OutputStream report) throws Exception {
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        T proc = type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
        // the field initializers of ProcessReport, which run as part of its constructor
        set(proc, "importInfos", new ArrayList<ImportInfo>());
        set(proc, "errorHandler", new ErrorHandler());
        set(proc, "phoneHomeStats", new ProcessReport.PhoneHomeStats());
        proc.open(template, report);
        return proc;
    }

    /** processComplete() without its licence step. */
    static void complete(ProcessReport proc) throws Exception {
        set(proc, "processCompleteCalled", true);
        proc.writeReport();
    }

    private static void set(ProcessReport proc, String name, Object value) throws Exception {
        Field field = ProcessReport.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(proc, value);
    }
}

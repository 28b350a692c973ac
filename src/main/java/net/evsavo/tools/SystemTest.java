/*
 * Runs a console self-test of the reporting environment: it prints JVM and system details, then
 * main calls each test in a fixed order, sending progress to standard output and failures to
 * standard error. The font tests pass fixed expected width, ascent, descent, leading and
 * line-break values through FontService, TextMetrics and TextLineBreaker, and compare them with
 * checkFloat. The bitmap tests load image files through SystemWrapper, pass their bytes through
 * ImageHandler, and compare the results with checkInt. The static testPassed flag is shared by all
 * checks: each test that prints an overall pass first resets it, failing checks and bitmap workers
 * clear it, and the test reads it at the end. Two stress tests start 80 or 40 worker threads, poll
 * them every 100 ms until all have finished, and judge only the elapsed time against a limit.
 */
package net.evsavo.tools;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;

import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.FontService;
import net.evsavo.xmlreport.FontServiceImpl;
import net.evsavo.xmlreport.TextFormats;
import net.evsavo.xmlreport.TextLineBreaker;
import net.evsavo.xmlreport.TextMetrics;

/**
 * This class is designed to test the API calls in an environment. Call net.evsavo.tools.SystemTest to run the
 * tests, optionally followed by a path to a resource directory.
 */
public class SystemTest {
    /** Sample text used in tests. */
    private static String sampleText = "hi there boys and girls. This is a long line of text.";
    /** Sample text with underscores in place of spaces and punctuation. */
    private static String sampleTextUnderscored = "hi_there_boys_and_girls__This_is_a_long_line_of_text_";
    /** Did the current test pass? */
    private static boolean testPassed = true;

    /** List of Java codepages. */
    private static String[] javaCodepages = {"Cp874", "Cp1250", "Cp1251", "Cp1252", "Cp1253", "Cp1254", "Cp1255", "Cp1256", "Cp1257",
            "Cp1258", "SJIS", "GBK", "MS949", "MS950"};
    /** List of NIO codepages. */
    private static String[] nioCodepages = {"windows-874", "windows-1250", "windows-1251", "windows-1252", "windows-1253", "windows-1254", "windows-1255", "windows-1256", "windows-1257", "windows-1258", "shift_jis", "big5", "ks_c_5601-1987", "gb2312"};

    /** Bitmap extensions tested. */
    private final static String[] bitmapExtensions = {"bmp", "dib", "gif", "png", "tif", "bmp", "dib", "jpg", "png", "tif"};
    /** Bitmap formats of the tested bitmaps. */
    private final static int[] bitmapFormats = new int[]
            {
                    4,
                    4,
                    5,
                    1,
                    3,
                    4,
                    4,
                    2,
                    1,
                    3
            };
    /** Expected dpi of the tested bitmaps. */
    private final static int[] bitmapDpis = {64, 64, -1, 64, 64, 64, 64, 64, 64, 64};
    /** Bitmap extensions tested under Java 1.3. */
    private static final String[] bitmapExtensions13 = {"gif", "png", "jpg", "png"};
    /** Bitmap formats of the bitmaps tested under Java 1.3. */
    private static final int[] bitmapFormats13 = {5, 1, 2, 1};
    /** Expected dpi of the bitmaps tested under Java 1.3. */
    private static final int[] bitmapDpis13 = {-1, -1, -1, -1};

    /**
     * Runs all system tests. An optional argument gives the path to the directory holding the test bitmaps; if no
     * argument is present, net/evsavo/tools/ is used.
     *
     * @param args command line arguments.
     *
     * @throws Exception if a test fails with an unhandled error.
     */
    public static void main(String[] args) throws Exception {
        // Zero or one argument is accepted; with two or more, the usage text goes to standard
        // error and no test runs.
        if (args.length > 1) {
            System.err.println("usage: SystemTest [path_to_bitmaps]");
            return;
        }

        // Without an argument the bitmaps are looked up under net/evsavo/tools/. A trailing
        // separator is added when it is missing because every name is built by plain
        // concatenation: "images" would give "imagesimage_8.gif", while "images/" gives
        // "images/image_8.gif".
        String path = (args.length > 0 ? args[0] : "net/evsavo/tools/");
        if (!path.endsWith("/") && !path.endsWith("\\"))
            path += "/";

        // The name resolved for the 24-bit JPEG is only printed, so the log shows where the bitmap
        // files are expected; each test resolves its own files again.
        String file = SystemWrapper.resourceName(null, path + "image_24.jpg", 31);

        System.out.println("Starting system test on path " + file);
        System.out.println("Locale: " + Locale.getDefault().toString());
        System.out.println("Java version: " + System.getProperty("java.version"));
        System.out.println("Evsavo Reports version: " + ProcessReport.getVersion());
        System.out.println("classpath: " + System.getProperty("java.class.path"));
        System.out.println("Number of processors: " + SystemWrapper.getNumProcessors());
        System.out.println();
        System.out.println("System properties:");

        // Every system property is printed as key -> value, so a failure can be matched to the JVM
        // and platform it happened on.
        Enumeration it = System.getProperties().propertyNames();
        while (it.hasMoreElements()) {
            String key = (String) it.nextElement();
            System.out.println("  " + key + " -> " + System.getProperties().getProperty(key));
        }

        // The tests run in this fixed order and most catch their own errors. An exception escaping
        // testBitmaps leaves main, so testBitmapSpeed then never runs.
        testJavaCodepages();
        testLineBreakMeasurer();
        testJavaFontMetrics();
        testInternalFontMetrics();
        testFontMetricSpeed();
        testBitmaps(path);
        testBitmapSpeed(path);
    }

    /**
     * Test to make sure the Java codepages are complete.
     */
    private static void testJavaCodepages() {
        System.out.println("Make sure you have lib/charsets.jar in your classpath!");

        // A plain ASCII string is enough because only support for the charset name is checked:
        // String.getBytes(String) throws UnsupportedEncodingException for an unknown name, and the
        // catch counts it.
        String ascii = "Evsavo";
        int ind;
        // numErrors adds up over both lists, so with 14 names in each the final count can be
        // anywhere from 0 to 28.
        int numErrors = 0;
        System.out.println("Testing java codepages");
        for (ind = 0; ind < javaCodepages.length; ind++) {
            String codepage = javaCodepages[ind];
            try {
                ascii.getBytes(codepage);
            }
            catch (Exception ex) {
                numErrors++;
                System.err.println("Codepage: " + codepage + " throws exception: " + ex);
            }
        }

        // The same check runs over the second list of charset names. A failure in one list does
        // not stop the other.
        System.out.println("Testing NIO codepages");
        for (ind = 0; ind < nioCodepages.length; ind++) {
            String codepage = nioCodepages[ind];
            try {
                ascii.getBytes(codepage);
            }
            catch (Exception ex) {
                numErrors++;
                System.err.println("Codepage: " + codepage + " throws exception: " + ex);
            }
        }

        // Failures were already printed one by one; this line only gives the total.
        if (numErrors == 0)
            System.out.println("  All codepages successful");
        else
            System.err.println("  Error with " + numErrors + " codepages");
    }

    /**
     * Test the LineBreakMeasurer method - has a bug in some JVM implementations.
     */
    private static void testLineBreakMeasurer() {
        System.out.println("Testing the LineBreakMeasurer method - has a bug in some JVM implementations");

        try {
            // The 20-character string gets one font and one bold weight over its whole range
            // 0..20, so the iterator sees a single attribute run.
            AttributedString as = new AttributedString("Zurigo Assicurazioni");
            as.addAttribute(TextAttribute.FONT, new Font("Times New Roman", Font.PLAIN, 18), 0, 20);
            as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 0, 20);

            AttributedCharacterIterator aci = as.getIterator();
            // Walks the text run by run. getRunLimit minus the current index gives the run length,
            // and appending that many characters while calling next() moves the iterator to the
            // start of the next run, so the loop ends when the index reaches getEndIndex.
            for (aci.first(); aci.getIndex() < aci.getEndIndex(); ) {
                StringBuffer buf = new StringBuffer();
                Iterator it = aci.getAllAttributeKeys().iterator();
                while (it.hasNext()) {
                    TextAttribute ta = (TextAttribute) it.next();
                    buf.append(", ").append(ta.toString()).append('=').append(aci.getAttributes().get(ta));
                }
                int num = aci.getRunLimit() - aci.getIndex();
                StringBuffer buf2 = new StringBuffer();
                while (num-- > 0) {
                    buf2.append(aci.current());
                    aci.next();
                }
                buf.insert(0, buf2.toString());
            }

            // A fresh iterator is needed because the walk above left the previous one at its end
            // index.
            aci = as.getIterator();
            FontRenderContext frc = new FontRenderContext(null, false, false);
            // nextLayout is called with a wrapping width of 9972 / 20 = 498.6 until the measurer's
            // position reaches the iterator's end index.
            LineBreakMeasurer lbm = new LineBreakMeasurer(aci, frc);
            for (; lbm.getPosition() < aci.getEndIndex(); ) {
                int twips = 9972;
                lbm.nextLayout(twips / 20f);
            }

            System.out.println("  LineBreakMeasurer successful");
        }
        catch (Exception ex) {
            // Any exception from the measurer is reported with its message, and the method returns
            // normally so the later tests still run.
            System.err.println("  ERROR - LineBreakMeasurer error: " + ex.getMessage());
        }
    }

    /**
     * Test the Java font metrics to see if the values are accurate.
     */
    private static void testJavaFontMetrics() {
        System.out.println("Testing the Java font metrics to see if the values are accurate");
        // Reset so that the pass message below reflects only the checkFloat calls made in this
        // test.
        testPassed = true;

        try {
            FontService tf = new FontServiceImpl(null);
            // These three widths are printed, not compared; they show the raw 12pt width of a
            // fixed phrase in each base font on this platform.
            printFontWidth(tf, "Arial");
            // Windows uses "Times New Roman" and "Courier New" and other platforms use "Times
            // Roman" and "Courier", so the expected values below assume those fonts exist under
            // those names.
            printFontWidth(tf, (SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman"));
            printFontWidth(tf, (SystemWrapper.isWindows() ? "Courier New" : "Courier"));

            // After the size come, in order: the measureWidth result; the advance, ascent,
            // character count, descent and leading from measureText; the formatter's position and
            // length; then the advance, ascent, character count, descent and leading of the first
            // broken line. For Arial 12pt the first line is expected to hold 25 characters at
            // advance 124.1.
            testFontMetricsCase(tf, "Arial", sampleText, 12,
                    256.1f, 256.1f, 10.9f, 53, 2.54f, 0.391f, 0, 53, 124.1f, 10.9f, 25, 2.54f, 0.391f);
            // The underscored text has no spaces. Its broken-line values are all 0, and checkFloat
            // allows no deviation from 0, so those checks pass only if breakLine returns exactly
            // zero for each.
            testFontMetricsCase(tf, "Arial", sampleTextUnderscored, 14,
                    349.51f, 349.5f, 12.9f, 53, 2.97f, 0.458f, 0, 53, 0, 0, 0, 0, 0);
            // Widths scale with size: 256.1 at 12pt times 4 is 1024.4, which is within 2% of the
            // 1025 expected at 48pt. At this size the first broken line is expected to hold only 3
            // characters.
            testFontMetricsCase(tf, "Arial", sampleText, 48,
                    1025, 1025, 44.2f, 53, 10.2f, 1.57f, 0, 53, 50.7f, 44.2f, 3, 10.2f, 1.57f);

            String font = (SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman");
            testFontMetricsCase(tf, font, sampleText, 12,
                    235.6f, 235.6f, 10.7f, 53, 2.6f, 0.51f, 0, 53, 137, 10.7f, 30, 2.6f, 0.51f);
            testFontMetricsCase(tf, font, sampleText, 18,
                    353.4f, 353.4f, 16.0f, 53, 3.89f, 0.765f, 0, 53, 128, 16.0f, 18, 3.89f, 0.765f);

            // Courier is a fixed pitch font.
            font = (SystemWrapper.isWindows() ? "Courier New" : "Courier");
            testFontMetricsCase(tf, font, sampleText, 10,
                    318.1f, 318.1f, 8.33f, 53, 3, 0, 0, 53, 108, 8.33f, 18, 3, 0);
            testFontMetricsCase(tf, font, sampleText, 20,
                    636.1f, 636.1f, 16.65f, 53, 6.01f, 0, 0, 53, 108, 16.65f, 9, 6.01f, 0);

            // Cases that expect a leading of 0 pass only if the measured leading is exactly 0,
            // because the tolerance is a fraction of the expected value.
            testFontMetricsCase(tf, "Verdana", sampleText, 8,
                    198, 198, 8.04f, 53, 1.68f, 0, 0, 53, 131.9f, 8.04f, 35, 1.68f, 0);
            testFontMetricsCase(tf, "Verdana", sampleText, 24,
                    594.1f, 594.1f, 24.13f, 53, 5.04f, 0, 0, 53, 102.1f, 24.13f, 9, 5.04f, 0);

            // Printed only if no checkFloat call cleared testPassed.
            if (testPassed)
                System.out.println("  Java font metrics are accurate");
        }
        catch (Exception ex) {
            // An exception from any case skips every case after it and the pass message.
            System.err.println("  ERROR - Cannot access Java fonts - Exception: " + ex.getMessage());
        }
    }

    /**
     * Print the width of a font in 12 pt size.
     */
    private static void printFontWidth(FontService tf, String font)
            throws Exception {
            // Uses the same trailing arguments as testFontMetricsCase (0, 0, true) at size 12; the
            // result is printed and never checked.
            float fWid = tf.measureWidth(font, 12, 0, 0, "Evsavo Reports", true);
        System.out.println("12 pt " + font + " \"Evsavo Reports\" width = " + fWid);
    }

    /**
     * Test the internal font metrics to see if the values are accurate.
     */
    private static void testInternalFontMetrics() {
        System.out.println("Testing the internal font metrics to see if the values are accurate");
        testPassed = true;

        try {
            // Both tests measure through FontServiceImpl, so the expected values are the same as in
            // the Java metrics test.
            System.out.println("Loading iText fonts. This can take minutes...");
            // A new service instance is built instead of reusing the one from the previous test;
            // the messages before and after it show how long construction takes.
            FontService tf = new FontServiceImpl(null);
            System.out.println("iText fonts loaded..");
            printFontWidth(tf, "Arial");
            printFontWidth(tf, (SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman"));
            printFontWidth(tf, (SystemWrapper.isWindows() ? "Courier New" : "Courier"));

            // The expected values copy those in testJavaFontMetrics case for case, so a change to
            // one list must be made in the other as well.
            testFontMetricsCase(tf, "Arial", sampleText, 12,
                    256.1f, 256.1f, 10.9f, 53, 2.54f, 0.391f, 0, 53, 124.1f, 10.9f, 25, 2.54f, 0.391f);
            testFontMetricsCase(tf, "Arial", sampleTextUnderscored, 14,
                    349.51f, 349.5f, 12.9f, 53, 2.97f, 0.458f, 0, 53, 0, 0, 0, 0, 0);
            testFontMetricsCase(tf, "Arial", sampleText, 48,
                    1025, 1025, 44.2f, 53, 10.2f, 1.57f, 0, 53, 50.7f, 44.2f, 3, 10.2f, 1.57f);

            String font = (SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman");
            testFontMetricsCase(tf, font, sampleText, 12,
                    235.6f, 235.6f, 10.7f, 53, 2.6f, 0.51f, 0, 53, 137, 10.7f, 30, 2.6f, 0.51f);
            testFontMetricsCase(tf, font, sampleText, 18,
                    353.4f, 353.4f, 16.0f, 53, 3.89f, 0.765f, 0, 53, 128, 16.0f, 18, 3.89f, 0.765f);

            // Courier is a fixed pitch font.
            font = (SystemWrapper.isWindows() ? "Courier New" : "Courier");
            testFontMetricsCase(tf, font, sampleText, 10,
                    318.1f, 318.1f, 8.33f, 53, 3, 0, 0, 53, 108, 8.33f, 18, 3, 0);
            testFontMetricsCase(tf, font, sampleText, 20,
                    636.1f, 636.1f, 16.65f, 53, 6.01f, 0, 0, 53, 108, 16.65f, 9, 6.01f, 0);

            testFontMetricsCase(tf, "Verdana", sampleText, 8,
                    198, 198, 8.04f, 53, 1.68f, 0, 0, 53, 131.9f, 8.04f, 35, 1.68f, 0);
            testFontMetricsCase(tf, "Verdana", sampleText, 24,
                    594.1f, 594.1f, 24.13f, 53, 5.04f, 0, 0, 53, 102.1f, 24.13f, 9, 5.04f, 0);

            // Printed only if none of the cases above cleared testPassed.
            if (testPassed)
                System.out.println("  internal font metrics are accurate");
        }
        catch (Exception ex) {
            // An exception from any case skips the remaining cases and the pass message.
            System.err.println("  ERROR - Cannot access internal fonts - Exception: " + ex.getMessage());
        }
    }

    /**
     * For the given font/size, test the string width and text formatter functions.
     */
    private static void testFontMetricsCase(FontService tf, String font, String text, int size,
                                            float w, float t1, float t2, int t3, float t4, float t5, int p1, int p2,
                                            float pt1, float pt2, int pt3, float pt4, float pt5)
            throws Exception {
        // The width from measureWidth is checked alone against w before any other measurement.
        float fWid = tf.measureWidth(font, size, 0, 0, text, true);
        String msg = font + " " + size + "pt ";
        checkFloat(w, fWid, (msg + "string width"));

        // measureText returns one TextMetrics whose five values are each compared with a 2%
        // tolerance.
        TextMetrics tbl = tf.measureText(text, font, size, 0);
        checkFloat(t1, tbl.getAdvance(), (msg + "advance"));
        checkFloat(t2, tbl.getAscent(), (msg + "ascent"));
        // Integer counts are widened to float. With 53 expected the tolerance is 1.06, so 52, 53
        // or 54 pass and 51 fails.
        checkFloat(t3, tbl.getCharacterCount(), (msg + "character count"));
        checkFloat(t4, tbl.getDescent(), (msg + "descent"));
        checkFloat(t5, tbl.getLeading(), (msg + "leading"));

        msg += "formatter ";
        TextLineBreaker pf = tf.createTextBlock();
        ArrayList<TextFormats.FormatBase> list = new ArrayList<TextFormats.FormatBase>();
        // The formatter gets a FontFormat followed by a TextRun. The font size it gets is size * 2
        // (24 for the 12pt case), while measureWidth and measureText above get size itself.
        list.add(new TextFormats.FontFormat(false, false, false, false, 100, 0, font, size * 2, 0, Locale.getDefault()));
        list.add(new TextFormats.TextRun(text));
        // The position and length checks run after the second setRuns call, so they expect the
        // state it leaves: position 0 and length 53 for both sample texts.
        pf.setRuns(list);
        pf.setRuns(list);
        checkFloat(p1, pf.getPosition(), (msg + "position"));
        checkFloat(p2, pf.getLength(), (msg + "end index"));

        // breakLine returns the metrics of the first line it breaks off, reusing tbl; its
        // character count is how many characters fit in that line.
        tbl = pf.breakLine(2880, true, false);
        checkFloat(pt1, tbl.getAdvance(), (msg + "advance"));
        checkFloat(pt2, tbl.getAscent(), (msg + "ascent"));
        checkFloat(pt3, tbl.getCharacterCount(), (msg + "character count"));
        checkFloat(pt4, tbl.getDescent(), (msg + "descent"));
        checkFloat(pt5, tbl.getLeading(), (msg + "leading"));
    }

    /**
     * Verify that the value is the same as expected (to within 1/50th)
     * @param correct what you expect
     * @param actual what you get
     * @param msg some description of what to display for errors
     */
    private static void checkFloat(float correct, float actual, String msg) {
        // The tolerance is 2% of the expected value. For correct 256.1 the limit is 5.122, so
        // 250.978 to 261.222 pass; for correct 0 the limit is 0 and only an exact 0 passes.
        if (Math.abs(correct - actual) <= (correct / 50f)) // within 2%
            return;

        // The shared flag is only ever cleared here, so a later matching value does not undo an
        // earlier failure.
        System.err.println("  ERROR - " + msg + " should be " + correct + " but is returning " + actual);
        testPassed = false;
    }

    /**
     * multithreaded test of the font calls to determine if it is thread safe.
     */
    private static void testFontMetricSpeed() {
        // 40 threads per font, 80 in all, each doing 150 rounds of measuring.
        final int NUM_THREADS = 40;

        System.out.println("Testing fontmetric speed, start time: " + new Date().toString()
                + " - should take about 6 seconds");
        FontMetricsThread[] thArial;
        FontMetricsThread[] thTimes;
        int ind;
        // The clock starts before the threads are built, so building them counts toward the
        // elapsed time.
        long start = System.currentTimeMillis();

        thArial = new FontMetricsThread[NUM_THREADS];
        for (ind = 0; ind < NUM_THREADS; ind++) {
            // Every Arial thread measures at 12pt, so these threads repeat identical requests.
            thArial[ind] = new FontMetricsThread("Arial", 12);
            thArial[ind].setName("Run Arial " + ind);
        }
        String font = (SystemWrapper.isWindows() ? "Times New Roman" : "Times Roman");
        thTimes = new FontMetricsThread[NUM_THREADS];
        for (ind = 0; ind < NUM_THREADS; ind++) {
            // Each Times thread gets its own size, 12 + 2 × ind, running from 12pt for ind 0 to
            // 90pt for ind 39.
            thTimes[ind] = new FontMetricsThread(font, 12 + (2 * ind));
            thTimes[ind].setName("Run Times Roman " + ind);
        }


        // Threads start in Arial/Times pairs so that both fonts are measured at the same time.
        for (ind = 0; ind < NUM_THREADS; ind++) {
            thArial[ind].start();
            thTimes[ind].start();
        }

        boolean allDone = false;
        // Polls every 100 ms. A scan stops at the first live thread, and the loop ends only when a
        // full scan finds none alive; an interrupt is ignored and polling goes on.
        while (!allDone) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException ignore) {
            }
            allDone = true;
            for (ind = 0; ind < NUM_THREADS; ind++) {
                if (thArial[ind].isAlive()) {
                    allDone = false;
                    break;
                }
                if (thTimes[ind].isAlive()) {
                    allDone = false;
                    break;
                }
            }
        }
        // The measured time can exceed the real finish by up to one polling interval.
        long end = System.currentTimeMillis();

        // Milliseconds become seconds, e.g. 6500 ms gives 6.5. Only a time over 12 counts as an
        // error; testPassed is not consulted, so worker exceptions show only as printed messages.
        float diff = (float) (end - start) / 1000f;
        if (diff > 12)
            System.err.println("  ERROR - Testing fontmetric speed, elapsed seconds: "
                    + diff + " (should be about 6), end time: " + new Date().toString());
        else
            System.out.println("  Testing fontmetric speed, elapsed seconds: "
                    + diff + ", end time: " + new Date().toString());
    }

    /**
     * Worker for testFontMetricSpeed: repeats one font and size through the same three measurement
     * paths testFontMetricsCase uses, discarding every result.
     */
    private static class FontMetricsThread extends Thread {
        private String fontName;
        private int fontSize;

        public FontMetricsThread(String font, int size) {
            fontName = font;
            fontSize = size;
        }

        /**
         * Runs 150 rounds in the calling thread's own service instance, stopping at the first
         * exception.
         */
        @Override
        public void run() {
            // Each thread creates its own service, so the threads share no FontService object.
            FontService tf = new FontServiceImpl(null);
            try {
                for (int ind = 0; ind < 150; ind++) {
                    tf.measureWidth(fontName, fontSize, 0, 0, SystemTest.getSampleText(), true);
                    tf.measureText(SystemTest.getSampleText(), fontName, fontSize, 0);
                    TextLineBreaker pf = tf.createTextBlock();
                    ArrayList<TextFormats.FormatBase> list = new ArrayList<TextFormats.FormatBase>();
                    // Unlike testFontMetricsCase, the formatter here gets fontSize unchanged, not
                    // doubled.
                    list.add(new TextFormats.FontFormat(false, false, false, false, 100, 0, fontName, fontSize, 0, Locale.getDefault()));
                    list.add(new TextFormats.TextRun(SystemTest.getSampleText()));
                    pf.setRuns(list);
                    pf.breakLine(2880, true, false);
                }
            }
            catch (Exception ex) {
                // An exception ends this thread's remaining rounds. It is printed but does not
                // clear testPassed.
                System.err.println("  ERROR - font: " + fontName + ":" + fontSize + " Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Worker for testBitmapSpeed: loads the same file 50 times and runs processBitmap on each
     * load, so its checks clear the shared testPassed flag from this thread.
     */
    private static class BitmapThread extends Thread {
        private String path;
        private String filename;
        private int formats;
        private int dpi;

        public BitmapThread(String path, String filename, int fmts, int dpi) {
            this.path = path;
            this.filename = filename;
            this.formats = fmts;
            this.dpi = dpi;
        }

        /**
         * Stops early when the file cannot be found or reading throws an IOException.
         */
        @Override
        public void run() {
            try {
                for (int ind = 0; ind < 50; ind++) {
                    // A new stream is opened each round because processBitmap consumes the stream
                    // it is given and closes it on success.
                    LoadStream is = SystemWrapper.loadResource(path + filename, 31);
                    // A missing file clears the flag and stops after the first failure, instead of
                    // printing the same error 50 times.
                    if (is == null) {
                        System.err.println("  ERROR - could not load file: " + SystemWrapper.resourceName(null, path + filename, 31));
                        testPassed = false;
                        break;
                    }

                    processBitmap(is.getStream(), filename, formats, dpi);
                    is.close();
                }
            }
            catch (IOException ex) {
                // An IOException ends this thread's remaining rounds and is only printed; the flag
                // is not cleared here.
                System.err.println("  ERROR - filename: " + filename + " Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Test processing bitmaps - one at a time.
     *
     * @param path Path to the directory holding the bitmaps.
     *
     * @throws Exception if a bitmap cannot be read.
     */
    private static void testBitmaps(String path) throws Exception {
        System.out.println("Testing processing bitmaps - one at a time");
        // Reset so that the pass message at the end reflects only this test's checks.
        testPassed = true;

        // The three tables are parallel: index i pairs an extension with its expected format and
        // dpi. Java 1.3 uses the shorter four-entry tables, which expect -1 dpi throughout.
        String[] exts = SystemWrapper.isJava13() ? bitmapExtensions13 : bitmapExtensions;
        int[] fmts = (SystemWrapper.isJava13() ? bitmapFormats13 : bitmapFormats);
        int[] dpi = (SystemWrapper.isJava13() ? bitmapDpis13 : bitmapDpis);

        int ind;
        for (ind = 0; ind < exts.length; ind++) {
            // The first half of the table names 8-bit files and the second half 24-bit ones. With
            // 10 entries, indices 0–4 give image_8.bmp … image_8.tif and 5–9 give image_24.bmp …
            // image_24.tif; the 4-entry table gives image_8.gif, image_8.png, image_24.jpg and
            // image_24.png.
            int bitDepth = (ind < (exts.length / 2) ? 8 : 24);
            String filename = "image_" + bitDepth + '.' + exts[ind];
            LoadStream is = SystemWrapper.loadResource(path + filename, 31);
            // A missing file is recorded and skipped, and the remaining files are still tested.
            if (is == null) {
                System.err.println("  ERROR - could not load file: "
                        + SystemWrapper.resourceName(null, path + filename, 31));
                testPassed = false;
                continue;
            }

            processBitmap(is.getStream(), filename, fmts[ind], dpi[ind]);
            // Runs after processBitmap even when it returned early, since processBitmap reports
            // failures by returning normally.
            is.close();
        }

        // Printed only if no load or check cleared the flag.
        if (testPassed)
            System.out.println("  all bitmaps processed successfully");
    }

    /**
     * Process an individual bitmap file.
     *
     * @param fis      the stream to read the bitmap from.
     * @param filename used for error messages.
     * @param fmts     bitmap format of the file.
     * @param dpi      expected dpi
     *
     * @throws IOException if the stream cannot be read.
     */
    private static void processBitmap(InputStream fis, String filename, int fmts, int dpi) throws IOException {
        // The buffer is sized from available(), and the loop reads until the buffer is full or
        // read returns 0 or less.
        byte[] data = new byte[fis.available()];
        int lenRead;
        for (lenRead = 0; lenRead < data.length; ) {
            int len = fis.read(data, lenRead, data.length - lenRead);
            if (len <= 0)
                break;
            lenRead += len;
        }
        // A short read is reported and the method returns without closing fis; the caller still
        // closes its LoadStream.
        if (lenRead != data.length) {
            System.err.println("  ERROR - could not read all of file " + filename + " (" + lenRead + '/' + data.length + ')');
            testPassed = false;
            return;
        }

        fis.close();
        // Files under 365 bytes are rejected as truncated before any header is parsed.
        if (data.length < 365) {
            System.err.println("  ERROR - file truncated " + filename + ", only got " + data.length + " bytes");
            testPassed = false;
            return;
        }

        // Every test file is expected to be 60 by 60 pixels, with the dpi from the table and the
        // format the caller passed.
        ImageInfo ii = ImageHandler.readBitmapHeader(data, fmts, 72, 72);
        if (ii == null) {
            System.err.println("  ERROR - could not read bitmap header of file " + filename);
            testPassed = false;
            return;
        }
        checkInt(filename, "header size X", 60, ii.getSizeX());
        checkInt(filename, "header size Y", 60, ii.getSizeY());
        checkInt(filename, "header dpi X", dpi, ii.getDpiX());
        checkInt(filename, "header dpi Y", dpi, ii.getDpiY());
        // Under Java 1.3 an expected format 5 is checked as 1; otherwise the reported format must
        // equal the expected one.
        if (SystemWrapper.isJava13() && fmts == 5) {
            checkInt(filename, "header format", 1, ii.getFormat());
        }
        else {
            checkInt(filename, "header format", fmts, ii.getFormat());
        }

        // The third argument is the whole format table for the running JVM. The result must keep
        // the 60×60 size, the expected dpi and the original format.
        FullImage fi = ImageHandler.bitmapToBitmap(data, fmts,
                (SystemWrapper.isJava13() ? bitmapFormats13 : bitmapFormats), 74, 74, 2880, 1440);
        if (fi == null) {
            System.err.println("  ERROR - could not read bitmap of file " + filename);
            testPassed = false;
            return;
        }
        checkInt(filename, "bitmap size X", 60, fi.getSizeX());
        checkInt(filename, "bitmap size Y", 60, fi.getSizeY());
        checkInt(filename, "bitmap dpi X", dpi, fi.getDpiX());
        checkInt(filename, "bitmap dpi Y", dpi, fi.getDpiY());
        if (SystemWrapper.isJava13() && fmts == 5) {
            checkInt(filename, "bitmap format", 1, fi.getFormat());
        }
        else {
            checkInt(filename, "bitmap format", fmts, fi.getFormat());
        }

        // True only for format 1 files whose name has "_8" after position 0: "image_8.png" gives
        // indexOf 5 and "image_24.png" gives -1. Such files skip the forced conversion below and
        // the BufferedImage steps.
        boolean png8bit = fmts == 1 && filename.indexOf("_8") > 0;
        if (!SystemWrapper.isJava13()) {
            if (!png8bit) {
                // With the one-element table {4}, the result is expected in format 4 with size and
                // dpi unchanged.
                FullImage fi2 = ImageHandler.bitmapToBitmap(data, fmts, new int[]{4}, 74, 74, 2880, 1440);
                if (fi2 == null) {
                    System.err.println("  ERROR - could not convert bitmap to BMP of file " + filename);
                    testPassed = false;
                    return;
                }
                checkInt(filename, "convert to BMP size X", 60, fi2.getSizeX());
                checkInt(filename, "convert to BMP size Y", 60, fi2.getSizeY());
                checkInt(filename, "convert to BMP dpi X", dpi, fi2.getDpiX());
                checkInt(filename, "convert to BMP dpi Y", dpi, fi2.getDpiY());
                checkInt(filename, "convert to BMP format", 4, fi2.getFormat());
            }

            // fi is replaced by the converted image, which is expected in format 1 with size and
            // dpi unchanged.
            fi = ImageHandler.bitmapToBitmap(fi, 1);
            if (fi == null) {
                System.err.println("  ERROR - could not convert bitmap of file " + filename);
                testPassed = false;
                return;
            }
            checkInt(filename, "convert size X", 60, fi.getSizeX());
            checkInt(filename, "convert size Y", 60, fi.getSizeY());
            checkInt(filename, "convert dpi X", dpi, fi.getDpiX());
            checkInt(filename, "convert dpi Y", dpi, fi.getDpiY());
            checkInt(filename, "convert format", 1, fi.getFormat());
        }

        // Under Java 1.3 the file's checks end here.
        if (SystemWrapper.isJava13())
            return;

        if (png8bit) {
            return;
        }
        // Decodes the original bytes, not the converted fi; the image must be 60×60.
        BufferedImage bi = ImageHandler.bitmapToImage(data, fmts);
        if (bi == null) {
            System.err.println("  ERROR - could not get BufferedImage of file " + filename);
            testPassed = false;
            return;
        }
        checkInt(filename, "BufferedImage size X", 60, bi.getWidth());
        checkInt(filename, "BufferedImage size Y", 60, bi.getHeight());
        // Only format 1 files go on to the round trip back to bytes.
        if (fmts != 1)
            return;

        // Any result shorter than 350 bytes counts as a failure; the bytes themselves are not
        // compared.
        byte[] data2 = ImageHandler.imageToBitmap(bi, 64f, fmts);
        if (data2.length < 350) {
            System.err.println("  ERROR - could not get bitimage from BufferedImage of file " + filename);
            testPassed = false;
            return;
        }
    }

    /**
     * Utility function to check an integer with an expected value and print error if incorrect.
     *
     * @param filename the (base) filename we are processing - for error message.
     * @param name     the property we are checking
     * @param expected the value the test value should have
     * @param actual   the actual value it has
     */
    private static void checkInt(String filename, String name, int expected, int actual) {
        // Checks exact equality. A failure prints the file, the property and both values, then
        // clears the shared flag.
        if (expected == actual) {
            return;
        }
        System.err.println("  ERROR - filename: " + filename + ", property: " + name + ", expected: " + expected
                + ", actual: " + actual);
        testPassed = false;
    }

    /**
     * Test how quickly 40 threads can each process a bitmap 50 times, alternating GIF and JPG. Just makes sure no
     * errors are encountered when under thread stress.
     *
     * @param path Path to the directory holding the bitmaps.
     */
    private static void testBitmapSpeed(String path) {
        // 40 threads doing 50 rounds each load and check 2000 bitmaps in all.
        final int NUM_THREADS = 40;

        String gifFilename = "image_8.gif";
        String jpgFilename = "image_24.jpg";

        System.out.println("Testing bitmap speed, start time: " + new Date().toString()
                + " - should take about 30 seconds");
        // Reset before the workers start, because they clear the flag from their own threads.
        testPassed = true;
        BitmapThread[] thImage;
        int ind;
        long start = System.currentTimeMillis();

        thImage = new BitmapThread[NUM_THREADS];
        for (ind = 0; ind < NUM_THREADS; ind++) {
            // Odd indices get the 8-bit GIF with format 5 and dpi -1, and even ones the 24-bit
            // JPEG with format 2 and dpi 64, matching what the full table in testBitmaps expects
            // for those files.
            if ((ind & 1) == 1)
                thImage[ind] = new BitmapThread(path, gifFilename, 5, -1);
            else
                thImage[ind] = new BitmapThread(path, jpgFilename, 2, 64);
            thImage[ind].setName("Bitmap " + ind);
        }

        for (ind = 0; ind < NUM_THREADS; ind++) {
            thImage[ind].start();
        }

        boolean allDone = false;
        // Polling works as in testFontMetricSpeed: every 100 ms, until a full scan finds no live
        // thread.
        while (!allDone) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException ignore) {
            }
            allDone = true;
            for (ind = 0; ind < NUM_THREADS; ind++) {
                if (thImage[ind].isAlive()) {
                    allDone = false;
                    break;
                }
            }
        }
        long end = System.currentTimeMillis();

        float diff = (float) (end - start) / 1000f;
        // The limit is 40 seconds against the stated 30. A slow run is reported but does not clear
        // testPassed.
        if (diff > 40)
            System.err.println("  ERROR - Testing bitmap processing speed, elapsed seconds: "
                    + diff + " (should be about 30), end time: " + new Date().toString());
        else
            System.out.println("  Testing bitmap processing speed, elapsed seconds: "
                    + diff + ", end time: " + new Date().toString());

        // Printed only if no worker's load or check cleared the flag.
        if (testPassed)
            System.out.println("  all bitmaps processed successfully");
    }

    /**
     * @return the sample text used in tests.
     */
    static String getSampleText() {
        // FontMetricsThread gets the shared sample text through this accessor for every round.
        return sampleText;
    }
}

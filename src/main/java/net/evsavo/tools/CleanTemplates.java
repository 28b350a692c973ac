/*
 * Cleans one or more document templates by passing each to ProcessReport.clean and writing the
 * result into an existing output directory. All arguments except the last two are options. They
 * set tag style, parameter mode, unused-item removal, smart quotes, a version limit, expression
 * fixing and a list of datasources. The second-last argument is expanded into template names by
 * FileUtils2.listFiles, and the last names the output directory. Each template's extension picks
 * the cleaned type code and the output extension, while every file gets the same option settings.
 */
package net.evsavo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.env.DebugException2;
import net.evsavo.util.FileUtils2;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Cleans the templates in the given directory; putting the cleaned template
 * in the output directory.
 */

public class CleanTemplates {
public static void main(String[] args) throws Exception {
    int ind;

    // With fewer than two arguments there is no room for both the template spec and the output
    // directory, so only the help is printed.
    if (args.length < 2) {
        System.out.println("usage [options] template_file(s) output_directory.");
        System.out.println("Options are:");
        System.out.println("  -ll link tags(powerpoint");
        System.out.println("  -ps Substitution parameter mode.");
        System.out.println("  -pp Parameter Plus parameter mode. This is the default.");
        System.out.println("  -po Parameter Only parameter mode.");
        System.out.println("  -ru Remove Unused styles, etc. OFF. The default is ON.");
        System.out.println("  -sq Smart quote OFF - remove quotes around ${vars}. The default is ON. Must be before -sql/xml.");
        System.out.println("  -tt Text tags.");
        System.out.println("  -tf Field tags (macro in Excel).");
        System.out.println("  -tp Field Plus tags (macro in Excel). This is the default.");
        System.out.println("  -tc Content Control tags (macro in Excel).");
        System.out.println("  -v9 Template was created in version 9 or earlier (forces -v14). Setting this wrong will change select types incorrectly.");
        System.out.println("  -v14 Template was created in version 14 or earlier. Setting this wrong will change formatting patterns incorrectly.");
        System.out.println("  -fe Attempt to fix evaluable expressions.");
        System.out.println("Datasources are:");
        System.out.println("  -sql:name");
        System.out.println("  -xml:name");
        return;
    }
    ProcessReport.init();

    // The defaults match the help text: field-plus tags (2) and parameter-plus mode (1). A version
    // of -1 means no -v option has been seen.
    boolean removeUnused = true;
    int tagStyle = 2;
    List datasources = new ArrayList();
    int paramMode = 1;
    boolean smartQuote = true;
    int version = -1;
    boolean fixExpressions = false;

    // The loop stops two short of the end, so afterwards ind points at the template spec and ind+1
    // at the output directory. For example, with -tt a.docx out, ind ends at 1.
    for (ind = 0; ind < args.length - 2; ind++) {
        if (args[ind].equals("-ps")) {
            DebugException2.breakIfDebug();
            paramMode = 0;
        } else if (args[ind].equals("-pp")) {
            DebugException2.breakIfDebug();
            paramMode = 1;
        } else if (args[ind].equals("-po")) {
            DebugException2.breakIfDebug();
            paramMode = 2;
        } else if (args[ind].equals("-sq")) {
            smartQuote = false;
        } else if (args[ind].equals("-ru")) {
            DebugException2.breakIfDebug();
            removeUnused = false;
        } else if (args[ind].equals("-tt")) {
            tagStyle = 0;
        } else if (args[ind].equals("-tf")) {
            tagStyle = 1;
        } else if (args[ind].equals("-tp")) {
            DebugException2.breakIfDebug();
            tagStyle = 2;
        } else if (args[ind].equals("-sql")) {
            // Each datasource captures smartQuote as it stands at that point, so -sq only affects
            // datasources listed after it.
            datasources.add(new ProcessReport.CleanDatasource(1, "", smartQuote));
        } else if (args[ind].equals("-xml")) {
            datasources.add(new ProcessReport.CleanDatasource(2, "", smartQuote));
        } else if (args[ind].startsWith("-sql:")) {
            // The text after the five-character prefix becomes the datasource name. The bare -sql
            // and -xml forms are tested first and use an empty name.
            datasources.add(new ProcessReport.CleanDatasource(1, args[ind].substring(5), smartQuote));
        } else if (args[ind].startsWith("-xml:")) {
            DebugException2.breakIfDebug();
            datasources.add(new ProcessReport.CleanDatasource(2, args[ind].substring(5), smartQuote));
        } else if (args[ind].equals("-fe")) {
            fixExpressions = true;
        } else {
            boolean isVersion = false;
            if (args[ind].startsWith("-v")) {
                try {
                    int num = Integer.parseInt(args[ind].substring(2));
                    // The first positive number replaces the unset -1, and later numbers keep the
                    // minimum. For example, -v14 then -v9 gives 9.
                    if ((version <= 0) && (num > 0))
                        version = num;
                    else
                        version = Math.min(version, num);
                    isVersion = true;
                } catch (NumberFormatException ex) {
                    // not a version option; reported as unknown below.
                }
            }
            // Anything unrecognised, including -v with a non-numeric suffix such as -vx, aborts
            // with an exception before any file is read or written.
            if (!isVersion)
                throw new IllegalArgumentException("unknown option " + args[ind]);
        }
    }
    String[] templateFiles = FileUtils2.listFiles(args[ind]);
    // A directory or wildcard spec lists bare names; they are read from the spec's directory.
    String templateSpec = args[ind];
    // Listed names are resolved against the spec itself when it is a directory, otherwise against
    // its parent. When that parent is null, File(null, name) acts like File(name) and resolves
    // against the working directory.
    File templateDir = new File(templateSpec).isDirectory() ? new File(templateSpec) : new File(templateSpec).getParentFile();
    String outDirectory = args[ind+1];
    File outFile = new File(outDirectory);
    // The output directory must already exist, because it is never created here.
    if (!outFile.exists() || !outFile.isDirectory()) {
        System.err.println("The directory " + outFile.getAbsolutePath() + " does not exist");
        return;
    }
    if (templateFiles.length == 0) {
        System.out.println("no files match the specification " + args[ind]);
        return;
    }

    System.out.println("Cleaning templates:");
    for (ind = 0; ind < templateFiles.length; ind++) {
        String fileOn = templateFiles[ind];
        // The extension is everything after the last dot, lowercased. A name with no dot yields
        // the whole name, which then fails as an unknown extension.
        String ext = fileOn.substring(fileOn.lastIndexOf('.') + 1).toLowerCase().trim();
        int cleanedType;
        // rtf and xml templates are cleaned as type 8 like docx, and their output takes the .docx
        // extension.
        if (ext.equals("docx") || ext.equals("dotx") || ext.equals("rtf") || ext.equals("xml")) {
            if (ext.equals("rtf") || ext.equals("xml"))
                ext = "docx";
            cleanedType = 8;
        } else if (ext.equals("docm")) {
            DebugException2.breakIfDebug();
            cleanedType = 12;
        } else if (ext.equals("xlsx")) {
            DebugException2.breakIfDebug();
            cleanedType = 9;
        } else if (ext.equals("xlsm")) {
            DebugException2.breakIfDebug();
            cleanedType = 11;
        } else if (ext.equals("pptx")) {
            cleanedType = 10;
        } else {
            DebugException2.breakIfDebug();
            // An unknown extension ends the whole run, and files cleaned earlier in the loop are
            // left in place.
            System.out.println("Unknown file extension: " + ext);
            return;
        }

        // When the spec names a single file, the listed name equals the spec and is used as is.
        // Otherwise it is joined to templateDir.
        File templateFile = (fileOn.equals(templateSpec) ? new File(fileOn) : new File(templateDir, fileOn));
        System.out.println("  original: " + templateFile.getAbsolutePath());
        FileInputStream template = new FileInputStream(templateFile);
        // The output is the template's file name in the output directory with its extension
        // replaced by ext. For example, report.rtf becomes out/report.docx.
        String cleanedFile = new File(outDirectory, templateFile.getName()).getAbsolutePath();
        int pos = cleanedFile.lastIndexOf('.');
        if (pos != -1)
            cleanedFile = cleanedFile.substring(0, pos);
        cleanedFile = cleanedFile + '.' + ext;
        cleanedFile = new File(cleanedFile).getAbsolutePath();
        System.out.println("  cleaned: " + cleanedFile);
        // The paths are compared case-insensitively, so Report.DOCX against report.docx is also
        // refused. The check must come before the FileOutputStream opens, since opening it would
        // truncate the template being read.
        if (cleanedFile.toLowerCase().equals(templateFile.getAbsolutePath().toLowerCase())) {
            System.err.println("You may not overwrite the original template with the cleaned template.");
            return;
        }

        FileOutputStream cleanedStream = new FileOutputStream(cleanedFile);
        ProcessReport.clean(template, cleanedStream, cleanedType, removeUnused, tagStyle,
                (ProcessReport.CleanDatasource[])datasources.toArray(
                        new ProcessReport.CleanDatasource[datasources.size()]), paramMode, version, fixExpressions);
        template.close();
        cleanedStream.close();
    }

    System.out.println("cleaning complete!");
}
}

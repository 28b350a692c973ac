/*
 * Declares what an output engine offers: a check of whether it can build for a process, a build
 * from template and data stream into a report stream, and a page count.
 */
package net.evsavo.format;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.EvsavoException;
import net.evsavo.xmlreport.ProcessReport;

public interface IOutputBuilderEngine
    {
    boolean canBuild(final ProcessReport process);
    void buildReport(final ProcessReport process, final Object template, final InputStream dataStream, final OutputStream reportStream) throws EvsavoException;
	int getPageCount();
    }

/*
 * Merges several ProcessPdf reports that have already been completed into one PDF stream and
 * returns the total page count. joinPdf first checks each input, then uses an empty-template
 * ProcessPdf to drive a PdfOutputBuilder that writes to report. For each later document it writes
 * that document's section, with orientation matched to its PDF, and then the PDF itself. main
 * builds the inputs from command-line template files.
 */
package net.evsavo.xmlreport;

import com.itextpdf.text.Rectangle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.pdf.PdfOutputBuilder;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.TagException;

/**
 * This class demonstrates one way of joining multiple reports created with ProcessPdf.
 * 
 */
public class JoinReports {

	/**
	 * Join several PDF reports into one report.
	 */
	public static int joinPdf(ProcessReport[] documents, OutputStream report) 
		throws AlreadyProcessedException, SetupException, IOException, 
		OutputLimitationException, TinyException, TemplateParseException, DataSourceException, 
		TagException, InvalidImportException, TableForEachExpansionHandlerException
	{
		// Every report stream must be a ByteArrayOutputStream, because getDocumentPdf reads the
		// finished PDF bytes back from it.
		for (int ind = 0; ind < documents.length; ind++) {
			if (!(documents[ind] instanceof ProcessPdf))
				throw new IllegalArgumentException(
						"All documents must be of type ProcessPdf. document[" +
						ind + "] is of type " + documents[ind].getClass().getName());
			OutputStream out = documents[ind].getReport();
			if (!(out instanceof ByteArrayOutputStream))
				throw new IllegalArgumentException(
						"All output streams must be of type ByteArrayOutputStream. document[" +
						ind + "] is of type " + out.getClass().getName());
		}

		// An empty-template ProcessPdf, used only as the engine that drives the builder writing to
		// report; its own (blank) report goes to a buffer of its own, not into report.
		ProcessPdf proc = new ProcessPdf(new ByteArrayInputStream(new byte[0]));
		proc.processSetup();
		proc.processComplete();

		// The first document's section is adjusted before the builder is created from
		// documents[0].docToken, so the output starts with that page orientation.
		if (documents.length > 0) {
			if (documents[0].docToken.getBody().size() > 0)
				matchOrientation(documents[0].docToken.getHeader().getSection(), getDocumentPdf(documents[0]));
		}

		net.evsavo.format.pdf.PdfOutputBuilder builder = new net.evsavo.format.pdf.PdfOutputBuilder(documents[0].docToken, report, proc);

		int numPages = 0;
		for (int i = 0; i < documents.length; i++) {
			ElementSection sect = documents[i].docToken.getHeader().getSection();
			ElementPdf elem = getDocumentPdf(documents[i]);
			// The first document gets 0 and each later document gets 1.
			sect.setPageBreakOutput((i == 0) ? 0 : 1);
			if (i > 0) {
				matchOrientation(sect, elem);
				builder.writeElement(sect);
				builder.writeSection(sect);
				builder.endElement(sect);
			}
			// Adds each document's PDF page count. For example, inputs of 3 and 5 pages return 8.
			numPages += elem.getPageCount();
			builder.writeElement(elem);
			builder.writePdf(elem);
			builder.endElement(elem);
		}
		// Both builder calls come before report is flushed, so its output reaches report before
		// the flush.
		builder.finish();
		builder.flushPdfs();
		report.flush();
		return numPages;
	}
	/**
	 * Uses the body's first element when it is already an ElementPdf. Otherwise it wraps the bytes
	 * of the finished report, which are the in-memory PDF produced by processComplete.
	 */
	private static net.evsavo.document.element.ElementPdf getDocumentPdf(ProcessReport proc) 
		throws AlreadyProcessedException, IOException, InvalidImportException {
		if (proc.docToken.getBody().getFirst() instanceof net.evsavo.document.element.ElementPdf)
			return (net.evsavo.document.element.ElementPdf) proc.docToken.getBody().getFirst();

		ByteArrayOutputStream pdfStream = (ByteArrayOutputStream) proc.getReport();
		return new net.evsavo.document.element.ElementPdf(null, new ByteArrayInputStream(pdfStream.toByteArray()));
	}
	/**
	 * Compares the section with page 1 of the PDF. When one is landscape and the other is portrait
	 * or square, the landscape flag is toggled and width and height are swapped. Example: a
	 * 842x595 page against a 612x792 section gives 792x612. A square page or a PDF with no pages
	 * leaves the section unchanged.
	 */
	private static void matchOrientation(ElementSection section, net.evsavo.document.element.ElementPdf pdf) {
		if (pdf.getReader().getNumberOfPages() > 0) {
			Rectangle rect = pdf.getReader().getPageSize(1);
			int width = section.getPaperWidth().getValue();
			int height = section.getPaperHeight().getValue();
			if (((rect.getHeight() < rect.getWidth()) && (height >= width)) ||
					(rect.getHeight() > rect.getWidth()) && (height <= width)) {
				section.getLandscape().setValue(!section.getLandscape().getValue());
				section.getPaperWidth().setValue(height);
				section.getPaperHeight().setValue(width);
			}
		}
	}

	public static void main(String[] args) throws IOException, 
		SetupException, TemplateParseException, DataSourceException, TagException,
		AlreadyProcessedException, OutputLimitationException, TinyException,
		InvalidImportException, TableForEachExpansionHandlerException {
	
		// Needs "-pdf", at least one template and an output path. With three arguments, exactly
		// one template is joined.
		if ((args.length < 3) || (!args[0].equals("-pdf"))){
			System.out.println("usage: JoinReports -pdf template.pdf [template.pdf ...] report.pdf");
			return;
		}
		
		ProcessReport.init();
		
		ArrayList<ProcessPdf> documents = new ArrayList<ProcessPdf>();
		// Arguments 1 to length-2 are templates, each set up and completed in order; the last
		// argument is the output file.
		for (int ind = 1; ind < args.length - 1; ind++) {
			System.out.println("Processing template " + args[ind]);
			ProcessPdf proc = new ProcessPdf(new FileInputStream(args[ind]));
			proc.processSetup();
			proc.processComplete();
			documents.add(proc);
		}
		System.out.println("Creating report " + args[args.length - 1]);
		int numPages = joinPdf(documents.toArray(new ProcessReport[documents.size()]), new FileOutputStream(args[args.length - 1]));
		System.out.println("Report created, " + numPages + " pages long");
	}
}

package net.evsavo.document.element;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.SimpleBookmark;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.evsavo.env.InvalidImportException;
import net.evsavo.tags.BaseTag;

/** an imported PDF. */
public class ElementPdf extends Element implements IElementParaBreak {

	/** the PDF data we are using. */
	private InputStream stream;
	/** iText PDF reader for extracting the pages. */
	private PdfReader reader;
	/** the number of pages in the PDF. */
	private int pageCount;
	/** the bookmarks read from the PDF. */
	private List bookmarks;
	/** the tag that caused the pdf to be imported. */
	private BaseTag tag;
	/** true if this is in the previous para. */
	private boolean inPrevPara;
	/** true if this is in the next para. */
	private boolean inNextPara;

	/** returns the tag that caused the pdf to be imported. */
	public BaseTag getTag() { return tag; }

	/** returns the reader we are using for the pdf data. */
	public PdfReader getReader() { return reader; }

	/** returns the number of pages in the PDF.
	 @return the number of pages. */
	public int getPageCount() { return pageCount; }


	public List getBookmarks() { return bookmarks; }

	/** returns true if this is in the previous para. */
	@Override
	public boolean isKeepWithNext() { return inPrevPara; }
	/** set true if this is in the previous para. */
	@Override
	public void setKeepWithNext(final boolean val) { inPrevPara = val; }
	/** returns true if this is in the next para. */
	@Override
	public boolean isKeepTogether() { return inNextPara; }
	/** set true if this is in the next para. */
	@Override
	public void setKeepTogether(final boolean val) {inNextPara = val; }

	/** creates an Pdf element from the stream.
	 @param tag the tag that caused the pdf to be imported.
	 @param is the stream to read from (closed by close()).
	 @throws net.evsavo.env.InvalidImportException if the PDF could not be read. */
	public ElementPdf(final BaseTag tag, final InputStream is) throws IOException, InvalidImportException {
		this.tag = tag;
		stream = is;
		try {
			// The reader, page count and bookmarks are read once here; any failure, even from
			// consolidation, is rethrown as InvalidImportException with code 1.
			reader = new PdfReader(stream);
			// Named destinations are resolved before the bookmarks are read.
			reader.consolidateNamedDestinations();
			pageCount = reader.getNumberOfPages();
			bookmarks = SimpleBookmark.getBookmark(reader);
		} catch (final Exception e) {
			throw new InvalidImportException(1, e.getMessage());
		}
	}

	/** copy constructor.
	 @param src the object to copy */
	public ElementPdf(final ElementPdf src) {
		super(src);
		// A copy shares the stream and reader with its source, so closing either one closes both;
		// inPrevPara and inNextPara are not copied and start false.
		this.stream = src.stream;
		this.reader = src.reader;
		this.pageCount = src.pageCount;
		this.bookmarks = src.bookmarks;
		this.tag = src.tag;
	}

	/** closes the Pdf reader and the stream.
	 @throws java.io.IOException if an I/O error occurs. */
	public void close() throws IOException {
		// The reader is closed before the stream; if reader.close() throws, the stream stays open.
		reader.close();
		stream.close();
	}

	/** copies this object
	 @return a copy of this object.
	 @param copyProps COPY_... - whether to copy the properties
	 @param copyBody COPY_... - whether to copy the body */
	public ElementPdf copy(final int copyProps, final int copyBody) {return new ElementPdf(this);}

	/** returns the element type of a pdf. */
	public int getType() {return 26;}

	/** duplicates an object
	 @param copyProps COPY_... - whether to copy the properties
	 @param copyBody COPY_... - whether to copy the body
	 @return the copy. */
	public Element duplicate(int copyProps, final int copyBody) {
		return copy(copyProps, copyBody);
	}

}

/*
 * Fetches bitmap data for an out tag: evaluate returns the handler's result as an InputStream, and
 * execute gets that stream from the tag's data source.
 */
package net.evsavo.report.data;

import java.io.InputStream;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.context.DataSourceStack;

class BitmapTagHandler extends TagHandler {

	BitmapTagHandler(OutTag tag, DataSourceStack dataContext, ReportContext context) {
		super(tag, dataContext, context);
	}

	InputStream evaluate() throws DataSourceException, TagException {
		// Any non-null result of another type fails this cast.
		return (InputStream) run();
	}

	@Override
	protected Object execute() throws DataSourceException {
		return dataSource.getBitmap((OutTag) tag, dataSources, processor);
	}

}

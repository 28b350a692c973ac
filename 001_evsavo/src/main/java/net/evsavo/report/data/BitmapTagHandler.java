package net.evsavo.report.data;

import java.io.InputStream;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.xsnv.DataContext;

class BitmapTagHandler extends TagHandler {

	BitmapTagHandler(OutTag tag, DataContext dataContext, ReportContext context) {
		super(tag, dataContext, context);
	}

	/**
	 * The data source result is cast to a stream; any other non-null type fails here with a
	 * ClassCastException.
	 */
	InputStream execute() throws DataSourceException, TagException {
		return (InputStream) call();
	}

	@Override
	protected Object invoke() throws DataSourceException {
		return dataSource.getBitmap((OutTag) tag, dataSourceNodes, eventHandler);
	}

}

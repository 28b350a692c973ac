/*
 * Resolves an out tag into bitmap data by asking the tag's data source node for it. The call goes
 * through TagHandler.run, and the result is cast to an InputStream.
 */
package net.evsavo.report.data;

import java.io.InputStream;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.context.DataSourceStack;

class BitmapHandler extends TagHandler {
    BitmapHandler(OutTag tag, DataSourceStack ns, ReportContext ctx) {
        super(tag, ns, ctx);
    }

    InputStream evaluate() throws DataSourceException, TagException {
        return (InputStream) super.run();
    }

    @Override
    protected Object execute() throws DataSourceException {
        return dataSource.getBitmap((OutTag) tag, dataSources, processor);
    }
}

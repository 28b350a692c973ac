/*
 * Collects the pivotCacheDefinition element's fragment during a SAX parse and stores it, as UTF-8
 * bytes, in the PivotCache passed to the constructor. startDocument has to run first so the
 * parser's handler is kept. startElement for that element opens a fragment on the handler, and the
 * matching endElement closes it and saves the result. An I/O failure at either step is logged as a
 * warning and parsing goes on.
 */
package net.evsavo.format.xlsx;

import java.io.IOException;

import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.env.Log;
import net.evsavo.env.xml.SaxAttributes;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlListener;
import net.evsavo.env.xml.XmlSaxHandler;

/**
 * Captures the pivotCacheDefinition fragment and stores it in the pivot cache.
 */
public class PivotCacheHandler implements XmlListener
{
    /**
     * Set by startDocument; startElement and endElement call into it, so neither works before
     * startDocument has run.
     */
    private XmlSaxHandler handler;
    private PivotCache cacheStore;

    private static Log log = Log.getLogger(PivotCacheHandler.class);


    public PivotCacheHandler(PivotCache cache)
    {
        cacheStore = cache;
    }


    @Override
    public void startDocument(XmlSaxHandler handler) throws TinyException
    {
        this.handler = handler;
    }


    @Override
    public void endDocument() throws TinyException
    {
    }


    @Override
    public void startPrefixMapping(String prefix, String uri) throws TinyException
    {
        // irrelevent
    }


    @Override
    public void endPrefixMapping(String prefix) throws TinyException
    {
        // irrelevent
    }


    @Override
    public void startElement(String uri, String localName, String qName, SaxAttributes attributes)
            throws TinyException
    {
        // Only the local name is compared, so the element is caught under any namespace prefix.
        if (localName.equals("pivotCacheDefinition"))
        {
            try
            {
                handler.startFragment();
            }
            catch (IOException e)
            {
                log.warn("startElement (" + uri + ", " + localName + ", " + qName + ", attributes)", e);
            }
        }
    }


    @Override
    public void endElement(String uri, String localName, String qName) throws TinyException
    {
        if (localName.equals("pivotCacheDefinition"))
        {
            try
            {
                // An IOException from endFragment or from the encoding step skips the store,
                // leaving the cache's definition as it was.
                cacheStore.setDefinition(handler.endFragment().getBytes("UTF8"));
            }
            catch (IOException e)
            {
                log.warn("endElement (" + uri + ", " + localName + ", " + qName + ")", e);
            }
        }
    }


    @Override
    public void characters(char[] ch, int start, int length) throws TinyException
    {
        // drop all text not in one of the tags of interest
    }
}

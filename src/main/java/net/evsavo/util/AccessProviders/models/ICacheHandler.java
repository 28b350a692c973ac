/*
 * Declares a resource cache kept in a Hashtable with a cache directory, plus operations to add,
 * look up, delete and clear cached resources and to read a path's extension.
 */
package net.evsavo.util.AccessProviders.models;

import java.util.Hashtable;

public interface ICacheHandler
{
        public Hashtable getResourceCache();

        public void setResourceCache(Hashtable value);

        public String getCachDir() ;

        public void setCachDir(String value);

        public void AddTemplate(CachedResource mysd) throws Exception;

        public CachedResource getResourceFromCache(String mysdname, boolean mustBeLocal) ;

        public void DeleteResource(String pathToRes);


        public void clearCache() ;

        public String getFileExtension(String path) ;
}

/*
 * Holds one imported file: an int type code, a tag, a filename, and child ImportInfo entries for
 * the imports nested inside it, which together form a tree.
 */
package net.evsavo.xmlreport;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes an imported file and the imports nested in it.
 */
public class ImportInfo {


    private int type;

    private String tag;
    private String filename;
    private List children;


    public ImportInfo( int type, String tag, String filename ) {
        this.type = type;
        this.tag  = tag;
        this.filename = filename;
        // Starts out empty, so getChildren returns a zero-length array until addChildren is
        // called.
        this.children = new ArrayList();
    }


    /**
     * Appends every entry of the given list after those already held, and keeps duplicates.
     */
    public void addChildren( List children ) {
        this.children.addAll( children );
    }


    public int getType() {
        return type;
    }

    public String getTag() {
        return tag;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Copies the raw list into a typed array. An element that is not an ImportInfo makes toArray
     * throw ArrayStoreException.
     */
    public ImportInfo[] getChildren() {
        return (ImportInfo[]) children.toArray( new ImportInfo[ children.size() ] );
    }

    public static final int typeZero  = 0;
    public static final int typeOne   = 1;
    public static final int typeTwo   = 2;
    public static final int typeThree = 3;
    public static final int typeFour  = 4;
}

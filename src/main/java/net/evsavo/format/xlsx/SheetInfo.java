/*
 * Holds three strings for one sheet (name, sheetName and location) behind plain accessors; nothing
 * is validated, and each reads as null until its setter runs.
 */
package net.evsavo.format.xlsx;

/**
 * Stores all the info about a single sheet.
 */
public class SheetInfo
{
    private String name;
    private String sheetName;

    private String location;


    public void setName(String name)
    {
        this.name = name;
    }


    public String getName()
    {
        return name;
    }


    public void setSheetName(String sheetName)
    {
        this.sheetName = sheetName;
    }


    public String getSheetName()
    {
        return sheetName;
    }


    public void setLocation(String location)
    {
        this.location = location;
    }


    public String getLocation()
    {
        return location;
    }
}

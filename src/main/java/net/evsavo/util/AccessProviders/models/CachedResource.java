/*
 * Holds one cached resource as a serializable record of its ID, connection string, raw bytes and
 * file type, bound field by field to XML elements and to upper-camel-case JSON names.
 */
package net.evsavo.util.AccessProviders.models;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CachedResource")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class CachedResource implements Serializable {

    @XmlElement(name = "ResourceID")
    public String ResourceID;

    @XmlElement(name = "ConnectionString")
    public String ConnectionString;

    /**
     * Holds the resource content as raw bytes; JAXB writes a byte array as base64 text in the Data
     * element.
     */
    @XmlElement(name = "Data")
    public byte[] Data;

    @XmlElement(name = "FileType")
    public String FileType;
}

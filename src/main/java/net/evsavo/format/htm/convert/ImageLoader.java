package net.evsavo.format.htm.convert;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.SystemWrapper;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.FileUtils2;
import net.evsavo.xmlreport.LoadStream;

import org.apache.commons.io.FileUtils;

/**
 * Helper class for loading images from a data URI, a url, or as a resource.
 * */
public class ImageLoader {
    /**
     * Loads image as byte array. Image source is a data URI, url or resource.
     * @param imgSrc Image data URI, url or resource. Not NULL.
     * @return Image in a byte array. NULL if error.*/
    public static byte[] loadImage(String imgSrc) {
        if (imgSrc.startsWith("data:")) {
            return decodeDataUriSafe(imgSrc);
        }

        byte[] imgData = loadUrlBytes(imgSrc);
        if (imgData != null) {
            return imgData;
        }

        imgData = loadResourceBytes(imgSrc);
        if (imgData != null) {
            return imgData;
        }

        return imgData;
    }

    /**
     * Decodes an image from a data URI.
     * @param imgSrc Image data URI. Not NULL.
     * @return Image in a byte array. NULL if error.*/
    private static byte[] decodeDataUriSafe(String imgSrc) {
        try {
            return decodeDataUri(imgSrc);
        }
        catch (Exception e) {
            return null;
        }
    }


    /**
     * Loads image from a resource.
     * @param imgSrc Not NULL source of an image.
     * @return Image as byte array. Null if image not found. */
    private static byte[] loadResourceBytes(String imgSrc) {
        byte[] ret;
        InputStream inputStream = null;
        LoadStream ls = null;
        try {
            ls = openResource(imgSrc);
            if (ls != null) {
                inputStream = ls.getStream();
                ret = readStream(inputStream);
                inputStream.close();
                ls.close();
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                inputStream.close();
                ls.close();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Loads image from a url.
     * @param imgSrc Not NULL source of an image.
     * @return Image as byte array. Null if image not found. */
    private static byte[] loadUrlBytes(String imgSrc) {
        byte[] ret;
        InputStream inputStream = null;
        try {
            inputStream = openUrlStream(imgSrc);
            ret = readStream(inputStream);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }

        return ret;
    }

    /**
     * Opens image stream from a url.
     * @param url Not NULL source of an image.
     * @return Image stream. */
    public static InputStream openUrlStream(String url) throws IOException {
        // a file: URL is read by the file system provider, from the file it names
        String connString = url.startsWith("file:") ? "Url=" + FileUtils.toFile(new URL(url)).getPath() + ";AccessProvider=FileSystem"
                : "Url=" + url;

        BaseAccessProvider provider = AccessProviderFactory.getAccessProvider(connString);
        BaseAccessProvider.Response res = provider.readImport(connString, null);

        return res.getStream();
    }

    /**
     * Opens image stream from a resource.
     * @param file Not NULL source of an image.
     * @return Image stream, or null if the resource is not found. */
    public static LoadStream openResource(String file) throws IOException, NullPointerException {
        return SystemWrapper.loadResource(file, 8);
    }

    /**
     * Reads all bytes from an image stream.
     * @param stream Not NULL stream of an image.
     * @return Image byte array. */
    public static byte[] readStream(InputStream stream) throws IOException {
        return FileUtils2.readAllBytes(stream);
    }

    /**
     * Decodes image from a URI into a byte array.
     * @param dataURI not null formatted URI with image data.
     * @return image byte array or null if error. */
    public static byte[] decodeDataUri(String dataURI) {
        if (dataURI == null) {
            return null;
        }

        if (dataURI.length() < "data:image/png;base64,".length()) {
            return null;
        }

        String[] mediatypes = new String[] {"image/bmp", "image/gif", "image/jpeg", "image/png"};
        int pos = 0;
        String opener = "data:";

        if (!dataURI.substring(pos, pos + opener.length()).equals(opener)) {
            return null;
        }

        pos += opener.length();
        boolean goodMediatype = false;

        for (String mediatype : mediatypes) {
            if (dataURI.substring(pos, pos + mediatype.length()).equals(mediatype)) {
                goodMediatype = true;
                pos += mediatype.length();
                break;
            }
        }

        if (!goodMediatype) {
            return null;
        }

        String base64indicator = ";base64,";

        if (!dataURI.substring(pos, pos + base64indicator.length()).equals(base64indicator)) {
            return null;
        }

        pos += base64indicator.length();

        return Base64Encoder.decode(dataURI.substring(pos));
    }
}

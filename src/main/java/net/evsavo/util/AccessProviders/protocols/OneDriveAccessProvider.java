/*
 * Downloads a file from OneDrive through the Microsoft Graph API using an app-only OAuth token.
 * readImport first makes sure a bearer token exists, loading credentials from ReportProperties
 * when the constructor set none. It then turns the path after "Filename=" into a drive ID and an
 * item ID, builds a content URL from them and downloads the bytes. The token and the three
 * credentials are shared instance state: the drive and file lookups re-run authenticate and repeat
 * their request whenever Graph answers 401. Failures along the way are logged and surface as a
 * null result rather than as exceptions.
 */
package net.evsavo.util.AccessProviders.protocols;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;

import net.evsavo.env.Log;
import net.evsavo.util.KeyValuePair;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.ReportProperties;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class OneDriveAccessProvider extends HttpAccessProvider {
    /**
     * Bearer token sent on every Graph request; it stays null until authenticate succeeds, and
     * readImport treats null or empty as the signal to authenticate.
     */
    private String accessToken;
    private String loginUrl = "https://login.microsoftonline.com/";
    private String graphUrl = "https://graph.microsoft.com/v1.0";

    /**
     * Stored by the first authenticate call so the 401 handlers in fetchDriveId and fetchFileId
     * can get a fresh token without rereading the properties.
     */
    private String clientId;
    private String tenantId;
    private String clientSecret;

    /**
     * Path fragments joined onto graphUrl to address drives, items, folder listings and file
     * content.
     */
    private String drivesPath = "/drives/";
    private String itemsPath = "/items/";
    private String rootItemId = "root";
    private String childrenPath = "/children";
    private String contentPath = "/content";

    private static Log log = Log.getLogger(OneDriveAccessProvider.class);

    /**
     * Authenticates eagerly; a failure is only logged, leaving accessToken null so the first
     * readImport tries again with credentials from ReportProperties.
     */
    public OneDriveAccessProvider(String clientID, String tenantID, String clientSecret) {
        try {
            authenticate(clientID, tenantID, clientSecret);
        } catch (Exception ex) {
            log.error("Ran into issue trying to retrieve OneDrive Token.", ex);
        }
    }

    /**
     * Leaves accessToken null, so readImport authenticates on its first call.
     */
    public OneDriveAccessProvider() {

    }

    /**
     * Runs an OAuth 2.0 client-credentials grant: the three values are stored, then posted as a
     * form to loginUrl + tenant + "/oauth2/v2.0/token", and the returned token replaces
     * accessToken. A null credential aborts before any request; a 400 reply becomes a
     * BadRequestException.
     */
    private void authenticate(String clientID, String tenantID, String clientSecret) throws Exception {
        if (clientID == null || tenantID == null || clientSecret == null) {
            throw new Exception("Please make sure you have included the clientID, tenantID nd the clientSecret in your properties file.");
        }

        this.clientId = clientID;
        this.tenantId = tenantID;
        this.clientSecret = clientSecret;

        URI uri = new URI(this.loginUrl + tenantID + "/" + "oauth2/v2.0/token");

        List<NameValuePair> urlParameters = new ArrayList<>();
        urlParameters.add(new BasicNameValuePair("client_id", clientID));
        urlParameters.add(new BasicNameValuePair("client_secret", clientSecret));
        urlParameters.add(new BasicNameValuePair("scope", "https://graph.microsoft.com/.default"));
        urlParameters.add(new BasicNameValuePair("grant_type", "client_credentials"));

        HttpPost post = new HttpPost(uri);
        post.setHeader("Content-Type","application/x-www-form-urlencoded");
        post.setEntity(new UrlEncodedFormEntity(urlParameters));

        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(post)) {

            if (response.getStatusLine().getStatusCode() == 400 ) {
                    throw new BadRequestException(new Throwable("Either your OneDrive clientID, tenantID, or clientSecret are " +
                        "incorrect. Please" + "double check your values."));
            }

            this.accessToken = parseAccessToken(EntityUtils.toString(response.getEntity()));
        }
    }

    /**
     * JsonElement.toString() returns JSON text including its surrounding quotes, so the first and
     * last characters are cut off; "\"abc\"" becomes abc.
     */
    private String parseAccessToken(String responseString) {
        JsonObject jsonObject = new JsonParser().parse(responseString).getAsJsonObject();
        String tokenFromRes = jsonObject.get("access_token").toString();
        return tokenFromRes.substring(1, tokenFromRes.length()-1);
    }


    @Override
    public Response readImport(String connectionString, String baseDirectory) {
        try {
            if (log.isDebugEnabled())
                log.debug("readImport(" + StringUtils.scrubPassword(connectionString) + ", " + baseDirectory+")");

            if (this.accessToken == null || this.accessToken.length() == 0) {
                ReportProperties props = new ReportProperties();
                final String clientID = props.getString("onedrive_clientID");
                final String tenantID = props.getString("onedrive_tenantID");
                final String clientSecret = props.getString("onedrive_clientSecret");
                authenticate(clientID, tenantID, clientSecret);
            }

            // The path is everything after "Filename=", e.g. "Filename=reports/q1.xlsx" yields
            // "reports/q1.xlsx". A string without that marker throws
            // ArrayIndexOutOfBoundsException, which the generic catch logs before null is
            // returned.
            String[] parseFileName = connectionString.split("Filename=");
            String filename = parseFileName[1];

            // buildFileContentUrl returns null when either ID lookup fails; downloadFile then
            // cannot build a URI, and the resulting exception reaches the catch below, so the
            // caller gets null.
            String connStr = buildFileContentUrl(filename);
            return downloadFile(connStr, filename);

        } catch (URISyntaxException ex) {
            log.error(ex);
        }   catch (Exception e) {
            log.error(e);
        }

        return null;
    }

    private String buildFileContentUrl(String filename) throws URISyntaxException {
        KeyValuePair<String, String> idPair = findFileIds(filename);

        if (idPair != null) {
            // Content-download address, e.g. drive "d1" and item "f1" give graphUrl +
            // "/drives/d1/items/f1/content".
            return graphUrl + drivesPath + idPair.getKey() + itemsPath + idPair.getValue() + contentPath;
        }
        return null;
    }

    private KeyValuePair<String, String> findFileIds(String filename) {

        // The drive lookup runs first because the folder-listing URL embeds the drive ID; the pair
        // is dropped below if either ID is null or empty.
        String driveID = fetchDriveId();
        String fileID = fetchFileId(filename, driveID);

        // Don't want to return a value if it's invalid
        if (driveID == null || fileID == null || driveID.length() <= 0 || fileID.length() <= 0) {
            return null;
        }

        return new KeyValuePair<>(driveID, fileID);
    }

    /**
     * Gets the drive ID of the user account
     */
    private String fetchDriveId() {
        try {
            // Lists the drives visible to the token; parseSingleItemId only accepts a reply with
            // exactly one drive.
            HttpGet get = new HttpGet(new URI(graphUrl + drivesPath));
            get.setHeader("Authorization", "Bearer " + this.accessToken);

            try (CloseableHttpClient httpClient = HttpClients.createDefault();
                 CloseableHttpResponse response = httpClient.execute(get)) {

                // A 401 means the token was rejected, so a new one is fetched with the stored
                // credentials and the same request is repeated recursively.
                if (response.getStatusLine().getStatusCode() == 401) {
                    authenticate(this.clientId, this.tenantId, this.clientSecret);
                    return fetchDriveId();
                }
                if (response.getStatusLine().getStatusCode() == 200) {
                    String driveID = parseSingleItemId(EntityUtils.toString(response.getEntity()));
                    // Zero or several drives give null; this throw is caught by the Exception
                    // handler below, which logs it and falls through to return null, as does any
                    // status other than 200 or 401.
                    if (driveID == null) throw new Exception("Could not find drive.");

                    // parseSingleItemId returns the ID still inside JSON quotes, so they are
                    // stripped here.
                    driveID = driveID.substring(1, driveID.length()-1);

                    return driveID;
                }

            } catch (ClientProtocolException ex) {
                log.error("An error occured trying to retrieve the drive", ex);
            } catch (IOException ex) {
                log.error("An error occured trying to retrieve the drive", ex);
            } catch (Exception ex) {
                log.error("An error occured trying to retrieve the drive", ex);
            }
        } catch (URISyntaxException ex) {
            log.error("An error occured trying to retrieve the drive", ex);
        }
        return null;
    }

    /**
     * Gets the fileID of the specified file by listing its folder
     * @param filename
     * @param driveID
     * @return the fileID
     */
    private String fetchFileId(String filename, String driveID) {
        URI fileUri = null;

        try {
            // A bare name lists the root folder's children; a name with slashes uses Graph path
            // addressing on its parent folder, so "reports/2020/q1.xlsx" lists
            // ".../items/root:/reports/2020:/children".
            if (!filename.contains("/")) {
                fileUri = new URI(graphUrl + drivesPath + driveID + itemsPath + rootItemId + childrenPath);
            } else {
                String path = filename.substring(0, filename.lastIndexOf('/')) + ":";
                URI graphUri = new URI(graphUrl);
                // The multi-argument URI constructor percent-encodes characters illegal in a path,
                // such as spaces in folder names, which the single-string constructor would reject
                // with URISyntaxException.
                fileUri = new URI(graphUri.getScheme(), graphUri.getAuthority(),
                        graphUri.getPath() + drivesPath + driveID + itemsPath + "root:/" + path + childrenPath, null, null);
            }

            HttpGet get = new HttpGet(fileUri);
            get.setHeader("Authorization", "Bearer " + this.accessToken);

            try (CloseableHttpClient httpClient = HttpClients.createDefault();
                 CloseableHttpResponse response = httpClient.execute(get)) {

                // Same 401 handling as fetchDriveId: re-authenticate, then repeat this listing.
                if (response.getStatusLine().getStatusCode() == 401) {
                    authenticate(this.clientId, this.tenantId, this.clientSecret);
                    return fetchFileId(filename, driveID);
                }
                if (response.getStatusLine().getStatusCode() == 200) {
                    // Only the last path segment is matched against the listing, e.g.
                    // "reports/q1.xlsx" becomes "q1.xlsx"; a bare name stays whole because
                    // lastIndexOf returns -1.
                    filename = filename.substring(filename.lastIndexOf('/') + 1, filename.length());
                    return findFileIdInResponse(filename, EntityUtils.toString(response.getEntity()));
                }

            } catch (ClientProtocolException ex) {
                log.error("An error occured trying to retrieve the file: " + filename, ex);
            } catch (IOException ex) {
                log.error("An error occured trying to retrieve the file: " + filename, ex);
            } catch (Exception ex) {
                log.error("An error occured trying to retrieve the file: " + filename, ex);
            }

        } catch (URISyntaxException ex) {
            log.error("An error occured trying to retrieve the file: " + filename, ex);
        }

        return null;
    }

    /**
     * Finds the id of the named file in the folder listing response
     */
    private String findFileIdInResponse(String fileName, String response) {
        try {
            JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
            JsonArray valueArr = jsonObject.getAsJsonArray("value");

            // Names from toString() carry JSON quotes, so the target is quoted the same way; the
            // comparison is exact and case-sensitive, and the first matching entry wins. No match,
            // or unparsable JSON, gives null.
            fileName = "\"" + fileName + "\"";

            for (JsonElement obj : valueArr) {
                        if (obj.getAsJsonObject().get("name").toString().equals(fileName)) {
                String fileID = obj.getAsJsonObject().get("id").toString();
                fileID = fileID.substring(1, fileID.length()-1);
                return fileID;
            }
            }

        } catch (Exception ex) {
            log.error(ex);
        }

        return null;
    }

    /**
     * Returns the "id" of the only element of the "value" array, still wrapped in JSON quotes;
     * zero or several elements, or a parse error, give null.
     */
    private String parseSingleItemId(String response) {
        try {
            JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
            JsonArray valueArr = jsonObject.getAsJsonArray("value");

            if (valueArr.size() == 1) {
                JsonObject test = (JsonObject) valueArr.get(0);
                return test.get("id").toString();
            }

        } catch (Exception ex) {
            log.error(ex);
        }

        return null;
    }

    /**
     * Executes the GET request that downloads the file content
     */
    private HttpResponse downloadFile(String connectionString, String filename) {
        try {
            HttpGet get = new HttpGet(new URI(connectionString));
            get.setHeader("Authorization", "Bearer " + this.accessToken);

            try (CloseableHttpClient httpClient = HttpClients.createDefault();
                CloseableHttpResponse response = httpClient.execute(get)){
                // The whole body is copied into memory before try-with-resources closes the
                // response and client, so the returned stream stays readable afterwards.
                byte[] data = IOUtils.toByteArray(response.getEntity().getContent());
                    return new HttpResponse(response, new ByteArrayInputStream(data), filename);
            } catch (ClientProtocolException ex) {
                log.error(ex);
            } catch (IOException ex) {
                log.error(ex);
            }

        } catch (URISyntaxException ex) {
            log.error(ex);
        }

        return null;
    }

    @Override
    public Connection establishConnection(String connectionString, String baseDirectory) throws IOException {
        // Delegates to openConnection, so a failure there yields null rather than an exception.
        return this.openConnection(connectionString, baseDirectory);
    }

    public HttpConnection openConnection(String connectionString, String baseDirectory) {
        try {
            // Wraps a new default client and the host derived from the connection string in an
            // HttpConnection with no client context, aimed at graphUrl; no Authorization header is
            // set here. An IOException here results in null.
            CloseableHttpClient httpClient = HttpClients.createDefault();
            HttpHost httpHost = getHttpHost(connectionString, baseDirectory);
            return new HttpConnection(httpHost, httpClient, null, new URL(graphUrl));
        } catch (IOException ex) {

        }

        return null;
    }

    @Override
    public String getName() {
        return "OneDrive";
    }

    @Override
    public String getDescription() {
        return "OneDrive access provider";
    }

    @Override
    public Map<String, String> getConnectionStringProperties(String connectionString) {
        // Neither parsing nor building connection strings is supported by this provider; both
        // return null.
        return null;
    }

    @Override
    public String createConnectionString(Map<String, String> properties) {
        return null;
    }
}

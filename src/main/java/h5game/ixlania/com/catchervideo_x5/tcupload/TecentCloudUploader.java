/*
 * Uploads a local file with an HTTP PUT to the configured host plus a path. First it fetches an
 * Authorization header value for that path from Constacts.AUTHORIZATION_URL. setDomain must be
 * called first. Both requests use OkHttp's synchronous execute, so upload blocks and belongs off
 * the main thread. It returns false for a missing domain, a missing file, a failed authorization
 * fetch, a non-success response or an IOException.
 */
package h5game.ixlania.com.catchervideo_x5.tcupload;

import h5game.ixlania.com.catchervideo_x5.Constacts;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TecentCloudUploader {
    private OkHttpClient httpClient = new OkHttpClient();
    private String domain;

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * path is appended straight after the host, so it needs a leading slash.
     */
    public boolean upload(String path, String localPath){
        boolean isSuccessful = false;
        if(domain == null)
            return isSuccessful;
        File localFile = new File(localPath);
        if(!localFile.exists())
            return isSuccessful;
        String authorization = getAuthorization(path);
        if(authorization == null)
            return isSuccessful;
        TecentFileRequestBody rb = new TecentFileRequestBody(localFile, "text/plain");
        Request request = new Request.Builder()
                .url("http://"+domain+path)
                .addHeader("Authorization", authorization)
                .addHeader("Content-Type", "text/plain")
                .addHeader("Host", domain)
                .addHeader("Content-Length", String.valueOf(rb.contentLength()))
                .addHeader("Date", new Date().toString())
                .put(rb)
                .build();

        try {
            Response response = httpClient.newCall(request).execute();
            if(response.isSuccessful()){
                isSuccessful = true;
            }else {
                // The error body is read and discarded; isSuccessful stays false.
                response.body().string();
            }
            response.close();
        } catch (IOException e) {}
        return isSuccessful;
    }

    private String getAuthorization(String path){
        String result = null;
        // The path goes into the query string as given, without URL encoding.
        String url = Constacts.AUTHORIZATION_URL + "?path=" + path;
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        try {
            Response response = httpClient.newCall(request).execute();
            if(response.isSuccessful()){
                // The whole response body text becomes the Authorization header value.
                return response.body().string();
            }
            response.close();
        } catch (IOException e) {}
        return result;
    }
}

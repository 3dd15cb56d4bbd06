// Stand-in for the Dropbox servers (api.dropboxapi.com, content.dropboxapi.com), which this
// machine cannot reach: an HttpRequestor for the dropbox-core-sdk that answers the SDK's upload,
// download and token revoke calls itself. Uploaded files are kept in a local folder and served
// back for any token.
package com.bravolor.stubs.dropbox;

import com.dropbox.core.http.HttpRequestor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LocalDropboxRequestor extends HttpRequestor {

    private final File folder;

    /** The files of the app folder live in this local folder. */
    public LocalDropboxRequestor(File folder) {
        this.folder = folder;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        return answer(404, "{\"error_summary\": \"not served\"}");
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        return new Uploader() {
            private final ByteArrayOutputStream body = new ByteArrayOutputStream();

            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
            }

            @Override
            public Response finish() throws IOException {
                return handle(url, headers, body.toByteArray());
            }
        };
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return startPost(url, headers);
    }

    /**
     * Unlike the Dropbox servers, this stub checks no Authorization header, so any token, or none,
     * gets the same files; only the Dropbox-API-Arg header is read.
     */
    private Response handle(String url, Iterable<Header> headers, byte[] body) throws IOException {
        try {
            if (url.endsWith("/2/auth/token/revoke")) {
                return answer(200, "null");
            }
            String arg = null;
            for (Header header : headers) {
                if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) {
                    arg = header.getValue();
                }
            }
            if (arg == null) {
                return answer(400, "{\"error_summary\": \"no Dropbox-API-Arg\"}");
            }
            String path = new JSONObject(arg).getString("path");
            // Only the last path segment is kept, so "/a/x.txt" and "/b/x.txt" map to the same
            // local file x.txt, where Dropbox keeps folders apart.
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));

            if (url.endsWith("/2/files/upload")) {
                folder.mkdirs();
                // Any upload mode in the argument is ignored and an existing file is overwritten,
                // whereas Dropbox's default add mode does not replace a file with different
                // content.
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
                return answer(200, metadata(path, file).toString());
            }
            if (url.endsWith("/2/files/download")) {
                if (!file.exists()) {
                    return answer(409, "{\"error_summary\": \"path/not_found/\", \"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}");
                }
                Map<String, List<String>> result = new HashMap<>();
                result.put("Dropbox-API-Result", Collections.singletonList(metadata(path, file).toString()));
                return new Response(200, new FileInputStream(file), result);
            }
            return answer(404, "{\"error_summary\": \"not served\"}");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject metadata(String path, File file) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(new Date(file.lastModified()));
        JSONObject metadata = new JSONObject();
        metadata.put(".tag", "file");
        metadata.put("name", file.getName());
        metadata.put("id", "id:" + file.getName());
        metadata.put("client_modified", date);
        metadata.put("server_modified", date);
        metadata.put("rev", String.format(Locale.US, "%016x", file.lastModified()));
        metadata.put("size", file.length());
        metadata.put("path_lower", path.toLowerCase(Locale.US));
        metadata.put("path_display", path);
        return metadata;
    }

    private static Response answer(int status, String json) throws IOException {
        InputStream body = new ByteArrayInputStream(json.getBytes("UTF-8"));
        return new Response(status, body, new HashMap<String, List<String>>());
    }
}

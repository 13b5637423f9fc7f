package ph.cylavel.rxbox.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This utility class provides an abstraction layer for sending multipart HTTP
 * POST requests to a web server.
 */
public class MultipartUtilityV2 {
    /**
     * This fixed boundary must not appear as "--*****" inside any field value or file, or the
     * server will split the part there.
     */
    private final String boundary = "*****";
    private final String crlf = "\r\n";
    private final String twoHyphens = "--";
    private HttpURLConnection httpConn;
    private DataOutputStream request;

    /**
     * This constructor initializes a new HTTP POST request with content type
     * is set to multipart/form-data.
     *
     * @param requestURL the URL of the POST request.
     * @throws IOException if any problem occurs while setting up the request.
     */
    public MultipartUtilityV2(String requestURL) throws IOException {
        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setInstanceFollowRedirects(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Connection", "Keep-Alive");
        httpConn.setRequestProperty("Cache-Control", "no-cache");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
        // Opening the output stream here means the request headers are already fixed once
        // construction returns.
        request = new DataOutputStream(httpConn.getOutputStream());
    }

    /**
     * Adds a form field to the request
     *
     * @param name  field name
     * @param value field value
     */
    public void addFormField(String name, String value) throws IOException {
        request.writeBytes(twoHyphens + boundary + crlf);
        request.write(("Content-Disposition: form-data; name=\"" + name + "\"" + crlf).getBytes("UTF-8"));
        request.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf);
        request.writeBytes(crlf);
        request.write((value + crlf).getBytes("UTF-8"));
        request.flush();
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName  name attribute in <input type="file" name="..." />
     * @param uploadFile byte array of the file
     */
    public void addFilePart(String fieldName, byte[] uploadFile, String fileName) throws IOException {
        // The file bytes are not followed by CRLF. finish() writes the CRLF that ends this part
        // before the closing delimiter.
        request.writeBytes(twoHyphens + boundary + crlf);
        request.writeBytes("Content-Disposition: form-data; name=\""
                + fieldName + "\";filename=\""
                + fileName + "\"" + crlf);
        request.writeBytes(crlf);

        request.write(uploadFile);
    }

    /**
     * Completes the request and receives response from the server.
     *
     * @return the response body in case the server returned
     * status OK, otherwise an exception is thrown.
     * @throws IOException
     */
    public String finish() throws IOException {
        // Ends the last part. The closing delimiter is the boundary with "--" on both sides.
        request.writeBytes(crlf);
        request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

        request.flush();
        // The body must be complete and closed before getResponseCode(), which sends the request
        // and waits for the reply.
        request.close();

        int status = httpConn.getResponseCode();
        // Only 200 counts as success, so other 2xx codes such as 201 also throw.
        if (status == HttpURLConnection.HTTP_OK) {
            InputStream responseStream = new
                    BufferedInputStream(httpConn.getInputStream());

            BufferedReader responseStreamReader =
                    new BufferedReader(new InputStreamReader(responseStream));

            String line;
            StringBuilder response = new StringBuilder();
            while ((line = responseStreamReader.readLine()) != null) {
                // readLine() drops line terminators. Re-adding "\n" turns CRLF into LF and always
                // leaves a trailing newline.
                response.append(line).append("\n");
            }
            responseStreamReader.close();

            String responseString = response.toString();
            httpConn.disconnect();
            return responseString;

        } else {
            throw new IOException("Server returned non-OK status: " + status);
        }
    }
}

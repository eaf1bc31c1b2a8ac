package zalvirex.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one multipart/form-data POST over a single connection. Call the add methods in any order,
 * then finish() exactly once; the writer and the raw stream share one connection, so each writer
 * step flushes before raw bytes go out.
 */
public class MultipartRequest {

    private String boundary;
    private HttpURLConnection httpConn;
    private String charset;
    private OutputStream outputStream;
    private PrintWriter writer;

    /**
     * This constructor initializes a new HTTP POST request with content type
     * is set to multipart/form-data.
     * @param requestURL
     * @param charset
     * @param customField value of the Team-Selector header
     * @throws IOException
     */
    public MultipartRequest(String requestURL, String charset, String customField)
            throws IOException {
        this.charset = charset;

        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";

        // The connection is opened here and the body stream is taken at the end of the
        // constructor, so every header must be set before getOutputStream() is called.
        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();

        httpConn.setConnectTimeout(45000); // 45 seconds timeout
        httpConn.setReadTimeout(45000); // 45 seconds timeout

        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true); // indicates POST method
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
        httpConn.setRequestProperty("User-Agent", "ZalviRex");

        // Sent on every request made with this class; the value is passed through as given.
        httpConn.setRequestProperty("Team-Selector", customField);

        // Getting the output stream sends the request headers. Setting a property after this point
        // throws IllegalStateException.
        outputStream = httpConn.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                true);
    }

    /**
     * Adds a form field to the request
     * @param name field name
     * @param value field value
     */
    public void addFormField(String name, String value) {
        // Each part starts with "--" plus the boundary on its own line and ends its headers with a
        // blank line, which is the CRLF framing the multipart format requires.
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append("\r\n");
        writer.append("Content-Type: text/plain; charset=" + charset).append(
                "\r\n");
        writer.append("\r\n");
        // The value goes out as text, so the text must not contain the boundary line; a match
        // would cut the part short at the server.
        writer.append(value).append("\r\n");
        writer.flush();
    }

    /**
     * Adds a upload file section to the request
     * @param fieldName name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    public void addFilePart(String fieldName, File uploadFile)
            throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append("\r\n");
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\"")
                .append("\r\n");
        // guessContentTypeFromName returns null for an unknown extension, in which case the
        // generic binary type is sent.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        writer.append(
                "Content-Type: "
                        + (contentType != null ? contentType : "application/octet-stream"))
                .append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // The headers must be flushed through the writer before the file bytes are written
        // straight to outputStream. Without the flush, buffered header text would arrive after the
        // binary data.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }

        // This CRLF ends the binary body so that the next boundary starts on its own line.
        writer.append("\r\n");
        writer.flush();
    }

    /**
     * Completes the request and receives response from the server.
     * @return a list of Strings as response in case the server returned
     * status OK, otherwise an exception is thrown.
     * @throws IOException
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<String>();

        // The closing delimiter is the boundary followed by "--". Closing the writer also closes
        // the request body, which must happen before the response code is read.
        writer.append("\r\n").flush();
        writer.append("--" + boundary + "--").append("\r\n");
        writer.close();

        // checks server's status code first
        int status = httpConn.getResponseCode();
        // Only 200 counts as success; any other code, including other 2xx codes, becomes an
        // IOException. The connection is disconnected on both paths.
        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    httpConn.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            httpConn.disconnect();
        } else {
            httpConn.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }

        return response;
    }
}

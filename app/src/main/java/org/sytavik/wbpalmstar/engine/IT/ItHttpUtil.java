/*
 * Sends requests to the feedback service. httpGet fetches a path under the API base and returns
 * the response body as text, or a failure string. httpPost sends a multipart form with the user
 * name, phone, app, suggestion text and up to six file attachments, then returns the body of a 200
 * response. Every file stream opened for the form is closed in httpPost's finally block.
 */
package org.sytavik.wbpalmstar.engine.IT;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.sytavik.wbpalmstar.base.util.SpManager;

public class ItHttpUtil {

    /**
     * Returns the body with each line followed by "\r\n" on status 200, "失败" on any other status,
     * and the exception's toString on failure, so callers must expect non-JSON text. Only a
     * connect timeout of 10 seconds is set.
     */
    public String httpGet(String path) {
        String xml = "失败";
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            StringBuffer buffer = new StringBuffer();
            // path is appended as given, query string included, with no encoding.
            URL url = new URL("http://itfeedback.example:8080/feedback/api" + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");
            connection.connect();
            if (connection.getResponseCode() == 200) {
                InputStream is = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(
                        is, "UTF-8"));
                String temp = null;
                while ((temp = reader.readLine()) != null) {
                    buffer.append(temp);
                    buffer.append("\r\n");
                }
                // The finally block closes the reader again; a second close of a BufferedReader
                // has no effect.
                reader.close();
                xml = buffer.toString();
            }
            return xml;
        } catch (Exception e) {
            e.printStackTrace();
            xml = e.toString();
            return xml;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every argument is compared with "", so a null argument throws NullPointerException, which is
     * not caught here. An empty path skips that attachment. A non-200 status or a caught exception
     * leaves the result as "".
     */
    public String httpPost(String phone, String pic1Str, String pic2Str, String pic3Str, String pic4Str, String content, String videoStr, String voiceStr, String app) {
        String Result = "";
        String username = SpManager.getInstance().getString("username", "");
        List<InputStream> streams = new ArrayList<InputStream>();
        try {
            HttpClient client = new DefaultHttpClient();
            // 创建请求
            HttpPost post = new HttpPost(
                    "http://itfeedback.example:8080/feedback/api/submit");
            MultipartEntity entity = new MultipartEntity();
            entity.addPart("name", new StringBody(username, Charset.forName("UTF-8")));
            entity.addPart("tel", new StringBody(phone, Charset.forName("UTF-8")));
            entity.addPart("app", new StringBody(app, Charset.forName("UTF-8")));
            entity.addPart("suggestions", new StringBody(content, Charset.forName("UTF-8")));
            // The part numbers do not follow argument order: attachment1 is pic1, attachment2 the
            // video, attachment3 the voice file, and attachment4 to attachment6 are pic2 to pic4.
            if (!pic1Str.equals("")) {
                entity.addPart("attachment1", new InputStreamBody(
                        openStream(pic1Str, streams), "image/pjpeg", "img1.jpg"));
            }
            if (!videoStr.equals("")) {
                entity.addPart("attachment2", new InputStreamBody(
                        openStream(videoStr, streams), "video/mp4", "video.mp4"));
            }
            if (!voiceStr.equals("")) {
                // The voice file is sent with a video/mp4 type under the name audio.mp4.
                entity.addPart("attachment3", new InputStreamBody(
                        openStream(voiceStr, streams), "video/mp4", "audio.mp4"));
            }
            if (!pic2Str.equals("")) {
                entity.addPart("attachment4", new InputStreamBody(
                        openStream(pic2Str, streams), "image/pjpeg", "img2.jpg"));
            }
            if (!pic3Str.equals("")) {
                entity.addPart("attachment5", new InputStreamBody(
                        openStream(pic3Str, streams), "image/pjpeg", "img3.jpg"));
            }
            if (!pic4Str.equals("")) {
                entity.addPart("attachment6", new InputStreamBody(
                        openStream(pic4Str, streams), "image/pjpeg", "img4.jpg"));
            }
            post.setEntity(entity);
            HttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Result = EntityUtils.toString(response.getEntity());
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the request succeeded, closing each file stream opened through
            // openStream.
            for (InputStream in : streams) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return Result;
    }

    /**
     * Registers the stream before returning it, so the finally block in httpPost closes it. A
     * missing file throws FileNotFoundException, an IOException that httpPost catches.
     */
    private InputStream openStream(String path, List<InputStream> streams) throws IOException {
        InputStream in = new FileInputStream(path);
        streams.add(in);
        return in;
    }
}

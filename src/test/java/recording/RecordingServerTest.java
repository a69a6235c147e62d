package recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RecordingServerTest {
    private RecordingServer server;

    @Before
    public void start() throws Exception {
        server = RecordingServer.start("http://127.0.0.1:0");
    }

    @After
    public void stop() {
        server.close();
    }

    private JSONObject post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(json.getBoolean("ok"), status == 200);
            return json;
        }
    }

    @Test
    public void checkKeepsOrAssignsTheVisitorAndNamesItselfTheWriter() throws Exception {
        assertFalse(post("/check", "{\"vid\":\"v1\"}").getBoolean("ok"));
        JSONObject kept = post("/check", "{\"key\":\"k\",\"vid\":\"v1\"}");
        assertEquals("v1", kept.getString("vid"));
        assertEquals(server.url() + "/visitors/v1", kept.getString("visitorUrl"));
        assertEquals(server.url(), kept.getJSONObject("recording").getString("writerHost"));
        String assigned = post("/check", "{\"key\":\"k\"}").getString("vid");
        assertNotEquals("", assigned);
    }

    @Test
    public void initGivesTheVisitorsSessionANewRecord() throws Exception {
        assertFalse(post("/init", "{\"key\":\"k\",\"vid\":\"nobody\"}").getBoolean("ok"));
        post("/check", "{\"key\":\"k\",\"vid\":\"v2\"}");
        JSONObject first = post("/init", "{\"key\":\"k\",\"vid\":\"v2\"}");
        JSONObject second = post("/init", "{\"key\":\"k\",\"vid\":\"v2\"}");
        assertEquals(first.getString("sid"), second.getString("sid"));
        assertEquals("1", first.getString("rid"));
        assertEquals("2", second.getString("rid"));
        assertEquals(server.url() + "/play/" + second.getString("sid") + "/2", second.getString("playUrl"));
    }

    @Test
    public void uploadStoresRecordsOfGivenIdsOnly() throws Exception {
        post("/check", "{\"key\":\"k\",\"vid\":\"v3\"}");
        String sid = post("/init", "{\"key\":\"k\",\"vid\":\"v3\"}").getString("sid");
        assertFalse(post("/upload?sid=" + sid + "&rid=2", "{}").getBoolean("ok"));
        assertFalse(post("/upload?sid=other&rid=1", "{}").getBoolean("ok"));
        assertTrue(post("/upload?sid=" + sid + "&rid=1", "{\"session_start\":1}").getBoolean("ok"));
        assertEquals(java.util.Map.of(sid + "/1", "{\"session_start\":1}"), server.uploads());
    }
}

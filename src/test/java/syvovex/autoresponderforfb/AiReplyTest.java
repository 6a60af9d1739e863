package syvovex.autoresponderforfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static syvovex.autoresponderforfb.AutoReplyTest.FREE_LINK;

import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;

import aistub.AiServiceStub;
import jb.DatabaseHelper;
import qb.BillingUtils;

@RunWith(RobolectricTestRunner.class)
public class AiReplyTest {

    private AppHarness app;
    private AiServiceStub ai;
    private HttpServer webhook;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        ai = new AiServiceStub();
        System.setProperty(BillingUtils.AI_BASE_URL_PROPERTY, ai.getBaseUrl());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(BillingUtils.AI_BASE_URL_PROPERTY);
        ai.stop();
        if (webhook != null) {
            webhook.stop(0);
        }
        AppHarness.reset();
    }

    private List<String> answer(String message, int expected) throws Exception {
        int before = app.replies.size();
        app.post("Alice", message);
        if (expected == 0) {
            app.settle(1500);
        } else {
            app.awaitReplies(before + expected, 8000);
        }
        return app.replies.subList(before, app.replies.size());
    }

    private static String gptRule(String violationReply, String errorReply) {
        return String.join("<#>", "Answer: %message%", "sk-test", "gpt-3.5-turbo", violationReply, "Bot: ", "600", "0.9", "1",
                "1:://2::", "0.6", "0", errorReply);
    }

    @Test
    public void gptAnswersWithThePrefixOrTheViolationOrErrorReply() throws Exception {
        app.addRule("question*", gptRule("Not allowed", "Try later"), "normal", "gpt3");
        app.bindListener();
        assertEquals(Arrays.asList("Bot: Echo: Answer: Question one" + FREE_LINK), answer("Question one", 1));
        ai.flagViolation = true;
        assertEquals("Not allowed" + FREE_LINK, answer("Question two", 1).get(0));
        ai.failing = true;
        assertEquals("Try later" + FREE_LINK, answer("Question three", 1).get(0));
    }

    @Test
    public void gptErrorReplyOfHashesSendsNothing() throws Exception {
        ai.failing = true;
        app.addRule("*", gptRule("###", "###"), "none", "gpt3");
        app.bindListener();
        assertEquals(0, answer("Anyone?", 0).size());
    }

    @Test
    public void webhookRepliesAreSentInOrderAndAFailingHookSendsNothing() throws Exception {
        final String[] received = new String[2];
        final int[] status = {200};
        webhook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webhook.createContext("/hook", exchange -> {
            try {
                received[0] = exchange.getRequestHeaders().getFirst("Authorization");
                received[1] = exchange.getRequestHeaders().getFirst("X-Sender");
                JSONObject request = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                JSONArray replies = new JSONArray()
                        .put(new JSONObject().put("message", "Hello " + request.getString("sender")))
                        .put(new JSONObject().put("message", "You said " + request.getString("message")));
                byte[] body = new JSONObject().put("replies", replies).toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status[0], body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            }
        });
        webhook.start();
        String url = "http://127.0.0.1:" + webhook.getAddress().getPort() + "/hook";
        app.addRule("*", url + "<#>user<#>secret<##>X-Sender<#>%sender%", "none", "webhook");
        app.bindListener();
        assertEquals(Arrays.asList("Hello Alice" + FREE_LINK, "You said hi"), answer("hi", 2));
        assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)), received[0]);
        assertEquals("Alice", received[1]);
        status[0] = 500;
        assertEquals(0, answer("hi again", 0).size());
    }

    @Test
    public void dialogflowAnswersWithTheAgentsReply() throws Exception {
        app.addRule("*", "client-token///en", "none", "dialogflow");
        app.bindListener();
        assertEquals(Arrays.asList("Echo: book a table" + FREE_LINK), answer("book a table", 1));
        ai.failing = true;
        assertEquals(0, answer("book again", 0).size());
    }

    @Test
    public void dialogflowV2SignsInWithTheServiceAccountKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String pem = "-----BEGIN PRIVATE KEY-----" + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "-----END PRIVATE KEY-----";
        JSONObject key = new JSONObject().put("type", "service_account").put("project_id", "agent-1").put("private_key", pem)
                .put("client_email", "bot@agent-1.example").put("token_uri", "https://oauth2.googleapis.com/token");
        app.addRule("*", key + "///en", "none", "dialogflow2");
        app.bindListener();
        assertEquals(Arrays.asList("Echo: opening hours?" + FREE_LINK), answer("opening hours?", 1));
        Cursor stat = DatabaseHelper.getInstance(app.context).getReadableDatabase()
                .rawQuery("SELECT reply_message FROM reply_stats", null);
        assertTrue(stat.moveToFirst());
        assertEquals("Echo: opening hours?", stat.getString(0));
        stat.close();
    }
}

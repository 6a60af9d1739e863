package syvovex.autoresponderforfb;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoReplyTest {

    private AppHarness app;

    @Before
    public void setUp() {
        app = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    @Test
    public void exactRuleAnswersThroughTheReplyAction() throws Exception {
        app.addRule("hello", "Hi there", "none", "single");
        app.bindListener();
        app.post("Alice", "Hello!");
        List<String> replies = app.awaitReplies(1, 5000);
        assertEquals(1, replies.size());
        assertEquals("Hi there\nhttps://play.google.com/store/apps/details?id=syvovex.autoresponderforfb", replies.get(0));
    }
}

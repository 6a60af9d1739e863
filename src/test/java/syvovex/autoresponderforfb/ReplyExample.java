package syvovex.autoresponderforfb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: a rule added through Tasker's add_rule answers every message; Android
 * binds the listener; a chat app posts the message given with -Dmessage=...; the reply the app
 * sent back through the notification's reply action is printed.
 * Run: mvn -B -q test -Dtest=ReplyExample -Dmessage="Hello there"
 */
@RunWith(RobolectricTestRunner.class)
public class ReplyExample {

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    @Test
    public void replyToMessage() throws Exception {
        AppHarness app = new AppHarness();
        app.addRule("*", "Thanks for your message, %sender%! You wrote: %message%", "none", "single");
        app.bindListener();
        String message = System.getProperty("message", "Hello");
        app.post("Alice", message);
        System.out.println("Alice wrote:  " + message);
        for (String reply : app.awaitReplies(1, 10000)) {
            System.out.println("App replied:  " + reply);
        }
    }
}

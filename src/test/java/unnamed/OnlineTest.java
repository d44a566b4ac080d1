/*
 * Drives the online menus end to end. A score server from stubs/ScoreServer.java runs as a child
 * process whose log lines fill requests, and the game starts with it as Score-Url. MicroEmulator's
 * platformRequest messages fill messages. Tests share the one game and server, move by
 * colour-found row taps and keys, and check request text, dialog texts and game fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.io.ConnectionNotFoundException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;

/** The online menus against the stand-in server of stubs/, started here on a free port. */
public class OnlineTest
{
    private static final String JAR = "target/jumpmania.jar";
    /**
     * Both lists are filled from other threads, the server log reader and the message listener,
     * while tests read them.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>(), messages = new CopyOnWriteArrayList<>();
    private static Process server;
    private static String url;
    private GameScreen g;

    @BeforeClass
    public static void startServerAndGame() throws Exception
    {
        // Port "0" lets the server pick a free port; the URL comes from its banner line.
        url = startServer("0");
        Message.addListener((level, title, text, e) -> messages.add(text));
        // Emulator applies properties only on this first start.
        Emulator.start(JAR, "Score-Url", url);
    }

    @AfterClass
    public static void stopServer()
    {
        server.destroy();
    }

    /** Each test starts just logged out in the "More" menu, as its Log out and Back rows leave it. */
    @Before
    public void toTheMoreMenu() throws Exception
    {
        // A test may end with the MIDlet gone, as the score test does by exiting.
        if (!Emulator.isRunning()) {
            Emulator.restart(JAR);
        }
        g = GameScreen.getInstance();
        Emulator.waitFor("a menu", 30000, () -> g.phase == 2 && g.menu.visible && g.menu.itemIndex > 0);
        // Item 1 is the sound question of a first run, which FIRE answers.
        if (g.menu.itemIndex == 1) {
            key(Emulator.FIRE);
            waitItem(2);
        }
        // Two menu actions and a tap on the second highlighted row lead to menu item 20, the state
        // every test's first steps expect.
        Emulator.act(30, 3);
        Emulator.act(1, 4);
        tapRow(1);
        waitItem(20);
    }

    @Test
    public void theKeyboardTypesTheNameAndThePassword() throws Exception
    {
        // Kept to show that leaving the password edit with SOFT_RIGHT leaves it unchanged.
        String password = g.texts[115].toString();
        tapRow(0);
        Emulator.waitFor("the keyboard", 5000, () -> g.phase == 200 && g.menu.itemIndex == 22);
        // Typed as A, l, i, x, backspace, c, e, so the field reads Alice.
        type("Alix\bce");
        assertEquals("Alice", g.texts[117].toString());
        // SOFT_LEFT keeps the edit: the typed text moves to texts[114].
        key(Emulator.SOFT_LEFT);
        waitItem(20);
        assertEquals("Alice", g.texts[114].toString());

        enter(1, "nope", Emulator.SOFT_RIGHT);
        assertEquals(password, g.texts[115].toString());
        enter(1, "pw12", Emulator.SOFT_LEFT);
        assertEquals("pw12", g.texts[115].toString());
        assertEquals("****", g.texts[116].toString());

        tapRow(0);
        Emulator.waitFor("the name to edit", 5000, () -> g.phase == 200 && "Alice".equals(g.texts[117].toString()));
        key(Emulator.SOFT_RIGHT);
        waitItem(20);
    }

    @Test
    public void registerLogOutAndLogIn() throws Exception
    {
        login("Anna", "pass", 3);
        // Register (row 3) sends a=1 and Log in (row 2) sends a=0, each with the name and
        // password.
        assertEquals("a=1&uid=Anna&pwd=pass& -> OK", last());
        assertTrue(g.submitter.sending);

        // The row numbers of this menu shift down by flags[8].
        tapRow(g.flags[8] + 2);
        waitItem(20);
        assertFalse(g.submitter.sending || g.submitter.busy);
        assertEquals("DEFAULTUSER", g.texts[114].toString());

        login("Anna", "pass", 2);
        assertEquals("a=0&uid=Anna&pwd=pass& -> OK", last());
        assertEquals("Anna", g.texts[114].toString());
    }

    @Test
    public void bestScoresAreSentAndRankedByTheServer() throws Exception
    {
        get("a=3&uid=Rival&pwd=good&&gid=7&score=0:900000&aa=1");
        int score = g.bestScores[0] + 100;
        // Send (answer 0) while logged out sets flags[7] and opens the login menu; the score then
        // rides along with the registration as gid=7, score=0:<score> and aa=1.
        endGame(score, 0);
        waitItem(20);
        assertEquals(1, g.flags[7]);
        login("Bobby", "bob1", 3);
        assertEquals("a=3&uid=Bobby&pwd=bob1&&gid=7&score=0:" + score + "&aa=1 -> OK0:" + score + ":2:2:900000#", last());
        assertEquals(130, g.tables[23][0]);
        assertEquals("2 2 900000", g.texts[131] + " " + g.texts[132] + " " + g.texts[133]);
        assertEquals(score, g.scoreSaved[0]);
        assertEquals(0, g.starMask);
        tapRow(0);
        // Row 0 hands the platform a link built from the score; the game then goes on to item 14.
        assertEquals("http://m.studio.example/en/hall_of_fame/jumpmania/0/0/" + score + "/", link());
        waitItem(14);

        // Not now (answer 1) keeps the score waiting, which flags[8] shows as 1 until row 0 of
        // item 21 sends it; that request ends with # and has no aa=1.
        endGame(score + 100, 1);
        assertEquals(1, g.flags[8]);
        Emulator.act(1, 4);
        tapRow(1);
        waitItem(21);
        tapRow(0);
        dialog(134);
        assertEquals("a=3&uid=Bobby&pwd=bob1&&gid=7&score=0:" + (score + 100) + "# -> OK0:" + (score + 100) + ":2:2:900000#", last());
        assertEquals(0, g.flags[8]);
        tapRow(1);
        waitItem(21);

        // The same kind of pending score is reached this time through action (1, 11) and item 24.
        // After the send, row 1 there ends the MIDlet, left for the next @Before to restart.
        endGame(score + 200, 1);
        Emulator.act(1, 11);
        tapRow(0);
        waitItem(24);
        tapRow(0);
        dialog(134);
        assertEquals(score + 200, g.scoreSaved[0]);
        tapRow(1);
        Emulator.waitFor("the exit", 5000, () -> !Emulator.isRunning());
    }

    @Test
    public void errorsAreShownAsDialogs() throws Exception
    {
        get("a=1&uid=Zed2&pwd=good&");
        // Each step changes one field, so the expected code names the check that fails next:
        // fails(2, 6) waits for dialog text 124.
        fails(2, 6);
        enter(0, "abc", Emulator.SOFT_LEFT);
        fails(3, 7);
        enter(1, "ab", Emulator.SOFT_LEFT);
        fails(2, 8);
        enter(0, "abcd", Emulator.SOFT_LEFT);
        fails(2, 9);
        enter(1, "abcd", Emulator.SOFT_LEFT);
        fails(2, 3);
        enter(0, "Zed2", Emulator.SOFT_LEFT);
        // With the name of the account made above, Log in and Register each fail with their own
        // code.
        fails(2, 1);
        fails(3, 2);
        // With the server down the request itself fails with code 0; the restart brings the server
        // back empty for later tests.
        restartServer(false);
        fails(2, 0);
        restartServer(true);
    }

    @Test
    public void linksAreHandedToThePlatform() throws Exception
    {
        login("Lynx", "lynx", 3);
        int first = g.flags[8];
        tapRow(first);
        assertEquals("http://m.studio.example/en/hall_of_fame/jumpmania/", link());
        waitItem(21);
        tapRow(first + 1);
        assertEquals("http://m.studio.example/en/login/Lynx/lynx/", link());
        waitItem(21);
        tapRow(first + 3);
        waitItem(4);
        tapRow(4);
        assertEquals("http://m.studio.example/", link());
        waitItem(4);

        Common common = (Common) MIDletBridge.getMicroEmulator();
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        EmulatorContext host = (EmulatorContext) context.get(common);
        // Swaps in a proxy for the emulator context that refuses every platformRequest and passes
        // all other calls on; finally restores the real one for later tests.
        context.set(common, Proxy.newProxyInstance(EmulatorContext.class.getClassLoader(), new Class<?>[] {EmulatorContext.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        throw new ConnectionNotFoundException(args[0].toString());
                    }
                    return method.invoke(host, args);
                }));
        try {
            tapRow(4);                        // a platform that refuses the link: the menu stays and the game goes on
            waitItem(4);
            tapRow(5);                        // Back
            waitItem(2);
        } finally {
            context.set(common, host);
        }
        // link() took each earlier message, so any message left here would have come from the
        // refused link.
        assertTrue(messages.isEmpty());
    }

    /** Replies that fail keep the login; refusals end it. */
    @Test
    public void failedSendsKeepTheLoginAndRefusalsEndIt() throws Exception
    {
        login("Kept", "kept", 3);
        endGame(g.bestScores[0] + 100, 1);
        Emulator.act(1, 4);
        tapRow(1);
        waitItem(21);
        // With the server down the send fails with code 0 and sending stays true: the login is
        // kept.
        restartServer(false);
        tapRow(0);
        dialog(118);
        assertTrue(g.submitter.sending);
        key(Emulator.FIRE);
        waitItem(21);

        // The restarted server has no accounts, so the same send is refused with code 3. That ends
        // the login while flags[8] keeps the score waiting.
        restartServer(true);
        tapRow(0);
        dialog(121);
        assertFalse(g.submitter.sending || g.submitter.busy);
        assertEquals(1, g.flags[8]);
        key(Emulator.FIRE);
        waitItem(20);
    }

    private void fails(int row, int code) throws Exception
    {
        tapRow(row);
        dialog(118 + code);
        assertFalse(g.submitter.sending || g.submitter.busy);
        key(Emulator.FIRE);
        waitItem(20);
    }

    /** The next URL MicroEmulator was asked to open by platformRequest. */
    private static String link() throws InterruptedException
    {
        Emulator.waitFor("a platformRequest", 5000, () -> !messages.isEmpty());
        String text = messages.remove(0);
        return text.substring(text.lastIndexOf(' ') + 1);
    }

    /** Types by taps on the on-screen keyboard, shifting when needed; '\b' is backspace. */
    private void type(String text) throws Exception
    {
        // The keyboard's backspace key is '[', which enter also uses to clear.
        for (char c : text.replace('\b', '[').toCharArray()) {
            // A character absent from the shown layer needs the shift key '\' first.
            if ((g.shiftMode == 0 ? BaseScreen.keysUpper : BaseScreen.keysLower).toString().indexOf(c) < 0) {
                tapKey('\\');
            }
            tapKey(c);
        }
    }

    private void tapKey(char c) throws Exception
    {
        int i = (g.shiftMode == 0 ? BaseScreen.keysUpper : BaseScreen.keysLower).toString().indexOf(c);
        // Key i is at column i % 7 and row i / 7. The offset is (keyWidth - width) >> 1, since -
        // binds tighter than >>: a 30-wide cell with a 26-wide sprite gives 2.
        int x = g.keyboardX + g.keyWidth * (i % BaseScreen.keyCols) - (g.keyWidth - g.sprites[76].width >> 1);
        int y = g.keyboardY + g.keyHeight * (i / BaseScreen.keyCols) - (g.keyHeight - g.sprites[76].height >> 1);
        Emulator.tap(x + g.keyWidth / 2, y + g.keyHeight / 2);
    }

    /** Edits field row 0 (name) or 1 (password) of the login menu: taps its row, clears it, types, leaves with the key. */
    private void enter(int row, String text, int key) throws Exception
    {
        tapRow(row);
        Emulator.waitFor("the keyboard", 5000, () -> g.phase == 200 && g.menu.itemIndex == 22);
        for (int n = g.texts[117].length(); n > 0; n--) {
            tapKey('[');
        }
        type(text);
        key(key);
        waitItem(20);
    }

    /** From the login menu: enters name and password, then taps Log in (2) or Register (3) and waits for success. */
    private void login(String name, String password, int row) throws Exception
    {
        enter(0, name, Emulator.SOFT_LEFT);
        enter(1, password, Emulator.SOFT_LEFT);
        tapRow(row);
        Emulator.waitFor("the reply", 10000, () -> g.phase == 2 && g.menu.itemIndex != 20);
    }

    /** Starts a new game as its menu row does, ends it with this score by the energy running out, answers Send (0) or Not now (1). */
    private void endGame(int score, int answer) throws Exception
    {
        Emulator.act(18, 0);
        Emulator.waitFor("the level", 10000, () -> g.phase == 4);
        // Written straight into the game; zero lives ends the level by energy and leads to item
        // 15.
        g.score = score;
        g.lives = 0;
        waitItem(15);
        tapRow(answer);
    }

    /** Taps the n-th selectable row of the shown menu, found by its highlight-bar colour. */
    private static void tapRow(int n) throws Exception
    {
        Thread.sleep(150);
        BufferedImage s = Emulator.screen();
        boolean before = false;
        // Each run of pixel rows holding 0x3366CC is one bar; row counts bars from 0, and the tap
        // lands 8 pixels under the top of the n-th bar.
        for (int y = 0, row = -1; y < s.getHeight(); y++) {
            boolean bar = false;
            for (int x = 0; x < s.getWidth() && !bar; x++) {
                bar = (s.getRGB(x, y) & 0xFFFFFF) == 0x3366CC;
            }
            if (bar && !before && ++row == n) {
                Emulator.tap(s.getWidth() / 2, y + 8);
                return;
            }
            before = bar;
        }
        throw new AssertionError("no row " + n);
    }

    private static void key(int code) throws InterruptedException
    {
        Emulator.press(code);
        Emulator.release(code);
    }

    private void waitItem(int item) throws InterruptedException
    {
        Emulator.waitFor("menu item " + item, 10000, () -> g.phase == 2 && g.menu.visible && g.menu.itemIndex == item);
    }

    /** Waits for the dialog showing this text (118 + result code for the errors). */
    private void dialog(int text) throws InterruptedException
    {
        waitItem(23);
        assertEquals(text, g.tables[23][0]);
    }

    /** The last request the server answered, decoded: "params -> answer". */
    private static String last() throws InterruptedException
    {
        Thread.sleep(100);
        String line = requests.get(requests.size() - 1);
        int arrow = line.indexOf(" -> ");
        // The log line holds the Base64 parameters, then " -> " and the answer; a logged register,
        // for instance, decodes to "a=1&uid=Anna&pwd=pass& -> OK".
        return new String(Base64.getDecoder().decode(line.substring(0, arrow)), StandardCharsets.ISO_8859_1) + line.substring(arrow);
    }

    /** Sends params to the server as the game does (to make another player). */
    private static void get(String params) throws Exception
    {
        new URL(url + Base64.getEncoder().encodeToString(params.getBytes(StandardCharsets.ISO_8859_1))).openStream().close();
    }

    /** Stops the server and, if start, starts it again on the same port, with no accounts. */
    private static void restartServer(boolean start) throws Exception
    {
        server.destroy();
        server.waitFor();
        if (start) {
            // Reuses the port taken from the URL, so the game's Score-Url still reaches the
            // server.
            startServer(url.replaceAll(".*:(\\d+)/.*", "$1"));
        }
    }

    /** Starts stubs/ScoreServer.java on the port (0: any free one) and returns its URL; its log lines go to requests. */
    private static String startServer(String port) throws Exception
    {
        // Runs the single source file with this JVM's own java launcher; stderr is merged into the
        // output read below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", port).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String first;
        do {
            first = out.readLine();
        } while (!first.contains(" listening on "));
        new Thread(() -> out.lines().forEach(requests::add)).start();
        return first.replaceAll(".* on (http\\S*).*", "$1");
    }
}

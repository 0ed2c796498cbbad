/*
 * Drives the PocketPleasure MIDlet headlessly in MicroEmulator, typing into its text boxes and
 * firing its commands through the emulator's display access, then waits for screens, alerts,
 * command sets and image widths to change. Before each test, newUser clears the emulator's home
 * folder so the MIDlet sees a first start with empty record stores. Tests that need the network
 * call startService, which runs the photo service on port 80, and stopService shuts it after each
 * test. The MIDlet works on its own threads, so checks go through await, which polls for up to ten
 * seconds. The width of the main form's image tells which picture is on show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

// Drives the MIDlet in MicroEmulator as a user would, against the stub photo service on port 80
public class PocketPleasureTest
{
    // Widths of the placeholder images: the logo, the registration bumper and stubs/pictures/1..3.png
    static final int LOGO = 96;
    static final int REGISTRATION = 120;
    /**
     * The service hands out picture URLs in file name order, cycling per session, so the nth SHOW
     * while online shows PICTURES[n % 3].
     */
    static final int[] PICTURES = {40, 60, 80};

    /**
     * Reassigned by every start(), so after a restart it refers to the new MIDlet instance.
     */
    PocketPleasure midlet;
    /**
     * Stays null until startService runs, which is why stopService checks it.
     */
    HttpServer service;

    @Before
    public void newUser()
    {
        // Removes what earlier tests left in the emulator's folder, including the file-backed
        // record stores chosen by --rms file.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    @After
    public void stopService()
    {
        if (service != null)
        {
            service.stop(0);
        }
    }

    /////////////////////
    // Start and login //
    /////////////////////

    @Test
    public void firstStartAsksForTheNameAndShowsTheLogo() throws Exception
    {
        start();
        assertEquals("Username:", current().getTitle());
        assertEquals("guest", ((TextBox) current()).getString());
        assertEquals(LOGO, imageWidth());
    }

    @Test
    public void registrationStoresTheNameAndKey() throws Exception
    {
        register("alice", "1234");
        assertEquals("alice", new String(midlet.nameKeyStore.getRecord(1)));
        assertEquals("1234", new String(midlet.nameKeyStore.getRecord(2)));
        assertEquals(labels("LOGIN", "OFFLINE"), labels(current()));
    }

    @Test
    public void theDefaultNameTakesTheDefaultKey() throws Exception
    {
        start();
        press(current(), "ENTER");
        await(() -> current() == midlet.mainScreen);
        assertEquals("guest", new String(midlet.nameKeyStore.getRecord(2)));
    }

    @Test
    public void aReturningUserGoesStraightToTheMainForm() throws Exception
    {
        register("alice", "1234");
        start();
        await(() -> current() == midlet.mainScreen);
        assertEquals("alice", midlet.userName);
    }

    @Test
    public void offlineOffersShowAndExit() throws Exception
    {
        register("alice", "1234");
        press(current(), "OFFLINE");
        awaitCommands("SHOW", "EXIT");
        assertFalse(midlet.online);
    }

    @Test
    public void exitDestroysTheMIDletOnEveryScreen() throws Exception
    {
        start();
        press(current(), "EXIT");
        assertDestroyed();

        start();
        type("alice");
        press(current(), "EXIT");
        assertDestroyed();

        // Clears the stores in the middle of the test so that register meets a first start again.
        newUser();
        register("alice", "1234");
        press(current(), "OFFLINE");
        press(current(), "EXIT");
        assertDestroyed();
    }

    @Test
    public void anAcceptedLoginEmptiesThePictureCache() throws Exception
    {
        loggedIn("alice", "1234");
        // Puts one picture into the cache so the test has something to see emptied.
        showNext(PICTURES[0]);

        // The service is still running and alice is now a returning user, so the restart lands on
        // the main screen with LOGIN available.
        start();
        press(midlet.mainScreen, "LOGIN");
        awaitAlert("Welcome alice!");
        awaitCommands("SHOW", "EXIT");
        assertEquals(0, midlet.picURLStore.getNumRecords());
        assertEquals(0, midlet.picStore.getNumRecords());
    }

    @Test
    public void aRefusedLoginDeletesTheRecordStores() throws Exception
    {
        startService();
        register("alice", "wrong");
        press(current(), "LOGIN");
        awaitAlert("Invalid login!");
        awaitCommands("EXIT");
        // listRecordStores returns null when the MIDlet suite owns no record stores at all.
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void loginWithNoServiceGoesOffline() throws Exception
    {
        register("alice", "1234");
        press(current(), "LOGIN");
        awaitAlert("Going offline!");
        awaitCommands("SHOW", "EXIT");
    }

    @Test
    public void loginWithNoAnswerGoesOfflineAfterTheTimeout() throws Exception
    {
        // The socket is bound but never accepted, so the login request gets no reply and can only
        // end through loginTimeout.
        try (ServerSocket silent = new ServerSocket(80))
        {
            register("alice", "1234");
            // Kept well below await's ten-second limit, so the timeout fires before the wait
            // fails.
            midlet.loginTimeout = 1000;
            press(current(), "LOGIN");
            awaitAlert("Going offline!");
            assertFalse(midlet.online);
            awaitCommands("SHOW", "EXIT");
        }
    }

    //////////////
    // Pictures //
    //////////////

    @Test
    public void showFetchesNewPicturesAndCachesThemOnce() throws Exception
    {
        loggedIn("alice", "1234");
        for (int width : PICTURES)
        {
            showNext(width);
        }
        assertEquals(3, midlet.picStore.getNumRecords());
        assertEquals("http://localhost/photoservice/pictures/1.png", new String(midlet.picURLStore.getRecord(1)));

        // the service's turn comes back to the first picture: shown from the cache
        showNext(PICTURES[0]);
        // The fourth SHOW gets the URL of 1.png again (turn 3 % 3 = 0); it is already cached, so
        // the count stays at 3.
        assertEquals(3, midlet.picStore.getNumRecords());
    }

    @Test
    public void theGuestSeesTheRegistrationImageFirst() throws Exception
    {
        loggedIn("guest", "guest");

        // the picture thread waits on picURL while the form is read
        synchronized (midlet.picURL)
        {
            press(midlet.mainScreen, "SHOW");
            assertEquals(REGISTRATION, imageWidth());
        }
        // Once the lock is released, the picture thread fetches the first picture and replaces the
        // registration image.
        await(() -> imageWidth() == PICTURES[0]);
    }

    @Test
    public void aLostSessionGoesOffline() throws Exception
    {
        loggedIn("alice", "1234");
        service.stop(0);
        // A new server starts with an empty session map, so the MIDlet's old session id now gets
        // 403.
        startService();
        press(midlet.mainScreen, "SHOW");
        awaitAlert("Going offline!");
        assertFalse(midlet.online);
        assertEquals(LOGO, imageWidth());
    }

    @Test
    public void offlineShowsTheCachedPicturesInTurn() throws Exception
    {
        loggedIn("alice", "1234");
        for (int width : PICTURES)
        {
            showNext(width);
        }

        start();
        press(midlet.mainScreen, "OFFLINE");
        // Offline, the cache is shown in stored order and wraps back to the first picture after
        // the third.
        for (int width : new int[] {PICTURES[0], PICTURES[1], PICTURES[2], PICTURES[0]})
        {
            showNext(width);
        }
    }

    @Test
    public void offlineWithAnEmptyCacheKeepsTheLogo() throws Exception
    {
        register("alice", "1234");
        press(current(), "OFFLINE");
        // The logo's width means no picture replaced it.
        showNext(LOGO);
        assertTrue(current() == midlet.mainScreen);
    }

    /////////////
    // Helpers //
    /////////////

    void start() throws Exception
    {
        // Launches the MIDlet class from the system class loader, reading its properties from the
        // JAD file.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "PocketPleasure",
            "--propertiesjad", "PocketPleasure.jad"});
        midlet = (PocketPleasure) MIDletBridge.getCurrentMIDlet();
        // The display has no current screen until the MIDlet's start has set one.
        await(() -> current() != null);
    }

    void startService() throws Exception
    {
        service = PocketPicturesServlet.start(80, "stubs/users.txt", "stubs/pictures");
    }

    void register(String name, String key) throws Exception
    {
        start();
        type(name);
        if (current() instanceof TextBox) // the guest is asked no key
        {
            type(key);
        }
        // Both the guest path and the name-and-key path must end on the main form.
        assertTrue(current() == midlet.mainScreen);
    }

    void loggedIn(String name, String key) throws Exception
    {
        startService();
        register(name, key);
        press(midlet.mainScreen, "LOGIN");
        awaitAlert("Welcome " + name + "!");
        // SHOW is only added once the login answer has been handled, so waiting for it keeps later
        // presses from racing the login.
        await(() -> labels(midlet.mainScreen).contains("SHOW"));
    }

    // the user's typing in the current text box, then ENTER
    void type(String text)
    {
        TextBox box = (TextBox) current();
        box.setString(text);
        press(box, "ENTER");
        await(() -> current() != box);
    }

    void showNext(int width)
    {
        press(midlet.mainScreen, "SHOW");
        // Waits until the main screen offers SHOW again before reading the width.
        await(() -> labels(midlet.mainScreen).contains("SHOW"));
        assertEquals(width, imageWidth());
    }

    Displayable current()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    int imageWidth()
    {
        try
        {
            // The image is expected as the form's first item.
            return ((ImageItem) midlet.mainScreen.get(0)).getImage().getWidth();
        }
        catch (IndexOutOfBoundsException e) // the form is empty for a moment while a picture replaces another
        {
            return 0;
        }
    }

    void press(Displayable screen, String label)
    {
        for (Object command : commands(screen))
        {
            if (((Command) command).getLabel().equals(label))
            {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, screen);
                return;
            }
        }
        fail(label + " is not on " + screen);
    }

    HashSet<String> labels(Displayable screen)
    {
        HashSet<String> labels = new HashSet<String>();
        for (Object command : commands(screen))
        {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    HashSet<String> labels(String... labels)
    {
        return new HashSet<String>(Arrays.asList(labels));
    }

    Object[] commands(Displayable screen)
    {
        try
        {
            // getCommands is not public on Displayable, so it is reached by reflection on the
            // emulator's lcdui class.
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            return ((Vector<?>) getCommands.invoke(screen)).toArray();
        }
        catch (InvocationTargetException e) // the MIDlet changed the commands while they were read
        {
            // Retries until a read finishes without the list changing underneath it.
            return commands(screen);
        }
        catch (Exception e)
        {
            // Any other reflection failure fails the test instead of returning an empty list.
            throw new AssertionError(e);
        }
    }

    void awaitCommands(String... labels)
    {
        // Needs the exact set, so an extra command still on the screen keeps it waiting.
        await(() -> labels(midlet.mainScreen).equals(labels(labels)));
    }

    void awaitAlert(String text)
    {
        await(() -> current() instanceof Alert && text.equals(((Alert) current()).getString()));
    }

    void assertDestroyed()
    {
        await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof PocketPleasure));
    }

    static void await(BooleanSupplier condition)
    {
        // Wall-clock deadline; yield rather than sleep so the MIDlet's threads can run between
        // checks.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out");
            }
            Thread.yield();
        }
    }

    static void delete(File file)
    {
        // listFiles returns null for a plain file or a missing path, so recursion stops there.
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                delete(child);
            }
        }
        // Children are deleted first because a directory can only be deleted once it is empty.
        file.delete();
    }
}

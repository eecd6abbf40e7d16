import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    private static GameDisplay canvas; // The custom canvas used for rendering the game
    private static Displayable currentDisplayable; // The screen shown when the MIDlet starts
    public static Hashtable properties = new Hashtable(); // Key/value texts loaded from /text.txt
    public static String aboutKey = "ABOUT"; // Key for the "About" text
    public static String helpKey = "HELP"; // Key for the "Help" text
    private static boolean textsPending = true; // Set until the texts have been read once

    public GameMIDlet() {
        GameContext.midlet = this; // Set the current MIDlet instance in the global context.
        currentDisplayable = canvas = GameContext.createCanvas(); // Create the main game canvas and remember it as the current screen.
    }

    public void destroyApp(boolean cnd) {
    }

    public void pauseApp() {
        GameContext.onPause(); // Pause the game when the MIDlet pauses.
    }

    public void startApp() {
        // Load the texts only once during the first startup
        if (textsPending) {
            InputStream is = null;
            ByteArrayOutputStream baos = null;
            try {
                // Attempt to load text properties from "/text.txt"
                if ((is = this.getClass().getResourceAsStream("/text.txt")) == null) {
                    throw new IllegalArgumentException();
                }

                baos = new ByteArrayOutputStream();
                int b;
                // Read the entire content of the text file
                while ((b = is.read()) != -1) {
                    baos.write(b);
                }

                // Convert the content to a trimmed UTF-8 string
                String s = (new String(baos.toByteArray(), "UTF-8")).trim();
                int beginIndex = 0;
                int endIndex = 0;
                
                // Parse the text file line by line (split by newline '\n')
                for (endIndex = s.indexOf('\n'); endIndex != -1; endIndex = s.indexOf('\n', endIndex + 1)) {
                    String kv = s.substring(beginIndex, endIndex);
                    int equalIndex = -1;
                    
                    // Find the key-value separator '='
                    if ((equalIndex = kv.indexOf('=')) != -1) {
                        // Extract and normalize the key (to uppercase)
                        String key = kv.substring(0, equalIndex).trim().toUpperCase();
                        
                        // Extract, process ('$' to '\n'), and trim the value
                        String value = (kv.substring(equalIndex + 1)).replace('$', '\n').trim();
                        
                        // Store the property
                        properties.put(key, value);
                    }
                    beginIndex = endIndex + 1;
                }
                
                // Handle the last line (or a single line if no newline was found)
                int equalIndex = -1;
                if ((equalIndex = s.substring(beginIndex).indexOf('=')) != -1) {
                    String key = (s.substring(beginIndex)).substring(0, equalIndex).trim().toUpperCase();
                    String value = ((s.substring(beginIndex)).substring(equalIndex + 1)).replace('$', '\n').trim();
                    properties.put(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Ensure resources are closed
                try {
                    baos.close();
                } catch (Exception e) {
                }
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            textsPending = false; // Mark properties as loaded
        }
        
        // Show the remembered screen
        if ((currentDisplayable = GameMIDlet.currentDisplayable) != null) {
            if (GameContext.display.getCurrent() != currentDisplayable) {
                GameContext.display.setCurrent(currentDisplayable);
            }
        }

        // Short delay
        try {
            Thread.sleep(100l);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        // Only call onResume if the game canvas is currently active
        if (currentDisplayable == canvas) {
            GameContext.onResume();
        }
    }

    public void run() {
        // Runnable implementation for resource loading
        GameContext.runCount++;
        try {
            GameStateMachine.loadResources(); // Load all game resources
        } catch (Exception e) {
        }
        GameContext.runCount--;
        GameContext.runnables[0] = null; // Clear the runnable reference
    }

    // Utility method to retrieve an application property from the JAD/Manifest, returning a default value if not found.
    public final String getPropertyOr(String key, String defaultValue) {
        String value = null;
        if ((value = getAppProperty(key)) == null) {
            return defaultValue;
        }
        return (value.trim());
    }
}

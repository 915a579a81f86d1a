package com.selnetor.bible_companion;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would and plays the Dart side from a calls file, one step a line:
 * `mvn -q test -Dtest=PlayerExample -Dcalls=FILE`. A step is a channel call (the method and its
 * arguments as JSON), `media SOURCE MS`, `wait MS`, or a device event: `noisy`, `focus N`,
 * `call N`, `press`.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] step = line.trim().split(" ", 2);
            String argument = step.length > 1 ? step[1] : null;
            if (step[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (step[0]) {
                case "media":
                    String[] media = argument.split(" ");
                    AppHost.media(media[0], Integer.parseInt(media[1]));
                    break;
                case "wait":
                    host.waitMs(Long.parseLong(argument));
                    break;
                case "noisy":
                    host.noisy();
                    break;
                case "focus":
                    host.focus(Integer.parseInt(argument));
                    break;
                case "call":
                    host.callState(Integer.parseInt(argument));
                    break;
                case "press":
                    host.press();
                    break;
                case "close":
                    host.close();
                    break;
                default:
                    Object arguments = argument == null ? null : plain(new JSONTokener(argument).nextValue());
                    System.out.println("  answer: " + host.call(step[0], arguments));
            }
            for (String call : host.drain()) {
                System.out.println("  dart side got: " + call);
            }
            System.out.println("  notification: " + host.notificationText());
        }
    }

    /** A JSON object as the Map that the channel carries; other values as they are. */
    private static Object plain(Object json) throws Exception {
        if (!(json instanceof JSONObject)) {
            return json;
        }
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, plain(((JSONObject) json).get(key)));
        }
        return map;
    }
}

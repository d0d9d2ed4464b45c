package com.ixvelin.aghanimachhor5;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one of the app's services as Android would, from system properties, and prints every
 * broadcast the app sends: start.service (a class of the app), start.action, and extras as
 * start.string.KEY, start.long.KEY, start.boolean.KEY or start.int.KEY. Not a test: it runs only
 * when named, as mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        AppHost host = new AppHost();
        Intent intent = new Intent(System.getProperty("start.action"));
        intent.setClassName(host.app, "com.ixvelin.aghanimachhor5." + System.getProperty("start.service"));
        for (String name : System.getProperties().stringPropertyNames()) {
            String value = System.getProperty(name);
            String[] parts = name.split("\\.", 3);
            if (parts.length < 3 || !"start".equals(parts[0])) {
                continue;
            }
            if ("string".equals(parts[1])) {
                intent.putExtra(parts[2], value);
            } else if ("long".equals(parts[1])) {
                intent.putExtra(parts[2], Long.parseLong(value));
            } else if ("boolean".equals(parts[1])) {
                intent.putExtra(parts[2], Boolean.parseBoolean(value));
            } else if ("int".equals(parts[1])) {
                intent.putExtra(parts[2], Integer.parseInt(value));
            }
        }
        host.start(intent);
        host.runUntilIdle();
        for (Intent broadcast : host.broadcasts()) {
            StringBuilder line = new StringBuilder(broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    line.append(' ').append(key).append('=').append(extras.get(key));
                }
            }
            System.out.println(line);
        }
    }
}

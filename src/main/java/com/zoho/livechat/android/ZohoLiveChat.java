package com.zoho.livechat.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import manager.ApplicationManager;

public class ZohoLiveChat {

    public static ApplicationManager getApplicationManager() {
        return ApplicationManager.INSTANCE;
    }

    /**
     * Client actions: the names the host app registers. Cards offer only actions whose name is
     * registered here.
     */
    public static class a_2 {
        private static final List<String> names = new ArrayList<>();

        /** The registered action names, in registration order. */
        public static List<String> a() {
            return Collections.unmodifiableList(names);
        }

        /** Registers an action name; a name already registered is kept once. */
        public static void register(String name) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }
    }
}

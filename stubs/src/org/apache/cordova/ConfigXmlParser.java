// Stand-in for Apache Cordova 3.x: reads res/xml/config.xml (<feature>/<plugin>, <access>, <preference>).
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class ConfigXmlParser {
    private static final String TAG = "ConfigXmlParser";
    private final CordovaPreferences prefs = new CordovaPreferences();
    private final Whitelist internalWhitelist = new Whitelist();
    private final Whitelist externalWhitelist = new Whitelist();
    private final ArrayList<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();

    public CordovaPreferences getPreferences() {
        return prefs;
    }

    public Whitelist getInternalWhitelist() {
        return internalWhitelist;
    }

    public Whitelist getExternalWhitelist() {
        return externalWhitelist;
    }

    public ArrayList<PluginEntry> getPluginEntries() {
        return pluginEntries;
    }

    public void parse(Activity action) {
        // Only the manifest package is searched; Cordova's parser first tries the Activity class's
        // own package and falls back to this one.
        int id = action.getResources().getIdentifier("config", "xml", action.getPackageName());
        if (id == 0) {
            Log.e(TAG, "res/xml/config.xml is missing!");
            return;
        }
        XmlResourceParser xml = action.getResources().getXml(id);
        String service = null;
        String pluginClass = null;
        boolean onload = false;
        try {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.END_TAG && xml.getName().equals("feature")) {
                    pluginEntries.add(new PluginEntry(service, pluginClass, onload));
                    service = null;
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // A <content> tag is not read here, while Cordova's parser takes its src as the
                // launch URL.
                String tag = xml.getName();
                if (tag.equals("feature")) {
                    service = xml.getAttributeValue(null, "name");
                    pluginClass = null;
                    onload = false;
                } else if (tag.equals("param") && service != null) {
                    String name = xml.getAttributeValue(null, "name");
                    String value = xml.getAttributeValue(null, "value");
                    if ("service".equals(name)) {
                        service = value;
                    } else if ("package".equals(name) || "android-package".equals(name)) {
                        pluginClass = value;
                    } else if ("onload".equals(name)) {
                        onload = "true".equals(value);
                    }
                } else if (tag.equals("plugin")) {
                    pluginEntries.add(new PluginEntry(xml.getAttributeValue(null, "name"),
                            xml.getAttributeValue(null, "value"), "true".equals(xml.getAttributeValue(null, "onload"))));
                } else if (tag.equals("access")) {
                    String origin = xml.getAttributeValue(null, "origin");
                    boolean subdomains = "true".equalsIgnoreCase(xml.getAttributeValue(null, "subdomains"));
                    if (origin == null) {
                        continue;
                    }
                    if (xml.getAttributeValue(null, "launch-external") != null) {
                        externalWhitelist.addWhiteListEntry(origin, subdomains);
                    } else if (origin.equals("*")) {
                        // Inside the web view "*" means every http and https page.
                        internalWhitelist.addWhiteListEntry("http://*/*", false);
                        internalWhitelist.addWhiteListEntry("https://*/*", false);
                    } else {
                        internalWhitelist.addWhiteListEntry(origin, subdomains);
                    }
                } else if (tag.equals("preference")) {
                    prefs.set(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "config.xml could not be read", e);
        } finally {
            xml.close();
        }
    }
}

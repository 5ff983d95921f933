// Stand-in for Apache Cordova 3.x: URL whitelist from <access origin> entries ("*" allows every URL; "*." before a host allows its subdomains).
package org.apache.cordova;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Whitelist {
    private static final Pattern ORIGIN = Pattern.compile("^((\\*|[A-Za-z-]+):(//)?)?(\\*|((\\*\\.)?[^*/:]+))?(:(\\d+))?(/.*)?");
    // null once "*" is added: every URL is allowed.
    private ArrayList<Pattern> patterns = new ArrayList<Pattern>();

    public void addWhiteListEntry(String origin, boolean subdomains) {
        if (patterns == null) {
            return;
        }
        if (origin.equals("*")) {
            patterns = null;
            return;
        }
        Matcher m = ORIGIN.matcher(origin);
        if (!m.matches()) {
            return;
        }
        String scheme = m.group(2) == null ? "https?" : glob(m.group(2));
        String host = m.group(4);
        if (host == null || host.equals("*")) {
            host = "[^/?#]*";
        } else if (host.startsWith("*.")) {
            host = "([^/?#]*\\.)?" + glob(host.substring(2));
        } else {
            host = (subdomains ? "([^/?#]*\\.)?" : "") + glob(host);
        }
        String port = m.group(8) == null ? "(:\\d+)?" : ":" + m.group(8);
        String path = m.group(9) == null ? "(/.*)?" : glob(m.group(9));
        patterns.add(Pattern.compile(scheme + "://" + host + port + path + "([?#].*)?", Pattern.CASE_INSENSITIVE));
    }

    public boolean isUrlWhiteListed(String url) {
        if (patterns == null) {
            return true;
        }
        for (Pattern p : patterns) {
            if (p.matcher(url).matches()) {
                return true;
            }
        }
        return false;
    }

    private static String glob(String s) {
        return "\\Q" + s.replace("*", "\\E.*\\Q") + "\\E";
    }
}

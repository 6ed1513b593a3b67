package app.util;

public class IpAddressUtils {

    /**
     * Returns {@code true} if {@code host} is an IPv4 or IPv6 address literal. Only the text is
     * read; no name is looked up.
     */
    public static boolean isIpAddress(String host) {
        if (host == null || host.length() == 0) {
            return false;
        }
        return host.indexOf(':') != -1 ? isIpv6(host) : isIpv4(host);
    }

    // Four decimal parts of 0-255 separated by dots.
    private static boolean isIpv4(String host) {
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.length() < 1 || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    // Eight 16-bit groups, or fewer around a single "::"; the last two may be written as IPv4.
    private static boolean isIpv6(String host) {
        int gap = host.indexOf("::");
        if (gap == -1) {
            return countGroups(host, true) == 8;
        }
        if (host.indexOf("::", gap + 1) != -1) {
            return false;
        }
        int head = countGroups(host.substring(0, gap), false);
        int tail = countGroups(host.substring(gap + 2), true);
        return head != -1 && tail != -1 && head + tail <= 7;
    }

    // Number of groups in a colon-separated run, or -1 if a part is not a group.
    private static int countGroups(String run, boolean ipv4Tail) {
        if (run.length() == 0) {
            return 0;
        }
        String[] parts = run.split(":", -1);
        int groups = 0;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (ipv4Tail && i == parts.length - 1 && part.indexOf('.') != -1) {
                if (!isIpv4(part)) {
                    return -1;
                }
                groups += 2;
            } else if (isHexGroup(part)) {
                groups++;
            } else {
                return -1;
            }
        }
        return groups;
    }

    private static boolean isHexGroup(String part) {
        if (part.length() < 1 || part.length() > 4) {
            return false;
        }
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                return false;
            }
        }
        return true;
    }
}

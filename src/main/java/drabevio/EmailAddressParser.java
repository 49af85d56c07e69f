package drabevio;

public class EmailAddressParser {

    /**
     * Returns {local part, domain}, split at the last '@'. Without one, the domain is empty.
     */
    public static String[] split(String address) {
        int at = address.lastIndexOf('@');
        return at < 0 ? new String[]{address, ""} : new String[]{address.substring(0, at), address.substring(at + 1)};
    }
}

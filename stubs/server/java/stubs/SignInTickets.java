/*
 * Stand-in servers: how the cloud stand-in reads the ticket (ST) that the sign-in SDK stand-in
 * (stubs/java/com/lenovo/lsf/lenovoid) hands out: "st-" followed by the account name in URL-safe Base64.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class SignInTickets {
    private SignInTickets() {
    }

    /** The account a ticket stands for, or null when it is not one of the sign-in stand-in's tickets. */
    static String account(String ticket) {
        if (ticket == null || !ticket.startsWith("st-")) return null;
        try {
            String name = new String(Base64.getUrlDecoder().decode(ticket.substring(3)), StandardCharsets.UTF_8);
            return name.isEmpty() ? null : name;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

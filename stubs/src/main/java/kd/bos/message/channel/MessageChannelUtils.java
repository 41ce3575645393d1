// Stand-in for the platform, written from the project's calls.
package kd.bos.message.channel;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.host.db.Db;

public class MessageChannelUtils {
    private static Set<String> numbers(String channels) {
        return channels == null ? Set.of() : Arrays.stream(channels.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    public static boolean containsSpecificChannel(String channels, String number) { return numbers(channels).contains(number); }

    public static boolean isOnlySepcificChannel(String channels, String number) { return numbers(channels).equals(Set.of(number)); }

    public static boolean isEmailChannel(String number) { return "email".equals(number == null ? null : number.trim()); }

    public static boolean containsEnableRichTextChannel(String channels) {
        Set<String> chosen = numbers(channels);
        return Db.rows("select fnumber from t_msg_channel where frichtext = ? and fenable = ?", true, true).stream()
                .anyMatch(r -> chosen.contains(r.get("fnumber")));
    }
}

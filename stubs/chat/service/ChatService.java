// Stand-in for the hosted chat service behind ChatManager (Twilio chat; not served, its servers
// can't be had): channels live in this process. A member joins a channel by its unique name with
// a non-empty access token (its identity here); what a member sends reaches every member of the
// channel, the sender too.
package chat.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ChatService {
    public interface Listener {
        void onJoined(Channel channel);

        void onMessage(String author, String body);

        void onError(String message);
    }

    public static final class Channel {
        private final String uniqueName;
        private final List<Member> members = new ArrayList<>();

        private Channel(String uniqueName) {
            this.uniqueName = uniqueName;
        }

        public String getUniqueName() {
            return uniqueName;
        }

        public void send(Listener sender, String body) {
            String author = null;
            List<Member> receivers;
            synchronized (channels) {
                for (Member member : members) {
                    if (member.listener == sender) {
                        author = member.identity;
                    }
                }
                receivers = new ArrayList<>(members);
            }
            if (author == null) {
                sender.onError("Not a member of " + uniqueName);
                return;
            }
            for (Member member : receivers) {
                member.listener.onMessage(author, body);
            }
        }
    }

    private static final class Member {
        final String identity;
        final Listener listener;

        Member(String identity, Listener listener) {
            this.identity = identity;
            this.listener = listener;
        }
    }

    private static final Map<String, Channel> channels = new HashMap<>();

    private ChatService() {
    }

    public static void join(String token, String uniqueName, Listener listener) {
        if (token == null || token.isEmpty()) {
            listener.onError("Access token is missing");
            return;
        }
        if (uniqueName == null || uniqueName.isEmpty()) {
            listener.onError("Channel name is missing");
            return;
        }
        Channel channel;
        synchronized (channels) {
            channel = channels.computeIfAbsent(uniqueName, Channel::new);
            channel.members.removeIf(member -> member.listener == listener);
            channel.members.add(new Member(token, listener));
        }
        listener.onJoined(channel);
    }
}

// Stand-in for the maker's remote-message filter (no remote messages exist here).
package co.com.fentator.commons.filters;

public class MessageFilter {

    private final String key;

    private MessageFilter(String key) {
        this.key = key;
    }

    public static MessageFilter create(String key) {
        return new MessageFilter(key);
    }
}

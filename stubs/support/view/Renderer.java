package support.view;

/**
 * Stand-in for an SDK view type that app.util.StringHelper.appendKey reads a key from.
 */
public interface Renderer {
    String key();
}

package optional.im;

import com.google.gson.Gson;

/**
 * The module's shared Gson instance.
 */
public class JsonHelper {
    /**
     * Gson is thread-safe, so every caller can share this one instance.
     */
    public static final Gson GSON = new Gson();
}
